/*
 * Walks every photo in the chosen sort order and formats each DATE_TAKEN (milliseconds) as a day
 * in the default time zone. It gathers one group per day, in order of first appearance, and then
 * cuts the page from that group list rather than from the rows.
 */
package com.sec.pcw.service.content;

import android.database.Cursor;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/** The photos grouped by day taken (yyyy-MM-dd, in list order): a page of days, each with its count and first id. */
public class PhotoDateGroupLoader {

    public String load(int start, int max, int sort) throws JSONException {
        // The LinkedHashMap keeps groups in the order their first photo appears. Under a non-date
        // sort, a day's scattered photos all merge into the group placed at its first photo.
        LinkedHashMap<String, JSONObject> days = new LinkedHashMap<String, JSONObject>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Cursor c = MediaQuery.forType("PHOTO", sort).query();
        try {
            while (c != null && c.moveToNext()) {
                String day = format.format(new Date(c.getLong(c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN))));
                JSONObject group = days.get(day);
                if (group == null) {
                    // firstId is the id of that first photo; count starts at 0 and is raised for
                    // this same row just below.
                    group = new JSONObject().put("date", day).put("count", 0)
                            .put("firstId", c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID)));
                    days.put(day, group);
                }
                group.put("count", group.getInt("count") + 1);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        JSONArray items = new JSONArray();
        int i = 0;
        for (JSONObject group : days.values()) {
            // i counts every group, so start=2, max=3 over 10 days takes groups 2, 3 and 4; max <=
            // 0 takes all groups from start on.
            if (i++ >= start && (max <= 0 || items.length() < max)) {
                items.put(group);
            }
        }
        // startIndex echoes start as given, even past the last group, where items is empty.
        return new JSONObject().put("totalCount", days.size()).put("startIndex", start).put("count", items.length())
                .put("items", items).toString();
    }
}
