// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkFrameworkUserPortal:
// the platform's client of its account server (device registry, wake-up pushes, usage statistics).
// That server and the platform app are not part of this project: requests that need the server's
// answer fail (false), the rest are handed to the platform's service.
package com.samsung.android.sdk.samsunglink;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

public class SlinkFrameworkUserPortal {
    private static final String PREFIX = "com.samsung.android.sdk.samsunglink.SlinkFrameworkUserPortal.";
    public static final String ACTION_SEND_WAKEUP_PUSH = PREFIX + "ACTION_SEND_WAKEUP_PUSH";
    public static final String ACTION_REPORT_USAGE_STAT = PREFIX + "ACTION_REPORT_USAGE_STAT";
    public static final String EXTRA_MEDIA_TYPE = PREFIX + "EXTRA_MEDIA_TYPE";

    private static SlinkFrameworkUserPortal instance;

    private final Context context;

    private SlinkFrameworkUserPortal(Context context) {
        this.context = context;
    }

    public static synchronized SlinkFrameworkUserPortal getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new SlinkFrameworkUserPortal(app);
        }
        return instance;
    }

    /** Asks the platform to push a wake-up to the user's other devices. */
    public void sendWakeupPushInBackground() {
        context.startService(new Intent(ACTION_SEND_WAKEUP_PUSH).setPackage(SlinkMediaStore.PLATFORM_PACKAGE));
    }

    public void reportUsageStat(int mediaType) {
        context.startService(new Intent(ACTION_REPORT_USAGE_STAT).setPackage(SlinkMediaStore.PLATFORM_PACKAGE)
                .putExtra(EXTRA_MEDIA_TYPE, mediaType));
    }

    /** Wake-on-LAN through the server: the server is not reachable, so the request fails. */
    public boolean turnOnDevice(String imei) {
        return false;
    }

    /** Removing a device from the account on the server: not reachable, so it fails. */
    public boolean deregisterDevice(int deviceId) {
        return false;
    }

    /**
     * Renaming a device in the account's registry: the platform can name the device it runs on
     * (the one whose id the phone reports); it writes the new name into its device table, which is
     * the app's own provider here (as SlinkMediaStore). Other devices are unknown to it: false.
     */
    public boolean updateuserDeviceName(String name, String imei) {
        if (name == null || imei == null || !imei.equals(com.sec.pcw.util.DeviceUtil.getDeviceID(context))) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("alias_name", name);
        return context.getContentResolver().update(SlinkMediaStore.tableUri("device"), values, "transport_type=?",
                new String[] { SlinkDeviceTransportType.LOCAL.name() }) > 0;
    }
}
