package com.sec.pcw.service.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.sec.pcw.server.NativeCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceKeysTest {

    private static final String IMEI = "356938035643809";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    /** A key stored in the sign-in receiver's form reads back as the device id it was made from. */
    @Test
    public void storedKeyReadsBackAsDeviceId() {
        app.getSharedPreferences("pcw_preferece", Context.MODE_MULTI_PROCESS).edit()
                .putString("contentKey", NativeCall.deriveKey(IMEI)).commit();
        assertEquals(IMEI, DeviceIDProvider.getContentKey(app));
        assertEquals("IMEI:" + IMEI, DeviceIDProvider.getRegisterID(app));
    }

    /** Device fields are encrypted under the device key and decrypt back (Device.encryptText/decryptText). */
    @Test
    public void deviceFieldRoundTrips() throws Exception {
        DeviceIDProvider.saveCurrentContentKey(app);
        String cipher = AESCrypto.encryptAES(app, "Living room PC");
        assertNotEquals("Living room PC", cipher);
        assertEquals("Living room PC", AESCrypto.decryptAES(app, cipher));
    }

    /** An unusable content key falls back to the candidate key for encryption as for decryption. */
    @Test
    public void encryptFallsBackToCandidateKey() throws Exception {
        String candidate = "0123456789abcdef01234567";
        String cipher = AESCrypto.encryptAES("short", candidate, "Living room PC");
        assertEquals("Living room PC", AESCrypto.decryptAES("short", candidate, cipher));
    }
}
