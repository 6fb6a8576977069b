package com.bridatix.asp.datamodel;

/**
 * Images: FILES rows of media type 1, read through the IMAGES view.
 */
public class ImageTable extends MediaTable {

    private static final ImageTable INSTANCE = new ImageTable();

    public static ImageTable getInstance() {
        return INSTANCE;
    }

    private ImageTable() {
        super("image", "IMAGES", "FILES", "1");
    }
}
