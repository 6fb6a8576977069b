package com.sec.pcw.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;

/**
 * Identifiers and facts of this device as the server protocol reports them. A device id is given as
 * "&lt;kind&gt;:&lt;value&gt;": IMEI (GSM phone), MEID (CDMA phone) or TWID (no telephony; the Android id).
 */
public final class DeviceUtil {

    private static final String TAG = "mfl_DeviceUtil";

    private DeviceUtil() {
    }

    private static Context getContext() {
        return ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
    }

    /**
     * The IMEI or MEID, or null on a device without telephony.
     */
    @SuppressWarnings("deprecation")
    public static String getTelephonyDeviceID(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = (tm == null) ? null : tm.getDeviceId();
            return (id == null || id.length() == 0) ? null : id;
        } catch (SecurityException e) {
            Log.e(TAG, "::getTelephonyDeviceID:", e);
            return null;
        }
    }

    /**
     * The id used where telephony gives none: the Android id.
     */
    public static String getExceptionalID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceID(Context context) {
        String telephonyId = getTelephonyDeviceID(context);
        if (telephonyId == null) {
            return "TWID:" + getExceptionalID(context);
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ? "MEID:" : "IMEI:") + telephonyId;
    }

    public static String getDeviceID() {
        return getDeviceID(getContext());
    }

    /**
     * "WiFi", "Mobile" or "None", after the active network.
     */
    public static String getNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return "None";
        }
        return (ni.getType() == ConnectivityManager.TYPE_WIFI) ? "WiFi" : "Mobile";
    }

    public static String getSDKVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Screen size in pixels as "widthxheight".
     */
    public static String getDeviceResoltion() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * True when an AllShare controller that sends content to a renderer (DMR) is installed.
     */
    public static boolean getIsDMRPlayEnabled() {
        // DLNAUtils.Allshare.ACTION_DMR, received by the AllShare controller
        Intent intent = new Intent("PCloudIntent.SEND_DMR");
        return !getContext().getPackageManager().queryBroadcastReceivers(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
