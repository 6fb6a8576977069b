package com.bridatix.asp.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.sec.pcw.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Groups copies of the same file across devices: files of one media type with the same digest
 * share a duplicate group (the lowest row id of the group) and a unique key (the digest). Files
 * without a digest stay groups of their own. The cross-device views show one row per group.
 */
public class MediaIndexer {
    private static final String TAG = "mfl_MediaIndexer";

    private final Context context;

    public MediaIndexer(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Regroups all files now, on the calling thread. */
    public synchronized void requestUpdate() {
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(ASPMediaStore.Files.CONTENT_URI,
                new String[] { "_id", "device_id", "media_type", "file_digest", "dup_id", "unique_key" }, null, null, "_id");
        if (c == null) {
            return;
        }
        final Map<String, Long> groupIds = new HashMap<String, Long>();
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {
            while (c.moveToNext()) {
                final long id = c.getLong(0);
                final String digest = c.getString(3);
                long dupId = id;
                String uniqueKey = c.getLong(1) + "_" + id;
                if (digest != null) {
                    final String key = c.getInt(2) + ":" + digest;
                    final Long first = groupIds.get(key);
                    if (first == null) {
                        groupIds.put(key, id);
                    } else {
                        dupId = first;
                    }
                    uniqueKey = digest;
                }
                if (c.isNull(4) || c.getLong(4) != dupId || !uniqueKey.equals(c.getString(5))) {
                    final ContentValues values = new ContentValues();
                    values.put("dup_id", dupId);
                    values.put("burst_dup_id", dupId);
                    values.put("unique_key", uniqueKey);
                    operations.add(ContentProviderOperation.newUpdate(ASPMediaStore.Files.getEntryUri((int) id)).withValues(values).build());
                }
            }
        } finally {
            c.close();
        }
        if (!operations.isEmpty()) {
            try {
                cr.applyBatch(ASPMediaStore.AUTHORITY, operations);
            } catch (Exception e) {
                Log.e(TAG, "::requestUpdate: failed to regroup files", e);
            }
        }
    }
}
