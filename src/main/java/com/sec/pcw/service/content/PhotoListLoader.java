package com.sec.pcw.service.content;

import android.provider.MediaStore;

import com.bridatix.asp.util.Common;

import org.json.JSONException;

/** The photos, a page from a position, filtered by title. */
public class PhotoListLoader {

    public String load(int start, int max, int sort, String filter) throws JSONException {
        return MediaQuery.forType("PHOTO", sort).filter(MediaStore.Images.Media.TITLE, filter).page(start, max);
    }
}
