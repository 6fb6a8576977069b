package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** J2: the intro's sign-in goes through the platform's sign-in screen and, once it completes, lands on the content screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void completedSignInOpensContents() {
        HostApps.ready(30059);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(com.sec.pcw.R.id.signin_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        System.out.println("SIGNIN " + signIn.intent + " " + signIn.requestCode);
        assertEquals(HostApps.PLATFORM, signIn.intent.getPackage());

        // the platform's sign-in screen completes: the account is on the device
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("user@example.com", HostApps.ACCOUNT));
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());

        Intent contents;
        while ((contents = shadowOf(login).getNextStartedActivity()) != null) { System.out.println("STARTED " + contents); if (contents.getComponent() != null) break; }
        assertEquals(ContentsActivity.class.getName(), contents.getComponent().getClassName());
        assertTrue(contents.hasExtra("INTENT_DEVICE_ID"));
    }
}
