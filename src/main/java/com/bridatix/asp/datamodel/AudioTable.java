package com.bridatix.asp.datamodel;

import android.content.ContentValues;

/**
 * Audio: FILES rows of media type 2, read with their artist and album names (AUDIO_DETAILS).
 */
public class AudioTable extends MediaTable {

    private static final AudioTable INSTANCE = new AudioTable();

    public static AudioTable getInstance() {
        return INSTANCE;
    }

    private AudioTable() {
        super("audio", "AUDIO_DETAILS", "FILES", "2");
    }

    @Override
    public long insert(TableContext ctx, ContentValues values, ContentValues rawValues) {
        linkArtistAndAlbum(ctx, values);
        return super.insert(ctx, values, rawValues);
    }

    @Override
    public int update(TableContext ctx, ContentValues values, String selection, String[] selectionArgs, long id,
            ContentValues rawValues) {
        linkArtistAndAlbum(ctx, values);
        return super.update(ctx, values, selection, selectionArgs, id, rawValues);
    }

    /** Artist and album names given with a track become ARTISTS/ALBUMS rows the track points at. */
    private static void linkArtistAndAlbum(TableContext ctx, ContentValues values) {
        String artist = values.getAsString("artist");
        if (artist != null && !values.containsKey("artist_id")) {
            values.put("artist_id", findOrInsert(ctx.database, "ARTISTS", "artist", artist));
        }
        String album = values.getAsString("album");
        if (album != null && !values.containsKey("album_id")) {
            values.put("album_id", findOrInsert(ctx.database, "ALBUMS", "album", album));
        }
    }
}
