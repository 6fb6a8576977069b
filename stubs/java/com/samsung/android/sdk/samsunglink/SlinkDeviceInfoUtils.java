// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkDeviceInfoUtils: the
// platform relays device-info requests (JSON over HTTP) to the user's remote devices. The platform
// app and the remote devices are not part of this project: the request goes to the platform app's
// provider (call "getDeviceInfo"), which a host (a test) may play; without it no request gets an answer (null).
package com.samsung.android.sdk.samsunglink;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class SlinkDeviceInfoUtils {
    static final Uri DEVICE_INFO_URI = Uri.parse("content://" + SlinkMediaStore.PLATFORM_PACKAGE + ".provider.DeviceInfo");
    private static SlinkDeviceInfoUtils instance;

    private final Context context;

    private SlinkDeviceInfoUtils(Context context) {
        this.context = context;
    }

    public static synchronized SlinkDeviceInfoUtils getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new SlinkDeviceInfoUtils(app);
        }
        return instance;
    }

    /** The device's info document; null when the device can't be reached. */
    public String getDeviceInfo(int deviceId) {
        return getDeviceInfo(deviceId, null);
    }

    /** The answer of the device to a device-info command (e.g. "media", "files"); null when unreachable. */
    public String getDeviceInfo(int deviceId, String command) {
        Bundle extras = new Bundle();
        extras.putInt("deviceId", deviceId);
        try {
            Bundle answer = context.getContentResolver().call(DEVICE_INFO_URI, "getDeviceInfo", command, extras);
            return answer == null ? null : answer.getString("result");
        } catch (IllegalArgumentException noPlatformProvider) {
            return null;
        }
    }
}
