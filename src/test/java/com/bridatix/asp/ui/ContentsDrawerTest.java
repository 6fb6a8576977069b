/*
 * Checks the contents screen's device drawer when only this phone is registered. The test prepares
 * the host apps, signs in and runs a media sync. It then opens ContentsActivity with the "all
 * devices" id and expects the screen to fall back to the local device. The drawer's first device
 * panel is expected to show this phone's name, and tapping the "all devices" entry is expected to
 * start the register help screen on its PC page.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The drawer lists this phone; with no other device it opens the phone's contents and "all devices" leads to the register help. */
@RunWith(RobolectricTestRunner.class)
public class ContentsDrawerTest {

    @Test
    public void drawerListsLocalDevice() throws Exception {
        // The argument is passed to the HostApps helper as it stands; signing in and syncing come
        // after it, so the local device exists before the screen is built.
        HostApps.ready(30059);
        HostApps.signIn();
        StartedServices.runMediaSync();
        IDevice local = DataModel.getInstance().getLocalDevice();
        IDevice all = DataModel.getInstance().getAllDevicesDevice();
        // The screen is asked for the "all devices" entry, yet the assertion below expects the
        // local device, because no other device is registered.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsActivity.class).putExtra("INTENT_DEVICE_ID", all.getId());
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
        // Idling the main looper runs the work the screen posted during setup, so the drawer views
        // are filled before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals(local.getId(), contents.getDevice().getId());

        View panel = contents.findViewById(R.id.device1_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(local.getDisplayName(), ((TextView) panel.findViewById(R.id.device_name)).getText().toString());
        // A click on the "all devices" row; the started intent is read from the activity's shadow
        // rather than launched.
        contents.findViewById(R.id.all_device_layout).performClick();
        Intent help = shadowOf(contents).getNextStartedActivity();
        assertEquals(RegisterHelpActivity.class.getName(), help.getComponent().getClassName());
        // The help screen is opened on the page keyed "PC".
        assertEquals("PC", help.getStringExtra("registered_device_help_page"));
    }
}
