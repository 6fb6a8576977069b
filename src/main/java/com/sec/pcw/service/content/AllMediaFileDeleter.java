/*
 * Walks every row of the type's media query and removes each row through the content resolver,
 * deleting the file on disk only after its row is gone. The reply counts the removed rows.
 */
package com.sec.pcw.service.content;

import android.content.ContentUris;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/** Deletes every item of a media type (rows and files): {"type","deleted":n}. */
public class AllMediaFileDeleter {

    public static String delete(String mediaType) throws JSONException {
        MediaQuery query = MediaQuery.forType(mediaType, 0);
        // A type that forType does not know yields the plain string ERROR, not JSON.
        if (query == null) {
            return "ERROR";
        }
        int deleted = 0;
        Cursor c = query.query();
        try {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex(BaseColumns._ID));
                if (MediaQuery.resolver().delete(ContentUris.withAppendedId(query.uri, id), null, null) > 0) {
                    deleted++;
                    // The count is raised before the file is deleted and does not depend on
                    // whether the file deletion succeeds.
                    new File(c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA))).delete();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return new JSONObject().put("type", mediaType).put("deleted", deleted).toString();
    }
}
