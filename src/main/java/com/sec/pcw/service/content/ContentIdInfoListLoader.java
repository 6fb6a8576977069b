package com.sec.pcw.service.content;

import android.provider.MediaStore;

import org.json.JSONException;
import org.json.JSONObject;

/** The items of a type (narrowed like {@link ContentListLoader}) around the item of an id: up to backwardMax items before it, then max items from it. */
public class ContentIdInfoListLoader {

    public String load(int startId, int max, String type, String depth1, String depth2, int sort, String filter,
            int backwardMax) throws JSONException {
        MediaQuery query = MediaQuery.forType(type, sort);
        if (query == null) {
            return "ERROR";
        }
        query.within(depth1, depth2).filter(MediaStore.MediaColumns.TITLE, filter);
        int at = new JSONObject(query.pageFromId(startId, 1)).getInt("startIndex");
        int first = Math.max(0, at - Math.max(backwardMax, 0));
        return query.page(first, at - first + Math.max(max, 0));
    }
}
