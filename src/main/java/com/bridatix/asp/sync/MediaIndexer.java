package com.bridatix.asp.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.util.SearchUtils;
import com.sec.pcw.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Groups copies of the same file across devices: files of one media type with the same digest
 * share a duplicate group (the lowest row id of the group) and a unique key (the digest). Files
 * without a digest stay groups of their own. The cross-device views show one row per group.
 * Each file also gets the keywords search finds it by (KEYWORD_MAP through the file_keywords table).
 */
public class MediaIndexer {
    private static final String TAG = "mfl_MediaIndexer";

    /** The FILES columns a file's keywords come from, with their keyword types (ASPMediaStore.KeywordColumns). */
    private static final String[] KEYWORD_COLUMNS = { "title", "_display_name", "bucket_display_name",
            SearchUtils.GEO_LOCATION_SEARCHABLE_FIELDS[0], SearchUtils.GEO_LOCATION_SEARCHABLE_FIELDS[1],
            SearchUtils.GEO_LOCATION_SEARCHABLE_FIELDS[2], SearchUtils.GEO_LOCATION_SEARCHABLE_FIELDS[3] };
    private static final int[] KEYWORD_TYPES = { ASPMediaStore.KeywordColumns.KEYWORD_TYPE_GENERAL,
            ASPMediaStore.KeywordColumns.KEYWORD_TYPE_GENERAL, ASPMediaStore.KeywordColumns.KEYWORD_TYPE_BUCKET,
            ASPMediaStore.KeywordColumns.KEYWORD_TYPE_GEO_LOC, ASPMediaStore.KeywordColumns.KEYWORD_TYPE_GEO_LOC,
            ASPMediaStore.KeywordColumns.KEYWORD_TYPE_GEO_LOC, ASPMediaStore.KeywordColumns.KEYWORD_TYPE_GEO_LOC };

    private final Context context;

    public MediaIndexer(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Regroups and indexes all files now, on the calling thread. */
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
        indexKeywords(cr, operations);
        if (!operations.isEmpty()) {
            try {
                cr.applyBatch(ASPMediaStore.AUTHORITY, operations);
            } catch (Exception e) {
                Log.e(TAG, "::requestUpdate: failed to regroup and index files", e);
            }
        }
        // keyword texts no file carries any more (a deleted file's map rows go with it by trigger)
        cr.delete(ASPMediaStore.Files.Keywords.getOrphanCleanUriForDevice(0), null, null);
    }

    /**
     * Adds the operations that give each file of a known device its keywords: title and file name
     * (general), folder (bucket) and place names (geo location); keywords it no longer has go.
     */
    private static void indexKeywords(final ContentResolver cr, final ArrayList<ContentProviderOperation> operations) {
        // file id -> "type/keyword" -> KEYWORD_MAP row id
        final Map<Long, Map<String, Long>> known = new HashMap<Long, Map<String, Long>>();
        final Cursor k = cr.query(ASPMediaStore.Files.Keywords.CONTENT_URI, new String[] { "file_id", "keyword_type", "keyword",
                "keyword_map_id" }, null, null, null);
        if (k != null) {
            try {
                while (k.moveToNext()) {
                    Map<String, Long> keywords = known.get(k.getLong(0));
                    if (keywords == null) {
                        keywords = new HashMap<String, Long>();
                        known.put(k.getLong(0), keywords);
                    }
                    keywords.put(k.getInt(1) + "/" + k.getString(2), k.getLong(3));
                }
            } finally {
                k.close();
            }
        }
        final String[] projection = new String[KEYWORD_COLUMNS.length + 1];
        projection[0] = "_id";
        System.arraycopy(KEYWORD_COLUMNS, 0, projection, 1, KEYWORD_COLUMNS.length);
        // the keyword views list the files of known devices only
        final Cursor f = cr.query(ASPMediaStore.Files.CONTENT_URI, projection, "device_id IN (SELECT _id FROM DEVICES)", null, null);
        if (f == null) {
            return;
        }
        try {
            while (f.moveToNext()) {
                final long id = f.getLong(0);
                final Map<String, Long> had = known.containsKey(id) ? known.get(id) : new HashMap<String, Long>();
                final Set<String> wanted = new HashSet<String>();
                for (int i = 0; i < KEYWORD_COLUMNS.length; i++) {
                    final String keyword = StringUtils.trimToNull(f.getString(i + 1));
                    final String key = KEYWORD_TYPES[i] + "/" + keyword;
                    if (keyword == null || !wanted.add(key) || had.remove(key) != null) {
                        continue;
                    }
                    operations.add(ContentProviderOperation.newInsert(ASPMediaStore.Files.Keywords.CONTENT_URI).withValue("file_id", id)
                            .withValue(ASPMediaStore.KeywordColumns.KEYWORD, keyword)
                            .withValue(ASPMediaStore.KeywordColumns.KEYWORD_TYPE, KEYWORD_TYPES[i]).build());
                }
                for (Long mapId : had.values()) {
                    operations.add(ContentProviderOperation.newDelete(ASPMediaStore.Files.Keywords.getEntryUri(mapId.intValue())).build());
                }
            }
        } finally {
            f.close();
        }
    }
}
