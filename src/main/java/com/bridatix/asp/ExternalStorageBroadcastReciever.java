package com.bridatix.asp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.util.MUMUtils;

/**
 * Relays a media state change to in-process listeners as a local broadcast, only when
 * MUMUtils.isOwnner is true. The incoming intent's extras are not passed on.
 */
public class ExternalStorageBroadcastReciever extends BroadcastReceiver {
    private final String logTag = "mfl_" + ExternalStorageBroadcastReciever.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {

        if (MUMUtils.isOwnner(context)) {
            Intent broadcastIntent = new Intent("com.bridatix.asp.ExternalStorageBroadcastReciever.BROADCAST_MEDIA_STATE_CHANGE");
            LocalBroadcastManager broadcastManager = ServiceLocator.get(LocalBroadcastManager.class);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
