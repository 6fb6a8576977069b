package com.bridatix.asp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.sync.SingleThreadedSyncManager;
import com.bridatix.asp.sync.SyncManager3;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/**
 * What Android does after the app's start: it runs the media service the app started, whose sync
 * writes this phone's own device row (the data model's local device).
 */
public final class StartedServices {
    private StartedServices() {
    }

    public static void runMediaSync() throws Exception {
        Robolectric.buildService(ContentAggregatorService.class).create();
        // the first sync pass runs to its end (it also drops rows the phone's MediaStore lacks)
        SyncManager3 sync = ServiceLocator.get(SyncManager3.class);
        if (sync != null) {
            Field handler = SingleThreadedSyncManager.class.getDeclaredField("handler");
            handler.setAccessible(true);
            shadowOf(((Handler) handler.get(sync)).getLooper()).idle();
        }
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                DataModel.getInstance().getLocalDevice();
                return;
            } catch (IllegalStateException notYet) {
                Thread.sleep(50);
            }
        }
    }
}
