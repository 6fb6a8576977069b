/*
 * Checks sharing a photo stored on this phone. The media store is installed and synced, and a
 * photo adapter is queried for the local device's rows and loaded. A bare activity is built and
 * shareContentAt is called for position 0. The test reads the intent that the activity started for
 * a result and unwraps the chooser's EXTRA_INTENT.
 */
package com.bridatix.asp.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareViaUtilsTest {

    /** A photo of this phone needs no download; it goes straight to the chooser as ACTION_SEND with its MediaStore URI. */
    @Test
    public void sharesAPhotoOfThisPhoneThroughTheChooser() throws Exception {
        TestHost.installMediaStore();
        StartedServices.runMediaSync();
        SingleMediaTypeContentAdapter photos = new SingleMediaTypeContentAdapter();
        // The projection includes source_media_id and _data, and the selection filters on
        // device_id, with the local device's id as its only argument.
        photos.setQueryParams(ASPMediaStore.Images.Media.CONTENT_URI,
                new String[] { "_id", "media_type", "source_media_id", "_display_name", "_size", "_data", "device_id" }, "device_id=?",
                new String[] { Integer.toString(DataModel.getInstance().getLocalDevice().getId()) }, null);
        photos.initContext(TestHost.app());
        photos.loadDataSynchronously();
        photos.setSingleSelectedRow(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Position 0 is the row selected just above.
        ShareViaUtils.shareContentAt(activity, photos, 0);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started for a result with request code 1.
        assertEquals(1, started.requestCode);
        // The chooser carries the real share intent in EXTRA_INTENT, which is unwrapped here so
        // its action, type and stream can be checked.
        Intent share = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The expected id 11 must match the local photo that installMediaStore puts in place.
        assertEquals(Uri.parse("content://media/external/images/media/11"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
