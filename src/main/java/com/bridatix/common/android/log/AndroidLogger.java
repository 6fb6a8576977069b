/*
 * Adapts the SLF4J Logger API to the static per-severity calls of Log, tagging every message with
 * the logger's name. For each severity, an isXEnabled check compares the logger's numeric level
 * against that severity's Log constant. Every output method checks it first, so suppressed
 * messages are never formatted. Messages with placeholders go through one of the two format
 * helpers, which delegate to SLF4J's MessageFormatter. Throwable overloads pass the exception
 * straight to Log. The factory in this package sets the level after creating the logger.
 */
package com.bridatix.common.android.log;

import com.sec.pcw.util.Log;

import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

public class AndroidLogger extends MarkerIgnoringBase {
    private static final long serialVersionUID = -1227274521521287937L;

    /**
     * Threshold compared against the Log severity constants; it stays 0 until setLevel is called.
     */
    private int level;

    public int getLevel() {
        return level;
    }

    public void setLevel(final int level) {
        this.level = level;
    }

    /**
     * Outside this package only subclasses can call this. The tag is stored in the name field
     * inherited from MarkerIgnoringBase, which every output method passes to Log.
     */
    protected AndroidLogger(final String name) {
        this.name = name;
    }

    /**
     * Enabled when level is no greater than VERBOSE; the other isXEnabled methods use the same
     * rule with their own constant, so one level value decides all five severities.
     */
    public boolean isTraceEnabled() {
        return this.level <= Log.VERBOSE;
    }

    public void trace(final String msg) {
        if (isTraceEnabled()) {
            Log.v(name, msg);
        }
    }

    /**
     * The null second argument only matters if the format has a second {} placeholder, which is
     * then filled with null.
     */
    public void trace(final String format, final Object param1) {
        if (isTraceEnabled()) {
            Log.v(name, format(format, param1, null));
        }
    }

    public void trace(final String format, final Object param1, final Object param2) {
        if (isTraceEnabled()) {
            Log.v(name, format(format, param1, param2));
        }
    }

    /**
     * Varargs overloads use the array form of format, so any number of placeholders can be filled.
     */
    public void trace(final String format, final Object... argArray) {
        if (isTraceEnabled()) {
            Log.v(name, format(format, argArray));
        }
    }

    /**
     * The message is passed as is, so any {} in it stays literal; the throwable goes to Log
     * alongside it.
     */
    public void trace(final String msg, final Throwable t) {
        if (isTraceEnabled()) {
            Log.v(name, msg, t);
        }
    }

    public boolean isDebugEnabled() {
        return this.level <= Log.DEBUG;
    }

    public void debug(final String msg) {
        if (isDebugEnabled()) {
            Log.d(name, msg);
        }
    }

    public void debug(final String format, final Object arg1) {
        if (isDebugEnabled()) {
            Log.d(name, format(format, arg1, null));
        }
    }

    public void debug(final String format, final Object param1, final Object param2) {
        if (isDebugEnabled()) {
            Log.d(name, format(format, param1, param2));
        }
    }

    public void debug(final String format, final Object... argArray) {
        if (isDebugEnabled()) {
            Log.d(name, format(format, argArray));
        }
    }

    public void debug(final String msg, final Throwable t) {
        if (isDebugEnabled()) {
            Log.d(name, msg, t);
        }
    }

    public boolean isInfoEnabled() {
        return this.level <= Log.INFO;
    }

    public void info(final String msg) {
        if (isInfoEnabled()) {
            Log.i(name, msg);
        }
    }

    public void info(final String format, final Object arg) {
        if (isInfoEnabled()) {
            Log.i(name, format(format, arg, null));
        }
    }

    public void info(final String format, final Object arg1, final Object arg2) {
        if (isInfoEnabled()) {
            Log.i(name, format(format, arg1, arg2));
        }
    }

    public void info(final String format, final Object... argArray) {
        if (isInfoEnabled()) {
            Log.i(name, format(format, argArray));
        }
    }

    public void info(final String msg, final Throwable t) {
        if (isInfoEnabled()) {
            Log.i(name, msg, t);
        }
    }

    public boolean isWarnEnabled() {
        return this.level <= Log.WARN;
    }

    public void warn(final String msg) {
        if (isWarnEnabled()) {
            Log.w(name, msg);
        }
    }

    public void warn(final String format, final Object arg) {
        if (isWarnEnabled()) {
            Log.w(name, format(format, arg, null));
        }
    }

    public void warn(final String format, final Object arg1, final Object arg2) {
        if (isWarnEnabled()) {
            Log.w(name, format(format, arg1, arg2));
        }
    }

    public void warn(final String format, final Object... argArray) {
        if (isWarnEnabled()) {
            Log.w(name, format(format, argArray));
        }
    }

    public void warn(final String msg, final Throwable t) {
        if (isWarnEnabled()) {
            Log.w(name, msg, t);
        }
    }

    public boolean isErrorEnabled() {
        return this.level <= Log.ERROR;
    }

    public void error(final String msg) {
        if (isErrorEnabled()) {
            Log.e(name, msg);
        }
    }

    public void error(final String format, final Object arg) {
        if (isErrorEnabled()) {
            Log.e(name, format(format, arg, null));
        }
    }

    public void error(final String format, final Object arg1, final Object arg2) {
        if (isErrorEnabled()) {
            Log.e(name, format(format, arg1, arg2));
        }
    }

    public void error(final String format, final Object... argArray) {
        if (isErrorEnabled()) {
            Log.e(name, format(format, argArray));
        }
    }

    public void error(final String msg, final Throwable t) {
        if (isErrorEnabled()) {
            Log.e(name, msg, t);
        }
    }

    /**
     * Fills {} placeholders in order, e.g. "took {} ms for {}" with 12 and "load" gives "took 12
     * ms for load". A StackOverflowError during formatting is caught and the error's own message
     * is logged instead, so the logging call itself does not throw it.
     */
    protected String format(String message, final Object arg1, final Object arg2) {
        try {
            message = MessageFormatter.format(message, arg1, arg2).getMessage();
        } catch (StackOverflowError e) {
            message = e.getMessage();
        }
        return message;
    }

    /**
     * With an empty args array the pattern comes back with its {} left in place; this form does
     * not catch StackOverflowError.
     */
    protected String format(String message, final Object[] args) {
        message = MessageFormatter.arrayFormat(message, args).getMessage();
        return message;
    }
}
