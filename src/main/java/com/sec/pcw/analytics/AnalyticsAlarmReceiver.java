/*
 * Receives the repeating alarm broadcast that AnalyticsUploaderService arms and starts that
 * service again, so each alarm leads to an upload attempt.
 */
package com.sec.pcw.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.pcw.util.Log;

public class AnalyticsAlarmReceiver extends BroadcastReceiver
{
	private static final String TAG = "mfl_" + AnalyticsAlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Start the uploader service on each alarm
		Log.d(TAG, "Enter onReceive()");
		Intent service = new Intent(context, AnalyticsUploaderService.class);
		// Each start also runs the service's onStartCommand, which re-arms or cancels the alarm
		// from the current settings.
		context.startService(service);
	}
}
