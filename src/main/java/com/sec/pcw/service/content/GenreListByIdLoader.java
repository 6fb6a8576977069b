package com.sec.pcw.service.content;

import android.provider.MediaStore;

import com.bridatix.asp.util.Common;

import org.json.JSONException;

/** The genres, a page from the genre of an id, filtered by name. */
public class GenreListByIdLoader {

    public String load(int startId, int max, int sort, String filter) throws JSONException {
        return new MediaQuery(Common.GENRE_URI, Common.PROJECT_GENRE, Common.sortGenrelistClause(sort))
                .filter(MediaStore.Audio.Genres.NAME, filter).pageFromId(startId, max);
    }
}
