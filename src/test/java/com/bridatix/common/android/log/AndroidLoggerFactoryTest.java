/*
 * Checks that slf4j resolves to the app's own logger factory and that a levels file on external
 * storage changes logger levels, also for loggers handed out before the file was read. The first
 * test goes through the static LoggerFactory binding, while the second builds its own factory,
 * writes the file and then calls loadLogLevels so the new levels reach a logger it already holds.
 */
package com.bridatix.common.android.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidLoggerFactoryTest {

    /** slf4j loggers come from the app's factory, tagged "mfl_" + class name, one per name. */
    @Test
    public void slf4jIsBoundToTheAppFactory() {
        assertTrue(LoggerFactory.getILoggerFactory() instanceof AndroidLoggerFactory);
        Logger logger = LoggerFactory.getLogger("com.bridatix.asp.ui.ContentsActivityWithALongName");
        assertTrue(logger instanceof AndroidLogger);
        // The expected tag is 23 characters: "mfl_" plus the first 19 characters of the last
        // dotted segment, so the package part is dropped and a longer class name is cut.
        assertEquals("mfl_ContentsActivityWit", logger.getName());
        assertSame(logger, LoggerFactory.getLogger("com.bridatix.asp.ui.ContentsActivityWithALongName"));
    }

    /** Levels from LogLevels.txt apply to the nearest configured ancestor, also to loggers made before. */
    @Test
    public void levelsFileSetsInheritedLevels() throws Exception {
        AndroidLoggerFactory factory = new AndroidLoggerFactory();
        AndroidLogger early = (AndroidLogger) factory.getLogger("com.bridatix.asp.sync.SyncManager");
        // Before any file is read, a fresh logger has trace enabled, so the checks after the load
        // show a real change.
        assertTrue(early.isTraceEnabled());

        File file = new File(Environment.getExternalStorageDirectory(), "LogLevels.txt");
        // Two name prefixes with numeric levels, then a malformed line; the levels asserted below
        // must still apply, so the malformed line does not stop the load.
        FileUtils.writeStringToFile(file, "com.bridatix.asp 5\ncom.bridatix.asp.ui 3\nbroken line here\n", "UTF-8");
        factory.loadLogLevels(null);

        // SyncManager falls only under the shorter prefix, so its level 5 applies to this earlier
        // logger: info is off and warn is on.
        assertFalse(early.isInfoEnabled());
        assertTrue(early.isWarnEnabled());
        AndroidLogger ui = (AndroidLogger) factory.getLogger("com.bridatix.asp.ui.HomeFragment");
        // HomeFragment matches the longer ui prefix, whose level 3 turns debug on but leaves trace
        // off.
        assertTrue(ui.isDebugEnabled());
        assertFalse(ui.isTraceEnabled());
        // A name under neither prefix gets level 2 from the factory.
        assertEquals(2, factory.getLogLevel("org.other.Thing"));
        file.delete();
    }
}
