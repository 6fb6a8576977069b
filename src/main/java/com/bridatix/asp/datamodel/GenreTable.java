package com.bridatix.asp.datamodel;

import android.database.Cursor;

/**
 * Genres, read with their member tracks (one row a genre unless the URI groups otherwise); cleanup
 * drops genres without members.
 */
public class GenreTable extends MediaTable {

    private static final GenreTable INSTANCE = new GenreTable();

    public static GenreTable getInstance() {
        return INSTANCE;
    }

    private GenreTable() {
        super("genre", "GENRES_AGGREGATE", "GENRES", null);
    }

    @Override
    public Cursor query(TableContext ctx, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            String groupBy, String having) {
        return super.query(ctx, projection, selection, selectionArgs, sortOrder, groupBy == null ? "_id" : groupBy, having);
    }

    @Override
    public int delete(TableContext ctx, String selection, String[] selectionArgs, int deviceId) {
        return deleteOrphans(ctx.database, "GENRES", "GENRE_ORPHANS");
    }
}
