/*
 * Tests the full-account screen. addPhones runs media sync and adds peer phones to the data model
 * before the screen is built. With six phones the screen stays open and the first device is
 * preselected. Confirming deregistration without a reachable account server then shows the
 * network-error dialog and keeps all six devices. With five phones the screen closes at once.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account is full; the user picks a device to deregister, and the account server decides. */
@RunWith(RobolectricTestRunner.class)
public class AccountFullRegistrationActivityTest {

    /**
     * Each phone gets a distinct alias and peer id, Phone 1 up to Phone count. The wait polls
     * until at least count SLINK devices are visible.
     */
    private static void addPhones(final int count) throws Exception {
        StartedServices.runMediaSync();
        for (int i = 1; i <= count; i++) {
            Device phone = new Device();
            phone.setAliasName("Phone " + i);
            phone.setPeerId("peer-" + i);
            phone.setDeviceTransportType(SlinkDeviceTransportType.SLINK);
            phone.setDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_PHONE);
            DataModel.getInstance().addDevice(phone);
        }
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.SLINK).size() >= count;
            }
        });
    }

    @Test
    public void deregisteringWithoutTheAccountServerKeepsTheDeviceAndSaysSo() throws Exception {
        addPhones(6);
        AccountFullRegistrationActivity screen = Robolectric.buildActivity(AccountFullRegistrationActivity.class).setup().get();
        assertFalse(screen.isFinishing());
        TextView firstName = (TextView) screen.findViewById(R.id.device1).findViewById(R.id.device_name);
        // The first row shows one of the added phones; which one depends on the screen's order.
        assertTrue(firstName.getText().toString().startsWith("Phone "));
        assertTrue(((RadioButton) screen.findViewById(R.id.device1).findViewById(R.id.radio_button)).isChecked());

        // Done opens the confirmation dialog, and idle() lets it appear before its OK button is
        // clicked.
        shadowOf(screen).clickMenuItem(R.id.option_done);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        final AccountFullRegistrationActivity s = screen;
        // The error fragment is tagged with the string resource id written as text. Each poll
        // idles the main looper so that the fragment, added after the failed request, can appear.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idle();
                return s.getFragmentManager().findFragmentByTag(String.valueOf(R.string.dereg_device_network_error)) != null;
            }
        });
        assertNotNull(s.getFragmentManager().findFragmentByTag(String.valueOf(R.string.dereg_device_network_error)));
        // No device was removed, so all six remain.
        assertEquals(6, DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.SLINK).size());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void anAccountWithRoomLeftClosesTheScreen() throws Exception {
        addPhones(5);
        AccountFullRegistrationActivity screen = Robolectric.buildActivity(AccountFullRegistrationActivity.class).setup().get();
        // With five phones the screen finishes during setup.
        assertTrue(screen.isFinishing());
    }
}
