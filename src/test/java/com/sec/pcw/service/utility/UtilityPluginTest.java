/*
 * Checks UtilityPlugin's region and server lookup and the device-info JSON it builds. setUp casts
 * the Robolectric application to ASPApplication, runs StartedServices.runMediaSync, and gives the
 * telephony shadow phone-state permission and a fixed device id. The tests then set system
 * properties, a sticky battery broadcast and external-storage stats before calling the plugin.
 */
package com.sec.pcw.service.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.StartedServices;
import com.sec.pcw.server.NativeCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class UtilityPluginTest {

    private static final String IMEI = "356938035643809";
    private ASPApplication app;

    @Before
    public void setUp() throws Exception {
        // The cast fails unless the test runner's application class is ASPApplication.
        app = (ASPApplication) RuntimeEnvironment.getApplication();
        StartedServices.runMediaSync();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    /** Region and server address follow the device's sales code; the analytics host is this machine. */
    @Test
    public void regionAndServerUrlComeFromTheDevice() {
        // The region follows the sales-code property: "CHN" gives "cn" here, "XAR" gives "global"
        // below.
        ShadowSystemProperties.override("ro.csc.sales_code", "CHN");
        assertEquals("cn", UtilityPlugin.getAccessRegion(app));
        // For region "cn" the "bss" service resolves to a local address in this setup, while an
        // unknown region such as "mars" returns "ERROR".
        assertEquals("127.0.0.1:8443", UtilityPlugin.getAccessUrl("bss", "cn"));
        ShadowSystemProperties.override("ro.csc.sales_code", "XAR");
        assertEquals("global", UtilityPlugin.getAccessRegion(app));
        assertEquals("ERROR", UtilityPlugin.getAccessUrl("bss", "mars"));
    }

    /** The device info the device page shows: ids, versions, screen, battery, media types. */
    @Test
    public void deviceInfoDescribesThisDevice() throws Exception {
        // Level 45 on a scale of 50 gives 45 / 50 = 90 percent, asserted below; plugged 0 is
        // reported as not charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // the phone's storage, mounted: 1000 blocks, 400 free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Total 1000 blocks with 400 free leaves 600 used; the assertion expects 600 × 4096 =
        // 2,457,600 bytes, that is 4096-byte blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 400, 400);
        JSONObject info = new JSONObject(UtilityPlugin.getDeviceInfo());
        JSONObject phone = info.getJSONObject("phone");
        // The IMEI field holds an encrypted value; NativeCall.decryptNativeAESUrl has to return
        // the plain device id.
        assertEquals(IMEI, NativeCall.decryptNativeAESUrl(phone.getString("IMEI")));
        // physicalAddress is built from the encrypted IMEI string, not the plain one.
        assertEquals("IMEI:" + phone.getString("IMEI"), phone.getString("physicalAddress"));
        assertEquals(Build.VERSION.RELEASE, phone.getString("firmwareVersion"));
        // Accepts any width and height in the form such as 1080x1920, since the screen size
        // depends on the emulated device.
        assertTrue(phone.getString("resolution").matches("\\d+x\\d+"));
        assertEquals(90, phone.getInt("batteryPercent"));
        assertEquals(false, phone.getBoolean("batteryCharging"));
        assertEquals(600L * 4096, phone.getJSONObject("internalMemory").getLong("used"));
        // Exactly four media types are expected in the capabilities block.
        assertEquals(4, info.getJSONObject("zCapabilities").getJSONArray("mediaTypes").length());
    }
}
