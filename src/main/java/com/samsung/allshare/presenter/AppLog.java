/*
 * Each method passes the tag and message unchanged to the android.util.Log call of its level, so
 * filtering and output follow logcat's own rules.
 */
package com.samsung.allshare.presenter;

import android.util.Log;

/**
 * The presenter's log, one method per level (log is verbose).
 */
public final class AppLog {
    private AppLog() {
    }

    public static void log(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
