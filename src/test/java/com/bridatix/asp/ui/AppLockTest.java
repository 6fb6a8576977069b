/*
 * Tests the app lock with the host apps ready and signed in. A screen opened with the
 * external-intent flag first starts the account app's verify screen. After the lock switch on
 * LockASPActivity is clicked off, the same intent opens with no further screen. A second test
 * turns on activity checks and makes sure the launcher never reaches ContentsActivity while the
 * lock stands.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With the lock on, a screen opened from outside goes to the account app's verify screen; turned off, it opens directly. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * Builds an intent for InformationActivity marked as coming from outside through
     * EXTERNAL_INTENT_IN.
     */
    private static Intent fromOutside() {
        return new Intent(RuntimeEnvironment.getApplication(), InformationActivity.class)
                .putExtra(PasswordCheckActivity.EXTERNAL_INTENT_IN, true);
    }

    @Test
    public void lockVerifiesUntilTurnedOff() {
        HostApps.ready(30059);
        HostApps.signIn();
        InformationActivity locked = Robolectric.buildActivity(InformationActivity.class, fromOutside()).setup().get();
        Intent verify = shadowOf(locked).getNextStartedActivity();
        assertEquals("com.osp.app.signin.AccountView", verify.getComponent().getClassName());
        // The verify screen is requested through the account_mode extra set to ACCOUNT_VERIFY.
        assertEquals("ACCOUNT_VERIFY", verify.getStringExtra("account_mode"));

        LockASPActivity lock = Robolectric.buildActivity(LockASPActivity.class).setup().get();
        Switch lockSwitch = (Switch) lock.findViewById(R.id.option_switch);
        // The lock is on after sign-in, so a single click turns it off.
        assertEquals(true, lockSwitch.isChecked());
        lockSwitch.performClick();

        InformationActivity open = Robolectric.buildActivity(InformationActivity.class, fromOutside()).setup().get();
        // No started activity means the screen opened directly, without verification.
        assertNull(shadowOf(open).getNextStartedActivity());
    }

    /** With the lock on and no account app to verify it, the launcher stops at the lock: no content screen opens. */
    @Test
    public void withoutTheAccountAppTheLauncherStopsAtTheLock() {
        HostApps.ready(30059);
        HostApps.signIn();
        // checkActivities(true) makes starting an activity that cannot be resolved throw, as
        // happens when the account app is absent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next;
        // Drains every started intent; none may target ContentsActivity, and intents without a
        // component are allowed.
        while ((next = shadowOf(login).getNextStartedActivity()) != null) {
            assertTrue(next.getComponent() == null || !ContentsActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }
}
