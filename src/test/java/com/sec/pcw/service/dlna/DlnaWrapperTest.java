/*
 * Checks that after DlnaWrapper.start a Wi-Fi connected broadcast is handled without keeping the
 * main thread busy. It sends NETWORK_STATE_CHANGED_ACTION with a CONNECTED Wi-Fi NetworkInfo,
 * drains the main looper, and requires the whole delivery to finish in under a second of
 * wall-clock time.
 */
package com.sec.pcw.service.dlna;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DlnaWrapperTest {

    /** A Wi-Fi connect starts the device without holding the main thread that delivers the broadcast. */
    @Test
    public void aWifiConnectDoesNotHoldTheMainThread() {
        DlnaWrapper.start();
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        long begin = System.currentTimeMillis();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // Idling runs the receivers on this thread, so any blocking work they do inline counts
        // toward the elapsed time.
        shadowOf(Looper.getMainLooper()).idle();
        // Wall-clock bound of 1000 ms from just before the broadcast was sent.
        assertTrue(System.currentTimeMillis() - begin < 1000);
    }
}
