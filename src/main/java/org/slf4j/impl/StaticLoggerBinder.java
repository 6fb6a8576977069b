package org.slf4j.impl;

import com.bridatix.common.android.log.AndroidLoggerFactory;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * Binds slf4j 1.7 (which looks this class up by name) to the app's AndroidLoggerFactory, so every
 * LoggerFactory.getLogger writes through com.sec.pcw.util.Log with the levels of LogLevels.txt.
 */
public final class StaticLoggerBinder implements LoggerFactoryBinder {
    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    /** The slf4j API version this binding is compiled for. */
    public static String REQUESTED_API_VERSION = "1.6.99";

    private final AndroidLoggerFactory loggerFactory = new AndroidLoggerFactory();

    private StaticLoggerBinder() {
    }

    public static final StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        return AndroidLoggerFactory.class.getName();
    }
}
