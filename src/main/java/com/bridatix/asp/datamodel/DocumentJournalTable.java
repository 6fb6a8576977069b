/*
 * Serves the document_journal key straight from the DOCUMENTS_JOURNAL table for reads and writes,
 * through one eagerly built shared instance.
 */
package com.bridatix.asp.datamodel;

/**
 * Journal of changes to this device's documents.
 */
public class DocumentJournalTable extends MediaTable {

    private static final DocumentJournalTable INSTANCE = new DocumentJournalTable();

    public static DocumentJournalTable getInstance() {
        return INSTANCE;
    }

    private DocumentJournalTable() {
        super("document_journal", "DOCUMENTS_JOURNAL", "DOCUMENTS_JOURNAL", null);
    }
}
