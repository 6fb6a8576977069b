package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.datamodel.DataModel;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** B3 J11: the disclaimer leads to the storage sign-up form, whose request goes to the storage's own service. */
@RunWith(RobolectricTestRunner.class)
public class StorageServiceSignUpActivityTest {

    @Test
    public void theDisclaimerOpensTheSignUpFormAndAStorageWithoutItsServiceReportsTheFailure() throws Exception {
        StartedServices.runMediaSync();
        HostApps.signIn();
        ServiceLocator.get(CloudServiceManager.class).saveSignInInfo(new SignInInfo("sugarsync"));

        Intent toDisclaimer = new Intent(RuntimeEnvironment.getApplication(), SugarSyncSignUpDisclaimerActivity.class).putExtra("target_sign_in_key", "sugarsync");
        SugarSyncSignUpDisclaimerActivity disclaimer = Robolectric.buildActivity(SugarSyncSignUpDisclaimerActivity.class, toDisclaimer).setup().get();
        disclaimer.findViewById(R.id.button_next_id).performClick();
        Intent toSignUp = shadowOf(disclaimer).getNextStartedActivity();
        assertEquals(StorageServiceSignUpActivity.class.getName(), toSignUp.getComponent().getClassName());
        assertEquals("sugarsync", toSignUp.getStringExtra("target_sign_in_key"));
        assertTrue(disclaimer.isFinishing());

        StorageServiceSignUpActivity signUp = Robolectric.buildActivity(StorageServiceSignUpActivity.class, toSignUp).setup().get();
        ((EditText) signUp.findViewById(R.id.storage_sugarsync_signup_email_editText_id)).setText("me@example.com");
        ((EditText) signUp.findViewById(R.id.storage_sugersync_signup_password_editText_id)).setText("secret1");
        ((EditText) signUp.findViewById(R.id.storage_sugersync_signup_confirm_password_editText_id)).setText("secret1");
        signUp.findViewById(R.id.terms_and_conditions_checkbox_id).performClick();
        signUp.findViewById(R.id.sugarsync_signup_btn_id).performClick();

        // No sign-up service for this storage is in the build, so the form says it could not sign up.
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.storage_general_signin_error_id).getVisibility());
        assertEquals(View.GONE, signUp.findViewById(R.id.storage_sugarsync_agree_to_terms_error_id).getVisibility());
        assertTrue(DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE).isEmpty());
    }
}
