/*
 * Checks that CrashLogger installs itself as the JVM's default uncaught-exception handler and
 * passes each crash on to the handler that was default before it. The test installs a recording
 * handler first, then registers the logger. It then calls the default handler directly on the
 * current thread with a known exception.
 */
package com.bridatix.asp.util;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class CrashLoggerTest {
    /**
     * Captured when the test instance is created, before the test changes anything, so restore can
     * put back the JVM-wide handler that other tests in the same JVM see.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /** Once registered the logger catches crashes and still hands each to the handler before it. */
    @Test
    public void registeredLoggerChainsToThePreviousHandler() throws Exception {
        // The latch and the AtomicReference let the test wait for the forwarded crash and read it
        // even if the logger forwards it from another thread.
        final CountDownLatch handled = new CountDownLatch(1);
        final AtomicReference<Throwable> seen = new AtomicReference<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                seen.set(throwable);
                handled.countDown();
            }
        });
        CrashLogger logger = new CrashLogger();
        logger.register();
        assertSame(logger, Thread.getDefaultUncaughtExceptionHandler());

        RuntimeException crash = new RuntimeException("crash");
        // Called directly instead of throwing on a thread, so the test thread is not ended by the
        // exception.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // Waits up to 5 seconds. A false result means the previous handler never saw the crash.
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        assertSame(crash, seen.get());
    }
}
