package com.bridatix.asp.datamodel;

import android.content.ContentValues;

/**
 * Genre membership of audio tracks (GENRE_MEMBERS), read with track and genre details.
 */
public class GenreMembersTable extends MediaTable {

    static final class Holder {
        static final GenreMembersTable INSTANCE = new GenreMembersTable();
    }

    private GenreMembersTable() {
        super("genre_members", "GENRE_MEMBERS_DETAIL", "GENRE_MEMBERS", null);
    }

    /** A member given with a genre name instead of a genre id joins the GENRES row of that name. */
    @Override
    public long insert(TableContext ctx, ContentValues values, ContentValues rawValues) {
        String name = values.getAsString("name");
        if (name != null) {
            values.remove("name");
            if (!values.containsKey("genre_id")) {
                values.put("genre_id", findOrInsert(ctx.database, "GENRES", "name", name));
            }
        }
        return super.insert(ctx, values, rawValues);
    }
}
