package com.sec.pcw.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;

/**
 * Network permissions of this device.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * True on a device with telephony whose mobile data is switched on.
     */
    public static boolean isMobileNetworkAllowed() {
        Context context = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && tm.isDataEnabled();
    }
}
