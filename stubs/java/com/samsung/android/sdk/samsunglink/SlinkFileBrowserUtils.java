// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkFileBrowserUtils: the
// platform's file browser reports why a directory couldn't be listed (1 no admin rights, 2 no access to
// upper folders). That browser belongs to the platform app, absent here: it reports no such reason (0).
package com.samsung.android.sdk.samsunglink;

import android.content.Context;

public class SlinkFileBrowserUtils {
    private static SlinkFileBrowserUtils instance;

    private final Context context;

    private SlinkFileBrowserUtils(Context context) {
        this.context = context;
    }

    public static synchronized SlinkFileBrowserUtils getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new SlinkFileBrowserUtils(app);
        }
        return instance;
    }

    public int getErrorCode() {
        return 0;
    }
}
