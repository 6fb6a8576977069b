// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkDLNAUtils: tells the
// platform which renderer (by IP) may fetch a source device's media. The platform app is not part of
// this project: the allowed address per source device is handed to its service.
package com.samsung.android.sdk.samsunglink;

import android.content.Context;
import android.content.Intent;

public class SlinkDLNAUtils {
    private static final String PREFIX = "com.samsung.android.sdk.samsunglink.SlinkDLNAUtils.";
    public static final String ACTION_ALLOWED_DMR_IP = PREFIX + "ACTION_ALLOWED_DMR_IP";
    public static final String EXTRA_DEVICE_ID = PREFIX + "EXTRA_DEVICE_ID";
    public static final String EXTRA_IP = PREFIX + "EXTRA_IP";

    private static SlinkDLNAUtils instance;

    private final Context context;

    private SlinkDLNAUtils(Context context) {
        this.context = context;
    }

    public static synchronized SlinkDLNAUtils getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new SlinkDLNAUtils(app);
        }
        return instance;
    }

    public void setAllowedDMRIP(int deviceId, String ip) {
        send(deviceId, ip);
    }

    public void clearDMRIP(int deviceId) {
        send(deviceId, null);
    }

    private void send(int deviceId, String ip) {
        context.startService(new Intent(ACTION_ALLOWED_DMR_IP).setPackage(SlinkMediaStore.PLATFORM_PACKAGE)
                .putExtra(EXTRA_DEVICE_ID, deviceId).putExtra(EXTRA_IP, ip));
    }
}
