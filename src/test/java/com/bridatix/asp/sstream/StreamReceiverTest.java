/*
 * Tests that a launcher broadcast to StreamReceiver fills the personal stream with a story built
 * from the newest indexed photo. It also checks that opening StreamLanding with that story's id as
 * payload starts PlayerActivity on the photo, and that a landing broadcast with an unmatched media
 * type leaves the stream empty. Photos are written as real JPEG files and inserted as media-store
 * rows. Each test idles the main looper after its broadcast, so work queued there finishes before
 * the stream is read through SStreamContentManager.
 */
package com.bridatix.asp.sstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.ui.PlayerActivity;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import sstream.lib.IntentPayloadReader;
import sstream.lib.SStreamContentManager;
import sstream.lib.objs.StoryItem;

/** Opening the magazine puts the newest photo of the user's other devices into the stream. */
@RunWith(RobolectricTestRunner.class)
public class StreamReceiverTest {

    private static void photo(Application app, String name, long dateAdded) throws Exception {
        photo(app, name, dateAdded, 99); // a PC of the user: neither this phone nor a web storage
    }

    /**
     * Writes a 40x30 JPEG into the app's files directory and inserts an image row pointing at it.
     * Media type 1 marks the row as an image, and date_added decides which photo counts as newest.
     */
    private static void photo(Application app, String name, long dateAdded, long deviceId) throws Exception {
        File file = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("_data", file.getPath());
        values.put("media_type", 1);
        values.put("mime_type", "image/jpeg");
        values.put("date_added", dateAdded);
        values.put("device_id", deviceId);
        app.getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, values);
    }

    @Test
    public void theNewestPhotoBecomesTheStory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sync runs before the photos are inserted here, whereas the second test inserts first and
        // then syncs.
        StartedServices.runMediaSync();
        photo(app, "older.jpg", 1000);
        photo(app, "newest.jpg", 2000);

        // setPackage keeps the broadcast inside this app; idle() then runs whatever it queued on
        // the main looper, and without it the stream could still be empty when read.
        app.sendBroadcast(new Intent(StreamReceiver.MAGAZINE_APP_LAUNCHER_RECEIVER).setPackage(app.getPackageName()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        List<StoryItem> stories = SStreamContentManager.getStoryItems("samsung.personal");
        // Two photos yield one story, and it uses the one with date_added 2000 rather than 1000.
        assertEquals(1, stories.size());
        assertTrue(stories.get(0).getImage().getLocation().endsWith("newest.jpg"));
    }

    /** The magazine app opens the story's landing with its payload: the player opens on the story's photo. */
    @Test
    public void theStorysLandingOpensItsPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the user's PC and its photo, as the PC's sync writes them; the app's own sync indexes it
        ContentValues pc = new ContentValues();
        // A device row of SLINK transport and PC type. The id the provider returns as the insert
        // URI's last segment becomes the photo's device_id.
        pc.put("transport_type", SlinkDeviceTransportType.SLINK.name());
        pc.put("physical_type", SlinkDevicePhysicalType.PC.name());
        photo(app, "lake.jpg", 2000, Long.parseLong(app.getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, pc).getLastPathSegment()));
        StartedServices.runMediaSync();
        app.sendBroadcast(new Intent(StreamReceiver.MAGAZINE_APP_LAUNCHER_RECEIVER).setPackage(app.getPackageName()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The story id read back is the payload handed to the landing screen.
        String story = SStreamContentManager.getStoryItems("samsung.personal").get(0).getId();

        Intent landing = new Intent(app, StreamLanding.class).putExtra(IntentPayloadReader.EXTRA_PAYLOAD, story);
        // create() alone is enough, because the player is already among the started activities
        // afterwards.
        StreamLanding activity = Robolectric.buildActivity(StreamLanding.class, landing).create().get();
        Intent player = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player receives its photos as a parcelable adapter. loadDataSynchronously fills it
        // before the count is read, and exactly one row, lake.jpg, is expected.
        SingleMediaTypeContentAdapter photos = player.getParcelableExtra("CONTENT_ADAPTER");
        photos.loadDataSynchronously();
        assertEquals(1, photos.getCount());
        assertTrue(photos.moveToFirst());
        assertEquals("lake.jpg", photos.getString(photos.getColumnIndex("_display_name")));
    }

    /**
     * The 20-second timeout makes the test fail instead of hanging if handling the unmatched type
     * never ends.
     */
    @Test(timeout = 20000)
    public void anUnknownMediaTypeWithNothingToShowEndsWithoutAStory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No photos are inserted, so nothing exists that this type could show.
        StartedServices.runMediaSync();
        // the landing screen reports the type of the story it opened; 12 is album art
        app.sendBroadcast(new Intent(StreamReceiver.STREAMLANDING_RECEIVER).putExtra(StreamReceiver.MEDIA_TYPE, 12)
                .setPackage(app.getPackageName()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The stream stays empty, meaning no story was created for this type.
        assertTrue(SStreamContentManager.getStoryItems("samsung.personal").isEmpty());
    }
}
