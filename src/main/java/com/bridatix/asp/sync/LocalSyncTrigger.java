package com.bridatix.asp.sync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks the local device sync (SyncManager3, run by ContentAggregatorService) to run again. The
 * request goes out as a local broadcast; while the aggregator is not running nothing listens, and
 * its next start syncs anyway.
 */
public class LocalSyncTrigger {

    /** The action of a plain request; other actions (e.g. ASPApplication.ACTION_LOCATION_DATA_UPDATED) say why. */
    public static final String ACTION_LOCAL_DEVICE_SYNC = LocalSyncTrigger.class.getName() + ".ACTION_LOCAL_DEVICE_SYNC";

    private final Context context;

    public LocalSyncTrigger(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startLocalDeviceSync(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
