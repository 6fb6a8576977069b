package com.bridatix.asp.datamodel;

/**
 * Genres, read with their member tracks; cleanup drops genres without members.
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
    public int delete(TableContext ctx, String selection, String[] selectionArgs, int deviceId) {
        return deleteOrphans(ctx.database, "GENRES", "GENRE_ORPHANS");
    }
}
