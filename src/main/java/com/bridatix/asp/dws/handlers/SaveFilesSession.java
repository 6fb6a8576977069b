/*
 * Holds the state of one multi-file save transfer: a status, the index, name, MIME type and
 * checksum of the file in progress, a retry count and byte counters, all set by callers through
 * plain setters. Data for the current file is staged in a cache folder under a name built from the
 * key's hash and the index. A caller should therefore call setIndex before prepareNextFile, and
 * clearCurrentFile once the file is done.
 */
package com.bridatix.asp.dws.handlers;

import android.content.Context;

import java.io.File;

import org.apache.commons.io.FileUtils;

public final class SaveFilesSession {
    private final String key;
    private final int keyHash;
    private final long startTime;
    private final File cacheDir;

    private Status status = Status.INIT;
    private File currentFile;
    /**
     * Starts at -1, so calling prepareNextFile before any setIndex gives a name like "12345.-1".
     */
    private int index = -1;

    private String fileName;
    private String mimeType;
    private String checksum;

    private int attempts;

    private long sentBytes;
    private long totalBytes;
    private long remainingBytes;
    private long offset;

    public SaveFilesSession(final Context context, final String key) {
        startTime = System.currentTimeMillis();
        cacheDir = new File(context.getCacheDir(), "savefiles_cache");
        this.key = key;
        keyHash = key.hashCode();
        // The mkdirs result is not checked; every session uses this folder, and its files differ
        // only by key hash and index.
        cacheDir.mkdirs();
    }

    public final File getCurrentFile() {
        return currentFile;
    }

    /**
     * Deletes the previous staging file first (deleteQuietly ignores null and missing files), then
     * returns a new File object; nothing is created on disk here.
     */
    public final File prepareNextFile() {
        FileUtils.deleteQuietly(currentFile);
        // Math.abs drops the sign of a negative hash, e.g. hash -12345 with index 2 gives
        // "12345.2"; Integer.MIN_VALUE keeps its sign.
        currentFile = new File(cacheDir, Math.abs(keyHash) + "." + index);
        return currentFile;
    }

    /**
     * Removes the staged file and drops the reference, so a later prepareNextFile has nothing left
     * to delete.
     */
    public final void clearCurrentFile() {
        FileUtils.deleteQuietly(currentFile);
        currentFile = null;

    }

    public final int getAttempts() {
        return attempts;
    }

    public final void setAttempts(final int attempts) {
        this.attempts = attempts;
    }

    public final long getOffset() {
        return offset;
    }

    public final void setOffset(final long offset) {
        this.offset = offset;
    }

    public final String getFileName() {
        return fileName;
    }

    public final void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final String getChecksum() {
        return checksum;
    }

    public final void setChecksum(final String checksum) {
        this.checksum = checksum;
    }

    public final long getTotalBytes() {
        return totalBytes;
    }

    public final void setTotalBytes(final long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public final long getSentBytes() {
        return sentBytes;
    }

    public final void setSentBytes(final long sentBytes) {
        this.sentBytes = sentBytes;
    }

    public final long getRemainingBytes() {
        return remainingBytes;
    }

    public final void setRemainingBytes(final long remainingBytes) {
        this.remainingBytes = remainingBytes;
    }

    public final Status getStatus() {
        return status;
    }

    public final void setStatus(final Status status) {
        this.status = status;
    }

    public final String getKey() {
        return key;
    }

    public final long getStartTime() {
        return startTime;
    }

    /**
     * A session starts in INIT; this class never changes the status itself, callers move it with
     * setStatus.
     */
    public static enum Status {
        INIT,
        SENDING,
        STOPPED,
        COMPLETED
    }
}
