package com.bridatix.asp.datamodel;

/**
 * Artists, read with the tracks and devices they appear on; cleanup drops artists no track uses.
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
    public int delete(TableContext ctx, String selection, String[] selectionArgs, int deviceId) {
        return deleteOrphans(ctx.database, "ARTISTS", "ARTIST_ORPHANS");
    }
}
