/*
 * Drives storage sign-up under Robolectric. Each test sets the system property
 * "cloudprovider.FolderCloudStorageSync" to a fresh temporary folder, starts the media sync and
 * the host sign-in, and saves a SignInInfo for the storage key. The first test follows the
 * disclaimer's next button to the intent it starts. It builds the sign-up form from that intent
 * twice through the signUp helper. The first attempt must yield one signed-in web-storage device
 * and a success dialog. The second must show the already-exists error and add no device. The
 * second test pauses, stops, saves and restarts the form before submitting, and still expects the
 * success dialog.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The disclaimer leads to the storage sign-up form, whose request goes to the storage's own service (the plugin stand-in). */
@RunWith(RobolectricTestRunner.class)
public class StorageServiceSignUpActivityTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so the path put into the
     * system property differs from test to test.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    @Test
    public void theDisclaimerOpensTheSignUpFormWhoseAccountSignsInAndIsTakenOnlyOnce() throws Exception {
        // Set before runMediaSync so the property is already in place when the services start.
        // System properties outlive a single test in the same JVM, which is why each test sets the
        // path again.
        System.setProperty("cloudprovider.FolderCloudStorageSync", server.getRoot().getPath());
        StartedServices.runMediaSync();
        HostApps.signIn();
        ServiceLocator.get(CloudServiceManager.class).saveSignInInfo(new SignInInfo("sugarsync"));

        Intent toDisclaimer = new Intent(RuntimeEnvironment.getApplication(), SugarSyncSignUpDisclaimerActivity.class).putExtra("target_sign_in_key", "sugarsync");
        SugarSyncSignUpDisclaimerActivity disclaimer = Robolectric.buildActivity(SugarSyncSignUpDisclaimerActivity.class, toDisclaimer).setup().get();
        // Pressing next starts the sign-up activity. getNextStartedActivity removes that intent
        // from the shadow's queue, so it can be read only once.
        disclaimer.findViewById(R.id.button_next_id).performClick();
        Intent toSignUp = shadowOf(disclaimer).getNextStartedActivity();
        assertEquals(StorageServiceSignUpActivity.class.getName(), toSignUp.getComponent().getClassName());
        // The key must be carried forward, because both sign-up forms below are built from this
        // very intent.
        assertEquals("sugarsync", toSignUp.getStringExtra("target_sign_in_key"));
        assertTrue(disclaimer.isFinishing());

        // The storage's service creates the account; the new storage then signs in with it.
        StorageServiceSignUpActivity signUp = signUp(toSignUp);
        // The device can exist before it is signed in, so the wait checks both. Emptiness is
        // tested first so get(0) never runs on an empty list.
        TestHost.waitFor(() -> !DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE).isEmpty()
                && DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE).get(0).isWebStorageSignedIn());
        IDevice storage = DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE).get(0);
        // The device's user id is the email that the signUp helper typed.
        assertEquals("me@example.com", storage.getWebStorageUserId());
        // The success dialog is looked up by the tag "dialog" and may be added after the sign-in,
        // so it gets its own wait.
        TestHost.waitFor(() -> signUp.getFragmentManager().findFragmentByTag("dialog") != null);
        assertTrue(signUp.getFragmentManager().findFragmentByTag("dialog") instanceof StorageSignUpSuccessDialogFragment);

        // The same account again: the service refuses it and the form says the user exists.
        StorageServiceSignUpActivity again = signUp(toSignUp);
        // A second form built from the same intent submits the same email. The visibility of the
        // already-exists error view is the on-screen sign of the refusal.
        TestHost.waitFor(() -> again.findViewById(R.id.storage_sugarsync_email_user_already_exists_error_id).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, again.findViewById(R.id.storage_sugarsync_email_user_already_exists_error_id).getVisibility());
        // Still one device, so the refused sign-up added no second web storage.
        assertEquals(1, DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE).size());
    }

    /** The user leaves the form and comes back before signing up: the success still shows its dialog. */
    @Test
    public void aFormLeftAndResumedStillShowsTheSuccess() throws Exception {
        System.setProperty("cloudprovider.FolderCloudStorageSync", server.getRoot().getPath());
        StartedServices.runMediaSync();
        HostApps.signIn();
        ServiceLocator.get(CloudServiceManager.class).saveSignInInfo(new SignInInfo("sugarsync"));
        Intent toSignUp = new Intent(RuntimeEnvironment.getApplication(), StorageServiceSignUpActivity.class).putExtra("target_sign_in_key", "sugarsync");
        // Sends the same activity instance to the background and back, saving its state on the
        // way, all before any field is filled. The submit below therefore runs on a resumed
        // screen.
        StorageServiceSignUpActivity signUp = Robolectric.buildActivity(StorageServiceSignUpActivity.class, toSignUp).setup()
                .pause().stop().saveInstanceState(new Bundle()).restart().start().resume().get();
        ((EditText) signUp.findViewById(R.id.storage_sugarsync_signup_email_editText_id)).setText("me@example.com");
        ((EditText) signUp.findViewById(R.id.storage_sugersync_signup_password_editText_id)).setText("secret1");
        ((EditText) signUp.findViewById(R.id.storage_sugersync_signup_confirm_password_editText_id)).setText("secret1");
        // Clicked rather than set, so any click listener tied to the checkbox runs as it would for
        // a user.
        signUp.findViewById(R.id.terms_and_conditions_checkbox_id).performClick();
        signUp.findViewById(R.id.sugarsync_signup_btn_id).performClick();
        TestHost.waitFor(() -> signUp.getFragmentManager().findFragmentByTag("dialog") != null);
        assertTrue(signUp.getFragmentManager().findFragmentByTag("dialog") instanceof StorageSignUpSuccessDialogFragment);
    }

    private static StorageServiceSignUpActivity signUp(Intent toSignUp) {
        StorageServiceSignUpActivity signUp = Robolectric.buildActivity(StorageServiceSignUpActivity.class, toSignUp).setup().get();
        ((EditText) signUp.findViewById(R.id.storage_sugarsync_signup_email_editText_id)).setText("me@example.com");
        ((EditText) signUp.findViewById(R.id.storage_sugersync_signup_password_editText_id)).setText("secret1");
        ((EditText) signUp.findViewById(R.id.storage_sugersync_signup_confirm_password_editText_id)).setText("secret1");
        signUp.findViewById(R.id.terms_and_conditions_checkbox_id).performClick();
        signUp.findViewById(R.id.sugarsync_signup_btn_id).performClick();
        return signUp;
    }
}
