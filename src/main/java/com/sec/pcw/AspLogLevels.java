/*
 * Holds process-wide, mutable log switches and per-area LogLevel thresholds that other classes
 * read directly. loadLogLevels overwrites them from a private SharedPreferences file, seeding that
 * file from an XML copy on external storage when it has no general level yet, and may turn on
 * StrictMode. saveLogLevels writes the current values back to the same file, together with the
 * STRICT_MODE flag and a set of cloud keys. Each area has its own LogLevel object, so changing one
 * leaves the others as they are.
 */
package com.sec.pcw;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class AspLogLevels {

    private static final String TAG = "mfl_eos_" + AspLogLevels.class.getSimpleName();

    // Can be overridden from the log file on external storage.
    public static boolean BUGSENSE_LOGGING = false;
    /**
     * Takes the value only at class initialisation; afterwards the two flags are loaded and saved
     * independently.
     */
    public static boolean SAVE_LOG_ON_CRASH = BUGSENSE_LOGGING; // Make same value.
    public static boolean ASP_NATIVE_AGENT_LOG_ENABLE = false;

    public static LogLevel LOGLEVEL_GENERAL         = new LogLevel(android.util.Log.VERBOSE);
    /**
     * The copy constructor takes GENERAL's value at class initialisation; later setValue calls on
     * GENERAL do not reach these objects.
     */
    public static LogLevel LOGLEVEL_VIEW            = new LogLevel(LOGLEVEL_GENERAL);
    public static LogLevel LOGLEVEL_CACHE           = new LogLevel(LOGLEVEL_GENERAL);
    public static LogLevel LOGLEVEL_TRANSPORT       = new LogLevel(LOGLEVEL_GENERAL);
    public static LogLevel LOGLEVEL_BROADCAST       = new LogLevel(LOGLEVEL_GENERAL);
    public static LogLevel LOGLEVEL_DWS             = new LogLevel(LOGLEVEL_GENERAL);
    public static LogLevel LOGLEVEL_MEDIA_PROVIDER  = new LogLevel(LOGLEVEL_GENERAL);
    public static LogLevel LOGLEVEL_SYNC            = new LogLevel(LOGLEVEL_GENERAL);
    public static LogLevel LOGLEVEL_CLOUD           = new LogLevel(LOGLEVEL_GENERAL);
    public static LogLevel LOGLEVEL_MEDIAPLAYER     = new LogLevel(LOGLEVEL_GENERAL);
    public static LogLevel LOGLEVEL_DLNA            = new LogLevel(LOGLEVEL_GENERAL);
    public static LogLevel LOGLEVEL_HTTPSERVER      = new LogLevel(LOGLEVEL_GENERAL);
    /**
     * HTTP input stream logging starts stricter, at INFO, instead of following GENERAL's initial
     * VERBOSE.
     */
    public static LogLevel LOGLEVEL_HTTPINPUTSTREAM = new LogLevel(android.util.Log.INFO);
    public static LogLevel LOGLEVEL_NTS             = new LogLevel(LOGLEVEL_GENERAL);
    /**
     * Neither loadLogLevels nor saveLogLevels reads or writes this level.
     */
    public static LogLevel LOGLEVEL_VERSION         = new LogLevel(android.util.Log.VERBOSE);

    /**
     * Used both as the SharedPreferences name and, with ".xml" appended, as the external file
     * name.
     */
    public static String LOG_FILENAME = AspLogLevels.class.getSimpleName();

    public static class LogLevel {
        private int level;

        public LogLevel(int lvl) {
            level = lvl;
        }

        public LogLevel(LogLevel l) {
            level = l.level;
        }

        public int value() {
            return level;
        }

        public boolean canLog(int msgLevel) {
            // Android priorities rise with severity, so with level INFO (4) a DEBUG (3) message is
            // refused and a WARN (5) message is accepted.
            return (msgLevel >= level);
        }

        public void setValue(int lvl) {
            // Values outside VERBOSE..ASSERT are ignored, which is how a missing key read as -1
            // leaves the current level untouched.
            if (lvl >= android.util.Log.VERBOSE && lvl <= android.util.Log.ASSERT) {
                level = lvl;
            }
        }
    }

    public static void loadLogLevels(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOG_FILENAME, Context.MODE_PRIVATE);
        // A missing LOGLEVEL_GENERAL key is taken to mean the preference file has not been filled,
        // so the external copy is tried.
        if (prefs == null || prefs.getInt("LOGLEVEL_GENERAL", -1) == -1) {
            // Try loading from SD card
            File file = new File(Environment.getExternalStorageDirectory(), LOG_FILENAME + ".xml");
            if (file.exists()) {
                try {
                    // The shared_prefs directory is reached as a sibling of the cache directory,
                    // so the copied XML becomes this app's preference file of the same name.
                    File spDir = new File(context.getCacheDir(), "../shared_prefs");
                    android.util.Log.d(TAG, "loadLogLevels: using external: " + file.getAbsolutePath());
                    FileUtils.copyFileToDirectory(file, spDir);
                    // MODE_MULTI_PROCESS makes the platform recheck the file on disk instead of
                    // returning the instance already loaded without the copied values.
                    prefs = context.getSharedPreferences(LOG_FILENAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                } catch (IOException e) {
                }
            }
            if (prefs == null) {
                return;
            }
        } else {
            android.util.Log.d(TAG, "loadLogLevels: loading: " + LOG_FILENAME);
        }
        // Booleans default to their current values and ints to -1, so keys absent from the file
        // change nothing; if the copy failed, the earlier prefs are read the same way.
        BUGSENSE_LOGGING = prefs.getBoolean("BUGSENSE_LOGGING", BUGSENSE_LOGGING);
        SAVE_LOG_ON_CRASH = prefs.getBoolean("SAVE_LOG_ON_CRASH", SAVE_LOG_ON_CRASH);
        ASP_NATIVE_AGENT_LOG_ENABLE = prefs.getBoolean("ASP_NATIVE_AGENT_LOG_ENABLE", ASP_NATIVE_AGENT_LOG_ENABLE);
        LOGLEVEL_GENERAL.setValue(prefs.getInt("LOGLEVEL_GENERAL", -1));
        LOGLEVEL_VIEW.setValue(prefs.getInt("LOGLEVEL_VIEW", -1));
        LOGLEVEL_CACHE.setValue(prefs.getInt("LOGLEVEL_CACHE", -1));
        LOGLEVEL_TRANSPORT.setValue(prefs.getInt("LOGLEVEL_TRANSPORT", -1));
        LOGLEVEL_BROADCAST.setValue(prefs.getInt("LOGLEVEL_BROADCAST", -1));
        LOGLEVEL_DWS.setValue(prefs.getInt("LOGLEVEL_DWS", -1));
        LOGLEVEL_MEDIA_PROVIDER.setValue(prefs.getInt("LOGLEVEL_MEDIA_PROVIDER", -1));
        LOGLEVEL_SYNC.setValue(prefs.getInt("LOGLEVEL_SYNC", -1));
        LOGLEVEL_CLOUD.setValue(prefs.getInt("LOGLEVEL_CLOUD", -1));
        LOGLEVEL_MEDIAPLAYER.setValue(prefs.getInt("LOGLEVEL_MEDIAPLAYER", -1));
        LOGLEVEL_DLNA.setValue(prefs.getInt("LOGLEVEL_DLNA", -1));
        LOGLEVEL_HTTPSERVER.setValue(prefs.getInt("LOGLEVEL_HTTPSERVER", -1));
        LOGLEVEL_HTTPINPUTSTREAM.setValue(prefs.getInt("LOGLEVEL_HTTPINPUTSTREAM", -1));
        LOGLEVEL_NTS.setValue(prefs.getInt("LOGLEVEL_NTS", -1));

        // STRICT_MODE is read only from the file; when true, disk writes and network use on the
        // calling thread, and all VM checks, are logged rather than fatal.
        boolean strictMode = prefs.getBoolean("STRICT_MODE", false);
        if (strictMode) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                   .detectDiskWrites()
                   .detectNetwork()
                   .penaltyLog()
                   .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                   .detectAll()
                   .penaltyLog()
                   .build());
        }
    }

    public static void saveLogLevels(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOG_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("BUGSENSE_LOGGING", BUGSENSE_LOGGING);
            editor.putBoolean("SAVE_LOG_ON_CRASH", SAVE_LOG_ON_CRASH);
            editor.putBoolean("ASP_NATIVE_AGENT_LOG_ENABLE", ASP_NATIVE_AGENT_LOG_ENABLE);
             // STRICT_MODE has no in-memory field, so its stored value is read back and rewritten
             // unchanged.
             boolean strictMode = prefs.getBoolean("STRICT_MODE", false);
            editor.putBoolean("STRICT_MODE", strictMode);

            editor.putInt("LOGLEVEL_GENERAL", LOGLEVEL_GENERAL.value());
            editor.putInt("LOGLEVEL_VIEW", LOGLEVEL_VIEW.value());
            editor.putInt("LOGLEVEL_CACHE", LOGLEVEL_CACHE.value());
            editor.putInt("LOGLEVEL_TRANSPORT", LOGLEVEL_TRANSPORT.value());
            editor.putInt("LOGLEVEL_BROADCAST", LOGLEVEL_BROADCAST.value());
            editor.putInt("LOGLEVEL_DWS", LOGLEVEL_DWS.value());
            editor.putInt("LOGLEVEL_MEDIA_PROVIDER", LOGLEVEL_MEDIA_PROVIDER.value());
            editor.putInt("LOGLEVEL_SYNC", LOGLEVEL_SYNC.value());
            editor.putInt("LOGLEVEL_CLOUD", LOGLEVEL_CLOUD.value());
            editor.putInt("LOGLEVEL_MEDIAPLAYER", LOGLEVEL_MEDIAPLAYER.value());
            editor.putInt("LOGLEVEL_DLNA", LOGLEVEL_DLNA.value());
            editor.putInt("LOGLEVEL_HTTPSERVER", LOGLEVEL_HTTPSERVER.value());
            editor.putInt("LOGLEVEL_HTTPINPUTSTREAM", LOGLEVEL_HTTPINPUTSTREAM.value());
            editor.putInt("LOGLEVEL_NTS", LOGLEVEL_NTS.value());

            // Get the Cloud Log Levels as well...
            final String CLOUD_LEVELS[] = {"SugarSyncLogLevel.LOGLEVEL",
                                           "NDriveLogLevel.LOGLEVEL",
                                           "DROP_BOX_LogLevel.LOGLEVEL",
                                           "SKY_DRIVE_LogLevel.LOGLEVEL",
                                           "V_DISK_LogLevel.LOGLEVEL",
                                           "BAIDU_LogLevel.LOGLEVEL",
                                           };
            for (String cloud : CLOUD_LEVELS) {
                // Each cloud key keeps its stored level; a missing key is seeded with the current
                // LOGLEVEL_CLOUD value.
                int level = prefs.getInt(cloud, LOGLEVEL_CLOUD.value());
                editor.putInt(cloud, level);
            }

            // commit writes synchronously on the calling thread, and its boolean result is not
            // checked.
            editor.commit();
        }
    }

}
