/*
 * Checks that ChangeDisplayActivity returns the renderer the user picks for a video. With Wi-Fi
 * reported as connected, two AVPlayer renderers are registered with DeviceFinder and one video row
 * is inserted for the local device. That row is wrapped in a SingleMediaTypeContentAdapter and
 * passed through createIntent. The test waits until DataModel lists both renderers, then gives the
 * window focus, and waits for a dialog holding a list. Clicking the row of uuid:tv-2 must finish
 * the activity with RESULT_OK and that id in REMOTE_DISPLAY_ID.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ListView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.samsung.android.allshare.DeviceFinder;
import com.samsung.android.allshare.media.AVPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** "change display" lets the user pick a renderer for a video and hands the picked renderer back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class ChangeDisplayActivityTest {

    @Test
    public void returnsThePickedRenderer() throws Exception {
        // The connectivity shadow reports an active network for the activity and device discovery
        // to read.
        ConnectivityManager cm = (ConnectivityManager) TestHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state CONNECTED, type Wi-Fi, subtype 0, available true and
        // state CONNECTED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The sync runs before the local device id is read for the video row.
        StartedServices.runMediaSync();
        // Both renderers sit on the loopback address; only their ids and names tell them apart.
        DeviceFinder.addDevice(new AVPlayer("uuid:tv-1", "Living room TV", "127.0.0.1"));
        DeviceFinder.addDevice(new AVPlayer("uuid:tv-2", "Bedroom TV", "127.0.0.1"));
        ContentValues values = new ContentValues();
        values.put("_display_name", "clip.mp4");
        values.put("_data", "/sdcard/Movies/clip.mp4");
        values.put("media_type", 3);
        // The row belongs to the local device, so the adapter's item is a local video.
        values.put("device_id", DataModel.getInstance().getLocalDevice().getId());
        // insert returns the new row's own URI. Using it as the adapter's query URI limits the
        // adapter to this one video.
        Uri row = TestHost.app().getContentResolver().insert(ASPMediaStore.Video.Media.CONTENT_URI, values);

        SingleMediaTypeContentAdapter items = new SingleMediaTypeContentAdapter();
        // Null selection, arguments and sort order leave the query to the row URI alone.
        items.setQueryParams(row, new String[] {"_id", "media_type", "_data", "_display_name", "device_id"}, null, null, null);
        // createIntent needs a Context, so a bare Activity stands in as the caller.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = ChangeDisplayActivity.createIntent(caller, items);
        ActivityController<ChangeDisplayActivity> controller = Robolectric.buildActivity(ChangeDisplayActivity.class, intent).setup();
        // Polls until DataModel holds both renderers, so the picker has two rows to offer.
        TestHost.waitFor(() -> DataModel.getInstance().getDLNADevicesByType(IDLNADevice.DeviceType.DEVICE_AVPLAYER).size() == 2);
        // The test waits for the picker only after this focus change.
        controller.windowFocusChanged(true);
        // Both the dialog and its list must exist before the list is read below.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.list) != null);

        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        // Lays out the list's rows so the item click below has a child to act on.
        shadowOf(list).populateItems();
        ChangeDisplayActivity activity = controller.get();
        // The picker alone must not end the screen; only a choice does.
        assertFalse(activity.isFinishing());
        // The renderers' order in the list is not fixed, so the test finds tv-2's position: 0 if
        // the first item is tv-2, otherwise 1.
        int bedroom = "uuid:tv-2".equals(((IDLNADevice) list.getItemAtPosition(0)).getDlnaId()) ? 0 : 1;
        shadowOf(list).performItemClick(bedroom);

        // The click itself finishes the screen, with no further confirmation.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("uuid:tv-2", shadowOf(activity).getResultIntent().getStringExtra("REMOTE_DISPLAY_ID"));
    }
}
