/*
 * Checks that the device information screen shows the local device's values. After a media sync,
 * DeviceInfoActivity is opened with the local device's id under "device_key". Once the main looper
 * has been idled, the title must be the device name and the loading block must be hidden. The
 * version, the path for received files and the auto-upload setting must each be visible with the
 * expected text, and the used-versus-total capacity block must be shown.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device information screen shows this device's values. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {
    /**
     * Application context used to build the intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles 40 times with 25 ms sleeps, about one second of wall time, so values loaded off the
     * main thread reach the views.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * Joins visibility and trimmed text as "visibility:text", so one assertEquals checks both; a
     * visible "Off" gives "0:Off".
     */
    private static String text(DeviceInfoActivity a, int id) {
        View v = a.findViewById(id);
        return v.getVisibility() + ":" + ((TextView) v).getText().toString().trim();
    }

    /**
     * The expected form for a visible field, matching text().
     */
    private static String shown(String value) {
        return View.VISIBLE + ":" + value;
    }

    @Test
    public void localDeviceValues() throws Exception {
        StartedServices.runMediaSync();
        IDevice local = DataModel.getInstance().getLocalDevice();
        Intent intent = new Intent(app, DeviceInfoActivity.class).putExtra("device_key", local.getId());
        DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
        idle();
        assertEquals(local.getDisplayName(), activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
        // The version string is read from the application object the screen uses, so the test does
        // not fix a number.
        String version = ServiceLocator.get(ASPApplication.class).getVersion();
        // The value is the formatted version string, with the version filled in.
        assertEquals(shown(activity.getString(R.string.setting_about_version, version)), text(activity, R.id.tv_sw_version_string_value));
        assertEquals(shown(activity.getString(R.string.register_internal)), text(activity, R.id.path_for_recd_files_string_value));
        // auto upload is off until the user turns it on
        assertEquals(shown(activity.getString(R.string.common_off)), text(activity, R.id.auto_save_photos_string_value));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.used_vs_total_cap_layout).getVisibility());
    }
}
