/*
 * Builds an in-memory suggestion cursor from the provider's all-media search. Titles are filtered
 * by an SQL LIKE substring match or, in regex mode, by a case-insensitive pattern applied in Java.
 * Each distinct title is added once, in title order.
 */
package com.bridatix.asp.datamodel;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Search suggestions: the distinct media titles that contain the query (the URI's last segment),
 * or, for the regex form, that the query as a regular expression finds.
 */
public class SearchSuggestCursor extends MatrixCursor {

    private static final String[] COLUMNS = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY };

    public SearchSuggestCursor(Uri uri, ASPMediaStoreProvider provider, boolean regex) {
        super(COLUMNS);
        final String query = uri.getLastPathSegment();
        Pattern pattern = null;
        if (regex) {
            try {
                pattern = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                // An invalid regex leaves the cursor empty instead of failing the suggestion
                // request.
                return;
            }
        }
        // LinkedHashSet drops repeated titles but keeps the title-sorted order of the query.
        final Set<String> titles = new LinkedHashSet<String>();
        // In regex mode SQL only drops null titles, so the pattern is never handed null; plain
        // mode wraps the query in %, so "cat" matches "Concatenate".
        final Cursor c = provider.query(ASPMediaStore.AllMediaSearch.CONTENT_URI, new String[] { "title" },
                regex ? "title IS NOT NULL" : "title LIKE ?", regex ? null : new String[] { "%" + query + "%" }, "title");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    final String title = c.getString(0);
                    if (pattern == null || pattern.matcher(title).find()) {
                        titles.add(title);
                    }
                }
            } finally {
                c.close();
            }
        }
        int id = 0;
        for (String title : titles) {
            // Ids are 1-based row positions, and the title serves as both the shown text and the
            // query that the suggestion fills in.
            addRow(new Object[] { ++id, title, title });
        }
    }
}
