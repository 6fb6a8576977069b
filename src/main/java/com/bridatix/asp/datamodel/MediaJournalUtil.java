package com.bridatix.asp.datamodel;

import android.content.ContentProviderOperation;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * Journal entries tell peers which of this device's media changed since they last synced.
 */
public final class MediaJournalUtil {

    private MediaJournalUtil() {
    }

    /** An insert into the journal recording that the media item sourceMediaId was added or changed. */
    public static ContentProviderOperation newJournalUpdate(ASPMediaStore.JournalColumns journal, String sourceMediaId) {
        return ContentProviderOperation.newInsert(journal.getContentUri())
                .withValue(ASPMediaStore.JournalColumns.MEDIA_ID, sourceMediaId)
                .withValue(ASPMediaStore.JournalColumns.IS_DELETE, 0)
                .withValue(ASPMediaStore.JournalColumns.TIMESTAMP, System.currentTimeMillis())
                .build();
    }
}
