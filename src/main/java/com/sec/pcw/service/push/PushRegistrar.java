package com.sec.pcw.service.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.sec.pcw.util.Log;

/**
 * Asks the push client (package com.sec.spp.push) to register this app for a valid user. The client
 * answers with a broadcast on the app id (SPPReceiver). The request is made once: preference
 * push_state of asp_push_pref_15 holds "requested" until it is cleared (the app's update clears it).
 */
public class PushRegistrar {

    private static final String TAG = "mfl_PushRegistrar";
    private static final String PREFS = "asp_push_pref_15";
    private static final String PUSH_STATE = "push_state";
    private static final String PUSH_PACKAGE = "com.sec.spp.push";
    /** The app id the push client answers on; SPPReceiver listens on the same. */
    private static final String APP_ID = "YOUR_SPP_APP_ID";
    public static final String ACTION_REGISTER = "com.sec.spp.action.REGISTER";

    private final SharedPreferences prefs;

    public PushRegistrar(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
    }

    /**
     * @return true when a registration request went out
     */
    public boolean register(Context context) {
        if (!prefs.getBoolean("valid_user", false) || prefs.getString(PUSH_STATE, null) != null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(PUSH_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "::register: no push client installed");
            return false;
        }
        Intent request = new Intent(ACTION_REGISTER);
        request.setPackage(PUSH_PACKAGE);
        request.putExtra("appId", APP_ID);
        request.putExtra("userdata", context.getPackageName());
        context.sendBroadcast(request);
        prefs.edit().putString(PUSH_STATE, "requested").commit();
        return true;
    }
}
