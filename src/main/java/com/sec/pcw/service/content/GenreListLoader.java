package com.sec.pcw.service.content;

import android.provider.MediaStore;

import com.bridatix.asp.util.Common;

import org.json.JSONException;

/** The genres, a page from a position, filtered by name. */
public class GenreListLoader {

    public String load(int start, int max, int sort, String filter) throws JSONException {
        return new MediaQuery(Common.GENRE_URI, Common.PROJECT_GENRE, Common.sortGenrelistClause(sort))
                .filter(MediaStore.Audio.Genres.NAME, filter).page(start, max);
    }
}
