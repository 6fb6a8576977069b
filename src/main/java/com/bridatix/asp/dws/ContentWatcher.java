package com.bridatix.asp.dws;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.sync.LocalSyncTrigger;

/**
 * Watches Android's MediaStore and asks for a local device sync when this device's media change.
 * One observer serves the process, however often the aggregator service is created.
 */
public class ContentWatcher {

    private static ContentObserver observer;

    public ContentWatcher() {
        synchronized (ContentWatcher.class) {
            if (observer != null) {
                return;
            }
            // One request object for all changes, so that a burst of changes queues one sync.
            final Intent request = new Intent(LocalSyncTrigger.ACTION_LOCAL_DEVICE_SYNC);
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    LocalSyncTrigger trigger = ServiceLocator.get(LocalSyncTrigger.class);
                    if (trigger != null) {
                        trigger.startLocalDeviceSync(request);
                    }
                }
            };
            ServiceLocator.get(ASPApplication.class).getContentResolver().registerContentObserver(
                    Uri.parse("content://" + MediaStore.AUTHORITY + "/external"), true, observer);
        }
    }
}
