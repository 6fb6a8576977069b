/*
 * Robolectric tests of the send-to flow. synced prepares a signed-in phone with its media store,
 * and with no active network when asked. playerOnPhoto inserts a three-byte photo of this phone
 * and opens PlayerActivity on it through a one-row content adapter. The first test sends that
 * photo to an online PC from the player's menu and checks the transfer session row. The second
 * shares two files to a registered storage, signs into it, and checks the capacity text and the
 * bytes that land in the account folder. The helpers share the static app field, which is reset
 * before each test.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Send-to lists the online PC and the registered storage and hands the files to the app's transfer code. */
@RunWith(RobolectricTestRunner.class)
public class SendToActivityTest {
    private static Application app = RuntimeEnvironment.getApplication();

    /** Robolectric gives each test an application of its own; the helpers use the current one. */
    @Before
    public void currentApplication() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The phone (signed in, with the platform) as the host left its network, and its synced media. */
    static void synced(boolean online) throws Exception {
        HostApps.ready(30059);
        if (!online) {
            // Clearing the active network info leaves the phone with no connection before sign-in
            // and the sync run.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        HostApps.signIn();
        // The media store is installed before the sync that reads it.
        TestHost.installMediaStore();
        StartedServices.runMediaSync();
    }

    @Test
    public void sendsTheShownPhotoToTheChosenDevice() throws Exception {
        // the phone is on Wi-Fi and signed in; a PC registered with the platform is online
        synced(true);
        ContentValues pc = new ContentValues();
        pc.put("transport_type", SlinkDeviceTransportType.SLINK.name());
        pc.put("physical_type", SlinkDevicePhysicalType.PC.name());
        pc.put("alias_name", "Office PC");
        // The network mode writes its own values into the same row, which makes the PC online on
        // Wi-Fi.
        SlinkNetworkMode.WIFI.toContentValues(pc);
        // insert returns the new row's URI, whose last segment is the device id; that id is later
        // matched against the session's targetDeviceId.
        final int pcId = Integer.parseInt(app.getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, pc).getLastPathSegment());
        TestHost.waitFor(() -> DataModel.getInstance().getDeviceById(pcId) != null);
        PlayerActivity player = playerOnPhoto();
        // The Send to item is selected directly, without inflating a menu.
        player.onOptionsItemSelected(new RoboMenuItem(R.id.option_sendto));
        // Send-to is started for a result, so the player hears back when it finishes.
        Intent sendTo = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(SlinkFileTransferUtils.ACTION_SEND_TO, sendTo.getAction());
        // Resolving through the package manager checks that the manifest routes ACTION_SEND_TO to
        // SendToActivity.
        assertEquals(SendToActivity.class.getName(), app.getPackageManager().resolveActivity(sendTo, 0).activityInfo.name);

        final SendToActivity screen = Robolectric.buildActivity(SendToActivity.class, sendTo).setup().get();
        // Idling the main looper lets the device slots fill before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        View slot = screen.findViewById(R.id.device1_layout);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals("Office PC", ((TextView) slot.findViewById(R.id.device_name)).getText().toString());
        // Only one device qualifies, so the second slot is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.device2_layout).getVisibility());

        slot.findViewById(R.id.device_layout).performClick();
        // Choosing a device sets RESULT_OK and finishes at once; the transfer is then checked
        // through the session table, not awaited.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        try (Cursor session = app.getContentResolver().query(ASPMediaStore.FileTransferSessions.CONTENT_URI, null, null, null, null)) {
            assertTrue(session.moveToFirst());
            assertEquals(pcId, session.getInt(session.getColumnIndexOrThrow("targetDeviceId")));
            assertEquals(DataModel.getInstance().getLocalDevice().getId(), session.getInt(session.getColumnIndexOrThrow("sourceDeviceId")));
            // a.jpg is the name playerOnPhoto gave the file.
            assertEquals("a.jpg", session.getString(session.getColumnIndexOrThrow(ASPMediaStore.FileTransferSessionColumns.FIRST_FILE_NAME)));
        }
    }

    /**
     * JUnit creates this folder before each test and deletes it afterwards; it holds the storage
     * accounts' files.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    @Test
    public void sendsTwoSharedFilesToAStorageOnceSignedInToIt() throws Exception {
        // the storage's provider has the account (a 2 kB file, of 5 MB); the platform registered the storage
        File account = TestHost.storageAccount(server.getRoot(), "sugarsync", "me@example.com", "secret1");
        Files.write(new File(account, "old.txt").toPath(), new byte[2000]);
        Files.write(new File(account.getParentFile(), ".capacity").toPath(), "5000000".getBytes());
        synced(true);
        // Sign-in info for the type is saved, yet the first tap on the slot below still leads to
        // the sign-in screen.
        ServiceLocator.get(CloudServiceManager.class).saveSignInInfo(new SignInInfo("sugarsync"));
        ContentValues storage = new ContentValues();
        storage.put("transport_type", SlinkDeviceTransportType.WEB_STORAGE.name());
        storage.put("web_storage_type", "sugarsync");
        storage.put("alias_name", "SugarSync");
        final int storageId = Integer.parseInt(app.getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, storage).getLastPathSegment());
        TestHost.waitFor(() -> DataModel.getInstance().getDeviceById(storageId) != null);

        // another app shares two of the phone's files (the app's own private files are not sent)
        File a = new File(Environment.getExternalStorageDirectory(), "a.jpg");
        File b = new File(Environment.getExternalStorageDirectory(), "b.pdf");
        a.getParentFile().mkdirs();
        Files.write(a.toPath(), new byte[] { 1, 2, 3 });
        Files.write(b.toPath(), new byte[] { 4, 5 });
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<Uri>(List.of(Uri.fromFile(a), Uri.fromFile(b))));
        final SendFileBaseActivity sharing = Robolectric.buildActivity(SendFileBaseActivity.class, share).setup().get();
        TestHost.waitFor(() -> sharing.isFinishing());
        // The intent that SendFileBaseActivity started is fed straight into SendToActivity.
        final ActivityController<SendToActivity> sendTo = Robolectric.buildActivity(SendToActivity.class, shadowOf(sharing).getNextStartedActivity()).setup();
        final SendToActivity screen = sendTo.get();
        shadowOf(Looper.getMainLooper()).idle();
        View slot = screen.findViewById(R.id.storage1_layout);
        assertEquals("SugarSync", ((TextView) slot.findViewById(R.id.device_name)).getText().toString());

        // not signed in: the storage's sign-in opens; an empty password is named, the account signs in
        slot.findViewById(R.id.device_layout).performClick();
        // The sign-in screen is started for a result; send-to is then paused and stopped, as when
        // another screen covers it.
        Intent toSignIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        sendTo.pause().stop();
        assertEquals(StorageServiceSignInActivity.class.getName(), toSignIn.getComponent().getClassName());
        final StorageServiceSignInActivity signIn = Robolectric.buildActivity(StorageServiceSignInActivity.class, toSignIn).setup().get();
        ((EditText) signIn.findViewById(R.id.storage_service_signin_email_editText_id)).setText("me@example.com");
        signIn.findViewById(R.id.storage_service_signin_btn_id).performClick();
        // With only the email filled in, the button shows the password-required error instead of
        // signing in.
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.storage_password_required_error_id).getVisibility());
        ((EditText) signIn.findViewById(R.id.storage_service_signin_password_editText_id)).setText("secret1");
        signIn.findViewById(R.id.storage_service_signin_btn_id).performClick();
        TestHost.waitFor(() -> signIn.isFinishing());
        assertTrue(DataModel.getInstance().getDeviceById(storageId).isWebStorageSignedIn());
        // back on send-to, the slot shows the account's used/total
        sendTo.restart().resume();
        // 2000 bytes read as 2.0 kB and 5,000,000 as 5.0 MB: decimal units with one decimal place.
        assertEquals("2.0 kB/5.0 MB", ((TextView) slot.findViewById(R.id.device_capacity)).getText().toString());

        // signed in: both files go to the storage
        slot.findViewById(R.id.device_layout).performClick();
        // The screen finishes at once while the copy goes on, so the wait below polls b.pdf's
        // length and the session state.
        assertTrue(screen.isFinishing());
        // The test waits for both conditions: b.pdf holds its 2 bytes, and the session for this
        // target reads COMPLETE.
        TestHost.waitFor(() -> new File(account, "b.pdf").length() == 2 && transferState(storageId).equals("COMPLETE"));
        assertEquals("COMPLETE", transferState(storageId));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(account, "a.jpg").toPath()));
        assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(new File(account, "b.pdf").toPath()));
    }

    /**
     * Returns the state of the first session row for the target. When no row exists it returns ""
     * rather than null, so callers can call equals on the result.
     */
    private static String transferState(int targetId) {
        try (Cursor session = app.getContentResolver().query(ASPMediaStore.FileTransferSessions.CONTENT_URI, null, "targetDeviceId=?",
                new String[] { String.valueOf(targetId) }, null)) {
            return session.moveToFirst() ? session.getString(session.getColumnIndexOrThrow(ASPMediaStore.FileTransferSessionColumns.STATE)) : "";
        }
    }

    /** The player showing a photo of this phone, as its list opens it. */
    static PlayerActivity playerOnPhoto() throws Exception {
        // The file holds three bytes in the app's cache folder, and its path becomes the row's
        // _data used to select it below.
        File photo = new File(app.getCacheDir(), "a.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        ContentValues values = new ContentValues();
        values.put("_display_name", "a.jpg");
        values.put("title", "a");
        values.put("_data", photo.getPath());
        values.put("media_type", 1);
        values.put("mime_type", "image/jpeg");
        values.put("device_id", DataModel.getInstance().getLocalDevice().getId());
        app.getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, values);

        // the player shows it
        SingleMediaTypeContentAdapter list = new SingleMediaTypeContentAdapter();
        // Only the row with this path is selected, so row 0 is this photo.
        list.setQueryParams(ASPMediaStore.Images.Media.CONTENT_URI, null, "_data=?", new String[] { photo.getPath() }, null);
        list.initContext(app);
        // The data is loaded synchronously so that setSingleSelectedRow(0) finds the row.
        list.loadDataSynchronously();
        list.setSingleSelectedRow(0);
        // The filtered adapter and its id travel in the intent as the player's content list.
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("PLAYER_MODE", 0).putExtra("PLAYER_CONTROLLER_TYPE", 0)
                .putExtra("CONTENT_ADAPTER", list.createFilteredAdapter(false)).putExtra("RETURN_CONTENT_ID", list.instantiateId());
        final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // The player's current page is polled for until it is non-null, and only then is the
        // player returned.
        TestHost.waitFor(() -> player.getCurrentPage() != null);
        return player;
    }
}
