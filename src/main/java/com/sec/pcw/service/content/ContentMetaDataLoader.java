/*
 * Fetches the rows of the listed ids with one IN clause, ANDed with the type's own query, and
 * returns them all through page(0, 0).
 */
package com.sec.pcw.service.content;

import android.provider.BaseColumns;

import org.json.JSONException;

/** The rows of the given ids (comma separated) of a type. */
public class ContentMetaDataLoader {

    public String load(String idList, String type) throws JSONException {
        MediaQuery query = MediaQuery.forType(type, 0);
        if (query == null || idList == null) {
            return "ERROR";
        }
        String[] ids = idList.split(",");
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            // One placeholder per id: e.g. "3, 7,9" gives _id IN (?,?,?) with args "3","7","9". An
            // empty idList still yields one placeholder, bound to an empty id.
            in.append(i == 0 ? "?" : ",?");
            ids[i] = ids[i].trim();
        }
        // The cast hands the array over as the varargs themselves, one bound value per
        // placeholder.
        return query.where(BaseColumns._ID + " IN (" + in + ")", (Object[]) ids).page(0, 0);
    }
}
