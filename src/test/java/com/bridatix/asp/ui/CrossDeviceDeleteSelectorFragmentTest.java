/*
 * Checks the picker that asks which devices a photo should be deleted from. The test registers an
 * offline PC in the device table, waits until the data model knows it, and inserts the same photo
 * once for this phone and once for the PC. It then shows CrossDeviceDeleteSelectorFragment in a
 * small host activity, given an adapter that queries the device_id of every image. The dialog must
 * list both devices, mark the PC as not connected and enable the delete button. Pressing delete
 * must hand the host only the local device's id.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Deleting a photo held by several devices asks which devices to delete it from. */
@RunWith(RobolectricTestRunner.class)
public class CrossDeviceDeleteSelectorFragmentTest {
    /**
     * The Robolectric application whose content resolver reaches the app's providers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Host activity that implements the picker's listener, so the fragment can report back to the
     * activity it is attached to; the fields record what it receives.
     */
    public static class Host extends Activity implements CrossDeviceDeleteSelectorFragment.CrossDeviceDeleteSelectorFragmentListener {
        int[] selected;
        Bundle cancelled;

        @Override
        public void onCrossDeviceDeleteSelection(int[] deviceIds, Bundle args) {
            // Keeps the ids the picker returns, so the test can compare them after the click.
            selected = deviceIds;
        }

        @Override
        public void onCrossDeviceDeleteCancelled(Bundle arguments) {
            cancelled = arguments;
        }
    }

    /**
     * Idles the main looper 20 times with 20 ms sleeps in between, about 400 ms of wall time, so
     * work that finishes on other threads and posts back to the main thread gets run.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Inserts one photo row named beach.jpg for the given device; calling it with two device ids
     * gives the same file on two devices.
     */
    private void photo(long deviceId) {
        ContentValues values = new ContentValues();
        values.put("_display_name", "beach.jpg");
        values.put("_data", "/sdcard/DCIM/beach.jpg");
        values.put("media_type", 1);
        values.put("device_id", deviceId);
        app.getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, values);
    }

    @Test
    public void listsTheDevicesAndReturnsTheChosenOnes() throws Exception {
        // a PC registered with the platform, currently offline
        ContentValues pc = new ContentValues();
        // The enum names are stored as text in the device row.
        pc.put("transport_type", SlinkDeviceTransportType.SLINK.name());
        pc.put("physical_type", SlinkDevicePhysicalType.PC.name());
        pc.put("alias_name", "Office PC");
        Uri pcUri = app.getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, pc);
        // The new device's id is the last path segment of the URI the provider returns.
        int pcId = Integer.parseInt(pcUri.getLastPathSegment());
        StartedServices.runMediaSync();
        int localId = DataModel.getInstance().getLocalDevice().getId();
        // Polls up to 100 times, each poll being the roughly 400 ms idle above, until the data
        // model has loaded the PC row inserted straight into the provider.
        for (int i = 0; i < 100 && DataModel.getInstance().getDeviceById(pcId) == null; i++) {
            idle();
        }
        photo(localId);
        photo(pcId);

        // The adapter projects only device_id over all images, so each photo row supplies the id
        // of a device that holds it; with the two rows above, that is the local device and the PC.
        SingleMediaTypeContentAdapter holders = new SingleMediaTypeContentAdapter();
        holders.setQueryParams(ASPMediaStore.Images.Media.CONTENT_URI, new String[] {"device_id"}, null, null, null);
        Bundle args = new Bundle();
        args.putParcelable(CrossDeviceDeleteSelectorFragment.ARG_CONTENT_ADAPTER, holders);
        // The dialog is keyed with the media type as text.
        args.putString("cross_device_delete_fragment", "photo");
        CrossDeviceDeleteSelectorFragment selector = new CrossDeviceDeleteSelectorFragment();
        selector.setArguments(args);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        selector.show(host.getFragmentManager(), "cross_device_picker");
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        // The list's children are built explicitly, so getChildAt below returns real rows.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        View pcRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The PC row is found by its alias rather than by position, since the test does not
            // rely on the list order.
            if ("Office PC".contentEquals(((TextView) row.findViewById(R.id.device_name)).getText())) {
                pcRow = row;
            }
        }
        // The PC was registered without being connected, so its row shows the not-connected
        // marker.
        assertEquals(View.VISIBLE, pcRow.findViewById(R.id.not_connected).getVisibility());
        assertTrue(dialog.findViewById(R.id.button_delete).isEnabled());

        // this device is chosen already; delete from it only
        dialog.findViewById(R.id.button_delete).performClick();
        // Only the local device comes back, because it was selected when the dialog opened and
        // nothing else was picked.
        assertArrayEquals(new int[] {localId}, host.selected);
    }
}
