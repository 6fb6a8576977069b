package com.bridatix.asp.datamodel;

import android.content.ContentValues;

/**
 * Keywords of files (KEYWORD_MAP), read with the files' details (FILE_KEYWORD_DETAIL); cleanup
 * drops the keywords no file carries.
 */
public class FileKeywordsTable extends MediaTable {

    static final class Holder {
        static final FileKeywordsTable INSTANCE = new FileKeywordsTable();
    }

    private FileKeywordsTable() {
        super("file_keywords", "FILE_KEYWORD_DETAIL", "KEYWORD_MAP", null);
    }

    /** A keyword given by text is mapped to the file through its KEYWORDS row. */
    @Override
    public long insert(TableContext ctx, ContentValues values, ContentValues rawValues) {
        String keyword = values.getAsString("keyword");
        if (keyword != null) {
            values.remove("keyword");
            values.put("keyword_id", findOrInsert(ctx.database, "KEYWORDS", "keyword", keyword));
        }
        return super.insert(ctx, values, rawValues);
    }

    @Override
    public int delete(TableContext ctx, String selection, String[] selectionArgs, int deviceId) {
        return deleteOrphans(ctx.database, "KEYWORDS", "KEYWORD_ORPHANS");
    }
}
