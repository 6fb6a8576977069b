package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bridatix.asp.StartedServices;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J13: text shared from another app is saved as a file and handed to the send-to screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeSyncSupportActivityTest {

    @Test
    public void sharedTextGoesToSendTo() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        StartedServices.runMediaSync();
        Intent share = new Intent(RuntimeEnvironment.getApplication(), HomeSyncSupportActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "hello").putExtra(Intent.EXTRA_SUBJECT, "note");
        HomeSyncSupportActivity activity = Robolectric.buildActivity(HomeSyncSupportActivity.class, share).setup().get();
        Intent sendTo = null;
        for (int i = 0; i < 80 && sendTo == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            sendTo = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(sendTo);
        assertEquals(com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils.ACTION_SEND_TO, sendTo.getAction());
        String[] paths = sendTo.getBundleExtra("com.samsung.android.sdk.samsunglink.SlinkMediaSet").getStringArray("paths");
        assertEquals("hello", FileUtils.readFileToString(new File(paths[0]), "UTF-8"));
    }
}
