// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkUserSettings: the user's
// platform settings, kept in this client's preferences (both off until the user turns them on).
package com.samsung.android.sdk.samsunglink;

import android.content.Context;
import android.content.SharedPreferences;

public class SlinkUserSettings {
    private static final String PREFS = "com.samsung.android.sdk.samsunglink.settings";
    private static final String VIDEO_OPTIMIZATION = "video_optimization_enabled";
    private static final String MARKETING_PUSH = "marketing_push_enabled";

    private static SlinkUserSettings instance;

    private final Context context;
    private final SharedPreferences prefs;

    private SlinkUserSettings(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized SlinkUserSettings getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new SlinkUserSettings(app);
        }
        return instance;
    }

    public boolean getVideoOptimizationEnabled() {
        return prefs.getBoolean(VIDEO_OPTIMIZATION, false);
    }

    public void setVideoOptimizationEnabled(boolean enabled) {
        prefs.edit().putBoolean(VIDEO_OPTIMIZATION, enabled).apply();
    }

    public boolean getMarketingPushEnabled() {
        return prefs.getBoolean(MARKETING_PUSH, false);
    }

    public void setMargetingPushEnabled(boolean enabled) {
        prefs.edit().putBoolean(MARKETING_PUSH, enabled).apply();
    }
}
