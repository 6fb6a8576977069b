/*
 * Exercises the transfer list screen with real transfers run through FileTransferManager. The
 * first test creates a cloud storage account in a temporary folder with a 12-byte file limit. It
 * registers the account and signs it in through a media sync, then sends two pairs of local files
 * with send() and reads back the two rows the list shows. The second inserts a PC device and adds
 * a transfer received from it. It then checks that the row's cancel button broadcasts the sender's
 * device id. Each screen is built only after its transfers exist, and each test waits for the list
 * adapter to fill before reading it.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.filebrowser.SVAFile;
import com.bridatix.asp.dws.handlers.DwsTransferHandler;
import com.bridatix.asp.dws.handlers.SaveFilesSession;
import com.bridatix.asp.filetransfer.ActiveTransfer;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The transfer list (the transfer notification's screen) shows this phone's transfers and their sizes. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferListActivityTest {

    /**
     * A fresh root per test, handed to TestHost.storageAccount as the storage's file area and
     * removed after the test.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    @Test
    public void listShowsTheTransfers() throws Exception {
        // a storage whose provider takes files of up to 12 bytes; its account typed in, the app's first sync signs it in
        File account = TestHost.storageAccount(server.getRoot(), "sugarsync", "me@example.com", "secret1");
        // The limit file sits beside the account file and holds 12, so the 12-character text below
        // fits and the 13-character one does not.
        Files.write(new File(account.getParentFile(), ".maxFileSize").toPath(), "12".getBytes());
        ServiceLocator.get(CloudServiceManager.class).saveSignInInfo(new SignInInfo("sugarsync"));
        ContentValues storage = new ContentValues();
        storage.put("transport_type", "WEB_STORAGE");
        storage.put("web_storage_type", "sugarsync");
        storage.put("alias_name", "SugarSync");
        storage.put("web_storage_user_id", "me@example.com");
        storage.put("web_storage_pw_id", "secret1");
        // The new device's id is the last path segment of the URI the insert returns; it is final
        // so the lambdas below can capture it.
        final int storageId = Integer.parseInt(
                TestHost.app().getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, storage).getLastPathSegment());
        StartedServices.runMediaSync();
        // Blocks until the sync has signed the storage in, so both sends below go to a signed-in
        // storage and only the size limit decides their outcome.
        TestHost.waitFor(() -> DataModel.getInstance().getDeviceById(storageId).isWebStorageSignedIn());
        Device phone = (Device) DataModel.getInstance().getLocalDevice();
        Device cloud = (Device) DataModel.getInstance().getDeviceById(storageId);
        // as the share screen sends two of the phone's files, twice; the storage takes the first two, refuses the next (13 bytes)
        assertEquals(ActiveTransfer.Status.COMPLETED, send(phone, cloud, "twelve bytes", "holiday.jpg", "notes.txt").getStatus());
        assertTrue(send(phone, cloud, "thirteen byte", "beach.jpg", "plan.txt").isFailed());

        // as FileTransferService's notification opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileTransferListActivity.class);
        FileTransferListActivity list = Robolectric.buildActivity(FileTransferListActivity.class, intent).setup().get();
        final ListView transfers = (ListView) list.findViewById(R.id.transfer_list);
        TestHost.waitFor(() -> transfers.getAdapter().getCount() > 0);
        // the failed send as its error row (to be tried again), the completed one once, as completed
        assertEquals(2, transfers.getAdapter().getCount());
        View failed = transfers.getAdapter().getView(0, null, transfers);
        assertEquals("beach.jpg and 1 more", ((TextView) failed.findViewById(R.id.title)).getText().toString());
        assertEquals(phone.getDisplayName() + " > SugarSync",
                ((TextView) failed.findViewById(R.id.transfer_source_destination)).getText().toString());
        assertEquals("Failed", ((TextView) failed.findViewById(R.id.transfer_status)).getText().toString());
        // 0 B of 26 B: none of the failed transfer counts as sent, while its total is 2 × 13
        // bytes.
        assertEquals("0 B/26 B", ((TextView) failed.findViewById(R.id.transfer_size)).getText().toString());
        // The button is matched by the drawable resource its background was created from, which
        // tells the retry look from the cancel look.
        assertEquals(R.drawable.transfer_retry_selector,
                shadowOf(failed.findViewById(R.id.transfer_button).getBackground()).getCreatedFromResId());
        View completed = transfers.getAdapter().getView(1, null, transfers);
        assertEquals("holiday.jpg and 1 more", ((TextView) completed.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) completed.findViewById(R.id.transfer_status)).getText().toString().startsWith("Completed"));
        // 24 B of 24 B: both 12-byte files were fully sent.
        assertEquals("24 B/24 B", ((TextView) completed.findViewById(R.id.transfer_size)).getText().toString());
    }

    @Test
    public void cancelOfAReceivedTransferGoesToItsSender() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        StartedServices.runMediaSync();
        ContentValues pc = new ContentValues();
        pc.put("transport_type", SlinkDeviceTransportType.SLINK.name());
        pc.put("physical_type", SlinkDevicePhysicalType.PC.name());
        pc.put("alias_name", "Office PC");
        // The enum writes its own network-mode value into the row, so the PC is stored with Wi-Fi
        // as its network mode.
        SlinkNetworkMode.WIFI.toContentValues(pc);
        final int pcId = Integer.parseInt(TestHost.app().getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, pc).getLastPathSegment());
        TestHost.waitFor(() -> DataModel.getInstance().getDeviceById(pcId) != null);
        // the PC sends a song to this phone
        SaveFilesSession received = new SaveFilesSession(TestHost.app(), "from-pc");
        received.setFileName("song.mp3");
        ServiceLocator.get(FileTransferManager.class).addTransfer(
                new DwsTransferHandler(received, (Device) DataModel.getInstance().getDeviceById(pcId), 1, true));
        // 0 serves both as "nothing received yet" and as the default for a missing deviceId extra.
        // A broadcast without that extra would therefore keep the wait below going until it times
        // out.
        final AtomicInteger cancelledAt = new AtomicInteger();
        ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelledAt.set(intent.getIntExtra("deviceId", 0));
            }
        }, new IntentFilter("com.bridatix.asp.filetransfer.FileTransferManager.CANCELED"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileTransferListActivity.class);
        FileTransferListActivity list = Robolectric.buildActivity(FileTransferListActivity.class, intent).setup().get();
        final ListView transfers = (ListView) list.findViewById(R.id.transfer_list);
        TestHost.waitFor(() -> transfers.getAdapter().getCount() > 0);
        View cancel = transfers.getAdapter().getView(0, null, transfers).findViewById(R.id.transfer_button);
        // The button has to be visible for a running received transfer; performClick would fire
        // even on a hidden view, so this check is what shows a user can reach it.
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        TestHost.waitFor(() -> cancelledAt.get() != 0);
        assertEquals(pcId, cancelledAt.get());
    }

    /**
     * Writes each name as a UTF-8 file with the same content in the app's files directory, wraps
     * them as SVAFile objects and starts one transfer from phone to cloud. It blocks until the
     * transfer finishes, so the returned status is final. A reused name would overwrite the
     * earlier file, which is why every call here uses new names.
     */
    private static ActiveTransfer send(Device phone, Device cloud, String content, String... names) throws Exception {
        ArrayList<SVAFile> files = new ArrayList<SVAFile>();
        for (String name : names) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            FileUtils.writeStringToFile(file, content, "UTF-8");
            files.add(new SVAFile(file));
        }
        ActiveTransfer transfer = ServiceLocator.get(FileTransferManager.class).startTransferSvaFiles(files, phone, cloud, false, false);
        TestHost.waitFor(transfer::isFinished);
        return transfer;
    }
}
