package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.bridatix.asp.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J18: a file shared from another app goes on to the send screen, once the account is signed in. */
@RunWith(RobolectricTestRunner.class)
public class ExternalIntentActivityTest {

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
}
