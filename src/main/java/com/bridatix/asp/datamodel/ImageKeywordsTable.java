package com.bridatix.asp.datamodel;

import android.content.ContentValues;

/**
 * Keywords of files (KEYWORD_MAP), read with the files' details (IMAGE_KEYWORD_DETAIL).
 */
public class ImageKeywordsTable extends MediaTable {

    static final class Holder {
        static final ImageKeywordsTable INSTANCE = new ImageKeywordsTable();
    }

    private ImageKeywordsTable() {
        super("image_keywords", "IMAGE_KEYWORD_DETAIL", "KEYWORD_MAP", null);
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
}
