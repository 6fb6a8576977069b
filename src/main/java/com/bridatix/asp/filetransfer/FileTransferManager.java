/*
 * Declares the contract for starting, tracking, pausing and cancelling file transfers between
 * devices. Transfers can start from a cursor, a file browser, single files, lists of files or
 * prepared items. Each start call returns an ActiveTransfer, and DwsTransferHandler instances are
 * tracked alongside those sessions. Session ids, device ids, keys and a name prefix serve as
 * lookup keys. FileTransferService reads isRunning, isSending, getSessions and getTransfers to
 * decide which notification to show.
 */
package com.bridatix.asp.filetransfer;

import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.util.LruCache;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.filebrowser.SVAFile;
import com.bridatix.asp.dws.handlers.DwsTransferHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface FileTransferManager {

    /**
     * Kinds of transfer that cancelByType can cancel as a group.
     */
    public static enum TransferType {
        SEND_TO, AUTO_ARCHIVE
    }

    ActiveTransfer startTransferFromCursor(Cursor c, Device srcDev, Device trgDev, Device owner, boolean isDigitalSecure, boolean doAutoArchive, boolean isPersonal);

    ActiveTransfer startTransferFromCursorWithScan(Cursor c, Device srcDev, Device trgDev, MediaScannerConnection.OnScanCompletedListener onScanCompletedListener);

    <T extends ASPFile> ActiveTransfer startTransferFromBrowser(ASPFileBrowser<T> browser, Device srcDev, Device trgDev, Device owner, boolean isDigitalSecure, boolean doAutoArchive, boolean isPersonal)
        throws InterruptedException, IOException;

    ActiveTransfer startTransferFile(File file, int mediaType, Device srcDev, Device trgDev, boolean isPersonal);

    ActiveTransfer startTransferFileToFolder(File file, int mediaType, String targetFolderPath, Device srcDevice, Device targetDevice, boolean isPersonal);

    ActiveTransfer startTransferSvaFiles(ArrayList<SVAFile> selectedVimeoDropbox, Device device, Device mDevice, boolean digitalSecure, boolean personal);

    ActiveTransfer startTransferFiles(List<ASPFile> selectedSDLogs, Device mDevice, Device device, Device owner, boolean digitalSecure, boolean personal);

    ActiveTransfer startTransferItems(List<FileTransferItem> items, Device shortcutDevice, Device activeDevice, File outputFileIds);

    void stopAll();

    void cancelForDevice(Device d);

    void cancelForDeviceItem(Device d, String operatorId);

    void addTransfer(DwsTransferHandler dwsTransferHandler);

    void addTransferOrRetry(DwsTransferHandler dwsTransferHandler, boolean isFinished);

    void cancelByType(TransferType transferType);

    void removeSession(FileTransferSession session);

    void addStateListener(TransferStatus stateListener);

    void addCallback(TransferListener callback);

    boolean hasTransferFor(String deviceId);

    void removeCallback(TransferListener callback);

    void removeTransfer(String id);

    boolean isSending();

    boolean isTransferringTo(Device d);

    ActiveTransfer findSession(String sessionId);

    /**
     * FileTransferService keeps its foreground notification only while this is true and isSending
     * is false, unless the start intent marks an auto upload.
     */
    boolean isRunning();

    ActiveTransfer findSessionByName(String preFix);

    void pauseAll();

    /**
     * FileTransferService copies this set before sorting it, so that caller never changes the
     * returned set.
     */
    Set<ActiveTransfer> getSessions();

    DwsTransferHandler getTransfer(String sessionId);

    Set<ActiveTransfer> getActiveSessions();

    DwsTransferHandler getTransferByKey(String key);

    Set<ActiveTransfer> getCompletedSessions();

    LruCache<String, ActiveTransfer> getSessionCache();

    void clearCache();

    /**
     * FileTransferService consults these only when no session from getSessions is unfinished.
     */
    Collection<DwsTransferHandler> getTransfers();

    int getTransferCount();

    void resumeAll();

    void startPending();
}
