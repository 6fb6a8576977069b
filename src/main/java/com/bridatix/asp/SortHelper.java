package com.bridatix.asp;

/**
 * Sort clauses shared by the content lists.
 */
public class SortHelper {

    /**
     * Groups rows by file type (their MIME type), then by name; _id makes the order total.
     */
    public static final String fileTypeSortClause = "mime_type, _display_name COLLATE LOCALIZED, _id";

    private SortHelper() {
    }
}
