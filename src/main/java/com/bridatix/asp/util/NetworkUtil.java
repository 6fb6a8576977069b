package com.bridatix.asp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.sec.pcw.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network state of this device, read through the application context.
 */
public class NetworkUtil {
    private static final String TAG = "mfl_NetworkUtil";
    private static final int REACHABLE_TIMEOUT_MS = 3000;

    private NetworkUtil() {
    }

    private static Context getContext() {
        return ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
    }

    private static NetworkInfo getActiveNetworkInfo() {
        final Context context = getContext();
        if (context == null) {
            return null;
        }
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /** True when any network is connected. */
    public static boolean isNetworkAvailable() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWiFiConnected() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the connected network is a mobile data network. */
    public static boolean isDataNetworkAvailable() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** True when the connected network is roaming. */
    public static boolean isRoaming() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.isRoaming();
    }

    /** True for a model without telephony (no mobile data). */
    public static boolean isWifiOnlyModel(final Context context) {
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** True when a SIM card is present. */
    public static boolean isSimExists(final Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        final int state = tm.getSimState();
        return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * True when the address is on the same subnet as one of this device's network interfaces.
     */
    public static boolean isLocalAddress(final String ip) {
        if (ip == null || ip.length() == 0) {
            return false;
        }
        try {
            final byte[] target = InetAddress.getByName(ip).getAddress();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    final byte[] own = ia.getAddress().getAddress();
                    if (own.length == target.length && samePrefix(own, target, ia.getNetworkPrefixLength())) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "isLocalAddress: " + ip, e);
        }
        return false;
    }

    private static boolean samePrefix(final byte[] a, final byte[] b, final int prefixLength) {
        for (int bit = 0; bit < prefixLength && bit < a.length * 8; bit++) {
            final int mask = 0x80 >> (bit % 8);
            if ((a[bit / 8] & mask) != (b[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    /** True when the address answers within a few seconds. Blocks: not for the main thread. */
    public static boolean isReachable(final String ip) {
        try {
            return ip != null && InetAddress.getByName(ip).isReachable(REACHABLE_TIMEOUT_MS);
        } catch (IOException e) {
            return false;
        }
    }
}
