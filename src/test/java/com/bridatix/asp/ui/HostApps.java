/*
 * Sets up in Robolectric the host side that the app checks at start. install registers package
 * records with the shadow package manager. ready installs the proxy, account and platform packages
 * and reports a connected Wi-Fi network. signIn adds an account of the account app's type and
 * broadcasts a signed-in state. Tests call ready first; signIn follows either at once or, in the
 * sign-in tests, once the screen is up.
 */
package com.bridatix.asp.ui;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

/** The host's part for the app's start: the installed outside apps and the network. */
public final class HostApps {
    static final String PROXY = "com.sec.msc.nts.android.proxy";
    static final String ACCOUNT = "com.osp.app.signin";
    /**
     * Package name of the platform app; the file list test builds its file-browser authority from
     * it, and tests compare started intents' packages with it.
     */
    static final String PLATFORM = "com.samsung.android.sdk.samsunglink";

    private HostApps() {
    }

    /**
     * Gives the app's package manager a record for the package with the given versionCode and an
     * enabled ApplicationInfo of the same package name.
     */
    static void install(String packageName, int versionCode) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        pm.installPackage(info);
    }

    /** The platform's sign-in screen completes: the account is on the device and the platform says so. */
    public static void signIn() {
        Context app = RuntimeEnvironment.getApplication();
        // The account is added before the broadcast so anything reacting to it finds the account;
        // idling the main looper afterwards runs the receivers before the caller goes on.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", ACCOUNT));
        app.sendBroadcast(new Intent("com.samsung.android.sdk.samsunglink.SlinkSignInUtils.BROADCAST_SIGNIN_STATE_CHANGED")
                .putExtra("com.samsung.android.sdk.samsunglink.SlinkSignInUtils.EXTRA_SIGNED_IN", true));
        ShadowLooper.idleMainLooper();
    }

    /** Proxy, account app and a platform of the given version, on Wi-Fi. */
    public static void ready(int platformVersion) {
        install(PROXY, 1);
        install(ACCOUNT, 1);
        install(PLATFORM, platformVersion);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as connected Wi-Fi with subtype 0 and available set to
        // true.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
