/*
 * Each method passes one line to Log at its level; the no-argument ones build that line with
 * caller(), which counts stack frames and so must be called straight from them.
 */
package com.sec.pcw.util;

/**
 * Trace logger: the no-argument calls log the calling method (class.method:line), the others the message.
 */
public class Logger2 {

    /**
     * Index 0 is caller() itself, 1 the Logger2 method, 2 that method's caller: Foo.run calling
     * Logger2.debug() logs "Foo.run:" and its line number. A shorter trace falls back to its last
     * frame.
     */
    static String caller() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        StackTraceElement e = trace.length > 2 ? trace[2] : trace[trace.length - 1];
        return e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber();
    }

    public static void verbose() {
        Log.v("Logger2", caller());
    }

    public static void debug() {
        Log.d("Logger2", caller());
    }

    public static void info() {
        Log.i("Logger2", caller());
    }

    public static void error() {
        Log.e("Logger2", caller());
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
