package com.bridatix.asp.datamodel;

/**
 * Albums, read with the tracks and devices they appear on; cleanup drops albums no track uses.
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
    public int delete(TableContext ctx, String selection, String[] selectionArgs, int deviceId) {
        return deleteOrphans(ctx.database, "ALBUMS", "ALBUM_ORPHANS");
    }
}
