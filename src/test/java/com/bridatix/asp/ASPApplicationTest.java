/*
 * Checks that the app's start runs through: the data model and the transfer manager are registered
 * in the ServiceLocator, the app itself is registered, and the start has queued an explicit start
 * of the aggregator service.
 */
package com.bridatix.asp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.filetransfer.FileTransferManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ASPApplicationTest {

    @Test
    public void startRunsToItsEnd() {
        ASPApplication app = TestHost.app();

        assertNotNull(ServiceLocator.get(DataModel.class));
        assertNotNull(ServiceLocator.get(FileTransferManager.class));
        // This is the by-name lookup that DeviceUtil and DeviceUtils use to get their Context.
        assertEquals(app, ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication"));
        boolean aggregatorStarted = false;
        // Drains every queued start; any one naming the aggregator class sets the flag.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
            aggregatorStarted |= started.getComponent() != null
                    && ContentAggregatorService.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue("the start ends by starting the aggregator", aggregatorStarted);
    }
}
