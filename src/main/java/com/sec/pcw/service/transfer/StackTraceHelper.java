package com.sec.pcw.service.transfer;

import java.io.PrintWriter;
import java.io.StringWriter;

/** The stack trace of an exception as text (for a failed transfer's result). */
public class StackTraceHelper {

    public static String getStackTrace(Exception e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
