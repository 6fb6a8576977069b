package com.sec.pcw.service.push.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The push registration state kept in asp_push_pref_15: push_state (absent = not asked, "requested", "registered")
 * and the registration id per push type (regId_SPP, regId_GCM).
 */
public class PushRegistry {
    static final String PREFS = "asp_push_pref_15";
    static final String PUSH_STATE = "push_state";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
    }

    /** Forgets the request, so the next registration asks the push client again. */
    public static void resetPushState(Context context, String type) {
        prefs(context).edit().remove(PUSH_STATE).commit();
    }

    public static void removePushData(Context context, String type) {
        prefs(context).edit().remove("regId_" + type).commit();
    }

    /** A registration answer is being handled: the request counts as made. */
    public static void prepareRegistration(Context context) {
        if (prefs(context).getString(PUSH_STATE, null) == null) {
            prefs(context).edit().putString(PUSH_STATE, "requested").commit();
        }
    }

    public static void saveRegistration(Context context, String type, String regId) {
        prefs(context).edit().putString("regId_" + type, regId).putString(PUSH_STATE, "registered").commit();
    }

    public static String getRegistrationId(Context context, String type) {
        return prefs(context).getString("regId_" + type, null);
    }

    /** Asks the push client (com.sec.spp.push) to drop the registration of the type. */
    public static void unregister(Context context, String type) {
        String regId = getRegistrationId(context, type);
        if (regId != null) {
            Intent request = new Intent("com.sec.spp.action.DEREGISTER");
            request.setPackage("com.sec.spp.push");
            request.putExtra("regId", regId);
            request.putExtra("userdata", context.getPackageName());
            context.sendBroadcast(request);
        }
    }

    /** Forgets the registration of the type and the request. */
    public static void deleteData(Context context, String type) {
        removePushData(context, type);
        resetPushState(context, type);
    }
}
