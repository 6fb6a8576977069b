/*
 * Drives the FileTransferManager from ServiceLocator against two device rows inserted in setUp:
 * the local phone and a web storage device. The first test sends one file to the web storage and
 * checks several results. The send must fail and report a retryable last status, start
 * FileTransferService, and leave an ERROR row in the transfer sessions table with the phone as
 * source. The second test holds a send inside a listener until pauseAll interrupts it, then calls
 * resumeAll. It checks that the resumed transfer is a new object with the same file that is still
 * digital-secure. Transfers run on worker threads, so end states are polled with TestHost.waitFor.
 */
package com.bridatix.asp.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileTransferManager2Test {
    /**
     * Set before each test; phone and cloud are looked up from the data model after both rows have
     * arrived.
     */
    private ContentResolver cr;
    private Device phone;
    private Device cloud;

    /** This phone and a Dropbox storage in the device table, as the data model lists them. */
    @Before
    public void setUp() throws Exception {
        cr = TestHost.app().getContentResolver();
        cr.insert(ASPMediaStore.Device.CONTENT_URI, device("LOCAL", null));
        cr.insert(ASPMediaStore.Device.CONTENT_URI, device("WEB_STORAGE", "Dropbox"));
        // Both inserts reach the data model asynchronously; waiting for two devices lets the
        // lookups below find them.
        TestHost.waitFor(() -> DataModel.getInstance().getDevices().size() == 2);
        phone = (Device) DataModel.getInstance().getLocalDevice();
        cloud = (Device) DataModel.getInstance().getFirstDeviceForStorageType("Dropbox");
    }

    @Test
    public void aSendToACloudWithoutItsPluginFailsAndIsRecorded() throws Exception {
        final List<TransferStatus> heard = new ArrayList<TransferStatus>();
        FileTransferManager manager = ServiceLocator.get(FileTransferManager.class);
        manager.addCallback(new TransferListener() {
            @Override
            public void onTransferStateChanged(TransferStatus status) {
                heard.add(status);
            }
        });

        // Clearing earlier starts makes the next started service the one this transfer asks for.
        shadowOf(TestHost.app()).clearStartedServices();
        // The temp file exists, but the web storage has no plugin to send through, so this send is
        // expected to fail.
        ActiveTransfer transfer = manager.startTransferFile(File.createTempFile("holiday", ".jpg"), 1, phone, cloud, false);
        assertEquals("the progress notification is asked for", FileTransferService.class.getName(),
                shadowOf(TestHost.app()).getNextStartedService().getComponent().getClassName());
        // Waits for both the transfer to finish and the manager to go idle, so the session row and
        // the last status are final.
        TestHost.waitFor(() -> transfer.isFinished() && !manager.isRunning());

        assertTrue(transfer.isFailed());
        assertFalse(manager.isRunning());
        // The last status heard is the final one, and it must allow a retry.
        assertTrue(heard.get(heard.size() - 1).isRetryable());
        Cursor row = cr.query(ASPMediaStore.FileTransferSessions.CONTENT_URI, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(ASPMediaStore.FileTransferState.ERROR, ASPMediaStore.FileTransferState.fromCursor(row));
        // The session row records the phone's device id as its source.
        assertEquals(phone.getId(), row.getInt(row.getColumnIndexOrThrow("sourceDeviceId")));
        row.close();
    }

    @Test
    public void aPausedDigitalSecureSendIsResumedDigitalSecure() throws Exception {
        final FileTransferManager manager = ServiceLocator.get(FileTransferManager.class);
        final Thread testThread = Thread.currentThread();
        final CountDownLatch sending = new CountDownLatch(1);
        manager.addCallback(new TransferListener() {
            @Override
            public void onTransferStateChanged(TransferStatus status) {
                // the first send holds its worker until pauseAll interrupts it
                if (status.isTransferring() && Thread.currentThread() != testThread && sending.getCount() == 1) {
                    sending.countDown();
                    try {
                        // Sleeps up to 60 s; pauseAll is expected to interrupt this much sooner.
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        // paused
                    }
                }
            }
        });

        File file = File.createTempFile("secret", ".jpg");
        List<ASPFile> files = new ArrayList<ASPFile>();
        files.add(new LocalASPFile(file));
        ActiveTransfer paused = manager.startTransferFiles(files, phone, cloud, phone, true, false);
        // Gives up after 10 s, so a send that never starts fails the test instead of hanging.
        assertTrue(sending.await(10, TimeUnit.SECONDS));
        manager.pauseAll();
        TestHost.waitFor(() -> paused.isFinished() && !manager.isRunning());
        assertTrue(paused.isPaused());

        manager.resumeAll();
        TestHost.waitFor(() -> !manager.isRunning() && !manager.getCompletedSessions().isEmpty());
        // The resumed send is a new ActiveTransfer, found among the completed sessions rather than
        // reused from the paused one.
        ActiveTransfer resumed = manager.getCompletedSessions().iterator().next();
        assertTrue(resumed != paused);
        assertEquals(file, resumed.getFiles().get(0));
        assertTrue("the resumed send is digital-secure as the paused one was", resumed.isDigitalSecure());
    }

    private static ContentValues device(String transport, String webStorageType) {
        ContentValues v = new ContentValues();
        v.put("transport_type", transport);
        // For the local row webStorageType is null, which is put as a null value.
        v.put("web_storage_type", webStorageType);
        return v;
    }
}
