package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The intro's sign-in goes through the platform's sign-in screen and, once it completes, lands on the content screen. */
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

    /**
     * Signed in, the app goes home to the content screen, which shows the system notice the notice server left
     * kept that is within its notice time, and not the one whose time is over.
     */
    @Test
    public void contentsShowTheKeptNoticeWithinItsTime() throws Exception {
        HostApps.ready(30059);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        HostApps.signIn();
        // what the notice server left (a signed-out start clears the app's preferences)
        TestHost.app().getSharedPreferences("asp_pref_15", 0).edit().putString("notifyText", "["
                + "{ID:'7',popupType:'repeat',targetDevice:['all'],targetCountry:['all'],noticeTime:[1700000000,4000000000],"
                + "detail:[{en_US:'Maintenance tonight'}]},"
                + "{ID:'8',popupType:'repeat',targetDevice:['all'],targetCountry:['all'],noticeTime:[1000000000,1100000000],"
                + "detail:[{en_US:'Maintenance in 2003'}]}]").commit();
        StartedServices.runMediaSync();

        Intent next;
        do {
            next = shadowOf(login).getNextStartedActivity();
        } while (!ContentsActivity.class.getName().equals(next.getComponent().getClassName()));
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, next).setup().get();
        TestHost.waitFor(() -> true);
        DialogFragment notice = (DialogFragment) contents.getFragmentManager().findFragmentByTag("asp_notification_0");
        assertEquals("Maintenance tonight", ((TextView) notice.getDialog().findViewById(com.sec.pcw.R.id.message)).getText().toString());
        assertNull(contents.getFragmentManager().findFragmentByTag("asp_notification_1"));
    }
}
