/*
 * Robolectric test that hosts RenameDeviceFragment in a bare activity, types a padded name and
 * presses save. It then checks the local device's alias in two places: in DataModel, and in the
 * LOCAL row of the app's device table.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The inline editor renames this phone; the platform takes the name and the device row keeps it. */
@RunWith(RobolectricTestRunner.class)
public class RenameDeviceFragmentTest {

    @Test
    public void savingANewNameRenamesThisPhone() throws Exception {
        StartedServices.runMediaSync();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RenameDeviceFragment fragment = new RenameDeviceFragment();
        // commitNow attaches the fragment at once, so getView is non-null on the next lines.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ((EditText) fragment.getView().findViewById(R.id.rename_edit)).setText("  Kitchen phone ");
        // The text was typed as "  Kitchen phone "; both checks below expect it without the
        // leading and trailing spaces.
        fragment.getView().findViewById(R.id.rename_save).performClick();

        // The new alias is polled for rather than read at once.
        TestHost.waitFor(() -> "Kitchen phone".equals(DataModel.getInstance().getLocalDevice().getAliasName()));
        assertEquals("Kitchen phone", DataModel.getInstance().getLocalDevice().getAliasName());
        // The provider row with transport_type LOCAL is this phone's, and its alias_name must
        // match the model's.
        try (Cursor c = host.getContentResolver().query(ASPMediaStore.Device.CONTENT_URI, new String[] { "alias_name" },
                "transport_type=?", new String[] { "LOCAL" }, null)) {
            c.moveToFirst();
            assertEquals("Kitchen phone", c.getString(0));
        }
    }
}
