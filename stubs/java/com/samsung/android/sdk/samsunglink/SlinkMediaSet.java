// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkMediaSet: names a set
// of media (media store rows by id or by query, file browser entries, or local files) and travels in
// an intent extra keyed by this class's name, for the platform's send-to/download/delete/viewer screens.
package com.samsung.android.sdk.samsunglink;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class SlinkMediaSet {
    private static final String EXTRA = SlinkMediaSet.class.getName();

    private static final String KIND = "kind";
    private static final String KIND_IDS = "media_store_ids";
    private static final String KIND_QUERY = "media_store_query";
    private static final String KIND_FILE_BROWSER = "file_browser";
    private static final String KIND_LOCAL_FILES = "local_files";

    private final Bundle data;

    private SlinkMediaSet(Bundle data) {
        this.data = data;
    }

    private static SlinkMediaSet of(String kind) {
        Bundle b = new Bundle();
        b.putString(KIND, kind);
        return new SlinkMediaSet(b);
    }

    /** Rows of the media store (the app provider's FILES table) by _id. */
    public static SlinkMediaSet createFromSlinkMediaStoreIds(long[] ids) {
        SlinkMediaSet set = of(KIND_IDS);
        set.data.putLongArray("ids", ids == null ? new long[0] : ids.clone());
        return set;
    }

    /** The rows a media store query returns. */
    public static SlinkMediaSet createFromSlinkMediaStoreQuery(Uri uri, String selection, String[] selectionArgs,
            String sortOrder) {
        SlinkMediaSet set = of(KIND_QUERY);
        set.data.putParcelable("uri", uri);
        set.data.putString("selection", selection);
        set.data.putStringArray("selectionArgs", selectionArgs);
        set.data.putString("sortOrder", sortOrder);
        return set;
    }

    /**
     * Entries of a device's file browser directory: with include the given ids, otherwise every entry
     * of the directory except them. A null directory is the device's default directory.
     */
    public static SlinkMediaSet createFromFileBrowserIds(long deviceId, String directoryId, String[] fileIds,
            boolean include, String sortOrder) {
        SlinkMediaSet set = of(KIND_FILE_BROWSER);
        set.data.putLong("deviceId", deviceId);
        set.data.putString("directoryId", directoryId);
        set.data.putStringArray("fileIds", fileIds);
        set.data.putBoolean("include", include);
        set.data.putString("sortOrder", sortOrder);
        return set;
    }

    /** Files on this device by absolute path. */
    public static SlinkMediaSet createFromLocalFilePaths(String[] paths) {
        SlinkMediaSet set = of(KIND_LOCAL_FILES);
        set.data.putStringArray("paths", paths == null ? new String[0] : paths.clone());
        return set;
    }

    /** The set written into the intent by {@link #writeToIntent}, or null if it holds none. */
    public static SlinkMediaSet createFromIntent(Intent intent) {
        Bundle b = intent == null ? null : intent.getBundleExtra(EXTRA);
        if (b == null || b.getString(KIND) == null) {
            return null;
        }
        return new SlinkMediaSet(new Bundle(b));
    }

    public void writeToIntent(Intent intent) {
        intent.putExtra(EXTRA, new Bundle(data));
    }

    /**
     * The set's rows (with the given columns) in the media store, for a set of media store ids or a
     * media store query; null for any other set.
     */
    Cursor queryRows(ContentResolver resolver, String[] projection) {
        if (KIND_IDS.equals(data.getString(KIND))) {
            long[] ids = data.getLongArray("ids");
            StringBuilder where = new StringBuilder("_id IN (");
            String[] args = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                where.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(ids[i]);
            }
            return resolver.query(SlinkMediaStore.tableUri("files"), projection, where.append(')').toString(), args, null);
        }
        if (KIND_QUERY.equals(data.getString(KIND))) {
            return resolver.query(getUri(), projection, data.getString("selection"), data.getStringArray("selectionArgs"),
                    data.getString("sortOrder"));
        }
        return null;
    }

    /** The device of a set of file browser entries; -1 for any other set. */
    long getFileBrowserDeviceId() {
        return KIND_FILE_BROWSER.equals(data.getString(KIND)) ? data.getLong("deviceId") : -1;
    }

    /** The paths of a set of local files; null for any other set. */
    String[] getLocalFilePaths() {
        return KIND_LOCAL_FILES.equals(data.getString(KIND)) ? data.getStringArray("paths") : null;
    }

    /** The query URI of a set made from a media store query; null for any other set. */
    public Uri getUri() {
        return KIND_QUERY.equals(data.getString(KIND)) ? (Uri) data.getParcelable("uri") : null;
    }
}
