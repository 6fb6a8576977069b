package com.sec.pcw.service.content;

import android.provider.MediaStore;

import com.bridatix.asp.util.Common;

import org.json.JSONException;

/** The artists, a page from the artist of an id, filtered by name. */
public class ArtistListByIdLoader {

    public String load(int startId, int max, int sort, String filter) throws JSONException {
        return new MediaQuery(Common.ARTIST_URI, Common.PROJECT_ARTIST, Common.sortArtistClause(sort))
                .filter(MediaStore.Audio.Artists.ARTIST, filter).pageFromId(startId, max);
    }
}
