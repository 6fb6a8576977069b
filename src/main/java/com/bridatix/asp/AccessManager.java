/*
 * Reports two checks to the rest of the app by local broadcast: whether a signed-in Samsung
 * account yields a non-empty token, and whether the upgrade manager finds a platform update.
 * handleSignIn refreshes AuthInfoHelper's cached credentials before reading the token, so that
 * helper's getters later see the same read. Both methods run on the caller's thread, and the only
 * state they keep is the application context.
 */
package com.bridatix.asp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.util.UpgradeManager;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.util.Log;

import org.apache.commons.lang3.StringUtils;

/**
 * Access to the account and to updates, run by ContentAggregatorService on request: after a
 * sign-in it reports whether the account's token is at hand (BROADCAST_SSO_TOKEN_SUCCESS/FAIL),
 * and the update check reports an available upgrade (BROADCAST_UPGRADE_AVAIL). Local broadcasts.
 */
public class AccessManager {
    private static final String TAG = "mfl_AccessManager";

    public static final String BROADCAST_SSO_TOKEN_SUCCESS = "com.bridatix.asp.AccessManager.BROADCAST_SSO_TOKEN_SUCCESS";
    public static final String BROADCAST_SSO_TOKEN_FAIL = "com.bridatix.asp.AccessManager.BROADCAST_SSO_TOKEN_FAIL";
    public static final String BROADCAST_TIME_DIFF_ERROR = "com.bridatix.asp.AccessManager.BROADCAST_TIME_DIFF_ERROR";
    public static final String BROADCAST_UPGRADE_AVAIL = "com.bridatix.asp.AccessManager.BROADCAST_UPGRADE_AVAIL";

    private final Context context;

    public AccessManager(Context context) {
        // The application context is kept so that a passed-in activity or service is not held past
        // its life, and broadcasts go to the app-wide LocalBroadcastManager.
        this.context = context.getApplicationContext();
    }

    /**
     * Sends one broadcast on every call: FAIL when not signed in or when the token read is null or
     * empty, and SUCCESS otherwise.
     */
    public void handleSignIn() {
        boolean tokenReady = false;
        if (SlinkSignInUtils.getInstance(context).isSignedIn()) {
            AuthInfoHelper helper = AuthInfoHelper.getInstance();
            // getAuthInfo must run before getToken, because the getter answers only from the last
            // read and would otherwise test a stale or empty token.
            helper.getAuthInfo();
            tokenReady = StringUtils.isNotEmpty(helper.getToken());
        }
        Log.i(TAG, "::handleSignIn: token " + (tokenReady ? "ready" : "missing"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(tokenReady ? BROADCAST_SSO_TOKEN_SUCCESS : BROADCAST_SSO_TOKEN_FAIL));
    }

    public void checkForUpdate() {
        // With updates disabled app-wide, nothing is checked and nothing is broadcast.
        if (!ASPApplication.UPDATE_ENABLED) {
            return;
        }
        UpgradeManager upgradeManager = UpgradeManager.getInstance();
        upgradeManager.updateUICheck();
        // Only updatePlatformCheck decides the broadcast; nothing here looks at an outcome of
        // updateUICheck.
        if (upgradeManager.updatePlatformCheck()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_UPGRADE_AVAIL));
        }
    }
}
