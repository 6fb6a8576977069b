/*
 * Runs one send to a target device, as a Runnable that the manager queues on its single worker
 * thread. The constructor adds up the file sizes and inserts the session row as PENDING. run()
 * marks the transfer SENDING, hands every item to one FileUploader and maps the outcome to
 * COMPLETE, CANCELLED, PENDING or ERROR. cancel() may be called from any thread: it sets a flag
 * and either interrupts the running upload or ends a transfer that has not started yet. Each state
 * change is written to the row and reported to the manager, through onChanged for progress and
 * onFinished at the end.
 */
package com.bridatix.asp.filetransfer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.exception.TargetOfflineException;

import java.util.List;

/**
 * One transfer this device runs: files of this device sent to a target device through
 * FileUploader. Its state is kept in a FILE_TRANSFER_SESSIONS row (the transfer list shows those)
 * and reported to the manager's listeners.
 */
public class ActiveTransfer implements FileTransferSession, Runnable, StreamProgressListener {

    /** Error code of a target that could not be reached. */
    public static final int ERROR_TARGET_OFFLINE = 503;
    /**
     * Error code for every other failure, including the local-source check in run().
     */
    public static final int ERROR_OTHER = 500;

    private final FileTransferManager2 manager;
    private final ContentResolver contentResolver;
    private final String uuid;
    private final List<FileTransferItem> items;
    private final Device source;
    private final Device target;
    private final Device owner;
    private final boolean digitalSecure;
    private final boolean autoArchive;
    private final boolean personal;
    private final FileTransferManager.TransferType type;
    private final long totalBytes;
    /**
     * Written once, into the row that the constructor inserts.
     */
    private final long createdTime = System.currentTimeMillis();
    /**
     * Null until the constructor's first writeRow inserts the row; later writes update that Uri.
     */
    private Uri row;

    /**
     * Moves from INIT to SENDING, and then to COMPLETED or STOPPED. It is volatile because the
     * worker thread writes it while the manager and listeners read it on other threads.
     */
    private volatile Status status = Status.INIT;
    /**
     * cancel() sets this and paused together, as opposites, before it interrupts the worker; the
     * catch in run() reads them to tell a requested stop from a real failure.
     */
    private volatile boolean cancelled;
    private volatile boolean paused;
    private volatile boolean failed;
    private volatile int errorCode;
    private volatile String errorMessage;
    /**
     * Sum of the counts passed to bytesTransferred; it is also stored as currentTransferSize on
     * every row write.
     */
    private volatile long bytesSent;
    /**
     * Stays 0 until run() starts, which getElapsedTime treats as not started.
     */
    private volatile long startTime;
    private volatile long lastUpdateTime;
    /**
     * Non-null only while run() is executing, so cancel() knows whether there is a thread to
     * interrupt.
     */
    private volatile Thread worker;

    ActiveTransfer(FileTransferManager2 manager, ContentResolver contentResolver, String uuid, List<FileTransferItem> items,
            Device source, Device target, Device owner, boolean digitalSecure, boolean autoArchive, boolean personal,
            FileTransferManager.TransferType type) {
        this.manager = manager;
        this.contentResolver = contentResolver;
        this.uuid = uuid;
        this.items = items;
        this.source = source;
        this.target = target;
        this.owner = owner;
        this.digitalSecure = digitalSecure;
        this.autoArchive = autoArchive;
        this.personal = personal;
        this.type = type;
        // The total is fixed here from the file lengths at creation, e.g. files of 100 and 250
        // bytes give 350.
        long total = 0;
        for (FileTransferItem item : items) {
            total += item.file.length();
        }
        this.totalBytes = total;
        // The row exists as soon as the transfer is queued, so the transfer list shows it while it
        // waits behind earlier transfers.
        writeRow(ASPMediaStore.FileTransferState.PENDING);
    }

    @Override
    public void run() {
        if (isFinished()) {
            // cancelled or paused while it waited for its turn
            return;
        }
        // The worker is recorded before status changes, so a cancel() from now on interrupts this
        // thread instead of ending the transfer directly.
        worker = Thread.currentThread();
        status = Status.SENDING;
        startTime = System.currentTimeMillis();
        writeRow(ASPMediaStore.FileTransferState.IN_PROGRESS);
        manager.onChanged(this);
        try {
            // This check runs inside the try, so a remote or null source ends as ERROR with
            // ERROR_OTHER and the exception's message.
            if (source == null || !source.isLocalDevice()) {
                throw new IllegalStateException("Only files of this device can be sent");
            }
            // This transfer, which is a StreamProgressListener, is handed to the uploader as an
            // argument.
            final FileUploader uploader = new FileUploader(target, autoArchive, this, null, uuid, personal, digitalSecure);
            for (FileTransferItem item : items) {
                // Each item is copied into an UploadItem, and the items are added in list order.
                final FileUploader.UploadItem upload = new FileUploader.UploadItem();
                upload.file = item.file;
                upload.mediaType = item.mediaType;
                upload.contentType = item.contentType;
                upload.title = item.title;
                upload.folder = item.folder;
                uploader.addItem(upload);
            }
            // cancel() interrupts this thread while it is in here; whatever exception that causes
            // is classified by the flags below.
            uploader.upload();
            finish(ASPMediaStore.FileTransferState.COMPLETE);
        } catch (Exception e) {
            // The flags, not the exception type, decide the end state: a cancel gives CANCELLED, a
            // pause gives PENDING (which resumeAll can start again), and anything else gives
            // ERROR.
            if (cancelled) {
                finish(ASPMediaStore.FileTransferState.CANCELLED);
            } else if (paused) {
                finish(ASPMediaStore.FileTransferState.PENDING);
            } else {
                failed = true;
                // For example, a TargetOfflineException gives 503, and any other exception gives
                // 500.
                errorCode = (e instanceof TargetOfflineException) ? ERROR_TARGET_OFFLINE : ERROR_OTHER;
                errorMessage = e.getMessage();
                finish(ASPMediaStore.FileTransferState.ERROR);
            }
        } finally {
            // Cleared so that a later cancel() does not interrupt the shared executor thread once
            // it has moved on to the next transfer.
            worker = null;
        }
    }

    private void finish(ASPMediaStore.FileTransferState state) {
        // Only COMPLETE maps to COMPLETED; CANCELLED, PENDING and ERROR all become STOPPED.
        status = (state == ASPMediaStore.FileTransferState.COMPLETE) ? Status.COMPLETED : Status.STOPPED;
        // Status is set before the row is written, because writeRow adds END_TIME only for a
        // finished status.
        writeRow(state);
        // The manager removes the transfer from its active map here and caches it if it failed or
        // was paused.
        manager.onFinished(this);
    }

    /** Stops the transfer; a running upload is interrupted. */
    void cancel(boolean pause) {
        // Both flags are overwritten, so the latest call decides whether the transfer counts as
        // cancelled or paused.
        cancelled = !pause;
        paused = pause;
        final Thread running = worker;
        // A running transfer is finished by its own catch block; a queued one (INIT) is finished
        // here, and run() then returns at once through isFinished. A transfer that has already
        // finished only gets its flags changed.
        if (running != null) {
            running.interrupt();
        } else if (status == Status.INIT) {
            finish(pause ? ASPMediaStore.FileTransferState.PENDING : ASPMediaStore.FileTransferState.CANCELLED);
        }
    }

    FileTransferManager.TransferType getType() {
        return type;
    }

    List<FileTransferItem> getItems() {
        return items;
    }

    /** The files of this transfer, in item order. */
    public List<java.io.File> getFiles() {
        // A new list is built on each call, so callers may change it.
        final List<java.io.File> files = new java.util.ArrayList<java.io.File>();
        for (FileTransferItem item : items) {
            files.add(item.file);
        }
        return files;
    }

    private void writeRow(ASPMediaStore.FileTransferState state) {
        final ContentValues values = new ContentValues();
        // The state adds its own columns to the values.
        state.toContentValues(values);
        values.put("currentTransferSize", bytesSent);
        if (state == ASPMediaStore.FileTransferState.COMPLETE || state == ASPMediaStore.FileTransferState.CANCELLED) {
            // the transfer list's tabs (transferarchive 0 or 1) hold finished rows only
            values.put("transferarchive", autoArchive ? 1 : 0);
        }
        // The first call, from the constructor, inserts the fixed columns. Later calls only update
        // the state, the size and, at the end, the end time.
        if (row == null) {
            values.put(ASPMediaStore.FileTransferSessionColumns.UUID, uuid);
            values.put(ASPMediaStore.FileTransferSessionColumns.CREATED_TIME, createdTime);
            // A null source is stored as device id 0; the target must not be null, since its id is
            // read.
            values.put(ASPMediaStore.FileTransferSessionColumns.SOURCE_DEVICE_ID, source == null ? 0 : source.getId());
            values.put(ASPMediaStore.FileTransferSessionColumns.TARGET_DEVICE_ID, target.getId());
            // Records the local device as the one running the transfer.
            values.put("controlDeviceId", DataModel.getInstance().getLocalDevice().getId());
            values.put(ASPMediaStore.FileTransferSessionColumns.TRANSFER_SIZE, totalBytes);
            values.put(ASPMediaStore.FileTransferSessionColumns.FIRST_FILE_NAME, getName());
            values.put(ASPMediaStore.FileTransferSessionColumns.NUM_FILES, items.size());
            row = contentResolver.insert(ASPMediaStore.FileTransferSessions.CONTENT_URI, values);
        } else {
            if (status == Status.COMPLETED || status == Status.STOPPED) {
                values.put(ASPMediaStore.FileTransferSessionColumns.END_TIME, System.currentTimeMillis());
            }
            contentResolver.update(row, values, null, null);
        }
    }

    @Override
    public void bytesTransferred(long n) {
        // Each reported chunk also stamps lastUpdateTime and sends one change event to the
        // listeners.
        bytesSent += n;
        lastUpdateTime = System.currentTimeMillis();
        manager.onChanged(this);
    }

    public String getUuid() {
        return uuid;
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
        // The first file's name, or "" when there are no items.
        return items.isEmpty() ? "" : items.get(0).file.getName();
    }

    @Override
    public long getSize() {
        return totalBytes;
    }

    /** The index of the file being sent. */
    @Override
    public int getIndex() {
        // Subtracts each file's length from the bytes sent until the result goes negative. With
        // files of 100 and 250 bytes and 150 sent, 150-100=50 and then 50-250<0, so the index is
        // 1. At exactly 100 sent, the result is 0, which is not negative, so the next file is
        // reported too. When everything has been sent, the last index is returned, or 0 for no
        // items.
        long remaining = bytesSent;
        for (int i = 0; i < items.size(); i++) {
            remaining -= items.get(i).file.length();
            if (remaining < 0) {
                return i;
            }
        }
        return Math.max(0, items.size() - 1);
    }

    @Override
    public boolean isAutoArchive() {
        return autoArchive;
    }

    boolean isDigitalSecure() {
        return digitalSecure;
    }

    @Override
    public long getElapsedTime() {
        // Returns 0 before run() starts; after that it counts from startTime, and it keeps growing
        // after the end, because no end time is kept here.
        return startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public boolean isPersonal() {
        return personal;
    }

    @Override
    public int getFileCount() {
        return items.size();
    }

    @Override
    public Device getSourceDevice() {
        return source;
    }

    @Override
    public Device getTargetDevice() {
        return target;
    }

    @Override
    public long getBytesSent() {
        return bytesSent;
    }

    @Override
    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public boolean isFinished() {
        // STOPPED covers the cancelled, paused and failed transfers.
        return status == Status.COMPLETED || status == Status.STOPPED;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getDestinationPath() {
        // The first item's target folder; null when there are no items or no folder was given.
        return items.isEmpty() ? null : items.get(0).folder;
    }

    @Override
    public Device getOwner() {
        return owner;
    }
}
