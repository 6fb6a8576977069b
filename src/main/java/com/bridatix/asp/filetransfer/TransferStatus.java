package com.bridatix.asp.filetransfer;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * A transfer's state at one moment, as listeners get it.
 */
public class TransferStatus {

    /** Error code of a target that ran out of space. */
    public static final int ERROR_STORAGE_FULL = 507;

    private final String id;
    private final String name;
    private final FileTransferSession.Status status;
    private final boolean failed;
    private final boolean cancelled;
    private final int errorCode;
    private final long bytesSent;
    private final long totalBytes;
    private final List<File> downloadedFiles;

    public TransferStatus(FileTransferSession session, String id, List<File> downloadedFiles) {
        this.id = id;
        this.name = session.getName();
        this.status = session.getStatus();
        this.failed = session.isFailed();
        this.cancelled = session.isCancelled();
        this.errorCode = session.getErrorCode();
        this.bytesSent = session.getBytesSent();
        this.totalBytes = session.getTotalBytes();
        this.downloadedFiles = downloadedFiles == null ? Collections.<File> emptyList() : downloadedFiles;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public FileTransferSession.Status getStatus() {
        return status;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isStorageFull() {
        return failed && errorCode == ERROR_STORAGE_FULL;
    }

    /** Not finished yet: waiting to start or sending. */
    public boolean isInProgress() {
        return status == FileTransferSession.Status.INIT || status == FileTransferSession.Status.SENDING;
    }

    public boolean isTransferring() {
        return status == FileTransferSession.Status.SENDING;
    }

    /** A failure that was not a cancel can be tried again. */
    public boolean isRetryable() {
        return failed && !cancelled;
    }

    /** Percent of the bytes sent, 0 to 100. */
    public int getProgress() {
        return totalBytes <= 0 ? 0 : (int) Math.min(100, bytesSent * 100 / totalBytes);
    }

    public List<File> getDownloadedFiles() {
        return downloadedFiles;
    }
}
