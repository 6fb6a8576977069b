/*
 * A Robolectric test that adds a signed-in Dropbox web storage to DataModel and waits until it is
 * listed. It then opens the registered storage screen and checks three things: the first slot's
 * name, the "storage_slot_0" preference, and that the add row starts the platform's storage
 * sign-in for a result.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkStorageUtils;
import com.sec.pcw.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The registered storages are listed, and adding one goes to the platform's storage sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRegisteredStorageActivityTest {

    @Test
    public void listsTheStoragesAndAddsOneThroughThePlatform() throws Exception {
        StartedServices.runMediaSync();
        Device storage = new Device();
        storage.setAliasName("Dropbox");
        storage.setDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE);
        storage.setWebStorageType("dropbox");
        storage.setWebStorageSignedIn(true);
        // The test polls after adding the device rather than reading it at once.
        DataModel.getInstance().addDevice(storage);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (IDevice d : DataModel.getInstance().getDevices()) {
                    if ("Dropbox".equals(d.getAliasName())) {
                        return true;
                    }
                }
                return false;
            }
        });

        final SettingsRegisteredStorageActivity storages = Robolectric.buildActivity(SettingsRegisteredStorageActivity.class).setup().get();
        // The first storage slot's name view, which starts out empty.
        final TextView first = (TextView) storages.findViewById(R.id.storage1).findViewById(R.id.storage_name);
        // The screen fills the name later, so the test waits for non-empty text.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first.getText().length() > 0;
            }
        });
        assertEquals("Dropbox", first.getText().toString());
        // Slot 0 stores the web storage type, not the alias shown on screen.
        assertEquals("dropbox", storages.getSharedPreferences("asp_pref_15", 0).getString("storage_slot_0", null));

        storages.findViewById(R.id.add_storage).findViewById(R.id.storage_item_main_layout).performClick();
        // The sign-in screen is started for a result, so the storage screen gets the outcome back.
        assertEquals(SlinkStorageUtils.ACTION_STORAGE_SIGN_IN, shadowOf(storages).getNextStartedActivityForResult().intent.getAction());
    }
}
