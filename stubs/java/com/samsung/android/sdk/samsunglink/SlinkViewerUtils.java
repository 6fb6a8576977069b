// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkViewerUtils: builds the
// intents of the platform's viewer screens (the platform app is not part of this project).
package com.samsung.android.sdk.samsunglink;

import android.content.Context;
import android.content.Intent;

public class SlinkViewerUtils {
    private static final String PREFIX = "com.samsung.android.sdk.samsunglink.SlinkViewerUtils.";
    public static final String ACTION_VIEW_DOCUMENT = PREFIX + "ACTION_VIEW_DOCUMENT";
    public static final String ACTION_VIEW_FILE = PREFIX + "ACTION_VIEW_FILE";
    public static final String EXTRA_MEDIA_STORE_ID = PREFIX + "EXTRA_MEDIA_STORE_ID";

    private static SlinkViewerUtils instance;

    private final Context context;

    private SlinkViewerUtils(Context context) {
        this.context = context;
    }

    public static synchronized SlinkViewerUtils getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new SlinkViewerUtils(app);
        }
        return instance;
    }

    /** Opens the media store document row with this id. */
    public Intent createStartDocumentViewerIntent(long mediaStoreId) {
        return new Intent(ACTION_VIEW_DOCUMENT).setPackage(SlinkMediaStore.PLATFORM_PACKAGE)
                .setData(SlinkMediaStore.entryUri("document", mediaStoreId))
                .putExtra(EXTRA_MEDIA_STORE_ID, mediaStoreId);
    }

    /** Opens the (single) file of the set. */
    public Intent createStartFileViewerIntent(SlinkMediaSet mediaSet) {
        Intent intent = new Intent(ACTION_VIEW_FILE).setPackage(SlinkMediaStore.PLATFORM_PACKAGE);
        mediaSet.writeToIntent(intent);
        return intent;
    }
}
