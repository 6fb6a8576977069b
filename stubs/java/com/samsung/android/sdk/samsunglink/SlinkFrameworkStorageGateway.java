// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkFrameworkStorageGateway:
// the platform's gateway to cloud storage services. Neither the platform app nor the storage
// services are part of this project, so no account info comes back (null).
package com.samsung.android.sdk.samsunglink;

import android.content.Context;

public class SlinkFrameworkStorageGateway {
    private static SlinkFrameworkStorageGateway instance;

    private final Context context;

    private SlinkFrameworkStorageGateway(Context context) {
        this.context = context;
    }

    public static synchronized SlinkFrameworkStorageGateway getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new SlinkFrameworkStorageGateway(app);
        }
        return instance;
    }

    /** The storage account's info (JSON) for a web storage type; null as no service answers. */
    public String accountInfo(String webStorageType) {
        return null;
    }
}
