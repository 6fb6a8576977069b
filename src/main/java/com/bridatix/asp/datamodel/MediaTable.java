package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.media.MediaRecord;
import com.bridatix.asp.util.concurrent.lock.TokenReadWriteLock;
import com.sec.pcw.util.LanguageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * One table key of ASPMediaStoreProvider (the first path segment of its URIs). Reads go to the view
 * or table named by queryName; writes go to tableName, restricted to mediaTypeFilter when the key
 * shows one media type of FILES.
 */
public class MediaTable {

    /**
     * What a table operation runs against: the provider, its open database, the URI asked for and
     * either the URI match token or, within a batch, the batch's transaction listener.
     */
    public static final class TableContext {
        public final ASPMediaStoreProvider provider;
        public final SQLiteDatabase database;
        public final Uri uri;
        public final int token;
        public final ASPMediaStoreProvider.BatchTransactionListener batch;
        public final TokenReadWriteLock<Long> lock;

        public TableContext(ASPMediaStoreProvider provider, SQLiteDatabase database, Uri uri, int token, TokenReadWriteLock<Long> lock) {
            this.provider = provider;
            this.database = database;
            this.uri = uri;
            this.token = token;
            this.batch = null;
            this.lock = lock;
        }

        public TableContext(ASPMediaStoreProvider provider, SQLiteDatabase database, Uri uri,
                ASPMediaStoreProvider.BatchTransactionListener batch, TokenReadWriteLock<Long> lock) {
            this.provider = provider;
            this.database = database;
            this.uri = uri;
            this.token = 0;
            this.batch = batch;
            this.lock = lock;
        }
    }

    private final String path;
    private final String queryName;
    private final String tableName;
    private final String mediaTypeFilter;

    protected MediaTable(String path, String queryName, String tableName, String mediaTypeFilter) {
        this.path = path;
        this.queryName = queryName;
        this.tableName = tableName;
        this.mediaTypeFilter = mediaTypeFilter;
    }

    public Cursor query(TableContext ctx, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            String groupBy, String having) {
        return ctx.database.query(queryName, projection, selection, selectionArgs, groupBy, having, sortOrder);
    }

    public String getItemMimeType() {
        return "vnd.android.cursor.item/vnd.bridatix.asp." + path;
    }

    public String getDirMimeType() {
        return "vnd.android.cursor.dir/vnd.bridatix.asp." + path;
    }

    /** The MIME type of the entry's content, for tables whose rows are files. */
    public String[] getStreamTypes(Uri uri, ASPMediaStoreProvider provider) {
        MediaRecord record = findRecord(Long.parseLong(uri.getPathSegments().get(2)), uri, provider);
        return (record == null || record.getMimeType() == null) ? null : new String[] { record.getMimeType() };
    }

    /** The file behind a FILES row of this table, or null when the table holds no files or the row is absent. */
    public MediaRecord findRecord(long id, Uri uri, ASPMediaStoreProvider provider) {
        if (!"FILES".equals(tableName)) {
            return null;
        }
        Cursor c = provider.getContext().getContentResolver().query(getUriForId(id),
                new String[] { "device_id", "_data", "mime_type" }, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                return new MediaRecord(id, c.getInt(0), c.getString(1), c.getString(2));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /** Opens the record's file; only files stored on this device can be opened. */
    public ParcelFileDescriptor openRecord(MediaRecord record, ASPMediaStoreProvider provider) throws InterruptedException,
            FileNotFoundException {
        if (record.getPath() == null) {
            throw new FileNotFoundException("No file for media record " + record.getId());
        }
        return ParcelFileDescriptor.open(new File(record.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Inserts values into the table; returns the new row id or -1. rawValues are the values as the
     * caller passed them (the same object for a plain insert).
     */
    public long insert(TableContext ctx, ContentValues values, ContentValues rawValues) {
        if (mediaTypeFilter != null) {
            values.put("media_type", Integer.valueOf(mediaTypeFilter));
        }
        if ("FILES".equals(tableName) && values.get("index_char") == null && values.getAsString("title") != null) {
            values.put("index_char", Character.toString(LanguageUtil.getSectionLetter(values.getAsString("title"))));
        }
        final long id = ctx.database.insert(tableName, null, values);
        if (id > 0 && "FILES".equals(tableName) && !values.containsKey("dup_id")) {
            // Until MediaIndexer groups it with copies on other devices, a file is its own
            // duplicate group and burst, so the cross-device views list it.
            ContentValues groups = new ContentValues();
            groups.put("dup_id", id);
            groups.put("burst_dup_id", id);
            groups.put("burst_id", id);
            ctx.database.update(tableName, groups, "_id=?", new String[] { Long.toString(id) });
        }
        return id;
    }

    public int update(TableContext ctx, ContentValues values, String selection, String[] selectionArgs, long id,
            ContentValues rawValues) {
        return ctx.database.update(tableName, values, selection, selectionArgs);
    }

    /** Cleanup (table/cleanup/#): tables with orphan rows remove those; others remove nothing. */
    public int delete(TableContext ctx, String selection, String[] selectionArgs, int deviceId) {
        return 0;
    }

    public String getTableName() {
        return tableName;
    }

    public String getMediaTypeFilter() {
        return mediaTypeFilter;
    }

    public Uri getContentUri() {
        return ASPMediaStore.buildContentUri(path);
    }

    public Uri getDeviceUri(long deviceId) {
        return Uri.parse(getContentUri() + "/device/" + deviceId);
    }

    public Uri getUriForId(long id) {
        return Uri.parse(getContentUri() + "/entry/" + id);
    }

    /** The device ids of the rows an update touches, so their device URIs are notified; null when the table has none. */
    public List<Integer> queryIdsForUpdate(SQLiteDatabase db, String selection, String[] selectionArgs) {
        if (!"FILES".equals(tableName)) {
            return null;
        }
        List<Integer> ids = new ArrayList<Integer>();
        Cursor c = db.query(true, tableName, new String[] { "device_id" }, selection, selectionArgs, null, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** Applies a value a batch left pending for this table once the batch commits. */
    public void applyPending(ASPMediaStoreProvider provider, SQLiteDatabase db, Object pending) {
    }

    /** The _id of the row of table whose column holds value, inserting that row when there is none. */
    protected static long findOrInsert(SQLiteDatabase db, String table, String column, String value) {
        return findOrInsert(db, table, column, value, new ContentValues());
    }

    /** As above; a row inserted also holds the given values. */
    protected static long findOrInsert(SQLiteDatabase db, String table, String column, String value, ContentValues row) {
        Cursor c = db.query(table, new String[] { "_id" }, column + "=?", new String[] { value }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        row.put(column, value);
        return db.insert(table, null, row);
    }

    /** Deletes the rows of tableName that the orphan view lists. */
    protected static int deleteOrphans(SQLiteDatabase db, String tableName, String orphanView) {
        return db.delete(tableName, "_id IN (SELECT _id FROM " + orphanView + ")", null);
    }
}
