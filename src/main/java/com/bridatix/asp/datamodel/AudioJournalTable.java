/*
 * Singleton MediaTable for the audio journal, created eagerly and reached through getInstance,
 * with AUDIO_JOURNAL given for both table names.
 */
package com.bridatix.asp.datamodel;

/**
 * Journal of changes to this device's audio.
 */
public class AudioJournalTable extends MediaTable {

    private static final AudioJournalTable INSTANCE = new AudioJournalTable();

    public static AudioJournalTable getInstance() {
        return INSTANCE;
    }

    /**
     * Private, so the getInstance instance is the only one.
     */
    private AudioJournalTable() {
        super("audio_journal", "AUDIO_JOURNAL", "AUDIO_JOURNAL", null);
    }
}
