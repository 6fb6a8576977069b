/*
 * Calls AppConfig.initialize, AppConfig.configure and AppConfig.setUp once at process start, in
 * that order, after the base Application setup.
 */
package com.samsung.allshare.presenter;

import android.app.Application;

public class PresenterApplication extends Application {
    private final static String logTag = LogTags.tagFor(PresenterApplication.class);

    @Override
    public void onCreate() {
        super.onCreate();

        AppConfig.initialize();
        AppConfig.configure();
        AppConfig.setUp();
    }
}
