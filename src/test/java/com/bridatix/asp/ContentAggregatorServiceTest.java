/*
 * Checks that the aggregator service handles only its sign-in action until the app has gone home.
 * The first start, with the SIGNIN action, must report a token failure and stop itself; after
 * goHome, a start with an empty intent must keep it running.
 */
package com.bridatix.asp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentAggregatorServiceTest {

    @Test
    public void beforeTheUserWentHomeOnlyTheSignInIsHandled() {
        ASPApplication app = TestHost.app();
        final List<String> heard = new ArrayList<String>();
        // Collects only the token failure notice the sign-in attempt sends.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter(AccessManager.BROADCAST_SSO_TOKEN_FAIL));

        // Start id 1; the service is destroyed before the next one is built, so the two starts do
        // not share an instance.
        ServiceController<ContentAggregatorService> service = Robolectric.buildService(ContentAggregatorService.class,
                new Intent("com.bridatix.asp.ContentAggregatorService.SIGNIN")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The host never signs in to the platform, so the attempt must fail exactly once.
        assertEquals("nobody is signed in to the platform", 1, heard.size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        app.goHome();
        service = Robolectric.buildService(ContentAggregatorService.class, new Intent()).create().startCommand(0, 2);
        // Checked straight after startCommand, without idling the looper.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
