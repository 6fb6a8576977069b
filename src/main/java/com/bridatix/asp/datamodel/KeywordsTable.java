/*
 * Exposes the KEYWORDS table under the keywords key, and its cleanup delete removes orphaned
 * keywords whatever the request selects.
 */
package com.bridatix.asp.datamodel;

/**
 * Keywords; cleanup drops keywords no file carries.
 */
public class KeywordsTable extends MediaTable {

    static final class Holder {
        static final KeywordsTable INSTANCE = new KeywordsTable();
    }

    private KeywordsTable() {
        super("keywords", "KEYWORDS", "KEYWORDS", null);
    }

    @Override
    public int delete(TableContext ctx, String selection, String[] selectionArgs, int deviceId) {
        // Ignores the selection and device id; removes every KEYWORDS row the KEYWORD_ORPHANS view
        // lists and returns that count.
        return deleteOrphans(ctx.database, "KEYWORDS", "KEYWORD_ORPHANS");
    }
}
