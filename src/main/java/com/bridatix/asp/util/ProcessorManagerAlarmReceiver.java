/*
 * Forwards each alarm broadcast to the ProcessorManager instance for the receiving context by
 * calling onAlarm.
 */
package com.bridatix.asp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProcessorManagerAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ProcessorManager.getInstance(context).onAlarm();
    }
}
