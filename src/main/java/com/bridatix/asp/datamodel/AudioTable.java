package com.bridatix.asp.datamodel;

import android.content.ContentValues;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.sec.pcw.util.LanguageUtil;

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
        // As in Android's MediaStore, a track without an artist has the unknown one (so it is in an artist's section).
        if (values.getAsString("artist") == null) {
            values.put("artist", ASPMediaStore.Audio.Artists.DEFAULT_ARTIST_NAME);
        }
        linkArtistAndAlbum(ctx, values);
        return super.insert(ctx, values, rawValues);
    }

    @Override
    public int update(TableContext ctx, ContentValues values, String selection, String[] selectionArgs, long id,
            ContentValues rawValues) {
        linkArtistAndAlbum(ctx, values);
        return super.update(ctx, values, selection, selectionArgs, id, rawValues);
    }

    /**
     * Artist and album names given with a track become ARTISTS/ALBUMS rows the track points at; a new
     * row also holds its name's index letter and the keys and album artist given with the track.
     */
    private static void linkArtistAndAlbum(TableContext ctx, ContentValues values) {
        ContentValues artistRow = nameRow(values, "artist", "artist_key");
        ContentValues albumRow = nameRow(values, "album", "album_key", "album_artist");
        String artist = values.getAsString("artist");
        if (artist != null && !values.containsKey("artist_id")) {
            values.put("artist_id", findOrInsert(ctx.database, "ARTISTS", "artist", artist, artistRow));
        }
        String album = values.getAsString("album");
        if (album != null && !values.containsKey("album_id")) {
            values.put("album_id", findOrInsert(ctx.database, "ALBUMS", "album", album, albumRow));
        }
    }

    /** The name's index letter (as a track's index_char) and the given columns, which FILES lacks, moved out of values. */
    private static ContentValues nameRow(ContentValues values, String name, String... columns) {
        ContentValues row = new ContentValues();
        row.put(name + "_index_char", Character.toString(LanguageUtil.getSectionLetter(values.getAsString(name))));
        for (String column : columns) {
            row.put(column, values.getAsString(column));
            values.remove(column);
        }
        return row;
    }
}
