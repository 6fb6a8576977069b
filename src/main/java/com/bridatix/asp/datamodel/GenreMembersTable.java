package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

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

    /**
     * A member given with a genre name instead of a genre id joins the GENRES row of that name (a new one
     * with its genre_key); one given with a device and source media id instead of an audio id joins that
     * device's track.
     */
    @Override
    public long insert(TableContext ctx, ContentValues values, ContentValues rawValues) {
        String name = values.getAsString("name");
        if (name != null) {
            values.remove("name");
            if (!values.containsKey("genre_id")) {
                ContentValues key = new ContentValues();
                key.put("genre_key", ASPMediaStore.Audio.Genres.keyFor(name));
                values.put("genre_id", findOrInsert(ctx.database, "GENRES", "name", name, key));
            }
        }
        String sourceMediaId = values.getAsString("source_media_id");
        if (sourceMediaId != null) {
            values.remove("source_media_id");
            values.put("audio_id", DatabaseUtils.longForQuery(ctx.database,
                    "SELECT _id FROM FILES WHERE media_type=2 AND device_id=? AND source_media_id=?",
                    new String[] { values.getAsString("device_id"), sourceMediaId }));
        }
        values.remove("device_id");
        return super.insert(ctx, values, rawValues);
    }
}
