package com.bridatix.asp.datamodel;

/**
 * Videos: FILES rows of media type 3, read through the VIDEOS view.
 */
public class VideoTable extends MediaTable {

    private static final VideoTable INSTANCE = new VideoTable();

    public static VideoTable getInstance() {
        return INSTANCE;
    }

    private VideoTable() {
        super("video", "VIDEOS", "FILES", "3");
    }
}
