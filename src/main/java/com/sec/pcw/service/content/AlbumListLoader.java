package com.sec.pcw.service.content;

import android.provider.MediaStore;

import com.bridatix.asp.util.Common;

import org.json.JSONException;

/** The albums, a page from a position, filtered by album name. */
public class AlbumListLoader {

    public String load(int start, int max, int sort, String filter) throws JSONException {
        return new MediaQuery(Common.ALBUM_URI, Common.PROJECT_ALBUM, Common.sortAlbumClause(sort))
                .filter(MediaStore.Audio.Albums.ALBUM, filter).page(start, max);
    }
}
