/*
 * Robolectric test of SaveToActivity. With the local device set to external storage, a click on
 * the internal-memory option switches the model's flag to internal and marks that view activated,
 * while the external option stays disabled.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The save location screen stores where received files go and shows it. */
@RunWith(RobolectricTestRunner.class)
public class SaveToActivityTest {

    @Test
    public void theChosenLocationIsKept() throws Exception {
        StartedServices.runMediaSync();
        IDevice phone = DataModel.getInstance().getLocalDevice();
        // Starting from false means the true read after the click can only come from the click.
        phone.setUseInternalStorage(false);

        SaveToActivity saveTo = Robolectric.buildActivity(SaveToActivity.class).setup().get();
        saveTo.findViewById(R.id.internal_mem).performClick();

        assertTrue(DataModel.getInstance().getLocalDevice().getUseInternalStorage());
        assertTrue(saveTo.findViewById(R.id.internal_mem).isActivated());
        // this phone has no SD card: it can't be chosen
        assertFalse(saveTo.findViewById(R.id.external_mem).isEnabled());
    }
}
