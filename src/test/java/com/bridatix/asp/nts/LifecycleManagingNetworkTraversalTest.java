/*
 * Sets up everything network traversal needs when it starts. That is the local device row from
 * media sync, an account with an auth token, a group id in preferences, a peer id on the local
 * device row, and stored server settings. Creating and starting an activity then brings the app to
 * the foreground. The test waits until NetworkTraversal reports its core initialized with the
 * stored group id and a wake-up push service start has been requested. terminateCore in finally
 * stops the shared instance so it is not left initialized for later tests.
 */
package com.bridatix.asp.nts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.bridatix.asp.AuthInfoHelper;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.NTSSettingsStorageHelper;
import com.samsung.android.sdk.samsunglink.SlinkFrameworkUserPortal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pcloud.net.nat.NetworkTraversal;

/** When the app comes to the foreground, NTS is warmed up and the platform wakes the user's other devices. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleManagingNetworkTraversalTest {

    @Test
    public void comingToTheForegroundStartsTheCore() throws Exception {
        Context app = TestHost.app();
        StartedServices.runMediaSync(); // the app's start writes this phone's device row
        // The host's part: the signed-in account with its token, and (as NetworkTraversalTest) the
        // platform's registration of this device (its peer id) under the user's group, and the stored NTS servers.
        Account account = new Account("user@example.com", AuthInfoHelper.ACCOUNT_TYPE);
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, AuthInfoHelper.ACCOUNT_TYPE, "osp-token");
        app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE).edit().putString("GUID", "group-guid").commit();
        ContentValues registered = new ContentValues();
        registered.put("peer_id", "local-peer");
        // Only the row whose transport_type is LOCAL gets the peer id.
        app.getContentResolver().update(ASPMediaStore.Device.CONTENT_URI, registered, "transport_type='LOCAL'", null);
        // The update reaches the data model later; waiting for it means the local device carries
        // the peer id when the core starts.
        TestHost.waitFor(() -> "local-peer".equals(DataModel.getInstance().getLocalDevice().getPeerId()));
        new NTSSettingsStorageHelper().save(new JSONObject("{\"serverInfo\":{\"TURNServer\":\"127.0.0.1:3478\","
                + "\"PresenceServer\":\"127.0.0.1:5222\",\"STUNServer\":\"127.0.0.1:3478\",\"ConnPort\":\"5050\"}}"));
        final NetworkTraversal nts = NetworkTraversal.getInstance();
        // Starting uninitialized shows that the foreground start below is what initializes the
        // core.
        assertFalse(nts.isNTSInitialized());

        Robolectric.buildActivity(Activity.class).create().start();
        try {
            TestHost.waitFor(nts::isNTSInitialized);
            assertTrue(nts.isNTSInitialized());
            assertEquals("group-guid", nts.getNtsGroupId());
            List<String> asked = new ArrayList<String>();
            // Drains every service start recorded so far; getNextStartedService returns null once
            // none are left.
            for (Intent started; (started = shadowOf(TestHost.app()).getNextStartedService()) != null;) {
                asked.add(started.getAction());
            }
            assertTrue(asked.toString(), asked.contains(SlinkFrameworkUserPortal.ACTION_SEND_WAKEUP_PUSH));
        } finally {
            // Runs even when an assertion fails, so the shared core is always shut down.
            nts.terminateCore();
        }
    }
}
