package com.sec.pcw.service.content;

import android.provider.MediaStore;

import com.bridatix.asp.util.Common;

import org.json.JSONException;

/** The songs (of an album, artist or genre when its id is above 0), a page from the song of an id. */
public class SongListByIdLoader {

    public String load(int startId, int max, int sort, int albumId, int artistId, int genreId, String filter)
            throws JSONException {
        return SongListLoader.songs(sort, albumId, artistId, genreId, filter).pageFromId(startId, max);
    }
}
