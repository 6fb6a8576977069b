/*
 * A single Robolectric test: with the local device's network mode OFF, choosing send-to in the
 * player starts no activity and adds a no-network fragment instead.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bridatix.asp.datamodel.DataModel;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Send-to needs a network: with the phone offline, its device row says so and the player refuses. */
@RunWith(RobolectricTestRunner.class)
public class SendToOfflineTest {

    @Test
    public void offlinePhoneSendsNothing() throws Exception {
        // Uses SendToActivityTest's setup with false; the next line confirms the local device is
        // then OFF.
        SendToActivityTest.synced(false);
        assertEquals(SlinkNetworkMode.OFF, DataModel.getInstance().getLocalDevice().getDeviceNetworkMode());
        PlayerActivity player = SendToActivityTest.playerOnPhoto();
        // Selects send-to exactly as the options menu would.
        player.onOptionsItemSelected(new RoboMenuItem(R.id.option_sendto));
        shadowOf(Looper.getMainLooper()).idle();
        // No send-to screen was started for a result.
        assertNull(shadowOf(player).getNextStartedActivityForResult());
        // The notice fragment is tagged with the decimal string of R.string.common_no_network.
        assertNotNull(player.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.string.common_no_network)));
    }
}
