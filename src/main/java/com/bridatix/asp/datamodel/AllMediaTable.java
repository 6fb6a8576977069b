package com.bridatix.asp.datamodel;

/**
 * All media with their keywords, artists and albums, for search.
 */
public class AllMediaTable extends MediaTable {

    static final class Holder {
        static final AllMediaTable INSTANCE = new AllMediaTable();
    }

    private AllMediaTable() {
        super("all", "ALL_MEDIA", "FILES", null);
    }
}
