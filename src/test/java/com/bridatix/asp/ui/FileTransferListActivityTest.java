package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.filetransfer.ActiveTransfer;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** B2 J16: the transfer list (the transfer notification's screen) shows this phone's transfers. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferListActivityTest {

    @Test
    public void listShowsTheTransfer() throws Exception {
        StartedServices.runMediaSync();
        Device storage = new Device();
        storage.setAliasName("Dropbox");
        storage.setDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE);
        storage.setWebStorageType("Dropbox");
        DataModel.getInstance().addDevice(storage);
        TestHost.waitFor(() -> DataModel.getInstance().getFirstDeviceForStorageType("Dropbox") != null);
        Device phone = (Device) DataModel.getInstance().getLocalDevice();
        Device cloud = (Device) DataModel.getInstance().getFirstDeviceForStorageType("Dropbox");
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "holiday.jpg");
        photo.createNewFile();
        ActiveTransfer transfer = ServiceLocator.get(FileTransferManager.class).startTransferFile(photo, 1, phone, cloud, false);
        TestHost.waitFor(transfer::isFinished);

        // as FileTransferService's notification opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileTransferListActivity.class);
        FileTransferListActivity list = Robolectric.buildActivity(FileTransferListActivity.class, intent).setup().get();
        final ListView transfers = (ListView) list.findViewById(R.id.transfer_list);
        TestHost.waitFor(() -> transfers.getAdapter().getCount() > 0);
        // one row, the transfer itself (its stored ERROR row is no finished one, so not listed again)
        assertEquals(1, transfers.getAdapter().getCount());
        View row = transfers.getAdapter().getView(0, null, transfers);
        assertEquals("holiday.jpg", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(phone.getDisplayName() + " > Dropbox", ((TextView) row.findViewById(R.id.transfer_source_destination)).getText().toString());
    }
}
