// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkStorageUtils: cloud
// storage accounts, whose screens belong to the platform app (not part of this project). The intent
// builders build the platform's screens' intents; signing in to and out of a storage is handed to the platform
// (signing out also marks the storage signed out in the DEVICES row of the app's provider).
package com.samsung.android.sdk.samsunglink;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

public class SlinkStorageUtils {
    private static final String PREFIX = "com.samsung.android.sdk.samsunglink.SlinkStorageUtils.";
    public static final String ACTION_STORAGE_SIGN_IN = PREFIX + "ACTION_STORAGE_SIGN_IN";
    public static final String ACTION_CLOUD_AUTHENTICATION_EVENT = PREFIX + "ACTION_CLOUD_AUTHENTICATION_EVENT";
    public static final String ACTION_STORAGE_SIGN_OUT = PREFIX + "ACTION_STORAGE_SIGN_OUT";
    /** The storage type to sign in to; absent to let the user pick one. */
    public static final String EXTRA_WEB_STORAGE_TYPE = PREFIX + "EXTRA_WEB_STORAGE_TYPE";
    public static final String EXTRA_DEVICE_ID = PREFIX + "EXTRA_DEVICE_ID";
    /** The authentication-failure broadcast handed on to the platform's handler screen. */
    public static final String EXTRA_EVENT = PREFIX + "EXTRA_EVENT";

    private static SlinkStorageUtils instance;

    private final Context context;

    private SlinkStorageUtils(Context context) {
        this.context = context;
    }

    public static synchronized SlinkStorageUtils getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new SlinkStorageUtils(app);
        }
        return instance;
    }

    private static Intent platform(String action) {
        return new Intent(action).setPackage(SlinkMediaStore.PLATFORM_PACKAGE);
    }

    public Intent createStorageSignInIntent(String webStorageType) {
        Intent intent = platform(ACTION_STORAGE_SIGN_IN);
        if (webStorageType != null) {
            intent.putExtra(EXTRA_WEB_STORAGE_TYPE, webStorageType);
        }
        return intent;
    }

    public Intent createCloudAuthenticationEventHandlerIntent(Intent event) {
        Intent intent = platform(ACTION_CLOUD_AUTHENTICATION_EVENT);
        intent.putExtra(EXTRA_EVENT, event);
        if (event != null && event.getExtras() != null) {
            intent.putExtras(event.getExtras());
        }
        return intent;
    }

    /**
     * Hands the sign-in of a storage to the platform: the DEVICES row deviceId holds the storage
     * type and the credentials the user typed. The platform signs in with the storage service and,
     * when that completes, marks the row signed in (web_storage_is_signed_in_id); nothing here
     * changes the sign-in state.
     */
    public void signInToStorageService(int deviceId) {
        context.startService(platform(ACTION_STORAGE_SIGN_IN).putExtra(EXTRA_DEVICE_ID, deviceId));
    }

    public void signOutOfStorageService(int deviceId) {
        ContentValues values = new ContentValues();
        values.put("web_storage_is_signed_in_id", 0);
        context.getContentResolver().update(SlinkMediaStore.entryUri("device", deviceId), values, null, null);
        context.startService(platform(ACTION_STORAGE_SIGN_OUT).putExtra(EXTRA_DEVICE_ID, deviceId));
    }
}
