package com.bridatix.asp.checks;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

/**
 * Checks the registered devices: asks the platform to refresh the state of every device other
 * than this one, so that their rows (online state, capacity) are current.
 */
public class DeviceCheckManager {

    public static void checkDevices() {
        final Context context = ServiceLocator.get(ASPApplication.class);
        for (IDevice device : DataModel.getInstance().getDevices()) {
            if (device.isLocalDevice()) {
                continue;
            }
            final Bundle arg = new Bundle();
            arg.putLong("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_DEVICE_ID",
                    device.getId());
            context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI,
                    "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.RequestNetworkRefresh.NAME", null, arg);
        }
    }
}
