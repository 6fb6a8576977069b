/*
 * Builds one MediaStore query from a table uri, a projection and a sort order, plus where clauses
 * joined by AND. It then either hands back the cursor (query) or writes one page of it as JSON
 * (page, pageFromId). forType chooses a type's table, projection, sort and base clause; within,
 * filter and where add clauses and return this, so loaders chain them and must add every clause
 * before query or page runs. Each page call runs a fresh query and closes its cursor.
 */
package com.sec.pcw.service.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.sec.pcw.server.NodeServerService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The loaders' common work: one MediaStore query written as JSON
 * {"totalCount":all rows,"startIndex":first row,"count":rows here,"items":[{column:value...}...]}. A page starts at a
 * position (start) or at the row of an id (ById loaders); max &lt;= 0 means all rows.
 */
final class MediaQuery {
    final Uri uri;
    final String[] projection;
    /**
     * Clauses are joined with AND; args holds the values of all ? placeholders, in the order the
     * clauses were added.
     */
    final List<String> where = new ArrayList<String>();
    final List<String> args = new ArrayList<String>();
    String sortOrder;

    MediaQuery(Uri uri, String[] projection, String sortOrder) {
        this.uri = uri;
        this.projection = projection;
        this.sortOrder = sortOrder;
    }

    /**
     * Every query and delete takes its resolver from the context that
     * NodeServerService.getInstance() returns.
     */
    static Context context() {
        return NodeServerService.getInstance();
    }

    static ContentResolver resolver() {
        return context().getContentResolver();
    }

    MediaQuery where(String clause, Object... values) {
        where.add("(" + clause + ")");
        for (Object value : values) {
            // Values become strings, so an int id 5 is bound as "5".
            args.add(String.valueOf(value));
        }
        return this;
    }

    /** Rows whose column contains the filter text (none given: all rows). */
    MediaQuery filter(String column, String rawFilter) {
        // E.g. filter "love" adds title LIKE "%love%"; a null or empty filter adds nothing.
        return TextUtils.isEmpty(rawFilter) ? this : where(column + " LIKE ?", "%" + rawFilter + "%");
    }

    Cursor query() {
        // With no clauses the selection is null, so every row of the uri is returned.
        return resolver().query(uri, projection, where.isEmpty() ? null : TextUtils.join(" AND ", where),
                args.toArray(new String[args.size()]), sortOrder);
    }

    String page(int start, int max) throws JSONException {
        return page(start, max, -1);
    }

    String pageFromId(int startId, int max) throws JSONException {
        return page(0, max, startId);
    }

    private String page(int start, int max, long startId) throws JSONException {
        Cursor c = query();
        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            int total = c == null ? 0 : c.getCount();
            // A startId of 0 or below keeps the given start, so pageFromId then pages from row 0.
            if (startId > 0 && c != null) {
                int idColumn = c.getColumnIndex(BaseColumns._ID);
                // Finds the row of startId. start stops at that row's position, e.g. 2 when it is
                // the third row; if no row has the id, start reaches total and is reset to 0.
                for (start = 0; c.moveToNext() && c.getLong(idColumn) != startId; start++) {
                }
                start = start >= total ? 0 : start;
            }
            // A negative or past-the-end start fails moveToPosition, which gives an empty items
            // array while totalCount still reports all rows.
            if (c != null && start >= 0 && c.moveToPosition(start)) {
                // Rows are taken until there are max items or the cursor ends; max <= 0 takes them
                // all.
                do {
                    items.put(row(c));
                } while ((max <= 0 || items.length() < max) && c.moveToNext());
            }
            result.put("totalCount", total);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // startIndex is clamped to 0 when start is negative.
        result.put("startIndex", Math.max(start, 0));
        result.put("count", items.length());
        result.put("items", items);
        return result.toString();
    }

    static JSONObject row(Cursor c) throws JSONException {
        JSONObject item = new JSONObject();
        for (int i = 0; i < c.getColumnCount(); i++) {
            // SQL NULL columns are left out of the item; text and any other type go through
            // getString.
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    item.put(c.getColumnName(i), c.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    item.put(c.getColumnName(i), c.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    break;
                default:
                    item.put(c.getColumnName(i), c.getString(i));
            }
        }
        return item;
    }

    /** The MediaStore table of a type name (MUSIC/AUDIO, PHOTO/IMAGE, VIDEO), or null. */
    static MediaQuery forType(String type, int sort) {
        // Type names are matched case-insensitively under Locale.US. A null type matches nothing
        // and returns null, which the loaders taking a type name turn into "ERROR"
        // (MediaFileDeleter into 0).
        String t = type == null ? "" : type.toUpperCase(java.util.Locale.US);
        // SONG is accepted too. Music and photo queries start with their base clause; video starts
        // with none.
        if (t.equals("MUSIC") || t.equals("AUDIO") || t.equals("SONG")) {
            return new MediaQuery(com.bridatix.asp.util.Common.MEDIA_URI, com.bridatix.asp.util.Common.PROJECT_MEDIA,
                    com.bridatix.asp.util.Common.sortSongClause(sort)).where(com.bridatix.asp.util.Common.MUSIC_SELECTION);
        } else if (t.equals("PHOTO") || t.equals("IMAGE")) {
            return new MediaQuery(com.bridatix.asp.util.Common.PHOTO_URI, com.bridatix.asp.util.Common.PROJECT_PHOTO,
                    com.bridatix.asp.util.Common.sortPhotoClause(sort)).where(com.bridatix.asp.util.Common.PHOTO_EXCEPTION);
        } else if (t.equals("VIDEO")) {
            return new MediaQuery(com.bridatix.asp.util.Common.VIDEO_URI, com.bridatix.asp.util.Common.PROJECT_VIDEO,
                    com.bridatix.asp.util.Common.sortVideoClause(sort));
        }
        return null;
    }

    /** Narrows a type's rows to those whose column (one of its projection) has the value; e.g. album_id = 5. */
    MediaQuery within(String column, String value) {
        if (!TextUtils.isEmpty(column) && !TextUtils.isEmpty(value)) {
            // Only a column from this table's projection is written into the SQL text, and the
            // value is bound as an argument: e.g. within("album_id","5") adds album_id = ? bound
            // to "5". An unknown column throws; an empty column or value leaves the query
            // unchanged.
            for (String each : projection) {
                if (each.equals(column)) {
                    return where(column + " = ?", value);
                }
            }
            throw new IllegalArgumentException("no column " + column);
        }
        return this;
    }
}
