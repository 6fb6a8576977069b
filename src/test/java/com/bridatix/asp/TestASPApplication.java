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
        forgetSingletons();
        super.onCreate();
    }

    /**
     * Robolectric keeps static fields between tests of one JVM, where a new process starts with
     * none: singletons made for an earlier test's app (LocalBroadcastManager, AutoUploadManager)
     * would still deliver to its receivers and write its preferences.
     */
    private static void forgetSingletons() {
        try {
            forget(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
            forget(com.bridatix.asp.autoupload.AutoUploadManager.class, "sInstance");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forget(Class<?> type, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
