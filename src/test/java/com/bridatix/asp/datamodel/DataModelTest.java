/*
 * Adds a LOCAL device row through the provider and a web storage through the data model, then
 * waits until the model lists both. A document is attached to the storage, and the model is then
 * asked to remove both devices. The local device is expected to stay, and the storage to go
 * together with its file, leaving Files empty.
 */
package com.bridatix.asp.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataModelTest {

    @Test
    public void aCloudStorageComesAndGoesWithItsFiles() throws Exception {
        final ContentResolver cr = TestHost.app().getContentResolver();
        final IDataModel model = DataModel.getInstance();
        ContentValues phone = new ContentValues();
        phone.put("transport_type", "LOCAL");
        cr.insert(ASPMediaStore.Device.CONTENT_URI, phone);
        Device storage = new Device();
        storage.setDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE);
        storage.setWebStorageType("Dropbox");
        model.addDevice(storage);
        // The model lists the storage only later; TestHost.waitFor polls until one web storage and
        // two devices in all are listed.
        TestHost.waitFor(() -> model.getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE).size() == 1 && model.getDevices().size() == 2);
        // Looked up by the same storage type string set on the device above.
        IDevice cloud = model.getFirstDeviceForStorageType("Dropbox");
        ContentValues file = new ContentValues();
        file.put("device_id", cloud.getId());
        file.put("source_media_id", "a");
        cr.insert(ASPMediaStore.Documents.Media.CONTENT_URI, file);

        // Removing the local device is expected to be ignored; only the storage goes.
        model.removeDevice(model.getLocalDevice());
        model.removeDevice(cloud);

        assertEquals("the phone itself is never removed", 1, model.getDevices().size());
        assertTrue(model.getLocalDevice().isLocalDevice());
        Cursor files = cr.query(ASPMediaStore.Files.CONTENT_URI, null, null, null, null);
        assertEquals(0, files.getCount());
        files.close();
    }
}
