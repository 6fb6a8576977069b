package com.sec.pcw.service.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.sec.pcw.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The songs of this device (MediaStore audio) as the device web server lists them:
 * {"start":s,"count":n,"total":t,"songs":[{column:value...}]}. Columns are the requested fields
 * (comma-separated) that are known, else all of COLUMNS; sort is "column" or "column ASC|DESC" on a
 * known column, else title; count -1 means all from start.
 */
public class SongList {

    private static final String TAG = "mfl_SongList";

    static final List<String> COLUMNS = Arrays.asList(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_MODIFIED);

    public String getSongs(int startIndex, int count, String sortOrder, int albumId, int artistId, int genreId, String fields) {
        Uri uri = (genreId >= 0) ? MediaStore.Audio.Genres.Members.getContentUri("external", genreId)
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        StringBuilder selection = new StringBuilder(MediaStore.Audio.Media.IS_MUSIC + "!=0");
        List<String> args = new ArrayList<String>();
        if (albumId >= 0) {
            selection.append(" AND ").append(MediaStore.Audio.Media.ALBUM_ID).append("=?");
            args.add(Integer.toString(albumId));
        }
        if (artistId >= 0) {
            selection.append(" AND ").append(MediaStore.Audio.Media.ARTIST_ID).append("=?");
            args.add(Integer.toString(artistId));
        }
        return query(uri, selection.toString(), args, startIndex, count, sortOrder, fields);
    }

    static String query(Uri uri, String selection, List<String> args, int startIndex, int count, String sortOrder,
            String fields) {
        List<String> projection = new ArrayList<String>();
        if (fields != null) {
            for (String field : fields.split(",")) {
                if (COLUMNS.contains(field.trim()) && !projection.contains(field.trim())) {
                    projection.add(field.trim());
                }
            }
        }
        if (projection.isEmpty()) {
            projection.addAll(COLUMNS);
        }
        JSONObject result = new JSONObject();
        Context context = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
        Cursor cursor = context.getContentResolver().query(uri, projection.toArray(new String[0]), selection,
                args.toArray(new String[0]), toSortClause(sortOrder));
        try {
            JSONArray songs = new JSONArray();
            int total = (cursor == null) ? 0 : cursor.getCount();
            if (cursor != null && count != 0 && startIndex >= 0 && cursor.moveToPosition(startIndex)) {
                do {
                    JSONObject song = new JSONObject();
                    for (int i = 0; i < projection.size(); i++) {
                        song.put(projection.get(i), cursor.getString(i));
                    }
                    songs.put(song);
                } while ((count < 0 || songs.length() < count) && cursor.moveToNext());
            }
            result.put("start", startIndex).put("count", songs.length()).put("total", total).put("songs", songs);
        } catch (JSONException e) {
            Log.e(TAG, "::query:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result.toString();
    }

    private static String toSortClause(String sortOrder) {
        if (sortOrder != null) {
            String[] parts = sortOrder.trim().split("\\s+");
            if (COLUMNS.contains(parts[0]) && (parts.length == 1
                    || (parts.length == 2 && ("ASC".equalsIgnoreCase(parts[1]) || "DESC".equalsIgnoreCase(parts[1]))))) {
                return sortOrder.trim();
            }
        }
        return MediaStore.Audio.Media.TITLE;
    }
}
