/*
 * Robolectric tests of the Blu-ray and PC info screens, fed by a provider registered under the
 * platform's DeviceInfo authority. infoOf registers that provider and stores in a static field the
 * JSON the remote device should answer. It then adds a Wi-Fi device to DataModel, waits until the
 * model lists it, and returns the launch intent keyed by the listed device's id. Each test builds
 * its screen, waits until the loading layout is GONE, and checks the title, capacity and version
 * views against the numbers in the answer.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The info screens show what the remote device answers through the platform. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceInfoTest {

    /** The platform app relaying a device-info request: the remote device answers this document. */
    public static class PlatformDeviceInfo extends TestHost.HostProvider {
        /**
         * The field is static so infoOf can set it before the screen reaches the provider; every
         * call reads whatever infoOf stored last.
         */
        static String answer;

        /**
         * The stored JSON is returned under "result" only when arg is null; a call with an arg
         * gets a bundle whose result is null.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putString("result", arg == null ? answer : null);
            return result;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries get no cursor, so only call carries the answer.
            return null;
        }
    }

    /** A device of the account, online on Wi-Fi, answering the given info document. */
    private static Intent infoOf(final String name, SlinkDevicePhysicalType type, Class<?> screen, String answer) throws Exception {
        StartedServices.runMediaSync();
        // Registering under the platform's authority makes the app's content resolver reach this
        // class.
        Robolectric.setupContentProvider(PlatformDeviceInfo.class, HostApps.PLATFORM + ".provider.DeviceInfo");
        PlatformDeviceInfo.answer = answer;
        Device d = new Device();
        d.setAliasName(name);
        d.setDeviceTransportType(SlinkDeviceTransportType.SLINK);
        d.setDevicePhysicalType(type);
        d.setPeerId("peer-" + name);
        d.setDeviceNetworkMode(SlinkNetworkMode.WIFI);
        DataModel.getInstance().addDevice(d);
        // A one-element array lets the anonymous Callable write the match back to this method.
        final IDevice[] found = new IDevice[1];
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // addDevice is not read back at once; the model is polled until a device with this
                // alias appears, and if aliases repeat the last match wins.
                for (IDevice device : DataModel.getInstance().getDevices()) {
                    if (name.equals(device.getAliasName())) {
                        found[0] = device;
                    }
                }
                return found[0] != null;
            }
        });
        // as HomeFragment's and ContentListFragment's device info actions build it
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("device_key", found[0].getId());
    }

    private static String text(android.app.Activity a, View parent, int id) {
        // With a null parent the id is looked up in the whole activity. Otherwise the lookup stays
        // under parent, which the PC test needs because both drive rows reuse the same ids.
        return ((TextView) (parent == null ? a.findViewById(id) : parent.findViewById(id))).getText().toString();
    }

    @Test
    public void blurayShowsCapacityAndVersion() throws Exception {
        // The answer has 1,000,000,000 used of 4,000,000,000 total. The pattern below accepts
        // "1GB/4GB", "1.0 GB/4.0 GB" and their mixes, so neither the decimal nor the space is
        // pinned.
        Intent intent = infoOf("Player", SlinkDevicePhysicalType.BLURAY, BlurayDeviceInfoActivity.class,
                "{\"bd\":{\"totalMemory\":{\"total\":4000000000,\"used\":1000000000},\"pCloudVersion\":\"2.1.3\"}}");
        final BlurayDeviceInfoActivity info = Robolectric.buildActivity(BlurayDeviceInfoActivity.class, intent).setup().get();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen is polled until the loading layout is GONE; the assertions below read
                // views only after that.
                return info.findViewById(R.id.loading_layout).getVisibility() == View.GONE;
            }
        });
        // The title is the alias that infoOf gave the device.
        assertEquals("Player", info.getTitle().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.used_vs_total_cap_linearlayout).getVisibility());
        String space = text(info, null, R.id.storage_capacity);
        assertTrue(space, space.matches("1(\\.0)? ?GB/4(\\.0)? ?GB"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.sw_version_linearlayout).getVisibility());
        assertEquals("2.1.3", text(info, null, R.id.tv_sw_version_string_value));
    }

    @Test
    public void pcShowsDrivesAndVersion() throws Exception {
        // The answer lists D before C. C has 500,000,000 used of 2,000,000,000, and D is full at
        // 3,000,000,000 of 3,000,000,000.
        Intent intent = infoOf("Desk", SlinkDevicePhysicalType.PC, PcInfoActivity.class,
                "{\"pc\":{\"driveName\":[{\"name\":\"D\"},{\"name\":\"C\"}],\"C\":{\"total\":2000000000,\"used\":500000000},"
                        + "\"D\":{\"total\":3000000000,\"used\":3000000000},\"pCloudVersion\":\"3.0\",\"remoteWakeupMode\":\"OFF\"}}");
        final PcInfoActivity info = Robolectric.buildActivity(PcInfoActivity.class, intent).setup().get();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.findViewById(R.id.loading_layout).getVisibility() == View.GONE;
            }
        });
        assertEquals("Desk", info.getTitle().toString());
        // drives in name order, each with used/total
        View first = info.findViewById(R.id.pc_info_capacity1);
        View second = info.findViewById(R.id.pc_info_capacity2);
        // C comes first even though the answer lists it second; its row may read "500 MB/2 GB" or
        // "500MB/2.0GB".
        assertEquals("C:", text(info, first, R.id.pc_drive_letter));
        assertTrue(text(info, first, R.id.total_capacity), text(info, first, R.id.total_capacity).matches("500 ?MB/2(\\.0)? ?GB"));
        assertEquals("D:", text(info, second, R.id.pc_drive_letter));
        // The answer has only two drives, so the third capacity slot is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.pc_info_capacity3).getVisibility());
        // The pCloudVersion "3.0" lands in this value view.
        assertEquals("3.0", text(info, null, R.id.allshare_play_version_string_value));
    }
}
