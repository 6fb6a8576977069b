// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkFileDeleteUtils: builds
// the intent of the platform's delete dialog (the platform app is not part of this project).
package com.samsung.android.sdk.samsunglink;

import android.content.Context;
import android.content.Intent;

public class SlinkFileDeleteUtils {
    public static final String ACTION_MODAL_DELETE = "com.samsung.android.sdk.samsunglink.SlinkFileDeleteUtils.ACTION_MODAL_DELETE";

    private static SlinkFileDeleteUtils instance;

    private final Context context;

    private SlinkFileDeleteUtils(Context context) {
        this.context = context;
    }

    public static synchronized SlinkFileDeleteUtils getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new SlinkFileDeleteUtils(app);
        }
        return instance;
    }

    /** The dialog that confirms and deletes the set, reporting the outcome as its result. */
    public Intent createModalDeleteActivityIntent(SlinkMediaSet mediaSet) {
        Intent intent = new Intent(ACTION_MODAL_DELETE).setPackage(SlinkMediaStore.PLATFORM_PACKAGE);
        mediaSet.writeToIntent(intent);
        return intent;
    }
}
