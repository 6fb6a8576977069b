package com.bridatix.asp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/**
 * The app under test, as Robolectric builds it (Test + the manifest's Application class): the host
 * has the platform app installed and enabled, as a phone running the app has, before the app's own
 * start runs. Sign-in is not played here: it changes only through the platform's sign-in flow.
 */
public class TestASPApplication extends ASPApplication {
    static final String PLATFORM_PACKAGE = "com.samsung.android.sdk.samsunglink";

    @Override
    public void onCreate() {
        PackageInfo platform = new PackageInfo();
        platform.packageName = PLATFORM_PACKAGE;
        platform.versionCode = 30059;
        platform.applicationInfo = new ApplicationInfo();
        platform.applicationInfo.packageName = PLATFORM_PACKAGE;
        platform.applicationInfo.enabled = true;
        shadowOf(getPackageManager()).installPackage(platform);
        super.onCreate();
    }
}
