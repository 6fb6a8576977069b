/*
 * Drives the storage sign-in screen under Robolectric. Each test starts the media sync and the
 * host sign-in, saves a SignInInfo for the storage key, then launches the screen with that same
 * key in the "target_sign_in_key" extra. It then types an email and a password and presses the
 * sign-in button. One test lets the request reach the storage service with a mismatched password,
 * then waits for the error view and for the web-storage device list to empty. The other test
 * removes the active network first and checks that a dialog appears while the form stays idle.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.datamodel.DataModel;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Signing in to a cloud storage from the app's own sign-in screen, the storage's service (the plugin stand-in) checking the account. */
@RunWith(RobolectricTestRunner.class)
public class StorageServiceSignInActivityTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards. Only the wrong-password
     * test uses it, passing its root to TestHost.storageAccount along with the account's email and
     * password.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    @Test
    public void aWrongPasswordIsRefusedByTheStorageAndTheScreenSaysSo() throws Exception {
        // The account is made with password "secret1" and the form below types "secret2". The
        // email matches, so the password is the only thing wrong in the request.
        TestHost.storageAccount(server.getRoot(), "sugarsync", "me@example.com", "secret1");
        StartedServices.runMediaSync();
        HostApps.signIn();
        // The storage gateway's provider list (a server) holds the storage.
        ServiceLocator.get(CloudServiceManager.class).saveSignInInfo(new SignInInfo("sugarsync"));

        // The key goes in the "target_sign_in_key" extra and matches the SignInInfo saved just
        // above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StorageServiceSignInActivity.class).putExtra("target_sign_in_key", "sugarsync");
        // setup() runs create, start, resume and visible, so the views looked up below already
        // exist. The local is final because the waitFor lambdas read it.
        final StorageServiceSignInActivity screen = Robolectric.buildActivity(StorageServiceSignInActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.storage_service_signin_email_editText_id)).setText("me@example.com");
        ((EditText) screen.findViewById(R.id.storage_service_signin_password_editText_id)).setText("secret2");
        // The click only starts the sign-in and the refusal arrives later, which is why the checks
        // that follow wait first.
        screen.findViewById(R.id.storage_service_signin_btn_id).performClick();

        // The storage's service refuses the password: the screen says so and signs the storage out.
        TestHost.waitFor(() -> screen.findViewById(R.id.storage_email_not_registered_error_id).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.storage_email_not_registered_error_id).getVisibility());
        // The loading layout must be gone again, so the screen has left its in-progress state once
        // the refusal is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.loading_layout).getVisibility());
        // The sign-out gets its own wait because the device list can change after the error view
        // appears.
        TestHost.waitFor(() -> DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE).isEmpty());
        assertTrue(DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE).isEmpty());
        // A refusal must leave the activity open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withoutANetworkTheScreenSaysSoAndSignsNothingIn() throws Exception {
        StartedServices.runMediaSync();
        HostApps.signIn();
        ServiceLocator.get(CloudServiceManager.class).saveSignInInfo(new SignInInfo("sugarsync"));
        // Set before the screen is built and before the click, so any connectivity check the
        // screen makes finds no active network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StorageServiceSignInActivity.class).putExtra("target_sign_in_key", "sugarsync");
        StorageServiceSignInActivity screen = Robolectric.buildActivity(StorageServiceSignInActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.storage_service_signin_email_editText_id)).setText("me@example.com");
        ((EditText) screen.findViewById(R.id.storage_service_signin_password_editText_id)).setText("secret1");
        screen.findViewById(R.id.storage_service_signin_btn_id).performClick();
        // Idling the main looper runs posted work, such as showing a dialog, that would otherwise
        // still be queued when the next line looks for it.
        shadowOf(Looper.getMainLooper()).idle();

        // getLatestDialog is the most recently created dialog. If none was shown it is null and
        // this line throws.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The sign-in did not start: no spinner, and the fields stay editable.
        assertEquals(View.GONE, screen.findViewById(R.id.loading_layout).getVisibility());
        // An enabled email field together with the hidden loading layout shows that the form never
        // entered its busy state.
        assertTrue(screen.findViewById(R.id.storage_service_signin_email_editText_id).isEnabled());
    }
}
