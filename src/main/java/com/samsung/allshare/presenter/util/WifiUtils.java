package com.samsung.allshare.presenter.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi state as the presenter's screens show it.
 */
public class WifiUtils {
    /** Declared weakest first: WifiManager.calculateSignalLevel gives 0 for the weakest signal. */
    public enum SignalLevel {
        NONE, VERY_LOW, LOW, MEDIUM, HIGH
    }

    private final Context context;

    public WifiUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The name of the Wi-Fi network's state (NetworkInfo.State), e.g. "CONNECTED" or "DISCONNECTED". */
    public String getConnectionState() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info == null ? NetworkInfo.State.DISCONNECTED.name() : info.getState().name();
    }

    /** The SSID without quotes, or null when not connected to a Wi-Fi network. */
    public String getNetworkName() {
        if (!NetworkInfo.State.CONNECTED.name().equals(getConnectionState())) {
            return null;
        }
        WifiInfo info = getWifiInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.isEmpty() || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return null;
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public int getRssi() {
        WifiInfo info = getWifiInfo();
        return info == null ? Integer.MIN_VALUE : info.getRssi();
    }

    private WifiInfo getWifiInfo() {
        WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }
}
