package com.bridatix.asp.datamodel;

/**
 * Audio rows with their genre, including audio without one (for syncing).
 */
public class GenreMembersSyncTable extends MediaTable {

    static final class Holder {
        static final GenreMembersSyncTable INSTANCE = new GenreMembersSyncTable();
    }

    private GenreMembersSyncTable() {
        super("genre_members_sync", "GENRE_MEMBERS_SYNC", "GENRE_MEMBERS", null);
    }
}
