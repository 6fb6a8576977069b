/*
 * Robolectric test of the player chooser shown for a HomeSync's photo. It adds an SPC device whose
 * local IP is an address of the machine running the test, then inserts one photo for it into the
 * app's image table. It opens ContentsActivity on that device's Photo tab and triggers the
 * player-select action on the first row. The dialog found by the tag "spc_selector_dialog" must
 * list TV and Mobile; picking Mobile starts PlayerActivity with a content adapter and closes the
 * dialog.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Playing a HomeSync's photo on the local network asks "to TV or to mobile"; mobile opens the player. */
@RunWith(RobolectricTestRunner.class)
public class SPCPlayerSelectorFragmentTest {

    /** An address of this machine's network: the HomeSync sits on the same LAN. */
    private static String lanAddress() throws Exception {
        // Returns the first IPv4 address of the first interface that is up and not loopback,
        // passing over IPv6 addresses. On a machine with no such interface, the AssertionError
        // fails the test.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp() && !ni.isLoopback()) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) {
                        return a.getHostAddress();
                    }
                }
            }
        }
        throw new AssertionError("no network");
    }

    @Test
    public void playToMobileOpensThePlayer() throws Exception {
        StartedServices.runMediaSync();
        Device homeSync = new Device();
        homeSync.setAliasName("HomeSync");
        homeSync.setDeviceTransportType(SlinkDeviceTransportType.SLINK);
        homeSync.setDevicePhysicalType(SlinkDevicePhysicalType.SPC);
        homeSync.setPeerId("peer-homesync");
        homeSync.setDeviceNetworkMode(SlinkNetworkMode.WIFI);
        // A same-LAN IP and a reachable web server give the HomeSync the local-network case this
        // test is about.
        homeSync.setLocalIp(lanAddress());
        homeSync.setWebServerReachable(true);
        DataModel.getInstance().addDevice(homeSync);
        // The device is polled for by peer id; its model id then ties the photo row and the launch
        // intent to it.
        TestHost.waitFor(() -> DataModel.getInstance().getDeviceByPeerId("peer-homesync") != null);
        IDevice spc = DataModel.getInstance().getDeviceByPeerId("peer-homesync");
        // the platform synced one of its photos
        ContentValues photo = new ContentValues();
        photo.put("_display_name", "tv.jpg");
        photo.put("title", "tv");
        photo.put("_data", "/storage/tv.jpg");
        photo.put("mime_type", "image/jpeg");
        photo.put("date_added", 1400000000);
        // device_id ties the row to the HomeSync, so the photo appears in that device's Photo
        // list.
        photo.put("device_id", spc.getId());
        RuntimeEnvironment.getApplication().getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, photo);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsActivity.class)
                .putExtra("INTENT_DEVICE_ID", spc.getId()).putExtra("jumpto_mediaType", "Photo");
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
        PhotoListFragment tab = (PhotoListFragment) contents.getSelectedTab();
        // The list loads asynchronously, so the test waits until it has at least the inserted row.
        TestHost.waitFor(() -> tab.getListView().getAdapter() != null && tab.getListView().getAdapter().getCount() > 0);
        // the photo's tap on a device with N-screen support
        tab.getContentAdapter().setSingleSelectedRow(0);
        // Row 0 is marked selected first so that the select action acts on the inserted photo.
        tab.onPlayerSelectAction(0, 0);
        // Running the main looper's pending work completes the dialog's show transaction before
        // the fragment is looked up.
        ShadowLooper.idleMainLooper();

        SPCPlayerSelectorFragment chooser = (SPCPlayerSelectorFragment) contents.getFragmentManager().findFragmentByTag("spc_selector_dialog");
        // The list of choices is the first child of the dialog's custom area.
        ListView choices = (ListView) ((ViewGroup) chooser.getDialog().findViewById(android.R.id.custom)).getChildAt(0);
        // Both items begin with a space, and they are compared exactly.
        assertEquals(" Play to TV", choices.getAdapter().getItem(0));
        assertEquals(" Play to Mobile", choices.getAdapter().getItem(1));
        // Position 1 with id 1 is "Play to Mobile".
        choices.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();

        Intent play = shadowOf(contents).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.hasExtra("CONTENT_ADAPTER"));
        // Either outcome passes: a dismiss that drops the dialog, or one that only hides it.
        assertTrue(chooser.getDialog() == null || !chooser.getDialog().isShowing());
    }
}
