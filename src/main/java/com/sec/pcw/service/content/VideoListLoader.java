package com.sec.pcw.service.content;

import android.provider.MediaStore;

import com.bridatix.asp.util.Common;

import org.json.JSONException;

/** The videos, a page from a position, filtered by title. */
public class VideoListLoader {

    public String load(int start, int max, int sort, String filter) throws JSONException {
        return MediaQuery.forType("VIDEO", sort).filter(MediaStore.Video.Media.TITLE, filter).page(start, max);
    }
}
