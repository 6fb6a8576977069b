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
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileTransferManager2Test {

    @Test
    public void aSendToACloudWithoutItsPluginFailsAndIsRecorded() throws Exception {
        final ContentResolver cr = TestHost.app().getContentResolver();
        cr.insert(ASPMediaStore.Device.CONTENT_URI, device("LOCAL", null));
        cr.insert(ASPMediaStore.Device.CONTENT_URI, device("WEB_STORAGE", "Dropbox"));
        TestHost.waitFor(() -> DataModel.getInstance().getDevices().size() == 2);
        Device phone = (Device) DataModel.getInstance().getLocalDevice();
        Device cloud = (Device) DataModel.getInstance().getFirstDeviceForStorageType("Dropbox");
        final List<TransferStatus> heard = new ArrayList<TransferStatus>();
        FileTransferManager manager = ServiceLocator.get(FileTransferManager.class);
        manager.addCallback(new TransferListener() {
            @Override
            public void onTransferStateChanged(TransferStatus status) {
                heard.add(status);
            }
        });

        shadowOf(TestHost.app()).clearStartedServices();
        ActiveTransfer transfer = manager.startTransferFile(File.createTempFile("holiday", ".jpg"), 1, phone, cloud, false);
        assertEquals("the progress notification is asked for", FileTransferService.class.getName(),
                shadowOf(TestHost.app()).getNextStartedService().getComponent().getClassName());
        TestHost.waitFor(() -> transfer.isFinished() && !manager.isRunning());

        assertTrue(transfer.isFailed());
        assertFalse(manager.isRunning());
        assertTrue(heard.get(heard.size() - 1).isRetryable());
        Cursor row = cr.query(ASPMediaStore.FileTransferSessions.CONTENT_URI, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(ASPMediaStore.FileTransferState.ERROR, ASPMediaStore.FileTransferState.fromCursor(row));
        assertEquals(phone.getId(), row.getInt(row.getColumnIndexOrThrow("sourceDeviceId")));
        row.close();
    }

    private static ContentValues device(String transport, String webStorageType) {
        ContentValues v = new ContentValues();
        v.put("transport_type", transport);
        v.put("web_storage_type", webStorageType);
        return v;
    }
}
