/*
 * Read-only view of one transfer's progress, devices, error state and destination.
 * FileTransferService queries getSize, getTitle, getFileCount and isFinished to pick and describe
 * what its notification shows.
 */
package com.bridatix.asp.filetransfer;

import com.bridatix.asp.datamodel.Device;

public interface FileTransferSession {
    int getErrorCode();
    String getErrorMessage();
    String getName();
    long getSize();
    int getIndex();
    boolean isAutoArchive();
    long getElapsedTime();
    long getLastUpdateTime();
    boolean isPersonal();
    int getFileCount();
    Device getSourceDevice();
    Device getTargetDevice();
    long getBytesSent();
    long getTotalBytes();
    long getStartTime();
    String getTitle();
    boolean isFinished();
    boolean isCancelled();
    boolean isPaused();
    boolean isFailed();
    Status getStatus();
    String getDestinationPath();
    Device getOwner();

    /**
     * Coarse lifecycle stage returned by getStatus.
     */
    public static enum Status {
        INIT, SENDING, STOPPED, COMPLETED
    }
}
