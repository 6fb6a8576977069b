/*
 * Robolectric tests drive the auto upload feature from start to finish: the settings screen, the
 * HomeSync screen that returns its settings as an activity result, the upload service and the
 * new-picture suggestion notification. Helpers register a storage with the data model and wait
 * until the model lists it. They also write JPEG files with matching rows in the app's media
 * store, and read the service starts the app asked Android for. Work on other threads is awaited
 * by polling while the main looper is idled, so each assertion follows the loop that lets that
 * work land.
 */
package com.bridatix.asp.autoupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.Switch;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.common.datamodel.ASPMediaStore;

import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.sec.pcw.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Auto upload settings, the HomeSync settings, the upload service and the suggestion. */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadTest {

    /**
     * Robolectric's application for the running test; its shadow records started services and
     * activities, and its content resolver reaches the app's providers.
     */
    private final Application app = RuntimeEnvironment.getApplication();


    /**
     * Runs the tasks due on the paused main looper, so posted callbacks and listener reports
     * happen before the next step reads their results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A storage of the user (as the platform registers it) and the data model's view of it. */
    private IDevice storage(String name, SlinkDeviceTransportType transport, SlinkDevicePhysicalType type, String peerId) {
        Device d = new Device();
        d.setAliasName(name);
        d.setDeviceTransportType(transport);
        d.setDevicePhysicalType(type);
        d.setPeerId(peerId);
        // A web storage also gets a storage type (the same string as its name) and is marked
        // signed in; SLINK devices get neither.
        if (transport == SlinkDeviceTransportType.WEB_STORAGE) {
            d.setWebStorageType(name);
            d.setWebStorageSignedIn(true);
        }
        // The model lists the new device only after work it does elsewhere, hence the poll: up to
        // 1000 rounds of idle plus a 20 ms sleep, about 20 s, matching on alias name. The model's
        // own IDevice is returned, not d, so later reads such as getId() come from the model's
        // view.
        DataModel.getInstance().addDevice(d);
        for (int i = 0; i < 1000; i++) {
            idle();
            for (IDevice device : DataModel.getInstance().getDevices()) {
                if (name.equals(device.getAliasName())) {
                    return device;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // After about 20 s without a match the test fails here rather than going on without the
        // device.
        throw new AssertionError("the data model does not list " + name);
    }

    /** The service start the app asked Android for, by class name or action; null if none. */
    private Intent started(String classOrAction) throws InterruptedException {
        // an IntentService works on its own thread: give it time (a busy machine is slow)
        for (int i = 0; i < 1200; i++) {
            Intent intent;
            // Each call pops the next recorded start, so starts that match neither the action nor
            // the component class name are dropped for good. For example,
            // AutoUploadService.class.getName() matches an explicit intent, and
            // ACTION_TRANSFER_FILES matches by action. 1200 rounds of 50 ms give up to 60 s before
            // null is returned, and callers assert non-null.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (classOrAction.equals(intent.getAction())
                        || (intent.getComponent() != null && classOrAction.equals(intent.getComponent().getClassName()))) {
                    return intent;
                }
            }
            // Sleeping and then idling lets the worker thread finish and its main-looper posts run
            // before the queue is read again.
            Thread.sleep(50);
            idle();
        }
        return null;
    }

    /** A camera photo of this phone in the app's media store. */
    private long photo(String folder, String name, long dateTaken) throws Exception {
        // A real 8x8 JPEG is written under external storage, so the row's _data path and _size
        // describe a file that exists.
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("_data", file.getPath());
        values.put("_size", file.length());
        values.put("datetaken", dateTaken);
        // Integer division turns milliseconds into seconds, e.g. 1500 ms becomes 1.
        values.put("date_added", dateTaken / 1000);
        values.put("media_type", 1);
        values.put("mime_type", "image/jpeg");
        // The row belongs to the local device, so it is a photo of this phone and not of a remote
        // storage.
        values.put("device_id", DataModel.getInstance().getLocalDevice().getId());
        Uri row = app.getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, values);
        // The new row id is the last path segment of the inserted URI; the service test compares
        // it with the ids handed to the transfer.
        return Long.parseLong(row.getLastPathSegment());
    }

    /**
     * Picks the web storage in the spinner, turns the switch on and leaves with back. The test
     * expects the screen to finish, the enabled flag to be stored in the AutoUploadManager
     * preferences, the manager to keep the chosen storage, and AutoUploadService to be started.
     */
    @Test
    public void theSettingsScreenKeepsTheChosenStorageAndStartsTheUpload() throws Exception {
        // Registered before the activity is built, so the spinner's list can contain it.
        storage("Dropbox", SlinkDeviceTransportType.WEB_STORAGE, SlinkDevicePhysicalType.UNKNOWN, null);
        ActivityController<AutoUploadActivity> screen = Robolectric.buildActivity(AutoUploadActivity.class).setup();
        AutoUploadActivity activity = screen.get();
        idle();

        Spinner storages = (Spinner) activity.findViewById(R.id.storage_spinner);
        // Items are matched by their label text containing the name; if several match, the last
        // one stays selected.
        for (int i = 0; i < storages.getCount(); i++) {
            if (String.valueOf(storages.getItemAtPosition(i)).contains("Dropbox")) {
                storages.setSelection(i);
            }
        }
        // the on/off switch of the sub action bar (phones from Android L on)
        ((Switch) activity.findViewById(R.id.option_switch)).setChecked(true);
        idle();
        // No other save step is taken: leaving with back is expected to store the choices and
        // start the service.
        activity.onBackPressed();
        idle();

        assertTrue(activity.isFinishing());
        // kept for the next start of the app
        assertTrue(app.getSharedPreferences("AutoUploadManager", Context.MODE_PRIVATE).getBoolean("enabled", false));
        assertEquals("Dropbox", AutoUploadManager.getInstance(app).getAutoUploadDevice().getAliasName());
        assertNotNull(started(AutoUploadService.class.getName()));
        // The lifecycle is run to the end so the activity does not outlive the test.
        screen.pause().stop().destroy();
    }

    /**
     * The HomeSync screen is opened with a peer id and the videoallow and wifionly extras.
     * Pressing Done is expected to set RESULT_OK with an intent that carries the same peer id and
     * wifionly still true.
     */
    @Test
    public void homeSyncGetsTheSettingsBackWhenTheUserIsDone() {
        // An SLINK device of physical type SPC whose peer id equals the request's target_peer_id.
        storage("HomeSync", SlinkDeviceTransportType.SLINK, SlinkDevicePhysicalType.SPC, "peer-spc");
        Intent request = new Intent(app, AutoUploadActivityHS.class).putExtra("target_peer_id", "peer-spc")
                .putExtra("videoallow", true).putExtra("wifionly", true);
        ActivityController<AutoUploadActivityHS> screen = Robolectric.buildActivity(AutoUploadActivityHS.class, request).setup();
        AutoUploadActivityHS activity = screen.get();

        // The Done button sits in the action bar's custom view, not in the content layout, so it
        // is found through getActionBar().
        activity.getActionBar().getCustomView().findViewById(R.id.done_button_id).performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("peer-spc", result.getStringExtra("target_peer_id"));
        assertTrue(result.getBooleanExtra("wifionly", false));
        screen.pause().stop().destroy();
    }

    @Test
    public void homeSyncSettingsCloseWhenTheUserBacksOutOfSignIn() {
        storage("HomeSync", SlinkDeviceTransportType.SLINK, SlinkDevicePhysicalType.SPC, "peer-spc");
        Intent request = new Intent(app, AutoUploadActivityHS.class).putExtra("target_peer_id", "peer-spc");
        ActivityController<AutoUploadActivityHS> screen = Robolectric.buildActivity(AutoUploadActivityHS.class, request).setup();
        AutoUploadActivityHS activity = screen.get();
        // not signed in: the screen asks the platform to sign in
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertNotNull(signIn);

        // the user backs out of the sign-in screen
        screen.pause();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        screen.resume();
        idle();

        // Backing out of sign-in is expected to close the settings screen as well.
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
    }

    /**
     * Runs the media sync and adds a camera photo dated before the settings are committed with
     * PHOTO_ONLY and AUTO_ARCHIVE_FROM_NOW. It then adds a screenshot and a newer camera photo.
     * The transfer is expected to carry only the newer camera photo: not the older one, and not
     * the screenshot outside DCIM/Camera.
     */
    @Test
    public void theServiceHandsTheNewestCameraPhotoToThePlatform() throws Exception {
        StartedServices.runMediaSync();
        IDevice dropbox = storage("Dropbox", SlinkDeviceTransportType.WEB_STORAGE, SlinkDevicePhysicalType.UNKNOWN, null);
        photo("DCIM/Camera", "before.jpg", System.currentTimeMillis() - 60000);
        AutoUploadManager manager = AutoUploadManager.getInstance(app);
        AutoUploadManager.Settings settings = manager.edit();
        settings.enabled = true;
        settings.autoUploadDevice = dropbox;
        settings.contentType = AutoUploadManager.ContentType.PHOTO_ONLY;
        settings.wifiOnly = false;
        settings.startOption = AutoUploadManager.StartOption.AUTO_ARCHIVE_FROM_NOW;
        manager.commitSettings(settings);
        // now is 1 s past the commit, so both later photos are dated after it; new.jpg gets now +
        // 1 ms and is the newest.
        long now = System.currentTimeMillis() + 1000;
        photo("Pictures/Screenshots", "screen.jpg", now);
        long newest = photo("DCIM/Camera", "new.jpg", now + 1);
        // Drops earlier starts, so started() sees only what this service run asks for.
        shadowOf(app).clearStartedServices();

        // The service is built directly and given one start command (flags 0, start id 1).
        Robolectric.buildService(AutoUploadService.class, new Intent(app, AutoUploadService.class)).create()
                .startCommand(0, 1);
        idle();

        Intent transfer = started(SlinkFileTransferUtils.ACTION_TRANSFER_FILES);
        assertNotNull(transfer);
        // -1 as the default makes a missing extra fail the comparison.
        assertEquals(dropbox.getId(), transfer.getIntExtra(SlinkFileTransferUtils.EXTRA_TARGET_DEVICE_ID, -1));
        // The media set travels as a Bundle under the SlinkMediaSet class name; its "ids" array
        // must hold exactly the newest row's id.
        assertArrayEquals(new long[] { newest }, transfer.getBundleExtra(SlinkMediaSet.class.getName()).getLongArray("ids"));
    }

    @Test
    public void anUploadSuggestionShowsTheNewestCameraPhoto() throws Exception {
        StartedServices.runMediaSync();
        photo("DCIM/Camera", "new.jpg", System.currentTimeMillis());
        // Turns on the notifications setting before the new picture is reported.
        AutoUploadManager.getInstance(app).setNotificationEnabled(true); // the notifications setting

        // the camera reports a new picture; Android hands it to the receiver the manifest declares for it
        Intent newPicture = new Intent("android.hardware.action.NEW_PICTURE").setType("image/jpeg");
        // Robolectric does not deliver this broadcast here, so each receiver resolved from the
        // manifest is created by reflection and given the intent directly.
        for (android.content.pm.ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(newPicture, 0)) {
            ((android.content.BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, newPicture);
        }
        // The receiver is expected to start AutoUploadNotificationService; the recorded intent is
        // then run in a service built by Robolectric, since started services are only recorded.
        Intent start = started(AutoUploadNotificationService.class.getName());
        assertNotNull(start);
        Robolectric.buildService(AutoUploadNotificationService.class, start).create().startCommand(0, 1);
        idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // Up to 1200 rounds of 50 ms, about 60 s, for the notification posted under
        // R.id.auto_upload_notification.
        for (int i = 0; i < 1200 && shown == null; i++) { // the service works on its own thread
            Thread.sleep(50);
            shown = shadowOf(nm).getNotification(R.id.auto_upload_notification);
        }
        assertNotNull(shown);
        // Tapping the notification is expected to open AutoUploadActivity: the saved intent of its
        // PendingIntent names that class.
        assertEquals(AutoUploadActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
