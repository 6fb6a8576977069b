package com.sec.pcw.service.content;

import android.provider.MediaStore;

import com.bridatix.asp.util.Common;

import org.json.JSONException;

/** The items of a type (MUSIC, PHOTO, VIDEO), narrowed to those whose column depth1 is depth2 when given. */
public class ContentListLoader {

    public String load(String type, String depth1, String depth2, int sort, String filter) throws JSONException {
        MediaQuery query = MediaQuery.forType(type, sort);
        return query == null ? "ERROR" : query.within(depth1, depth2).filter(MediaStore.MediaColumns.TITLE, filter).page(0, 0);
    }
}
