/*
 * Adapts a SaveFilesSession to the FileTransferSession interface. Name, sizes, progress, start
 * time and status are read from the session on each call. Source, file count and the personal flag
 * are fixed at construction. cancel and fail both stop the session; only fail records an error
 * code, and isFailed tests that code. The local device is always the target.
 */
package com.bridatix.asp.dws.handlers;

import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.filetransfer.FileTransferSession;

/**
 * A transfer a peer runs into this device through its web server, seen as a session of the
 * transfer list: its progress is the SaveFilesSession the save requests fill.
 */
public class DwsTransferHandler implements FileTransferSession {

    private final SaveFilesSession session;
    private final Device source;
    private final int fileCount;
    private final boolean personal;
    /**
     * Volatile, so a cancel or failure set on one thread is seen by readers on other threads.
     */
    private volatile boolean cancelled;
    private volatile int errorCode;
    private volatile String errorMessage;

    public DwsTransferHandler(SaveFilesSession session, Device source, int fileCount, boolean personal) {
        this.session = session;
        this.source = source;
        this.fileCount = fileCount;
        this.personal = personal;
    }

    public SaveFilesSession getSaveFilesSession() {
        return session;
    }

    public String getKey() {
        return session.getKey();
    }

    public void cancel() {
        cancelled = true;
        session.setStatus(SaveFilesSession.Status.STOPPED);
    }

    public void fail(int code, String message) {
        errorCode = code;
        errorMessage = message;
        // isFailed treats an error code of 0 as no error, so fail(0, ...) stops the session
        // without marking it failed.
        session.setStatus(SaveFilesSession.Status.STOPPED);
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getName() {
        return session.getFileName();
    }

    @Override
    public long getSize() {
        return session.getTotalBytes();
    }

    @Override
    public int getIndex() {
        return session.getIndex();
    }

    @Override
    public boolean isAutoArchive() {
        return false;
    }

    @Override
    public long getElapsedTime() {
        // Measured from the session start to now, so it keeps growing even after the session has
        // finished.
        return System.currentTimeMillis() - session.getStartTime();
    }

    @Override
    public long getLastUpdateTime() {
        // Always the current time, so each poll sees this session as just updated.
        return System.currentTimeMillis();
    }

    @Override
    public boolean isPersonal() {
        return personal;
    }

    @Override
    public int getFileCount() {
        return fileCount;
    }

    @Override
    public Device getSourceDevice() {
        return source;
    }

    @Override
    public Device getTargetDevice() {
        return (Device) DataModel.getInstance().getLocalDevice();
    }

    @Override
    public long getBytesSent() {
        return session.getSentBytes();
    }

    @Override
    public long getTotalBytes() {
        return session.getTotalBytes();
    }

    @Override
    public long getStartTime() {
        return session.getStartTime();
    }

    @Override
    public String getTitle() {
        return session.getFileName();
    }

    @Override
    public boolean isFinished() {
        // STOPPED counts as finished, so cancelled and failed transfers are finished too;
        // isCancelled and isFailed tell them apart.
        return session.getStatus() == SaveFilesSession.Status.COMPLETED || session.getStatus() == SaveFilesSession.Status.STOPPED;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isFailed() {
        return errorCode != 0;
    }

    @Override
    public Status getStatus() {
        // Maps by constant name, so the session's status names must exist in this interface's
        // Status; an unmatched name makes valueOf throw IllegalArgumentException.
        return Status.valueOf(session.getStatus().name());
    }

    @Override
    public String getDestinationPath() {
        return null;
    }

    @Override
    public Device getOwner() {
        return source;
    }
}
