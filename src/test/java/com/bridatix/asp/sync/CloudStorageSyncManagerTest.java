/*
 * Tests that a web-storage device syncs its files into image rows. A temporary folder plays the
 * storage server, and an account directory inside it holds the files. ContentAggregatorService
 * runs the first sync, which signs in and lists them. A local-broadcast receiver records the
 * device id of each sync-complete broadcast, so the test can check that one state change after
 * edits to the folder yields exactly one further sync. It ends by fetching a row's thumbnail
 * through WebStorageMediaSource and comparing its bytes with the file on disk.
 */
package com.bridatix.asp.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ContentAggregatorService;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.media.source.WebStorageMediaSource;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageSyncManagerTest {

    /**
     * A fresh folder for each test; its root is handed to TestHost as the server, and JUnit
     * deletes it afterwards.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    @Test
    public void theStoragesFilesBecomeItsRowsOnceForEachChange() throws Exception {
        ASPApplication app = TestHost.app();
        final ContentResolver cr = app.getContentResolver();
        // TestHost makes the account's directory under the server root, and files placed in it are
        // the storage's files.
        File account = TestHost.storageAccount(server.getRoot(), "sugarsync", "me@example.com", "secret1");
        Files.write(new File(account, "one.jpg").toPath(), new byte[] { 1 });
        // the storage gateway's provider list, and the storage with the account typed in its sign-in
        ServiceLocator.get(CloudServiceManager.class).saveSignInInfo(new SignInInfo("sugarsync"));
        ContentValues cloud = new ContentValues();
        cloud.put("transport_type", "WEB_STORAGE");
        cloud.put("web_storage_type", "sugarsync");
        cloud.put("web_storage_user_id", "me@example.com");
        cloud.put("web_storage_pw_id", "secret1");
        // The device insert returns a URI whose last segment is the new row's id. Rows and
        // broadcasts below are matched against that id.
        final int cloudId = Integer.parseInt(cr.insert(ASPMediaStore.Device.CONTENT_URI, cloud).getLastPathSegment());
        // Waits until the data model has loaded the web-storage device, so the service created
        // below finds it.
        TestHost.waitFor(() -> DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE).size() == 1);
        final List<Integer> synced = new ArrayList<Integer>();
        // Registered before the service starts, so the first sync's broadcast is not missed. A
        // broadcast lacking the device id extra would be recorded as -1.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced.add(intent.getIntExtra("BROADCAST_EXTRA_INT_DEVICE_ID", -1));
            }
        }, new IntentFilter("BROADCAST_ACTION_DEVICE_SYNC_COMPLETE"));

        Robolectric.buildService(ContentAggregatorService.class).create();
        // its first sync signs in with the account and lists its files
        TestHost.waitFor(() -> photos(cr, cloudId).equals("one.jpg;"));
        // Lets any further syncs run, so synced holds all of them before the asserts.
        settle();
        // The first sync-complete broadcast carries this device's id.
        assertEquals(Integer.valueOf(cloudId), synced.get(0));
        assertTrue(DataModel.getInstance().getDeviceById(cloudId).isWebStorageSignedIn());

        // by hand: a third file comes, the first goes; the storage's state changes once
        final byte[] third = { 7, 8, 9 };
        Files.write(new File(account, "third.jpg").toPath(), third);
        Files.delete(new File(account, "one.jpg").toPath());
        // Cleared so that the count below covers only syncs caused by the state change.
        synced.clear();
        DataModel.getInstance().getDeviceById(cloudId).broadcastDeviceStateChange();
        // Waits until the rows list exactly third.jpg, which shows the deleted file's row was
        // removed as well.
        TestHost.waitFor(() -> photos(cr, cloudId).equals("third.jpg;"));
        settle();
        // One state change must give exactly one sync; a second entry would mean the change
        // triggered repeated syncs.
        assertEquals(1, synced.size());

        // its thumbnail reads back through the storage
        try (Cursor row = cr.query(ASPMediaStore.Images.Media.getContentUriForDevice(cloudId), null, null, null, null)) {
            row.moveToFirst();
            // Builds image info from the row, and fetch reads the file back through the storage.
            // Its bytes must equal the three bytes written.
            File thumbnail = new WebStorageMediaSource(ImageInfo.fromCursor(row, 1)).fetch().getFile();
            assertArrayEquals(third, Files.readAllBytes(thumbnail.toPath()));
        }
    }

    /**
     * Joins the device's image names, each followed by a semicolon. For example, rows a.jpg and
     * b.jpg give "a.jpg;b.jpg;", and no rows give an empty string. Order is the query's default.
     */
    private static String photos(ContentResolver cr, int deviceId) {
        StringBuilder names = new StringBuilder();
        try (Cursor c = cr.query(ASPMediaStore.Images.Media.getContentUriForDevice(deviceId), new String[] { "_display_name" }, null, null, null)) {
            while (c.moveToNext()) {
                names.append(c.getString(0)).append(';');
            }
        }
        return names.toString();
    }

    /** A second of the app's own running, so that any further sync would be seen. */
    private static void settle() throws Exception {
        // Each round runs waitFor with a condition that is true at once, letting pending work
        // proceed, then sleeps 50 ms. Twenty rounds make up the second.
        for (int i = 0; i < 20; i++) {
            TestHost.waitFor(() -> true);
            Thread.sleep(50);
        }
    }
}
