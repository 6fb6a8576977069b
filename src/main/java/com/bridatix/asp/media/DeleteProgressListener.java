package com.bridatix.asp.media;

/**
 * Hears a delete: the first item's name and the item count, progress, and the outcome (the number
 * of items deleted, negative when an item no longer exists) or its cancellation.
 */
public interface DeleteProgressListener {
    void onFileInfo(String fileName, int fileCount);

    void onProgress(int progress, int total);

    void onFinished(int result);

    void onCancelled();
}
