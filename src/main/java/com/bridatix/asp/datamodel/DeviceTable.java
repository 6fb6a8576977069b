package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * Device rows (DEVICES); the provider lets only this app reach them. Values for columns DEVICES
 * does not have (device state the app keeps in memory only) are not stored.
 */
public class DeviceTable extends MediaTable {

    /**
     * INSTANCE is created when Holder is first used, lazily and thread-safely through class
     * initialization.
     */
    static final class Holder {
        static final DeviceTable INSTANCE = new DeviceTable();
    }

    /**
     * Null until the first storedValues call; reads and writes go through the synchronized method.
     */
    private Set<String> columns;

    private DeviceTable() {
        super("device", "DEVICES", "DEVICES", null);
    }

    @Override
    public long insert(TableContext ctx, ContentValues values, ContentValues rawValues) {
        return super.insert(ctx, storedValues(ctx.database, values), rawValues);
    }

    @Override
    public int update(TableContext ctx, ContentValues values, String selection, String[] selectionArgs, long id,
            ContentValues rawValues) {
        return super.update(ctx, storedValues(ctx.database, values), selection, selectionArgs, id, rawValues);
    }

    /**
     * Synchronized so two first writes do not fill the set at once; the set is never refreshed, so
     * columns added later are dropped.
     */
    private synchronized ContentValues storedValues(SQLiteDatabase db, ContentValues values) {
        if (columns == null) {
            columns = new HashSet<String>();
            Cursor c = db.rawQuery("PRAGMA table_info(DEVICES)", null);
            try {
                while (c.moveToNext()) {
                    columns.add(c.getString(c.getColumnIndexOrThrow("name")));
                }
            } finally {
                c.close();
            }
        }
        // Works on a copy, so the caller's values keep every key; e.g. {name, x} where DEVICES has
        // no x column stores only name.
        ContentValues stored = new ContentValues(values);
        // Iterates the original's keys while removing from the copy, so the set being iterated is
        // never changed.
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                stored.remove(key);
            }
        }
        return stored;
    }
}
