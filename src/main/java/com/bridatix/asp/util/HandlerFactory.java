/*
 * Starts a thread that prepares its own Looper and returns a Handler bound to it, blocking the
 * caller on a one-slot queue until that thread has created the Handler; subclasses can override
 * createHandler to supply another Handler type.
 */
package com.bridatix.asp.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class HandlerFactory {
    /**
     * Shared by every instance, so default thread names run Handler-1, Handler-2 and so on.
     */
    private static final AtomicInteger id = new AtomicInteger(1);

    public Handler start() throws InterruptedException {
        return start("Handler-" + id.getAndIncrement());
    }

    public Handler start(final String threadName) throws InterruptedException {
        final BlockingQueue<Handler> queue = new ArrayBlockingQueue<Handler>(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                queue.add(createHandler());
                Looper.loop();
            }
        }, threadName).start();
        return queue.take();
    }

    protected Handler createHandler() {
        return new Handler();
    }

}
