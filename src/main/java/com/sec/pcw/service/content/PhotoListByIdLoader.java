package com.sec.pcw.service.content;

import android.provider.MediaStore;

import com.bridatix.asp.util.Common;

import org.json.JSONException;

/** The photos, a page from the photo of an id, filtered by title. */
public class PhotoListByIdLoader {

    public String load(int startId, int max, int sort, String filter) throws JSONException {
        return MediaQuery.forType("PHOTO", sort).filter(MediaStore.Images.Media.TITLE, filter).pageFromId(startId, max);
    }
}
