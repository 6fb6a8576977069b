package com.sec.pcw.service.content;

import android.provider.MediaStore;

import com.bridatix.asp.util.Common;

import org.json.JSONException;

/** The videos, a page from the video of an id, filtered by title. */
public class VideoListByIdLoader {

    public String load(int startId, int max, int sort, String filter) throws JSONException {
        return MediaQuery.forType("VIDEO", sort).filter(MediaStore.Video.Media.TITLE, filter).pageFromId(startId, max);
    }
}
