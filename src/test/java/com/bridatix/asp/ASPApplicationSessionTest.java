/*
 * Robolectric tests of the app's session: going home, the reset on a sign-in change, DLNA
 * discovery tied to live screens, the exit notice to the platform, and the relay of storage
 * mounts. Each test takes the running app from TestHost.app() and records the local broadcasts it
 * cares about with listen(). Local broadcasts are delivered through the main looper, so a test
 * idles that looper before it checks what was heard.
 */
package com.bridatix.asp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.sync.DLNADeviceListSyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ASPApplicationSessionTest {

    /**
     * JUnit builds a new instance for each test, so this starts empty every time.
     */
    private final List<String> heard = new ArrayList<String>();

    /**
     * Registers on the LocalBroadcastManager of the app the ServiceLocator holds;
     * TestASPApplication clears that singleton at each app start, so receivers from earlier tests
     * are not reached.
     */
    private void listen(String action) {
        LocalBroadcastManager.getInstance(ServiceLocator.get(ASPApplication.class)).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter(action));
    }

    @Test
    public void goingHomeAfterLoginStartsTheAggregatorOnce() {
        ASPApplication app = TestHost.app();
        listen(ASPApplication.BROADCAST_GO_HOME);
        // Drains the starts queued by the app's own start, so the tally below counts only starts
        // caused by goHome.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        assertFalse(app.wasHome());

        // Called twice on purpose: both calls must broadcast (two heard) while the aggregator must
        // start only once.
        app.goHome();
        app.goHome();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.wasHome());
        assertEquals(2, heard.size());
        int aggregatorStarts = 0;
        // Only intents that name the aggregator class as their component count; an implicit intent
        // has a null component and is skipped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
            if (started.getComponent() != null && ContentAggregatorService.class.getName().equals(started.getComponent().getClassName())) {
                aggregatorStarts++;
            }
        }
        assertEquals(1, aggregatorStarts);
    }

    @Test
    public void signingOutResetsTheApp() {
        ASPApplication app = TestHost.app();
        app.goHome();
        // Written after goHome so the reset has both a home state and a GUID to clear.
        app.getSharedPreferences().edit().putString("GUID", "user-1").commit();

        // Sent as a global broadcast to the app's own receiver; the host never signs in, so the
        // state the app then reads is signed out.
        app.sendBroadcast(new Intent("com.samsung.android.sdk.samsunglink.SlinkSignInUtils.BROADCAST_SIGNIN_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(app.wasHome());
        assertEquals("", app.getGUID());
        assertTrue(app.getSharedPreferences().getBoolean(ASPApplication.PREFERENCES_KEY_MASTER_RESET_BY_USER, false));
    }

    @Test
    public void dlnaDiscoveryRunsWhileActivitiesLive() {
        ASPApplication app = TestHost.app();
        // Taken before this test's screen exists: if other activities are live, destroying this
        // one must leave discovery running.
        final boolean noOtherScreen = app.getActivityCount() == 0;

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
        DLNADeviceListSyncManager discovery = ServiceLocator.get(DLNADeviceListSyncManager.class);
        assertTrue(discovery.isStarted());

        screen.destroy();
        assertEquals("the last screen gone stops it", noOtherScreen, !discovery.isStarted());
    }

    @Test
    public void leavingTheUiTellsThePlatform() {
        ASPApplication app = TestHost.app();
        // Set first so the assertion shows that uiExit turns debug mode off.
        app.setDebugMode(true);

        app.uiExit();

        assertFalse(app.isDebugMode());
        boolean exited = false;
        // Searches every global broadcast the app has sent, whatever its order.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            exited |= "com.samsung.android.sdk.samsunglink.SlinkLaunchUtils.BROADCAST_SAMSUNG_LINK_EXITED".equals(sent.getAction());
        }
        assertTrue(exited);
    }

    @Test
    public void mountedStorageIsRelayedToTheApp() {
        ASPApplication app = TestHost.app();
        listen("com.bridatix.asp.ExternalStorageBroadcastReciever.BROADCAST_MEDIA_STATE_CHANGE");

        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard"));
        // Resolving the intent proves the manifest entry matches it, since the call below skips
        // delivery.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(mounted, 0);
        assertEquals(ExternalStorageBroadcastReciever.class.getName(), receivers.get(0).activityInfo.name);

        // Android delivers the broadcast to the manifest receiver.
        new ExternalStorageBroadcastReciever().onReceive(app, mounted);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one relayed notice is heard for one mount.
        assertEquals(1, heard.size());
    }
}
