package com.samsung.allshare.presenter.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.samsung.allshare.presenter.session.PresenterSession;

/**
 * Version facts: this app's version, the messaging service version it needs, the platform level.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    /** The version of the messaging service's client protocol this app speaks. */
    public static String getRequiredVersion(Context context) {
        return String.valueOf(PresenterSession.MAGNET_SDK_VERSION);
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isIceCreamSandwichOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
