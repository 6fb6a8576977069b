package com.bridatix.asp.datamodel;

import android.database.Cursor;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Artists, read with the tracks and devices they appear on (one row an artist, with its album and
 * track counts, unless the URI groups otherwise); cleanup drops artists no track uses.
 */
public class ArtistTable extends MediaTable {

    private static final ArtistTable INSTANCE = new ArtistTable();

    public static ArtistTable getInstance() {
        return INSTANCE;
    }

    private ArtistTable() {
        super("artist", "ARTISTS_DETAIL", "ARTISTS", null);
    }

    @Override
    public Cursor query(TableContext ctx, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            String groupBy, String having) {
        return super.query(ctx, ArrayUtils.addAll(projection == null ? new String[] { "*" } : projection, "_id AS artist_id",
                "COUNT(DISTINCT album_id) AS number_of_albums", "COUNT(*) AS number_of_tracks",
                "COUNT(DISTINCT dup_id) AS num_dup_reduced_tracks"), selection, selectionArgs, sortOrder,
                groupBy == null ? "_id" : groupBy, having);
    }

    @Override
    public int delete(TableContext ctx, String selection, String[] selectionArgs, int deviceId) {
        return deleteOrphans(ctx.database, "ARTISTS", "ARTIST_ORPHANS");
    }
}
