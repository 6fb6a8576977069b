/*
 * Measures wall-clock time for a labelled task. start() stores the label with an SLF4J placeholder
 * and the start time, debug() logs elapsed milliseconds; calls chain, and repeating debug() logs
 * time since the same start.
 */
package com.bridatix.asp.util;

import org.slf4j.Logger;

public class DebuggingTaskTimer {
    private final Logger mLogger;
    private String mDescription;
    private long mStartTime;

    public DebuggingTaskTimer(Logger logger) {
        mLogger = logger;
    }

    public DebuggingTaskTimer start(String description) {
        mDescription = description + " {} ms";
        mStartTime = System.currentTimeMillis();
        return this;
    }

    public DebuggingTaskTimer debug() {
        long duration = System.currentTimeMillis() - mStartTime;
        mLogger.debug(mDescription, duration);
        return this;
    }
}
