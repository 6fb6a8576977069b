/*
 * Checks that ContextManager's device-event flags filter which system broadcasts NodeServerService
 * forwards as EventDispatcher events. A receiver records each forwarded event type; once the
 * screen-off and network flags are switched off, only the network event still comes through.
 */
package com.sec.pcw.server.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sec.pcw.server.NodeServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContextManagerTest {

    /** The server hears of the device events it switched on, never of those it switched off (network always). */
    @Test
    public void onlyWantedDeviceEventsReachTheServer() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<String>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra(EventDispatcher.EXTRA_TYPE));
            }
        }, new IntentFilter(EventDispatcher.ACTION_EVENT));
        // The test relies on creating the service to register its listeners for system broadcasts;
        // no start command is sent.
        Robolectric.buildService(NodeServerService.class).create();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SCREEN_OFF", events.get(events.size() - 1));

        // The lower-case name screen_off is accepted for the event reported as SCREEN_OFF, and a
        // known name returns true.
        assertTrue(ContextManager.setDeviceEventFlag("screen_off", false));
        assertTrue(ContextManager.setDeviceEventFlag("NETWORKSTATUS", false));
        // BATTERY is refused with false.
        assertFalse(ContextManager.setDeviceEventFlag("BATTERY", true));
        events.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The network event still passes although its flag was switched off, while screen-off is
        // dropped.
        assertEquals(1, events.size());
        assertEquals("NETWORKSTATUS", events.get(0));
        // The flags are set through static calls, so screen_off is switched back on for tests that
        // run later.
        ContextManager.setDeviceEventFlag("screen_off", true);
    }
}
