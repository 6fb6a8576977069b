package com.bridatix.asp.datamodel;

/**
 * Documents: FILES rows of media type 15, read through the DOCUMENTS view.
 */
public class DocumentTable extends MediaTable {

    private static final DocumentTable INSTANCE = new DocumentTable();

    public static DocumentTable getInstance() {
        return INSTANCE;
    }

    private DocumentTable() {
        super("document", "DOCUMENTS", "FILES", "15");
    }
}
