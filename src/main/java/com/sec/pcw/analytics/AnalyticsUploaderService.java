/*
 * Uploads analytics logs to a regional server and keeps a repeating alarm that restarts itself
 * through AnalyticsAlarmReceiver. onCreate resolves the upload URL and builds a PendingIntent
 * aimed at the receiver. Each start then runs onStartCommand, which arms an inexact repeating
 * alarm at the configured period when auto-upload is on, or cancels it otherwise. IntentService
 * then hands the intent to onHandleIntent on a worker thread, which uploads only when
 * AnalyticsUploaderSetting allows it. Alarm, receiver and service thus form a loop whose timing
 * and gating come from those settings.
 */
package com.sec.pcw.analytics;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.bridatix.asp.util.RemoteLogger;
import com.sec.pcw.service.utility.UtilityPlugin;
import com.sec.pcw.util.Log;

public class AnalyticsUploaderService extends IntentService
{
	private static final String TAG = "mfl_" + AnalyticsUploaderService.class.getSimpleName();

	private Context context;
	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;
	public static final int DEFAULT_PERIOD = 6 * 60; // 6 * 60 min
	public static long LAST_UPLOAD_TIME = -1L;
	private String analyticsServerURL;
	private final String SERVER_ADDRESS_FORMAT = "https://%s/upload";
	
	AnalyticsUploaderSetting settings;

	public AnalyticsUploaderService()
	{
		super("AnalyticsUploaderService");
	}

	public AnalyticsUploaderService(String name)
	{
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		uploadAnalyticsLogs();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		int updateFreq = settings.getAutoUploadPeriod();
		// The period is stored in minutes and converted here to milliseconds; the 720-minute
		// default becomes 43,200,000 ms, which still fits in an int.
		updateFreq = updateFreq * 60 * 1000;
		
		if (settings.isUploadSettingEnabled()) {
			int alarmType = AlarmManager.ELAPSED_REALTIME;
			// The first firing comes one full period from now on the elapsed-time clock, which
			// does not wake a sleeping device.
			long timeToRefresh = SystemClock.elapsedRealtime() + updateFreq;
			alarmManager.setInexactRepeating(alarmType, timeToRefresh,
					updateFreq, alarmIntent);
		} else {
			alarmManager.cancel(alarmIntent);
		}
        // The superclass call queues the intent for onHandleIntent; without it no upload would
        // run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        context = getApplicationContext();
        settings = AnalyticsUploaderSetting.getInstance();
        analyticsServerURL = getServerUrl();
        Log.i(TAG, "Server URL : " + analyticsServerURL);

        // Get the AlarmManager Service
        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Create an Intent to broadcast to the AnalyticsAlarmReceiver
        Intent intentToFire = new Intent(getApplicationContext(), AnalyticsAlarmReceiver.class);
        // Create a PendingIntent that holds the broadcast Intent
        alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);
    }
    
    public void uploadAnalyticsLogs() {
    	RemoteLogger uploader = new RemoteLogger(context, analyticsServerURL, AnalyticsUploaderSetting.getInstance().getLogPath(), AnalyticsUploaderSetting.LOG_NAME);
		if (settings.isUploadEnabled()) {
			uploader.uploadLogs();
		}
    }
    
    /**
	 * Provide the upload URL on the bss host of the access region
	 * 
	 * @return serverURL
	 */
	private String getServerUrl() {
		String region = UtilityPlugin.getAccessRegion(context);
		String domainURL = UtilityPlugin.getAccessUrl("bss", region);
        return String.format(SERVER_ADDRESS_FORMAT, domainURL);
	}
}
