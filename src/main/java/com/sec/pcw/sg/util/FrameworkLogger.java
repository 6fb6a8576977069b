package com.sec.pcw.sg.util;

import com.sec.pcw.util.Log;

/** Logger of the security framework (account token client). */
public class FrameworkLogger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
