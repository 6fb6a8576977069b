package com.bridatix.asp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.bridatix.asp.TestHost;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J5: a file another app shares goes to the platform's send-to screen; signed out, nothing is sent. */
@RunWith(RobolectricTestRunner.class)
public class ShareViaSupportActivityTest {

    private static Intent share(File file) {
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    @Test
    public void aSharedFileGoesToSendTo() throws Exception {
        HostApps.signIn();
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared.jpg");
        photo.createNewFile();
        final ShareViaSupportActivity activity = Robolectric.buildActivity(ShareViaSupportActivity.class, share(photo)).setup().get();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        Intent sendTo = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SlinkFileTransferUtils.ACTION_SEND_TO, sendTo.getAction());
        Bundle set = sendTo.getBundleExtra(SlinkMediaSet.class.getName());
        assertArrayEquals(new String[] { photo.getPath() }, set.getStringArray("paths"));
    }

    @Test
    public void signedOutNothingIsSent() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared.jpg");
        photo.createNewFile();
        ShareViaSupportActivity activity = Robolectric.buildActivity(ShareViaSupportActivity.class, share(photo)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
