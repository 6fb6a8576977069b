// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkSignInUtils: the
// platform's sign-in state as a client sees it. The platform app (package
// com.samsung.android.sdk.samsunglink) is not part of this project; its presence is read from the
// PackageManager, and its sign-in state is learnt only from the platform's
// BROADCAST_SIGNIN_STATE_CHANGED broadcast (extra EXTRA_SIGNED_IN) when a sign-in or sign-out completes.
// Nothing else sets it: no start-up setting, no default "signed in".
package com.samsung.android.sdk.samsunglink;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SlinkSignInUtils {
    public static final String BROADCAST_SIGNIN_STATE_CHANGED =
            "com.samsung.android.sdk.samsunglink.SlinkSignInUtils.BROADCAST_SIGNIN_STATE_CHANGED";
    /** boolean extra of BROADCAST_SIGNIN_STATE_CHANGED: the platform's state after the change. */
    public static final String EXTRA_SIGNED_IN = "com.samsung.android.sdk.samsunglink.SlinkSignInUtils.EXTRA_SIGNED_IN";
    public static final String ACTION_SIGN_IN = "com.samsung.android.sdk.samsunglink.SlinkSignInUtils.ACTION_SIGN_IN";
    static final String SAMSUNG_ACCOUNT_TYPE = "com.osp.app.signin";

    private static final String PREFS = "com.samsung.android.sdk.samsunglink.signin";
    private static final String KEY_SIGNED_IN = "signed_in";

    private static SlinkSignInUtils instance;

    private final Context context;
    private final SharedPreferences prefs;

    private SlinkSignInUtils(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Registered before any receiver of the app's own, so the state is current when they ask.
        IntentFilter filter = new IntentFilter(BROADCAST_SIGNIN_STATE_CHANGED);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.hasExtra(EXTRA_SIGNED_IN)) {
                    prefs.edit().putBoolean(KEY_SIGNED_IN, intent.getBooleanExtra(EXTRA_SIGNED_IN, false)).commit();
                }
            }
        }, filter);
    }

    public static synchronized SlinkSignInUtils getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new SlinkSignInUtils(app);
        }
        return instance;
    }

    /** Signed in to the platform: the platform is enabled and its last sign-in completed. */
    public boolean isSignedIn() {
        return isPlatformEnabled() && prefs.getBoolean(KEY_SIGNED_IN, false);
    }

    /** The platform app is installed and enabled. */
    public boolean isPlatformEnabled() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(SlinkMediaStore.PLATFORM_PACKAGE, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The installed platform's version code, or null when it isn't installed. */
    public Integer getPlatformVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(SlinkMediaStore.PLATFORM_PACKAGE, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** A Samsung account is registered on this phone. */
    public boolean samsungAccountExists() {
        return AccountManager.get(context).getAccountsByType(SAMSUNG_ACCOUNT_TYPE).length > 0;
    }

    /** The platform's sign-in screen; it reports the outcome with BROADCAST_SIGNIN_STATE_CHANGED. */
    public Intent createSignInActivityIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage(SlinkMediaStore.PLATFORM_PACKAGE);
    }
}
