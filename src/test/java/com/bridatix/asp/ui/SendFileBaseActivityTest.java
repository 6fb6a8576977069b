/*
 * Robolectric tests of how SendFileBaseActivity handles an ACTION_SEND intent once the host apps
 * are ready, signed in and synced. A PDF on external storage is passed on: the activity finishes
 * and starts SendToActivity with the file's path and the local device's id. A file in the app's
 * own files folder is refused: once the MakeFilePathTaskFragment is gone, no activity has been
 * started.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.datamodel.DataModel;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A file another app sends is handed to the send-to screen as this phone's file. */
@RunWith(RobolectricTestRunner.class)
public class SendFileBaseActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void handsTheSentFileToTheSendToScreen() throws Exception {
        // Both tests use the same set-up: host apps ready, sign-in, then the media sync, in that
        // order.
        HostApps.ready(30059);
        HostApps.signIn();
        StartedServices.runMediaSync();
        // another app's file: the app's own private files are not sent
        File file = new File(Environment.getExternalStorageDirectory(), "notes.pdf");
        // The external storage folder may not exist in the test sandbox, so it is created first.
        file.getParentFile().mkdirs();
        file.createNewFile();
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        final SendFileBaseActivity activity = Robolectric.buildActivity(SendFileBaseActivity.class, send).setup().get();
        // The activity finishes after the hand-off, so once it is finishing the SendTo intent has
        // been recorded.
        TestHost.waitFor(() -> activity.isFinishing());

        Intent sendTo = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendToActivity.class.getName(), sendTo.getComponent().getClassName());
        // The list holds only this file's path: the file URI comes back as a plain path.
        assertEquals(List.of(file.getPath()), sendTo.getStringArrayListExtra("sva_parcel_list"));
        // -1 is only the default for a missing extra; the source must be this phone's device id.
        assertEquals(DataModel.getInstance().getLocalDevice().getId(), sendTo.getIntExtra("SOURCE_DEVICE_ID", -1));
    }

    @Test
    public void refusesAFileOfTheAppsOwnDataFolder() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        StartedServices.runMediaSync();
        File file = new File(app.getFilesDir(), "accounts.db");
        file.createNewFile();
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        final SendFileBaseActivity activity = Robolectric.buildActivity(SendFileBaseActivity.class, send).setup().get();
        // The test waits until the path task's fragment is removed, so the check below runs after
        // the refusal.
        TestHost.waitFor(() -> activity.getFragmentManager().findFragmentByTag("MakeFilePathTaskFragment") == null);

        // Null means no activity was started for a file under getFilesDir.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
