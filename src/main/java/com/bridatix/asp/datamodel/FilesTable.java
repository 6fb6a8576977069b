package com.bridatix.asp.datamodel;

/**
 * All media rows of every type (FILES).
 */
public class FilesTable extends MediaTable {

    static final class Holder {
        static final FilesTable INSTANCE = new FilesTable();
    }

    private FilesTable() {
        super("files", "FILES", "FILES", null);
    }
}
