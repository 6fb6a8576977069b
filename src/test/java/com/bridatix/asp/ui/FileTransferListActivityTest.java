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
import com.bridatix.asp.datamodel.filebrowser.SVAFile;
import com.bridatix.asp.filetransfer.ActiveTransfer;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** B2 J16: the transfer list (the transfer notification's screen) shows this phone's transfers and their sizes. */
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
        ArrayList<SVAFile> files = new ArrayList<SVAFile>();
        for (String name : new String[] { "holiday.jpg", "notes.txt" }) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            FileUtils.writeStringToFile(file, "twelve bytes", "UTF-8");
            files.add(new SVAFile(file));
        }
        // as the share screen sends two of the phone's files
        ActiveTransfer transfer = ServiceLocator.get(FileTransferManager.class).startTransferSvaFiles(files, phone, cloud, false, false);
        TestHost.waitFor(transfer::isFinished);

        // as FileTransferService's notification opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileTransferListActivity.class);
        FileTransferListActivity list = Robolectric.buildActivity(FileTransferListActivity.class, intent).setup().get();
        final ListView transfers = (ListView) list.findViewById(R.id.transfer_list);
        TestHost.waitFor(() -> transfers.getAdapter().getCount() > 0);
        // one row, the transfer itself (its stored ERROR row is no finished one, so not listed again)
        assertEquals(1, transfers.getAdapter().getCount());
        View row = transfers.getAdapter().getView(0, null, transfers);
        assertEquals("holiday.jpg and 1 more", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(phone.getDisplayName() + " > Dropbox", ((TextView) row.findViewById(R.id.transfer_source_destination)).getText().toString());
        // bytes sent of the two files' 24 (the storage has no plugin here, so none arrive)
        assertEquals("0 B/24 B", ((TextView) row.findViewById(R.id.transfer_size)).getText().toString());
    }
}
