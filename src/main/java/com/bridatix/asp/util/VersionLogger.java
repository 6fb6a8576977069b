/*
 * Builds a version string once, when the object is constructed, from the application's own version
 * plus the package's versionName and versionCode. The constructor then installs the object as the
 * process-wide default uncaught-exception handler and keeps the handler that was there before. On
 * a crash it logs the version at error level and then hands the exception on to that earlier
 * handler. log() writes the same string at info level whenever it is called.
 */
package com.bridatix.asp.util;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Log;

/**
 * This will log the app version when the app runs into an uncaught exception.
 */
public class VersionLogger implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "mfl_VersionLogger";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_VERSION;

    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
    private final String version;

    public VersionLogger() {
        String versionInfo = ServiceLocator.get(ASPApplication.class).getVersion();

        // getPackageInfo can throw, for example NameNotFoundException; catching here keeps
        // construction going, and the string still carries the application version.
        try {
            // Append the package's versionName and versionCode to the app version.
            Application app = ServiceLocator.get(ASPApplication.class);
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            versionInfo += " PackageInfo versionName:  " + packageInfo.versionName + "versionCode: " + packageInfo.versionCode;
        } catch (Exception ex) {
            versionInfo += " Failed to retrieve package info";
        }

        this.version = versionInfo;

        register();
    }

    private void register() {
        // The current default must be read before setDefaultUncaughtExceptionHandler(this) runs;
        // read afterwards, it would be this object, and uncaughtException would call itself.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The error line is written only when the configured level is at or below ERROR.
        if (LOG_LEVEL.value() <= Log.ERROR) {
            Log.e(TAG, "ASP Version: " + version);
        }

        // The exception is passed on only when a handler was installed before this one; otherwise
        // logging is the only action taken.
        if (defaultUncaughtExceptionHandler != null) {
            defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    }

    public void log() {
        if (LOG_LEVEL.value() <= Log.INFO) {
            Log.i(TAG, "ASP Version: " + version);
        }
    }
}
