package com.bridatix.asp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bridatix.asp.datamodel.DataModel;

import org.robolectric.Robolectric;

/**
 * What Android does after the app's start: it runs the media service the app started, whose sync
 * writes this phone's own device row (the data model's local device).
 */
public final class StartedServices {
    private StartedServices() {
    }

    public static void runMediaSync() throws InterruptedException {
        Robolectric.buildService(ContentAggregatorService.class).create();
        for (int i = 0; i < 100; i++) {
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
