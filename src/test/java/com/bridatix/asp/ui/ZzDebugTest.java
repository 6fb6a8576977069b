package com.bridatix.asp.ui;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZzDebugTest {
    @Test
    public void dbg() {
        HostApps.ready(30059);
        SlinkSignInUtils u = SlinkSignInUtils.getInstance(RuntimeEnvironment.getApplication());
        System.out.println("DBG enabled=" + u.isPlatformEnabled() + " acct=" + u.samsungAccountExists());
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("user@example.com", HostApps.ACCOUNT));
        System.out.println("DBG enabled=" + u.isPlatformEnabled() + " acct=" + u.samsungAccountExists() + " signed=" + u.isSignedIn());
    }
}
