package com.bridatix.asp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkStorageUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Receives the storage sign-in requests of the sign-in screens (CLOUD_SIGNIN with the id of the
 * web storage device holding the credentials) and hands them to the platform, which signs in with
 * the storage service. When the device's row turns signed in, CLOUD_AUTHENTICATION_SUCCESS is sent
 * for it.
 */
public class CloudSignInReceiver extends BroadcastReceiver {

    private final Set<Integer> pendingDeviceIds = new HashSet<Integer>();

    public static void register(final LocalBroadcastManager broadcaster) {
        final IntentFilter filter = new IntentFilter("com.bridatix.asp.sync.CLOUD_SIGNIN");
        filter.addAction("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
        broadcaster.registerReceiver(new CloudSignInReceiver(), filter);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final int deviceId = intent.getIntExtra("DEVICE_ID_EXTRA_KEY", IDevice.INVALID_DEVICE_ID);
        if ("com.bridatix.asp.sync.CLOUD_SIGNIN".equals(intent.getAction())) {
            pendingDeviceIds.add(deviceId);
            SlinkStorageUtils.getInstance(context).signInToStorageService(deviceId);
        } else if (pendingDeviceIds.contains(deviceId)) {
            final IDevice device = DataModel.getInstance().getDeviceById(deviceId);
            if (device != null && device.isWebStorageSignedIn()) {
                pendingDeviceIds.remove(deviceId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS").putExtra("DEVICE_ID_EXTRA_KEY", deviceId));
            }
        }
    }
}
