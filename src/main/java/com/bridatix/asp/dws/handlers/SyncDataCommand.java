/*
 * Pages through one media type's change journal for a peer. It reads journal rows with an id above
 * Since in id order and stops after Count entries. Each entry that is not a deletion gets the
 * current media row of this device, found by its source media id. LastId is the id of the last
 * entry returned, or Since when none is, so the peer can send it back as the next Since while More
 * is true.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Sync": the journal entries of one media type after a journal id, oldest first, at most Count
 * of them (default 500). {"MediaType":"image","Since":12,"Count":100} answers
 * {"MediaType":"image","Entries":[{"JournalId","MediaId","Deleted","Media":{row}}],"LastId":n,"More":bool};
 * a changed item carries its current row of this device.
 */
public class SyncDataCommand implements MetadataSyncHandler.SyncCommand {

    @Override
    public JSONObject execute(JSONObject jRequest, ContentResolver cr, int deviceTypeId, int deviceId)
            throws MetadataSyncHandler.SyncProtocolException {
        final SyncMediaTypes type;
        try {
            // A missing key and a name that is not a SyncMediaTypes constant both end as a
            // protocol error.
            type = SyncMediaTypes.valueOf(jRequest.getString("MediaType"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new MetadataSyncHandler.SyncProtocolException("Missing or unknown \"MediaType\".");
        }
        final long since = jRequest.optLong("Since", 0);
        // A Count of 0 returns no entries, but More is true whenever a later journal row exists. A
        // negative Count never equals the number of entries, so the whole journal after Since is
        // returned.
        final int count = jRequest.optInt("Count", 500);
        try {
            final JSONArray entries = new JSONArray();
            long lastId = since;
            boolean more = false;
            final Cursor journal = cr.query(type.journal.getContentUri(), new String[] { "_id", "media_id", "is_delete" }, "_id>?",
                    new String[] { Long.toString(since) }, "_id");
            try {
                while (journal != null && journal.moveToNext()) {
                    // Checked before a row is read, so More is true only when at least one more
                    // row exists. E.g. Count 2 with rows 13, 14 and 15 returns 13 and 14, with
                    // LastId 14 and More true.
                    if (entries.length() == count) {
                        more = true;
                        break;
                    }
                    lastId = journal.getLong(0);
                    final JSONObject entry = new JSONObject().put("JournalId", lastId).put("MediaId", journal.getString(1))
                            .put("Deleted", journal.getInt(2) == 1);
                    // is_delete 0 marks a change. putOpt leaves Media out when no row with that
                    // source media id is found.
                    if (journal.getInt(2) == 0) {
                        entry.putOpt("Media", mediaRow(cr, type, deviceTypeId, journal.getString(1)));
                    }
                    entries.put(entry);
                }
            } finally {
                if (journal != null) {
                    journal.close();
                }
            }
            return new JSONObject().put("MediaType", type.name()).put("Entries", entries).put("LastId", lastId).put("More", more);
        } catch (JSONException e) {
            throw new MetadataSyncHandler.SyncProtocolException("Cannot build the Sync response: " + e.getMessage());
        }
    }

    private static JSONObject mediaRow(ContentResolver cr, SyncMediaTypes type, int localDeviceId, String sourceMediaId) throws JSONException {
        // A null projection fetches every column of this device's media table.
        final Cursor c = cr.query(type.media.getContentUriForDevice(localDeviceId), null, "source_media_id=?", new String[] { sourceMediaId }, null);
        try {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            final JSONObject row = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Only integer, float and string columns are copied, so null and blob columns are
                // left out of the row.
                if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                    row.put(c.getColumnName(i), c.getLong(i));
                } else if (c.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                    row.put(c.getColumnName(i), c.getDouble(i));
                } else if (c.getType(i) == Cursor.FIELD_TYPE_STRING) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
            }
            return row;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
