/*
 * Drives ExternalIntentActivity through Robolectric with two kinds of incoming intent and checks
 * which screen it starts next. Both tests first install the outside apps and sign the account in
 * through HostApps, then build the activity. The second test also inserts a storage row, waits for
 * the data model to know its peer and stores a GUID. It then starts the aggregator service and
 * polls the main looper until the activity asks for account verification. Replaying a positive
 * result for that request must lead to the contents screen for that peer.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bridatix.asp.ContentAggregatorService;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** A file shared from another app goes on to the send screen, once the account is signed in; HomeSync's jump opens its peer's contents. */
@RunWith(RobolectricTestRunner.class)
public class ExternalIntentActivityTest {

    /**
     * Builds a send of one JPEG whose stream is a file URI; the first test checks that this exact
     * URI is forwarded unchanged to the send screen.
     */
    private static Intent share() {
        return new Intent(TestHost.app(), ExternalIntentActivity.class).setAction(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/DCIM/beach.jpg"));
    }

    @Test
    public void aSharedFileGoesToTheSendScreen() {
        HostApps.ready(30059);
        HostApps.signIn();

        ExternalIntentActivity activity = Robolectric.buildActivity(ExternalIntentActivity.class, share()).setup().get();

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendFileBaseActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file:///sdcard/DCIM/beach.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aJumpWaitsForThePeersSyncAndTheLockThenOpensItsContents() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        ContentValues storage = new ContentValues(); // the platform's row of a storage the account registered
        storage.put("transport_type", "WEB_STORAGE");
        storage.put("web_storage_type", "Dropbox");
        storage.put("peer_id", "peer-7");
        TestHost.app().getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, storage);
        // The inserted row reaches the data model only later, so the test polls until the peer is
        // known; both the jump and the final getId() lookup need that device to exist.
        TestHost.waitFor(() -> DataModel.getInstance().getDeviceByPeerId("peer-7") != null);
        TestHost.app().getSharedPreferences("asp_pref_15", 0).edit().putString("GUID", "guid-1").commit(); // the account server's

        // HomeSync's jump arrives as the app starts; Android then creates the service the app started, whose sync runs
        Intent jump = new Intent(TestHost.app(), ExternalIntentActivity.class).putExtra("skipToContentsPeerID", "peer-7");
        ExternalIntentActivity activity = Robolectric.buildActivity(ExternalIntentActivity.class, jump).setup().get();
        Robolectric.buildService(ContentAggregatorService.class).create();
        IntentForResult verify = null;
        // At most 250 passes, each sleeping 20 ms of real time and idling 100 ms of looper time,
        // so the activity gets up to 250 × 100 ms = 25 s of main-thread time, below 30 s. The loop
        // stops at the first recorded start-for-result; if none comes, verify stays null and the
        // assertion below throws.
        for (int i = 0; i < 250 && verify == null; i++) { // under the screen's 30 s timeout
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            verify = shadowOf(activity).getNextStartedActivityForResult();
        }
        // the app lock is on: the account app verifies first
        assertEquals("ACCOUNT_VERIFY", verify.intent.getStringExtra("account_mode"));
        // Replaying RESULT_OK for the verify request stands for a passed lock check; only after it
        // is the contents screen expected among the started activities.
        shadowOf(activity).receiveResult(verify.intent, Activity.RESULT_OK, new Intent());

        Intent contents = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentsActivity.class.getName(), contents.getComponent().getClassName());
        // The expected id is read from the data model rather than written in, since the row's id
        // comes from the provider's insert.
        assertEquals(DataModel.getInstance().getDeviceByPeerId("peer-7").getId(), contents.getIntExtra("INTENT_DEVICE_ID", -1));
    }
}
