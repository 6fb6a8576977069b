/*
 * Checks the picker for network media renderers. The test adds two AV players to DeviceFinder,
 * builds a host activity and idles until the data model lists both as AV player devices. It then
 * shows DLNADeviceSelectorFragment for that device type and expects two rows. Clicking the bedroom
 * TV's row must pass that renderer's DLNA id to the host through onDialogDismissed.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.samsung.android.allshare.DeviceFinder;
import com.samsung.android.allshare.media.AVPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The renderer picker lists the renderers on the network and hands back the one picked. */
@RunWith(RobolectricTestRunner.class)
public class DLNADeviceSelectorFragmentTest {

    /**
     * Listener host; the picked id is recorded on dismissal, and error callbacks do nothing here.
     */
    public static class Host extends Activity implements DLNADeviceSelectorFragment.DLNADeviceSelectorListener {
        String picked;
        boolean canceled;

        @Override
        public void onDialogDismissed(String dlnaId, SingleMediaTypeContentAdapter contentAdapter) {
            // Only the DLNA id is recorded; the adapter argument is not used by this test.
            picked = dlnaId;
        }

        @Override
        public void onDialogCanceled() {
            canceled = true;
        }

        @Override
        public void onDialogError() {
        }
    }

    /**
     * Idles the main looper 20 times without sleeping, enough for the posted work that this test
     * waits on.
     */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsRenderersAndReturnsThePick() {
        // Both renderers share the loopback address; they are told apart by their uuid DLNA ids.
        DeviceFinder.addDevice(new AVPlayer("uuid:tv-1", "Living room TV", "127.0.0.1"));
        DeviceFinder.addDevice(new AVPlayer("uuid:tv-2", "Bedroom TV", "127.0.0.1"));
        // Building an activity and idling is expected to let the app pick up the two renderers,
        // which the next assertion checks.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        idle();
        assertEquals(2, DataModel.getInstance().getDLNADevicesByType(IDLNADevice.DeviceType.DEVICE_AVPLAYER).size());

        DLNADeviceSelectorFragment selector = new DLNADeviceSelectorFragment();
        // The type must be set before show(), so the list is filtered to AV players.
        selector.setDeviceType(IDLNADevice.DeviceType.DEVICE_AVPLAYER);
        selector.show(host.getFragmentManager(), "dlna_dialog");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertNull(host.picked);

        // The row order is not fixed: if position 0 holds uuid:tv-2 the bedroom TV is at 0,
        // otherwise it is at 1.
        int bedroom = "uuid:tv-2".equals(((IDLNADevice) list.getItemAtPosition(0)).getDlnaId()) ? 0 : 1;
        // The item click dismisses the picker with the chosen id, which the host records.
        shadowOf(list).performItemClick(bedroom);
        assertEquals("uuid:tv-2", host.picked);
    }
}
