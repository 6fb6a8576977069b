package com.bridatix.asp.sync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Tells the app that place names of this device's media were looked up (local broadcast
 * BROADCAST_LOCATION_UPDATED), so that location views reload.
 */
public class LocationUpdateNotifier {

    public static final String BROADCAST_LOCATION_UPDATED = LocationUpdateNotifier.class.getName() + ".BROADCAST_LOCATION_UPDATED";

    private final Context context;

    public LocationUpdateNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public void notifyLocationUpdated() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_LOCATION_UPDATED));
    }
}
