package com.bridatix.asp.datamodel;

/**
 * Name/value pairs about the database's state (journal sync marks, validity stamp).
 */
public class DbIntegrityTable extends MediaTable {

    private static final DbIntegrityTable INSTANCE = new DbIntegrityTable();

    public static DbIntegrityTable getInstance() {
        return INSTANCE;
    }

    private DbIntegrityTable() {
        super("db_integrity", "db_integrity", "db_integrity", null);
    }
}
