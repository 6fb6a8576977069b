/*
 * Turns cursors, browser selections and file lists into FileTransferItem lists, wraps each list in
 * an ActiveTransfer and queues it on one single-threaded executor, so this device's sends run in
 * the order they were started. Each transfer calls back onChanged for progress and onFinished at
 * its end; onFinished drops it from the active map and keeps it in an LRU cache only if it failed
 * or was paused. DwsTransferHandlers added by peers live in a separate map and are reported
 * through the same listeners. Both maps and the cache are guarded by the manager's own lock;
 * listener calls happen on the reporting thread, sometimes while that lock is held.
 */
package com.bridatix.asp.filetransfer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.util.LruCache;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;
import com.bridatix.asp.datamodel.filebrowser.SVAFile;
import com.bridatix.asp.dws.handlers.DwsTransferHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs this device's transfers one after another on a worker thread, keeps the transfers peers
 * run into this device (DwsTransferHandler), reports every change to the registered listeners
 * and, when asked to, keeps FileTransferService (the "transfer in progress" notification) up to
 * date. Failed and paused transfers stay in a cache, to be tried again, for the transfer list.
 */
public class FileTransferManager2 implements FileTransferManager {

    private final Context context;
    private final boolean updatesNotification;
    /**
     * A single thread, so transfers run one at a time in submission order; the queued ones wait in
     * INIT.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Queued and running transfers by UUID, in insertion order; entries are added in start and
     * removed in onFinished or removeSession.
     */
    private final Map<String, ActiveTransfer> sessions = new LinkedHashMap<String, ActiveTransfer>();
    /**
     * Handlers by their key; adding a handler with the same key replaces the earlier one.
     */
    private final Map<String, DwsTransferHandler> transfers = new LinkedHashMap<String, DwsTransferHandler>();
    /**
     * Holds at most 50 entries (each counts as size 1), dropping the least recently used; it holds
     * the failed and paused transfers.
     */
    private final LruCache<String, ActiveTransfer> sessionCache = new LruCache<String, ActiveTransfer>(50);
    /**
     * A copy-on-write list, so listeners can be added or removed while a notification is
     * iterating, without taking the manager's lock.
     */
    private final List<TransferListener> callbacks = new CopyOnWriteArrayList<TransferListener>();
    private volatile boolean sending;

    public FileTransferManager2(Context context, boolean updatesNotification) {
        // The application context is kept, so a caller's Activity context is not held for the
        // manager's lifetime.
        this.context = context.getApplicationContext();
        this.updatesNotification = updatesNotification;
    }

    private ActiveTransfer start(List<FileTransferItem> items, Device source, Device target, Device owner, boolean digitalSecure,
            boolean autoArchive, boolean personal) {
        // The type follows the flag: AUTO_ARCHIVE when auto-archiving, SEND_TO otherwise. The
        // constructor already inserts the PENDING row.
        final ActiveTransfer transfer = new ActiveTransfer(this, context.getContentResolver(), UUID.randomUUID().toString(), items,
                source, target, owner, digitalSecure, autoArchive, personal, autoArchive ? TransferType.AUTO_ARCHIVE : TransferType.SEND_TO);
        synchronized (this) {
            // The transfer is put in the map before it is submitted, so a transfer that ends at
            // once still finds its entry for onFinished to remove.
            sessions.put(transfer.getUuid(), transfer);
        }
        worker.execute(transfer);
        // Listeners see the new transfer, usually still in INIT unless the worker has already
        // picked it up.
        onChanged(transfer);
        updateNotification();
        return transfer;
    }

    private static FileTransferItem itemFor(File file, int mediaType, String folder) {
        // The MIME type comes from the file name, with application/octet-stream as the fallback;
        // the title is the file name.
        return new FileTransferItem(file, mediaType, FileTypeHelper.getMimeTypeForFile(file.getName(), "application/octet-stream"),
                file.getName(), folder);
    }

    @Override
    public ActiveTransfer startTransferFromCursor(Cursor c, Device srcDev, Device trgDev, Device owner, boolean isDigitalSecure,
            boolean doAutoArchive, boolean isPersonal) {
        // True only while the cursor is read and the transfer is queued; the finally resets it
        // even when reading throws.
        sending = true;
        try {
            final List<FileTransferItem> items = new ArrayList<FileTransferItem>();
            // Reads the _data, media_type, mime_type and title columns of every row; an empty
            // cursor gives a transfer with no items and a size of 0.
            if (c.moveToFirst()) {
                do {
                    final File file = new File(CursorUtils.getString(c, "_data"));
                    items.add(new FileTransferItem(file, CursorUtils.getInt(c, "media_type"), CursorUtils.getString(c, "mime_type"),
                            CursorUtils.getString(c, "title"), null));
                } while (c.moveToNext());
            }
            return start(items, srcDev, trgDev, owner, isDigitalSecure, doAutoArchive, isPersonal);
        } finally {
            sending = false;
        }
    }

    @Override
    public ActiveTransfer startTransferFromCursorWithScan(Cursor c, Device srcDev, Device trgDev,
            MediaScannerConnection.OnScanCompletedListener onScanCompletedListener) {
        // Same as startTransferFromCursor, with the source as owner and the digital-secure,
        // auto-archive and personal flags all false.
        return startTransferFromCursor(c, srcDev, trgDev, srcDev, false, false, false);
    }

    @Override
    public <T extends ASPFile> ActiveTransfer startTransferFromBrowser(ASPFileBrowser<T> browser, Device srcDev, Device trgDev, Device owner,
            boolean isDigitalSecure, boolean doAutoArchive, boolean isPersonal) throws InterruptedException, IOException {
        final List<ASPFile> files = new ArrayList<ASPFile>();
        // The browser's selected indexes are resolved to files in the order the browser returns
        // them.
        for (Iterator<Integer> selected = browser.getSelectedFileIndexes(); selected.hasNext();) {
            files.add(browser.getFile(selected.next()));
        }
        // Goes to the private overload, which is the only path here where doAutoArchive reaches
        // the transfer.
        return startTransferFiles(files, srcDev, trgDev, owner, isDigitalSecure, doAutoArchive, isPersonal);
    }

    @Override
    public ActiveTransfer startTransferFile(File file, int mediaType, Device srcDev, Device trgDev, boolean isPersonal) {
        return startTransferFileToFolder(file, mediaType, null, srcDev, trgDev, isPersonal);
    }

    @Override
    public ActiveTransfer startTransferFileToFolder(File file, int mediaType, String targetFolderPath, Device srcDevice, Device targetDevice,
            boolean isPersonal) {
        final List<FileTransferItem> items = new ArrayList<FileTransferItem>();
        items.add(itemFor(file, mediaType, targetFolderPath));
        // A single-file transfer, with the source as owner and neither digital-secure nor
        // auto-archive set.
        return start(items, srcDevice, targetDevice, srcDevice, false, false, isPersonal);
    }

    @Override
    public ActiveTransfer startTransferSvaFiles(ArrayList<SVAFile> files, Device srcDev, Device trgDev, boolean digitalSecure, boolean personal) {
        final List<FileTransferItem> items = new ArrayList<FileTransferItem>();
        for (SVAFile file : files) {
            // The SVAFile's own type becomes the media type; no target folder is set.
            items.add(itemFor(file.getFile(), file.getType(), null));
        }
        return start(items, srcDev, trgDev, srcDev, digitalSecure, false, personal);
    }

    @Override
    public ActiveTransfer startTransferFiles(List<ASPFile> files, Device srcDev, Device trgDev, Device owner, boolean digitalSecure,
            boolean personal) {
        // This public overload always passes false for auto-archive.
        return startTransferFiles(files, srcDev, trgDev, owner, digitalSecure, false, personal);
    }

    private ActiveTransfer startTransferFiles(List<ASPFile> files, Device srcDev, Device trgDev, Device owner, boolean digitalSecure,
            boolean autoArchive, boolean personal) {
        final List<FileTransferItem> items = new ArrayList<FileTransferItem>();
        for (ASPFile file : files) {
            // A local file gets media type 0, and an SVAFile keeps its type; files of any other
            // ASPFile kind add no item.
            if (file instanceof LocalASPFile) {
                items.add(itemFor(((LocalASPFile) file).getFile(), 0, null));
            } else if (file instanceof SVAFile) {
                items.add(itemFor(((SVAFile) file).getFile(), ((SVAFile) file).getType(), null));
            }
        }
        return start(items, srcDev, trgDev, owner, digitalSecure, autoArchive, personal);
    }

    @Override
    public ActiveTransfer startTransferItems(List<FileTransferItem> items, Device sourceDevice, Device targetDevice, File outputFileIds) {
        // The list is copied, so the caller's later changes do not reach the running transfer.
        return start(new ArrayList<FileTransferItem>(items), sourceDevice, targetDevice, sourceDevice, false, false, false);
    }

    /** Called by a transfer whenever its state or progress changes. */
    void onChanged(final FileTransferSession session) {
        // The key is the UUID for an ActiveTransfer and getKey() for anything else; any session of
        // another class fails the cast.
        final TransferStatus status = new TransferStatus(session,
                session instanceof ActiveTransfer ? ((ActiveTransfer) session).getUuid() : ((DwsTransferHandler) session).getKey(), null);
        // Runs on the caller's thread, which for progress events is the executor's worker thread.
        for (TransferListener callback : callbacks) {
            callback.onTransferStateChanged(status);
        }
    }

    /** Called by a transfer once it ended; a failed or paused one moves to the cache (its stored row shows any other). */
    void onFinished(ActiveTransfer transfer) {
        synchronized (this) {
            sessions.remove(transfer.getUuid());
            // Completed and cancelled transfers are dropped from memory here; only their stored
            // row remains.
            if (transfer.isFailed() || transfer.isPaused()) {
                sessionCache.put(transfer.getUuid(), transfer);
            }
        }
        onChanged(transfer);
        updateNotification();
    }

    /** FileTransferService shows the notification while transfers run and goes away after. */
    private void updateNotification() {
        if (updatesNotification) {
            // The service is started on every start and every finish, and only when the manager
            // was built with updatesNotification true.
            context.startService(new Intent(context, FileTransferService.class));
        }
    }

    @Override
    public synchronized void stopAll() {
        // The copy is needed because cancelling a queued transfer finishes it at once, and
        // onFinished (re-entering this lock) removes it from sessions during the loop.
        for (ActiveTransfer transfer : new ArrayList<ActiveTransfer>(sessions.values())) {
            transfer.cancel(false);
        }
        for (DwsTransferHandler transfer : transfers.values()) {
            transfer.cancel();
        }
    }

    @Override
    public synchronized void cancelForDevice(Device d) {
        // Only this device's own sends are matched here; handlers added by peers are left alone.
        for (ActiveTransfer transfer : new ArrayList<ActiveTransfer>(sessions.values())) {
            if (involves(transfer, d)) {
                transfer.cancel(false);
            }
        }
    }

    @Override
    public synchronized void cancelForDeviceItem(Device d, String operatorId) {
        // operatorId is looked up as a transfer UUID; the transfer is cancelled only if it also
        // involves d.
        final ActiveTransfer transfer = sessions.get(operatorId);
        if (transfer != null && involves(transfer, d)) {
            transfer.cancel(false);
        }
    }

    private static boolean involves(FileTransferSession transfer, Device d) {
        // Devices are compared by id on either end, and null ends are skipped; d itself must not
        // be null.
        return (transfer.getTargetDevice() != null && transfer.getTargetDevice().getId() == d.getId())
                || (transfer.getSourceDevice() != null && transfer.getSourceDevice().getId() == d.getId());
    }

    @Override
    public void addTransfer(DwsTransferHandler dwsTransferHandler) {
        synchronized (this) {
            transfers.put(dwsTransferHandler.getKey(), dwsTransferHandler);
        }
        onChanged(dwsTransferHandler);
    }

    @Override
    public void addTransferOrRetry(DwsTransferHandler dwsTransferHandler, boolean isFinished) {
        // A finished handler is only reported to the listeners, not stored.
        if (!isFinished) {
            addTransfer(dwsTransferHandler);
        } else {
            onChanged(dwsTransferHandler);
        }
    }

    @Override
    public synchronized void cancelByType(TransferType transferType) {
        for (ActiveTransfer transfer : new ArrayList<ActiveTransfer>(sessions.values())) {
            // Matches the type fixed at start: AUTO_ARCHIVE or SEND_TO.
            if (transfer.getType() == transferType) {
                transfer.cancel(false);
            }
        }
    }

    @Override
    public synchronized void removeSession(FileTransferSession session) {
        // Removes the session from the active map and the cache without cancelling it; a running
        // transfer still calls onFinished when it ends.
        if (session instanceof ActiveTransfer) {
            sessions.remove(((ActiveTransfer) session).getUuid());
            sessionCache.remove(((ActiveTransfer) session).getUuid());
        } else if (session instanceof DwsTransferHandler) {
            transfers.remove(((DwsTransferHandler) session).getKey());
        }
    }

    /** Sends the state to the listeners, as a transfer does on each change. */
    @Override
    public void addStateListener(TransferStatus stateListener) {
        // Passes the given status to every current listener; it registers nothing.
        for (TransferListener callback : callbacks) {
            callback.onTransferStateChanged(stateListener);
        }
    }

    @Override
    public void addCallback(TransferListener callback) {
        callbacks.add(callback);
    }

    @Override
    public synchronized boolean hasTransferFor(String deviceId) {
        for (ActiveTransfer transfer : sessions.values()) {
            // The target id is compared as a string; only queued and running transfers count, and
            // each must have a target.
            if (String.valueOf(transfer.getTargetDevice().getId()).equals(deviceId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeCallback(TransferListener callback) {
        callbacks.remove(callback);
    }

    @Override
    public synchronized void removeTransfer(String id) {
        // The same id is tried as a handler key and as a cached transfer UUID.
        transfers.remove(id);
        sessionCache.remove(id);
    }

    /** True while a new transfer is being put together from a cursor. */
    @Override
    public boolean isSending() {
        return sending;
    }

    @Override
    public synchronized boolean isTransferringTo(Device d) {
        for (ActiveTransfer transfer : sessions.values()) {
            if (transfer.getTargetDevice().getId() == d.getId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized ActiveTransfer findSession(String sessionId) {
        // Active transfers are checked first, then the cache; a cache hit also marks that entry as
        // recently used.
        final ActiveTransfer transfer = sessions.get(sessionId);
        return transfer != null ? transfer : sessionCache.get(sessionId);
    }

    @Override
    public synchronized boolean isRunning() {
        // Any entry in sessions counts, including transfers still waiting in the queue; handlers
        // count only until they finish.
        if (!sessions.isEmpty()) {
            return true;
        }
        for (DwsTransferHandler transfer : transfers.values()) {
            if (!transfer.isFinished()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized ActiveTransfer findSessionByName(String preFix) {
        // Returns the first transfer, in start order, whose first file name begins with the
        // prefix, or null.
        for (ActiveTransfer transfer : sessions.values()) {
            if (transfer.getName().startsWith(preFix)) {
                return transfer;
            }
        }
        return null;
    }

    @Override
    public synchronized void pauseAll() {
        for (ActiveTransfer transfer : new ArrayList<ActiveTransfer>(sessions.values())) {
            // A running transfer is interrupted and ends as PENDING. Queued ones end at once and
            // go to the cache through onFinished, and the worker then skips them.
            transfer.cancel(true);
        }
    }

    @Override
    public synchronized Set<ActiveTransfer> getSessions() {
        // A copy, so callers can iterate it without holding the lock.
        return new LinkedHashSet<ActiveTransfer>(sessions.values());
    }

    @Override
    public synchronized DwsTransferHandler getTransfer(String sessionId) {
        return transfers.get(sessionId);
    }

    @Override
    public synchronized Set<ActiveTransfer> getActiveSessions() {
        final Set<ActiveTransfer> active = new LinkedHashSet<ActiveTransfer>();
        // Entries are removed shortly after they finish, so this filter only drops those caught
        // between finish and onFinished.
        for (ActiveTransfer transfer : sessions.values()) {
            if (!transfer.isFinished()) {
                active.add(transfer);
            }
        }
        return active;
    }

    @Override
    public synchronized DwsTransferHandler getTransferByKey(String key) {
        return transfers.get(key);
    }

    @Override
    public synchronized Set<ActiveTransfer> getCompletedSessions() {
        // Returns the cache's contents, which are the failed and paused transfers.
        return new LinkedHashSet<ActiveTransfer>(sessionCache.snapshot().values());
    }

    @Override
    public LruCache<String, ActiveTransfer> getSessionCache() {
        // The live cache itself; changes made through it bypass the manager's lock.
        return sessionCache;
    }

    @Override
    public void clearCache() {
        // Empties the cache without taking the manager's lock.
        sessionCache.evictAll();
    }

    @Override
    public synchronized Collection<DwsTransferHandler> getTransfers() {
        return new ArrayList<DwsTransferHandler>(transfers.values());
    }

    @Override
    public synchronized int getTransferCount() {
        // Counts queued transfers and every held handler, including finished ones.
        return sessions.size() + transfers.size();
    }

    /** Starts again the transfers pauseAll stopped. */
    @Override
    public synchronized void resumeAll() {
        // Works on a copy, because the loop removes entries from the cache. Failed transfers stay
        // cached and are not retried here.
        for (ActiveTransfer transfer : new ArrayList<ActiveTransfer>(sessionCache.snapshot().values())) {
            if (transfer.isPaused()) {
                sessionCache.remove(transfer.getUuid());
                // Starts a new transfer with a new UUID and a new row from the same items and
                // settings; the paused transfer's own row stays PENDING.
                start(transfer.getItems(), transfer.getSourceDevice(), transfer.getTargetDevice(), transfer.getOwner(),
                        transfer.isDigitalSecure(), transfer.isAutoArchive(), transfer.isPersonal());
            }
        }
    }

    @Override
    public void startPending() {
        // Does exactly what resumeAll does.
        resumeAll();
    }
}
