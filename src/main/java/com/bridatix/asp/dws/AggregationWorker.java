/*
 * Keeps a process-wide map from each web storage device's id to its running
 * CloudStorageSyncManager, in step with the data model's device list. The first instance registers
 * one local broadcast receiver for device list changes. Every new instance and every such
 * broadcast then reconciles the map: new devices get a manager that is started at once, and
 * devices no longer listed have theirs stopped and removed. Synchronizing on the static map guards
 * both the one-time registration and each reconciliation.
 */
package com.bridatix.asp.dws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.sync.CloudStorageSyncManager;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

import java.util.HashMap;
import java.util.Map;

/**
 * Brings the content of the registered cloud storages into the provider: keeps one
 * CloudStorageSyncManager running per web storage device, following the device list.
 */
public class AggregationWorker {

    /**
     * Keyed by device id and shared by all instances; it is only touched while synchronized on
     * itself.
     */
    private static final Map<Integer, CloudStorageSyncManager> cloudSyncs = new HashMap<Integer, CloudStorageSyncManager>();

    private static BroadcastReceiver deviceListReceiver;

    public AggregationWorker() {
        synchronized (cloudSyncs) {
            // Registered once per process, so creating more workers does not multiply the
            // broadcasts that are handled.
            if (deviceListReceiver == null) {
                deviceListReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        updateCloudSyncs();
                    }
                };
                ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(deviceListReceiver,
                        new IntentFilter(IDataModel.BROADCAST_DEVICE_LIST_CHANGE));
            }
        }
        updateCloudSyncs();
    }

    private static void updateCloudSyncs() {
        final Context context = ServiceLocator.get(ASPApplication.class);
        synchronized (cloudSyncs) {
            // Starts as a copy of the running managers, and each device still listed is removed
            // from it, so what remains belongs to devices that left. E.g. with {3,7} running and
            // {7,9} listed, 9 gets a new manager, while 3 stays in previous and is stopped.
            final Map<Integer, CloudStorageSyncManager> previous = new HashMap<Integer, CloudStorageSyncManager>(cloudSyncs);
            for (IDevice device : DataModel.getInstance().getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE)) {
                if (previous.remove(device.getId()) == null) {
                    final CloudStorageSyncManager manager = new CloudStorageSyncManager((Device) device, context);
                    cloudSyncs.put(device.getId(), manager);
                    manager.start(new Intent());
                }
            }
            // Devices that left the list stop syncing.
            for (Map.Entry<Integer, CloudStorageSyncManager> gone : previous.entrySet()) {
                cloudSyncs.remove(gone.getKey());
                gone.getValue().stop(null);
            }
        }
    }
}
