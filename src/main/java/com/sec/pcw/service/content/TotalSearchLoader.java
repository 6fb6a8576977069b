package com.sec.pcw.service.content;

import android.provider.MediaStore;

import com.bridatix.asp.util.Common;

import org.json.JSONException;

/** The songs whose title, artist or album holds the search word, a page from the song of an id. */
public class TotalSearchLoader {

    public String load(int startId, int max, int sort, String searchWord) throws JSONException {
        String like = "%" + (searchWord == null ? "" : searchWord) + "%";
        return MediaQuery.forType("MUSIC", sort).where(MediaStore.Audio.Media.TITLE + " LIKE ? OR " + MediaStore.Audio.Media.ARTIST
                + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ?", like, like, like).pageFromId(startId, max);
    }
}
