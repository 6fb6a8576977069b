/*
 * Builds fast-scroll index entries for a type's title-filtered list in that type's sort-0 order.
 * Each row's title is mapped to a section letter, and an entry is written only where the letter
 * differs from the previous row's.
 */
package com.sec.pcw.service.content;

import android.database.Cursor;
import android.provider.MediaStore;

import com.sec.pcw.util.LanguageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The index letters of a type's list (by title, in list order) and the position each starts at. */
public class FastScrollContentLoader {

    public String load(String type, int max, String filter) throws JSONException {
        MediaQuery query = MediaQuery.forType(type, 0);
        if (query == null) {
            return "ERROR";
        }
        JSONArray items = new JSONArray();
        Cursor c = query.filter(MediaStore.MediaColumns.TITLE, filter).query();
        try {
            char last = 0;
            // max limits the number of entries, not rows; max <= 0 walks every row.
            while (c != null && c.moveToNext() && (max <= 0 || items.length() < max)) {
                char letter = LanguageUtil.getSectionLetter(c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                // E.g. if rows 0 and 1 give 'A' and row 2 gives 'B', the entries are {A,0} and
                // {B,2}; a letter that comes back after another starts a new entry.
                if (letter != last) {
                    items.put(new JSONObject().put("index", String.valueOf(letter)).put("position", c.getPosition()));
                    last = letter;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return new JSONObject().put("count", items.length()).put("items", items).toString();
    }
}
