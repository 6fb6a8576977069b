package com.sec.pcw.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeCallLockTest {

    /** As LockASPFragment:52 and ASPApplication.isLockSettingEnabled read the flag. */
    private static boolean locked(SharedPreferences pref) {
        return !Boolean.parseBoolean(NativeCall.decryptNativeAESUrl(pref.getString("lad", "_K5El8z-CBDIPKe6RLjHYQ")));
    }

    /** The app-lock flag round-trips through NativeCall's library; its built-in default stays locked. */
    @Test
    public void lockFlagRoundTrips() {
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
        assertTrue(locked(pref));

        // LockASPFragment:156 stores !isChecked: unchecking the lock stores "true"
        String cipher = NativeCall.encryptNativeAESUrl(Boolean.toString(true));
        assertNotEquals("true", cipher);
        assertFalse(cipher.contains("+") || cipher.contains("/") || cipher.contains("="));
        pref.edit().putString("lad", cipher).commit();
        assertFalse(locked(pref));

        pref.edit().putString("lad", NativeCall.encryptNativeAESUrl(Boolean.toString(false))).commit();
        assertTrue(locked(pref));
    }

    /** A tampered flag does not unlock, and null stays null. */
    @Test
    public void tamperedFlagStaysLocked() {
        String cipher = NativeCall.encryptNativeAESUrl("true");
        String tampered = (cipher.charAt(0) == 'A' ? 'B' : 'A') + cipher.substring(1);
        assertEquals(null, NativeCall.decryptNativeAESUrl(null));
        assertFalse("true".equals(NativeCall.decryptNativeAESUrl(tampered)));
    }
}
