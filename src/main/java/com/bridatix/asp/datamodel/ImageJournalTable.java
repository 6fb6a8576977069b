/*
 * Serves the image_journal key straight from the IMAGES_JOURNAL table for reads and writes,
 * through one eagerly built shared instance.
 */
package com.bridatix.asp.datamodel;

/**
 * Journal of changes to this device's images.
 */
public class ImageJournalTable extends MediaTable {

    private static final ImageJournalTable INSTANCE = new ImageJournalTable();

    public static ImageJournalTable getInstance() {
        return INSTANCE;
    }

    private ImageJournalTable() {
        super("image_journal", "IMAGES_JOURNAL", "IMAGES_JOURNAL", null);
    }
}
