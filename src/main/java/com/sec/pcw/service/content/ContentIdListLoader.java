/*
 * Lists the ids of a type's rows. MediaQuery.forType picks the table, then within and filter add
 * AND clauses, and the cursor is walked to its end, collecting each _id in list order. An unknown
 * type gives "ERROR".
 */
package com.sec.pcw.service.content;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The ids of the items of a type, narrowed like {@link ContentListLoader}: {"count":n,"ids":[...]}. */
public class ContentIdListLoader {

    public String load(String type, String depth1, String depth2, int sort, String filter) throws JSONException {
        MediaQuery query = MediaQuery.forType(type, sort);
        if (query == null) {
            return "ERROR";
        }
        JSONArray ids = new JSONArray();
        // within throws IllegalArgumentException when depth1 is not a projection column of the
        // type.
        Cursor c = query.within(depth1, depth2).filter(MediaStore.MediaColumns.TITLE, filter).query();
        try {
            // A null cursor ends the loop at once, giving {"count":0,"ids":[]}.
            while (c != null && c.moveToNext()) {
                ids.put(c.getLong(c.getColumnIndex(BaseColumns._ID)));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return new JSONObject().put("count", ids.length()).put("ids", ids).toString();
    }
}
