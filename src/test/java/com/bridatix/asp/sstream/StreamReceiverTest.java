package com.bridatix.asp.sstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import sstream.lib.SStreamContentManager;
import sstream.lib.objs.StoryItem;

/** J8: opening the magazine puts the newest photo of the user's other devices into the stream. */
@RunWith(RobolectricTestRunner.class)
public class StreamReceiverTest {

    private static void photo(Application app, String name, long dateAdded) throws Exception {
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
        values.put("device_id", 99); // a PC of the user: neither this phone nor a web storage
        app.getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, values);
    }

    @Test
    public void theNewestPhotoBecomesTheStory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartedServices.runMediaSync();
        photo(app, "older.jpg", 1000);
        photo(app, "newest.jpg", 2000);

        app.sendBroadcast(new Intent(StreamReceiver.MAGAZINE_APP_LAUNCHER_RECEIVER).setPackage(app.getPackageName()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        List<StoryItem> stories = SStreamContentManager.getStoryItems("samsung.personal");
        assertEquals(1, stories.size());
        assertTrue(stories.get(0).getImage().getLocation().endsWith("newest.jpg"));
    }

    @Test(timeout = 20000)
    public void anUnknownMediaTypeWithNothingToShowEndsWithoutAStory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartedServices.runMediaSync();
        // the landing screen reports the type of the story it opened; 12 is album art
        app.sendBroadcast(new Intent(StreamReceiver.STREAMLANDING_RECEIVER).putExtra(StreamReceiver.MEDIA_TYPE, 12)
                .setPackage(app.getPackageName()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SStreamContentManager.getStoryItems("samsung.personal").isEmpty());
    }
}
