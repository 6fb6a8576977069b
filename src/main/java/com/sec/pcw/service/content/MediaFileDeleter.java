package com.sec.pcw.service.content;

import android.content.ContentUris;

import java.io.File;

/** Deletes one media item (its MediaStore row and its file): 1 when the row went, else 0. */
public class MediaFileDeleter {

    public int delete(int id, String path, String fileType) {
        MediaQuery query = MediaQuery.forType(fileType, 0);
        if (query == null) {
            return 0;
        }
        int rows = MediaQuery.resolver().delete(ContentUris.withAppendedId(query.uri, id), null, null);
        if (rows > 0 && path != null) {
            new File(path).delete();
        }
        return rows > 0 ? 1 : 0;
    }
}
