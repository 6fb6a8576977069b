package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.database.Cursor;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Info": what a peer needs before syncing this device's metadata - the device id, the validity
 * stamp of the FILES table (a new stamp means start over) and, per media type, the last journal
 * id and whether journal entries were dropped.
 */
public class InfoCommand implements MetadataSyncHandler.SyncCommand {

    @Override
    public JSONObject execute(JSONObject jRequest, ContentResolver cr, int deviceTypeId, int deviceId)
            throws MetadataSyncHandler.SyncProtocolException {
        try {
            final JSONObject journals = new JSONObject();
            for (SyncMediaTypes type : SyncMediaTypes.values()) {
                journals.put(type.name(), new JSONObject().put("LastId", lastJournalId(cr, type.journal))
                        .put("Dropped", ASPMediaStore.DatabaseIntegrity.getValue(cr, type.journal.getJournalDroppedKey())));
            }
            return new JSONObject().put("Command", "Info").put("DeviceId", deviceTypeId)
                    .put("Validity", ASPMediaStore.DatabaseIntegrity.getValue(cr, ASPMediaStore.DatabaseIntegrity.VALUE_FILES_TABLE_VALIDITY))
                    .put("Journals", journals);
        } catch (JSONException e) {
            throw new MetadataSyncHandler.SyncProtocolException("Cannot build the Info response: " + e.getMessage());
        }
    }

    private static long lastJournalId(ContentResolver cr, ASPMediaStore.JournalColumns journal) {
        final Cursor c = cr.query(journal.getContentUri(), new String[] { "MAX(_id)" }, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
