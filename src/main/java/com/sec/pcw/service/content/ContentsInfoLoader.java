/*
 * Counts a type's rows and sums their SIZE column by walking the whole cursor, then reports the
 * type as it was given. An unknown type gives "ERROR".
 */
package com.sec.pcw.service.content;

import android.database.Cursor;
import android.provider.MediaStore;

import org.json.JSONException;
import org.json.JSONObject;

/** How many items of a type there are and their total size: {"type","count","size"}. */
public class ContentsInfoLoader {

    public static String load(String type) throws JSONException {
        MediaQuery query = MediaQuery.forType(type, 0);
        if (query == null) {
            return "ERROR";
        }
        // size is a long because a sum of file sizes can pass the int range; a null cursor leaves
        // both totals at 0.
        long size = 0;
        int count = 0;
        Cursor c = query.query();
        try {
            while (c != null && c.moveToNext()) {
                count++;
                size += c.getLong(c.getColumnIndex(MediaStore.MediaColumns.SIZE));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return new JSONObject().put("type", type).put("count", count).put("size", size).toString();
    }
}
