package com.bridatix.asp.util;

import android.content.Context;

import com.sec.pcw.util.Log;

/**
 * Receives the alarms of ProcessorManagerAlarmReceiver. No part of the app schedules that alarm
 * or defines work for it, so an alarm is only logged.
 */
public class ProcessorManager {
    private static final String TAG = "mfl_ProcessorManager";

    private static ProcessorManager instance;

    private ProcessorManager() {
    }

    public static synchronized ProcessorManager getInstance(final Context context) {
        if (instance == null) {
            instance = new ProcessorManager();
        }
        return instance;
    }

    public void onAlarm() {
        Log.i(TAG, "onAlarm: no processor to run");
    }
}
