/*
 * Adds live reaction to device-priority changes to a single-media-type adapter. initContext
 * registers a receiver with the app-local broadcast manager for the device-priority-changed
 * action. Each such broadcast posts a data-set-changed message, so the list is rebuilt against the
 * new priorities. destroy must run to unregister the receiver and drop the stored context.
 * Filtered copies are built through instantiateNewContentAdapter and keep the same id field names
 * and types.
 */
package com.bridatix.asp.common.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;


public class DevicePriorityListeningContentAdapter extends SingleMediaTypeContentAdapter {
    private DevicePriorityBroadcastReceiver mDevicePresenceReceiver = null;
    private Context mContext = null;

    public DevicePriorityListeningContentAdapter() {
        super();
    }

    public DevicePriorityListeningContentAdapter(String[] idFieldNames, int[] idFieldTypes) {
        super(idFieldNames, idFieldTypes);
    }

    @Override
    public void initContext(Context context) {
        super.initContext(context);

        // The application context is kept, not the one passed in, and destroy uses it to reach the
        // same LocalBroadcastManager instance it registered with.
        mContext = context.getApplicationContext();

        // Each initContext call replaces the receiver, unregistering the earlier one. The field
        // keeps the latest one for destroy to unregister.
        if (mDevicePresenceReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDevicePresenceReceiver);
        }
        mDevicePresenceReceiver = new DevicePriorityBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bridatix.asp.DataModel.BROADCAST_DEVICE_PRIORITY_CHANGED");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDevicePresenceReceiver, filter);
    }

    @Override
    public synchronized void destroy() {
        if (mDevicePresenceReceiver != null) {
            // The receiver is unregistered before super.destroy and the context is cleared
            // afterwards, so a second destroy finds a null receiver and skips the unregister.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDevicePresenceReceiver);
            mDevicePresenceReceiver = null;
        }
        mContext = null;
        super.destroy();
    }

    @Override
    protected ContentResolverContentAdapter<MultiColumnContentId> instantiateNewContentAdapter() {
        // Copies of the id field names and types are passed, so the new adapter's id layout
        // matches this one without sharing the arrays.
        return new DevicePriorityListeningContentAdapter(getIdFieldNamesCopy(), getIdTypesCopy());
    }

    private class DevicePriorityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Regenerate the list based on the new priorities of the devices
            postDataSetChangedMessage();
        }
    }
}
