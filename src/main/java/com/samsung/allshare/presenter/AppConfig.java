package com.samsung.allshare.presenter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Process-wide settings of the presenter, set once by PresenterApplication: initialize() resets
 * them to their defaults, configure() adapts them to the device, setUp() reports them.
 */
public final class AppConfig {
    private static final String PREFERENCES_NAME = "presenter";

    private static boolean localeOverrideEnabled;
    private static boolean replaceWifiWithWlan;

    private AppConfig() {
    }

    public static void initialize() {
        localeOverrideEnabled = false;
        replaceWifiWithWlan = false;
    }

    /** Devices sold in China say "WLAN" where others say "Wi-Fi". */
    public static void configure() {
        replaceWifiWithWlan = Locale.CHINA.getCountry().equals(Locale.getDefault().getCountry());
    }

    public static void setUp() {
        AppLog.info(LogTags.tagFor(AppConfig.class), "setUp() => WLAN wording:" + replaceWifiWithWlan
                + " locale override:" + localeOverrideEnabled);
    }

    public static boolean isLocaleOverrideEnabled() {
        return localeOverrideEnabled;
    }

    public static boolean shouldReplaceWifiWithWlan() {
        return replaceWifiWithWlan;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
