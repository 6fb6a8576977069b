package com.sec.pcw.service.push.settings;

import android.content.Context;

/** Push settings of this device: its cName (the name the user's other devices know it by). */
public class PushRegistrar {
    public static final String PREFS = "asp_push_pref_15";
    public static final String KEY_CNAME = "cName";

    public static void saveCName(Context context, String cName) {
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS).edit().putString(KEY_CNAME, cName).commit();
        }
    }

    public static String getCName(Context context) {
        return context == null ? "" : context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS).getString(KEY_CNAME, "");
    }
}
