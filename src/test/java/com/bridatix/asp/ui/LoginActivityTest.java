package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        assertEquals(HostApps.PLATFORM, signIn.intent.getPackage());

        HostApps.signIn();
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());

        shadowOf(login).getNextStartedActivity(); // the sign-in screen
        Intent contents = shadowOf(login).getNextStartedActivity();
        assertEquals(ContentsActivity.class.getName(), contents.getComponent().getClassName());
        assertTrue(contents.hasExtra("INTENT_DEVICE_ID"));
    }
}
