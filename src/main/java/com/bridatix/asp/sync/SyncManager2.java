package com.bridatix.asp.sync;

import android.content.Context;
import android.content.Intent;

import com.bridatix.asp.ServiceLocator;

/**
 * The sync run by ServerService: before this device's web server answers peers, the local device
 * sync is asked to bring the provider up to date with the device's media.
 */
public class SyncManager2 extends SingleThreadedSyncManager {

    public SyncManager2(final Context context) {
    }

    @Override
    public void start(final Intent intent) {
        super.start(intent);
        ServiceLocator.bind(this, SyncManager2.class);
    }

    @Override
    protected void doSync(final Intent intent) {
        final LocalSyncTrigger trigger = ServiceLocator.get(LocalSyncTrigger.class);
        if (trigger != null) {
            trigger.startLocalDeviceSync(new Intent(LocalSyncTrigger.ACTION_LOCAL_DEVICE_SYNC));
        }
    }
}
