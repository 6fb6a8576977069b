/*
 * Serves the video_journal key straight from the VIDEOS_JOURNAL table for reads and writes,
 * through one eagerly built shared instance.
 */
package com.bridatix.asp.datamodel;

/**
 * Journal of changes to this device's videos.
 */
public class VideoJournalTable extends MediaTable {

    private static final VideoJournalTable INSTANCE = new VideoJournalTable();

    public static VideoJournalTable getInstance() {
        return INSTANCE;
    }

    private VideoJournalTable() {
        super("video_journal", "VIDEOS_JOURNAL", "VIDEOS_JOURNAL", null);
    }
}
