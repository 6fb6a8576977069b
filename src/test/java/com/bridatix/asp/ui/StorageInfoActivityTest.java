/*
 * Robolectric tests of the device info screens and the storage gateway parser. Devices are added
 * to DataModel and looked up again by alias. The storage and HomeSync/Gear screens are then opened
 * with the device id as an extra, and the tests check titles, folder labels and the formatted
 * capacity. The parser test reads a gateway JSON answer member by member. The idle helper stands
 * in for waiting, running the main looper with short sleeps.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.framework.StorageAccountInfo;
import com.bridatix.asp.framework.StorageGatewayParser;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage info screen shows the account's space and folders. */
@RunWith(RobolectricTestRunner.class)
public class StorageInfoActivityTest {

    /**
     * Runs the main looper 20 times with a 20 ms sleep each, about 400 ms, so background work can
     * post its results.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void showsTheStoredSpaceAndTheDefaultFoldersWhenTheGatewayGivesNothing() throws Exception {
        StartedServices.runMediaSync();
        Device storage = new Device();
        storage.setAliasName("Dropbox");
        storage.setDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE);
        storage.setWebStorageType("dropbox");
        storage.setWebStorageSignedIn(true);
        DataModel.getInstance().addDevice(storage);
        idle();
        IDevice dropbox = null;
        // Finds the added storage by alias, because addDevice does not hand back the id.
        for (IDevice d : DataModel.getInstance().getDevices()) {
            if ("Dropbox".equals(d.getAliasName())) {
                dropbox = d;
            }
        }
        // 5,000,000,000 bytes total and 1,000,000,000 used; the screen shows them as 1 GB used of
        // 5 GB.
        dropbox.setCapacityInBytes(5000000000L);
        dropbox.setUsedCapacityInBytes(1000000000L);

        // The screen reads the device id from the "device_key" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StorageInfoActivity.class).putExtra("device_key", dropbox.getId());
        StorageInfoActivity info = Robolectric.buildActivity(StorageInfoActivity.class, intent).setup().get();
        idle();

        assertEquals("Dropbox", info.getTitle().toString());
        // These are the default folder labels, shown when the gateway gives no folder info.
        assertEquals("Samsung Link/Photos", ((TextView) info.findViewById(R.id.tv_photo_folder_id)).getText().toString());
        assertEquals("Samsung Link/Documents", ((TextView) info.findViewById(R.id.tv_document_folder_id)).getText().toString());
        String space = ((TextView) info.findViewById(R.id.storage_capacity)).getText().toString();
        // The pattern accepts an optional ".0" and an optional space before GB, such as "1 GB/5
        // GB" or "1.0GB/5.0GB". The actual text is passed as the failure message.
        assertTrue(space, space.matches("1(\\.0)? ?GB/5(\\.0)? ?GB"));
    }

    @Test
    public void theGatewayAnswerIsReadMemberByMember() throws JSONException {
        // The gateway sends its numbers as strings, and getTotalSpace returns them that way.
        StorageAccountInfo info = StorageGatewayParser.parseStorageAccountInfo(
                "{\"id\":\"me@example.com\",\"usedSpace\":\"10\",\"totalSpace\":\"100\",\"photoFolder\":\"Pictures\"}");
        assertEquals("me@example.com", info.getId());
        assertEquals("100", info.getTotalSpace());
        assertEquals("Pictures", info.getPhotoFolderInfo());
        // Members missing from the answer come back as null.
        assertNull(info.getMusicFolderInfo());
        // Null input gives null rather than an exception.
        assertNull(StorageGatewayParser.parseStorageAccountInfo(null));
    }

    /** The HomeSync and Gear screens open on their device, waiting for the device's answer. */
    @Test
    public void theHomeSyncAndGearScreensOpen() throws Exception {
        StartedServices.runMediaSync();
        int homeSync = device("HomeSync", SlinkDevicePhysicalType.SPC);
        int gear = device("Gear", SlinkDevicePhysicalType.WEARABLE_DEVICE);

        SpcInfoActivity spc = Robolectric.buildActivity(SpcInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SpcInfoActivity.class).putExtra(SpcInfoActivity.DEVICE_KEY, homeSync)).setup().get();
        assertEquals("HomeSync", spc.getTitle().toString());
        WearableDeviceInfoActivity watch = Robolectric.buildActivity(WearableDeviceInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WearableDeviceInfoActivity.class).putExtra(WearableDeviceInfoActivity.DEVICE_KEY, gear)).setup().get();
        assertEquals("Gear", watch.getTitle().toString());

        // a Gear that is no longer registered: the screen opens on its error instead of crashing
        WearableDeviceInfoActivity gone = Robolectric.buildActivity(WearableDeviceInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WearableDeviceInfoActivity.class).putExtra(WearableDeviceInfoActivity.DEVICE_KEY, gear + 1000)).setup().get();
        idle();
        // The error is a fragment tagged with the decimal string of
        // R.string.device_info_failed_general.
        assertTrue(gone.getFragmentManager().findFragmentByTag(String.valueOf(R.string.device_info_failed_general)) != null);
    }

    /**
     * Adds a SLINK device with a peer id, idles, then returns the id of the first device with that
     * alias. It throws AssertionError naming the alias if none is listed.
     */
    private static int device(String name, SlinkDevicePhysicalType type) throws Exception {
        Device d = new Device();
        d.setAliasName(name);
        d.setDeviceTransportType(SlinkDeviceTransportType.SLINK);
        d.setDevicePhysicalType(type);
        d.setPeerId("peer-" + name);
        DataModel.getInstance().addDevice(d);
        idle();
        for (IDevice device : DataModel.getInstance().getDevices()) {
            if (name.equals(device.getAliasName())) {
                return device.getId();
            }
        }
        throw new AssertionError(name);
    }
}
