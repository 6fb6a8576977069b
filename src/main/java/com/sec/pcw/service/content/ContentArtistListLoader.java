/*
 * Runs the type's media query narrowed by depth1/depth2 and an artist filter, then counts the rows
 * for each artist value. The reply holds the number of distinct artists and one {artist, count}
 * item for each.
 */
package com.sec.pcw.service.content;

import android.database.Cursor;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;

/** The artists of a type's items (narrowed like {@link ContentListLoader}), each with its number of items. */
public class ContentArtistListLoader {

    public String load(String type, String depth1, String depth2, int sort, String filter) throws JSONException {
        MediaQuery query = MediaQuery.forType(type, sort);
        // Types whose projection has no artist column cannot be grouped, so they return the plain
        // string ERROR.
        if (query == null || !Arrays.asList(query.projection).contains(MediaStore.Audio.Media.ARTIST)) {
            return "ERROR";
        }
        // LinkedHashMap keeps artists in the order they are first met, which follows the query's
        // sort order; e.g. rows A, B, A give A:2 then B:1.
        LinkedHashMap<String, Integer> artists = new LinkedHashMap<String, Integer>();
        Cursor c = query.within(depth1, depth2).filter(MediaStore.Audio.Media.ARTIST, filter).query();
        try {
            while (c != null && c.moveToNext()) {
                String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                artists.put(artist, artists.containsKey(artist) ? artists.get(artist) + 1 : 1);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        JSONArray items = new JSONArray();
        for (String artist : artists.keySet()) {
            items.put(new JSONObject().put("artist", artist).put("count", artists.get(artist)));
        }
        return new JSONObject().put("count", items.length()).put("items", items).toString();
    }
}
