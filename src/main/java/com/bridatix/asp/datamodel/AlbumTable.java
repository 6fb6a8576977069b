package com.bridatix.asp.datamodel;

import android.database.Cursor;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Albums, read with the tracks and devices they appear on (one row an album, with its number of
 * songs, unless the URI groups otherwise); cleanup drops albums no track uses.
 */
public class AlbumTable extends MediaTable {

    private static final AlbumTable INSTANCE = new AlbumTable();

    public static AlbumTable getInstance() {
        return INSTANCE;
    }

    private AlbumTable() {
        super("album", "ALBUM_DETAIL", "ALBUMS", null);
    }

    @Override
    public Cursor query(TableContext ctx, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            String groupBy, String having) {
        return super.query(ctx, ArrayUtils.add(projection == null ? new String[] { "*" } : projection, "COUNT(*) AS numsongs"),
                selection, selectionArgs, sortOrder, groupBy == null ? "album_id" : groupBy, having);
    }

    @Override
    public int delete(TableContext ctx, String selection, String[] selectionArgs, int deviceId) {
        return deleteOrphans(ctx.database, "ALBUMS", "ALBUM_ORPHANS");
    }
}
