/*
 * Static logging helper over android.util.Log. Each of d, e, i and w first checks isLogActivated,
 * which the static initializer sets to true. It then decodes its own tag with StringDecoder and
 * logs the text that makeString assembles.
 */
package com.sec.android.safe.util;

import android.util.Log;

import strings.StringDecoder;

public class Logger {
    /**
     * Private and set only in the static block, so in the shown code it is always true and every
     * level logs.
     */
    private static boolean isLogActivated;
    public static final boolean IS_DIVIDER = false;
    public static String TAG = "";
    
    static {
        String tag = Logger.TAG;
        Logger.TAG = StringDecoder.decode(tag, '\u00bb');
        Logger.isLogActivated = true;
    }

    public Logger() {
        super();
    }

    public static void d(String tag, String className, String msg) {
        if(Logger.isLogActivated) {
            // The log tag is decoded again on every call and is not cached, so each message pays
            // that cost.
            String logTag = StringDecoder.decode("", '\u00d4');
            Log.d(logTag, Logger.makeString(tag, className, msg));
        }
    }

    public static void e(String tag, String className, String msg) {
        if(Logger.isLogActivated) {
            String logTag = StringDecoder.decode("", '\u009b');
            Log.e(logTag, Logger.makeString(tag, className, msg));
        }
    }

    public static void i(String tag, String className, String msg) {
        if(Logger.isLogActivated) {
            String logTag = StringDecoder.decode("", '=');
            Log.i(logTag, Logger.makeString(tag, className, msg));
        }
    }

    /**
     * Builds a decoded prefix, then tag, a decoded separator, className, another decoded
     * separator, and msg, in that order; null arguments are appended by StringBuilder as the text
     * "null".
     */
    protected static String makeString(String tag, String className, String msg) {
        return new StringBuilder(StringDecoder.decode("", 'O')).append(tag).append(StringDecoder.decode("", '\u008c')).append(className).append(StringDecoder.decode("", '\u001d')).append(msg).toString();
    }

    public static void w(String tag, String className, String msg) {
        if(Logger.isLogActivated) {
            String logTag = StringDecoder.decode("", '\u00a3');
            Log.w(logTag, Logger.makeString(tag, className, msg));
        }
    }
}
