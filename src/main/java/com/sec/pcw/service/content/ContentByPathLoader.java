package com.sec.pcw.service.content;

import android.provider.MediaStore;

import org.json.JSONException;
import org.json.JSONObject;

/** The media row (music, photo or video) of a file path, with its type; ERROR when no media holds it. */
public class ContentByPathLoader {

    public String load(String path) throws JSONException {
        for (String type : new String[] {"MUSIC", "PHOTO", "VIDEO"}) {
            JSONObject page = new JSONObject(MediaQuery.forType(type, 0).where(MediaStore.MediaColumns.DATA + " = ?", path).page(0, 1));
            if (page.getInt("count") > 0) {
                return page.getJSONArray("items").getJSONObject(0).put("type", type).toString();
            }
        }
        return "ERROR";
    }
}
