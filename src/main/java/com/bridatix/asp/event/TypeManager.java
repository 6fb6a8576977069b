package com.bridatix.asp.event;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;

/**
 * Whether this device is connected over 4G (LTE mobile data). The answer is worked out once and
 * kept until clearIs4GDevice(), which the device model calls when the network mode changes to
 * Wi-Fi or off.
 */
public final class TypeManager {

    private static Boolean is4GDevice;

    private TypeManager() {
    }

    public static synchronized boolean is4GDevice() {
        if (is4GDevice == null) {
            final Context context = ServiceLocator.get(ASPApplication.class);
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            is4GDevice = active != null && active.getType() == ConnectivityManager.TYPE_MOBILE && tm != null
                    && tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
        }
        return is4GDevice;
    }

    public static synchronized void clearIs4GDevice() {
        is4GDevice = null;
    }
}
