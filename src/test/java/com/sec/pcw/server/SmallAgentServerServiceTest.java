/*
 * Checks the handshake between the small agent service and the node server service. Starting
 * SmallAgentServerService makes it ask for the node server by starting a service with the
 * INodeServerService action; the test builds that service from the captured intent and records the
 * STARTING and START broadcasts. A second test blocks one asset by placing a folder at its path
 * and checks that the stored asset version stays -1, so the copy is retried.
 */
package com.sec.pcw.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmallAgentServerServiceTest {

    /** The agent asks for the node server, which comes up on port 16716 and reports running; the agent keeps it. */
    @Test
    public void agentStartsTheNodeServerWhichReportsRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Actions in arrival order; broadcasts reach this receiver on the main looper, so entries
        // appear only while the looper is idled.
        final List<String> states = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.sec.pcw.server.START");
        filter.addAction("com.sec.pcw.server.STARTING");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getAction());
            }
        }, filter);

        Robolectric.buildService(SmallAgentServerService.class).create().startCommand(0, 1);
        // the native agent's call-back startNodeServer asks Android for the node server
        Intent request = null;
        // Polls every 20 ms for up to five seconds, draining the started-service queue each round
        // and keeping the first intent with the node server action.
        for (long end = System.currentTimeMillis() + 5000; request == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // getNextStartedService takes each intent off the queue as it returns it, so other
            // started services are consumed and skipped here.
            for (Intent started; request == null && (started = shadowOf(app).getNextStartedService()) != null;) {
                request = "com.sec.pcw.server.INodeServerService".equals(started.getAction()) ? started : null;
            }
        }
        assertNotNull(request);

        // Only create runs, with the agent's own intent; no start command is sent.
        NodeServerService node = Robolectric.buildService(NodeServerService.class, request).create().get();
        // Idles the main looper every 20 ms for up to ten seconds until START arrives, since
        // broadcasts are delivered only when the looper runs.
        for (long end = System.currentTimeMillis() + 10000; !states.contains("com.sec.pcw.server.START")
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // START must be the last state seen, and STARTING must also have been seen.
        assertEquals("com.sec.pcw.server.START", states.get(states.size() - 1));
        assertTrue(states.contains("com.sec.pcw.server.STARTING"));
        // the assets went to the server's files, and the agent found the port taken: it did not restart the server
        assertTrue(new File(node.getFilesDir(), "license.html").exists());
        // Three seconds of looper time give the agent the chance to stop the server; no stopped
        // service may carry the node server action.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null;) {
            assertFalse("com.sec.pcw.server.INodeServerService".equals(stopped.getAction()));
        }
    }

    /** An asset that can't be copied (a folder stands at its place) leaves the version unsaved, so the next start copies again. */
    @Test
    public void failedAssetCopyIsDoneAgainOnNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> states = new ArrayList<String>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getAction());
            }
        }, new IntentFilter("com.sec.pcw.server.STARTING"));
        // A folder at license.html's path makes copying that asset fail.
        assertTrue(new File(app.getFilesDir(), "license.html").mkdirs());

        Robolectric.buildService(NodeServerService.class, new Intent("com.sec.pcw.server.INodeServerService")).create();
        // Waits up to ten seconds for STARTING, so the version check below runs after the
        // service's start-up steps.
        for (long end = System.currentTimeMillis() + 10000; states.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(states.isEmpty());
        // -1 means no saved asset version, which makes the next start copy the assets again.
        assertEquals(-1, NodeServerService.loadPreferencesVersion());
    }
}
