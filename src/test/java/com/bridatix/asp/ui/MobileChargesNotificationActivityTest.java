/*
 * Starts MobileChargesNotificationActivity under different host-app setups and reads its outcome
 * through Robolectric: the next started activity, whether the activity is finishing, and which
 * dialog fragment it added. HostApps prepares each setup before the activity is built, because the
 * checks run during setup(). ready(30059) gives the passing case. Installing only the proxy and
 * the platform, or calling ready(30058), makes the start stop with a dialog instead.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher checks the outside apps it needs before it opens the sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MobileChargesNotificationActivityTest {

    @Test
    public void launcherPassesChecksAndOpensLogin() {
        // This has to come before buildActivity, because setup() runs the activity's start checks.
        HostApps.ready(30059);
        MobileChargesNotificationActivity activity = Robolectric.buildActivity(MobileChargesNotificationActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Once the checks pass, the launcher forwards to LoginActivity and finishes itself, so it
        // does not stay behind the sign-in.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** HomeSync addresses its sends to the launcher by name (the share filters are ShareViaSupportActivity's): forwarded as they are. */
    @Test
    public void homeSyncSendGoesToHomeSyncSupport() {
        HostApps.ready(30059);
        // The intent is addressed explicitly to the launcher, carrying the extra action value
        // send_file_from_homesync. The asserts below check that the send action and targetPeerId
        // reach HomeSyncSupportActivity unchanged.
        Intent send = new Intent(RuntimeEnvironment.getApplication(), MobileChargesNotificationActivity.class)
                .setAction(Intent.ACTION_SEND_MULTIPLE).putExtra("action", "send_file_from_homesync").putExtra("targetPeerId", "peer-7");
        MobileChargesNotificationActivity activity = Robolectric.buildActivity(MobileChargesNotificationActivity.class, send).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeSyncSupportActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, next.getAction());
        assertEquals("peer-7", next.getStringExtra("targetPeerId"));
    }

    @Test
    public void missingAccountAppOrOldPlatformStopsTheStart() {
        // The proxy and the platform are installed but nothing else, so the start stops at the
        // dialog tagged with the samsung_account_disable string resource id, written as text.
        HostApps.install(HostApps.PROXY, 1);
        HostApps.install(HostApps.PLATFORM, 30059);
        MobileChargesNotificationActivity noAccount = Robolectric.buildActivity(MobileChargesNotificationActivity.class).setup().get();
        assertNotNull(noAccount.getFragmentManager().findFragmentByTag(String.valueOf(R.string.samsung_account_disable)));
        // When a check fails, no activity is started.
        assertNull(shadowOf(noAccount).getNextStartedActivity());

        // Same as the passing setup, but with a value one lower than 30059. This time the forced
        // platform update dialog is shown instead.
        HostApps.ready(30058);
        MobileChargesNotificationActivity oldPlatform = Robolectric.buildActivity(MobileChargesNotificationActivity.class).setup().get();
        assertNotNull(oldPlatform.getFragmentManager().findFragmentByTag(String.valueOf(R.string.platform_update_force)));
        assertNull(shadowOf(oldPlatform).getNextStartedActivity());
    }
}
