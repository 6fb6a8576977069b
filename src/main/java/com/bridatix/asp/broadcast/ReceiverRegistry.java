package com.bridatix.asp.broadcast;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.sync.LocalSyncTrigger;

/**
 * The system broadcast receiver of ContentAggregatorService: when external storage is mounted,
 * removed or rescanned, this device's media changed, so a local device sync is requested. It acts
 * only while a service is attached.
 */
public class ReceiverRegistry {

    private static final ReceiverRegistry INSTANCE = new ReceiverRegistry();

    private Service service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final LocalSyncTrigger trigger = ServiceLocator.get(LocalSyncTrigger.class);
            if (service != null && trigger != null) {
                trigger.startLocalDeviceSync(new Intent(LocalSyncTrigger.ACTION_LOCAL_DEVICE_SYNC));
            }
        }
    };

    public static ReceiverRegistry getInstance() {
        return INSTANCE;
    }

    public static IntentFilter getIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addDataScheme("file");
        return filter;
    }

    public synchronized void attach(Service service) {
        this.service = service;
    }

    public synchronized void detach() {
        this.service = null;
    }

    public BroadcastReceiver getReceiver() {
        return receiver;
    }
}
