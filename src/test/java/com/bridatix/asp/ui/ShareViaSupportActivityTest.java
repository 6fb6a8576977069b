/*
 * Robolectric tests of ShareViaSupportActivity, the entry point for files other apps share. A
 * share intent is built and the activity is started with it. The test waits until the activity
 * finishes and reads the intent it started for a result. That intent must be ACTION_SEND_TO,
 * carrying the shared paths in a SlinkMediaSet bundle. The second test resolves the share through
 * the package manager, as Android would. The signed-out case checks that nothing is started.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.bridatix.asp.TestHost;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A file another app shares goes to the platform's send-to screen; signed out, nothing is sent. */
@RunWith(RobolectricTestRunner.class)
public class ShareViaSupportActivityTest {

    /**
     * A single-image share with the file as EXTRA_STREAM.
     */
    private static Intent share(File file) {
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    @Test
    public void aSharedFileGoesToSendTo() throws Exception {
        HostApps.signIn();
        // another app's file: the app's own private files are not offered
        File photo = new File(Environment.getExternalStorageDirectory(), "shared.jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        // The activity forwards the share and finishes itself, which the wait below relies on.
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
        // The bundle's "paths" array holds the file system path of each shared item.
        assertArrayEquals(new String[] { photo.getPath() }, set.getStringArray("paths"));
    }

    /** Android offers the app once for a share; two of the phone's files shared from its gallery reach send-to through this screen. */
    @Test
    public void twoFilesSharedFromAnotherAppReachSendTo() throws Exception {
        HostApps.signIn();
        // Installs the media store whose rows the two content URIs resolve to, the paths asserted
        // at the end.
        TestHost.installMediaStore();
        ArrayList<Uri> files = new ArrayList<Uri>(Arrays.asList(Uri.parse("content://media/external/images/media/11"),
                Uri.parse("content://media/external/video/media/31")));
        // The wildcard type and multiple items mirror a gallery sharing mixed media.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // A single-image share resolves to exactly one activity.
        assertEquals(1, pm.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), 0).size());
        List<ResolveInfo> offered = pm.queryIntentActivities(share, 0);
        // The multiple share also resolves to exactly one activity, and the test starts whichever
        // class the package manager named.
        assertEquals(1, offered.size());
        // Makes the intent explicit for the resolved component.
        share.setClassName(offered.get(0).activityInfo.packageName, offered.get(0).activityInfo.name);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> chosen = (Class<? extends Activity>) Class.forName(offered.get(0).activityInfo.name);
        final Activity activity = Robolectric.buildActivity(chosen, share).setup().get();
        // Confirms the package manager picked ShareViaSupportActivity.
        assertEquals(ShareViaSupportActivity.class, activity.getClass());
        TestHost.waitFor(activity::isFinishing);
        Intent sendTo = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SlinkFileTransferUtils.ACTION_SEND_TO, sendTo.getAction());
        // Both content URIs are turned into paths in the order they were shared.
        assertArrayEquals(new String[] { "/sdcard/DCIM/beach.jpg", "/sdcard/Movies/clip.mp4" },
                sendTo.getBundleExtra(SlinkMediaSet.class.getName()).getStringArray("paths"));
    }

    @Test
    public void signedOutNothingIsSent() throws Exception {
        // No sign-in here, and the file lies in the app's own files dir.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared.jpg");
        photo.createNewFile();
        ShareViaSupportActivity activity = Robolectric.buildActivity(ShareViaSupportActivity.class, share(photo)).setup().get();
        // Idles the main looper so any queued work has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
