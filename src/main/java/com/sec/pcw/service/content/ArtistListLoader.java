package com.sec.pcw.service.content;

import android.provider.MediaStore;

import com.bridatix.asp.util.Common;

import org.json.JSONException;

/** The artists, a page from a position, filtered by name. */
public class ArtistListLoader {

    public String load(int start, int max, int sort, String filter) throws JSONException {
        return new MediaQuery(Common.ARTIST_URI, Common.PROJECT_ARTIST, Common.sortArtistClause(sort))
                .filter(MediaStore.Audio.Artists.ARTIST, filter).page(start, max);
    }
}
