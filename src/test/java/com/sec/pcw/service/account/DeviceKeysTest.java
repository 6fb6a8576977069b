/*
 * Checks what the account sign-in and sign-out broadcasts do to the device keys kept in the
 * "pcw_preferece" preferences, and that AESCrypto round-trips text with those keys. Before each
 * test, setUp gives the Robolectric application phone-state permission and a fixed device id, so
 * the keys derived at sign-in are predictable. The broadcast helper sends an action and then
 * drains the main looper, so the app's receivers have run before the asserts read preferences,
 * DeviceIDProvider or started activities.
 */
package com.sec.pcw.service.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bridatix.asp.ui.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeysTest {

    /**
     * The device id the telephony shadow reports; the tests expect it back from getContentKey and
     * inside the register id.
     */
    private static final String IMEI = "356938035643809";
    private Application app;
    private SharedPreferences keys;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        keys = app.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so without idling it the assertions would see the
        // preferences as they were before the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sign-in stores the device keys as DeviceIDProvider reads them; device fields then round-trip. */
    @Test
    public void signInStoresKeysThatEncryptDeviceFields() throws Exception {
        broadcast("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED");
        // The stored value must not hold the device id as plain text, yet the next line expects
        // DeviceIDProvider to recover the id from it.
        assertFalse(keys.getString("contentKey", "").contains(IMEI));
        assertEquals(IMEI, DeviceIDProvider.getContentKey(app));
        assertEquals("IMEI:" + IMEI, DeviceIDProvider.getRegisterID(app));

        String cipher = AESCrypto.encryptAES(app, "Living room PC");
        assertFalse(cipher.contains("Living"));
        assertEquals("Living room PC", AESCrypto.decryptAES(app, cipher));
    }

    /** Sign-out with no account left forgets the keys and sends the user to sign in again. */
    @Test
    public void signOutClearsKeys() {
        broadcast("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED");
        // Drops any activity that sign-in started, so the next started activity checked below is
        // the one sign-out opens.
        shadowOf(app).clearNextStartedActivities();
        broadcast("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED");
        assertNull(keys.getString("contentKey", null));
        assertNull(keys.getString("registerID", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sign-out records that the app no longer has an account. */
    @Test
    public void signOutClearsAccountFlag() {
        broadcast("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED");
        broadcast("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED");
        // The default passed is true, so this passes only if sign-out wrote false for the account
        // flag in the preferences named by the empty string.
        assertFalse(app.getSharedPreferences("", Context.MODE_PRIVATE).getBoolean("has_samsung_account", true));
    }

    /** An unusable content key falls back to the candidate key for encryption as for decryption. */
    @Test
    public void encryptFallsBackToCandidateKey() throws Exception {
        // The candidate has 24 characters, against 5 in "short", the content key passed first to
        // both calls.
        String candidate = "0123456789abcdef01234567";
        String cipher = AESCrypto.encryptAES("short", candidate, "Living room PC");
        assertEquals("Living room PC", AESCrypto.decryptAES("short", candidate, cipher));
    }
}
