/*
 * Holds the analytics upload preferences (auto-upload status, Wi-Fi-only flag, log permission and
 * upload period in minutes), loaded from multi-process SharedPreferences and cached in fields.
 * Setters persist with a synchronous commit and, except setLogAllow, start
 * AnalyticsUploaderService so its onStartCommand re-arms or cancels the alarm; the status and
 * boolean setters do neither when the value is unchanged. isUploadEnabled combines the cached
 * status and Wi-Fi-only flag with live connectivity checks. getLogPath gives the directory the
 * uploader reads logs from.
 */
package com.sec.pcw.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bridatix.asp.ServiceLocator;
import com.sec.pcw.util.Log;

public class AnalyticsUploaderSetting
{
	private static final String TAG = "mfl_" + AnalyticsUploaderSetting.class.getSimpleName();
	public static final String PREF_NAME= "AnalyticsUploaderSetting";

	private static final String KEY_UPLOAD = "upload";
	private static final String KEY_WIFIONLY = "wifionly";
	private static final String KEY_LOGALLOW = "logallow";
	public static final String UPDATE_PERIOD = "period";
	public static final String INTENT_KEY_COMMAND = "command";
	public static final int INTENT_COMMAND_SETTING_CHANGED = 1;

	public static final String LOG_DIR = "/Analytics/";
	public static final String LOG_EXTENTION = ".log";
	public static final String LOG_NAME = "statistics";
	public static final int AUTOUPLOAD_DEFAULT_PERIOD = 12 * 60;
	
	public static final int AUTOUPLOAD_OFF = -1;
	public static final int AUTOUPLOAD_ON = 0;

	private final Context mContext;
	private SharedPreferences mPref;
	private boolean mWifiOnly;
	private boolean mLogAllow;
	private int mAutoUploadStatus;
	private int mAutoUploadPeriod;
	ConnectivityManager mConnectivity;

	public static AnalyticsUploaderSetting getInstance()
	{
		return ServiceLocator.get(AnalyticsUploaderSetting.class);
	}

	/**
	 * Building the instance also starts the service once, so the alarm is armed from stored
	 * settings as soon as this object exists.
	 */
	public AnalyticsUploaderSetting(Context context)
	{
		mContext = context;
		init(mContext);
		sendSettingsChangedIntent();
	}

	public void reloadSetting(Context context)
	{
		init(context);
	}

	private void init(Context context)
	{
		// MODE_MULTI_PROCESS makes the framework re-check the file on each getSharedPreferences
		// call, so reloadSetting can pick up values written by another process.
		mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);

		// With nothing stored, the defaults are Wi-Fi-only, logging allowed, auto-upload on and a
		// 720-minute period.
		mWifiOnly = mPref.getBoolean(KEY_WIFIONLY, true);
		mLogAllow = mPref.getBoolean(KEY_LOGALLOW, true);
		mAutoUploadStatus = mPref.getInt(KEY_UPLOAD, AUTOUPLOAD_ON);
		// The period is kept as a string; a stored value that is not an integer makes parseInt
		// throw NumberFormatException out of init and so out of the constructor.
		mAutoUploadPeriod = Integer.parseInt(mPref.getString(UPDATE_PERIOD,
				Integer.toString(AUTOUPLOAD_DEFAULT_PERIOD)));
		mConnectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void setAutoUploadPeriod(int period)
	{
		// Unlike the other setters, this one writes and notifies even when the period is
		// unchanged.
		mAutoUploadPeriod = period;
		SharedPreferences.Editor editor = mPref.edit();
		// stored as a string, as init() reads it back with getString
		editor.putString(UPDATE_PERIOD, Integer.toString(period));
		editor.commit();
		sendSettingsChangedIntent();
	}

	public boolean setAutoUploadStatus(int newStatus)
	{
		// Returns true only when the status changed and was saved. Only AUTOUPLOAD_ON (0) counts
		// as enabled, so AUTOUPLOAD_OFF (-1) or any other value disables upload.
		if (mAutoUploadStatus != newStatus)
		{
			mAutoUploadStatus = newStatus;
			SharedPreferences.Editor editor = mPref.edit();
			editor.putInt(KEY_UPLOAD, newStatus);
			editor.commit();
			sendSettingsChangedIntent();
			return true;
		}
		return false;
	}

	public boolean setWifiOnly(boolean wifiOnly)
	{
		if (mWifiOnly != wifiOnly)
		{
			mWifiOnly = wifiOnly;
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean(KEY_WIFIONLY, wifiOnly);
			editor.commit();
			sendSettingsChangedIntent();
			return true;
		}
		return false;
	}

	public boolean setLogAllow(boolean logAllow)
	{
		if (mLogAllow != logAllow)
		{
			mLogAllow = logAllow;
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean(KEY_LOGALLOW, logAllow);
			editor.commit();
			// not sending changed intent for mLogAllow
			return true;
		}
		return false;
	}

	public boolean isWifiDataConnectionOn()
	{
		boolean isWifiOn = false;
		// Any failure, including a null mConnectivity, is logged and reported as not connected.
		try
		{
			NetworkInfo ni = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if ((ni != null) && ni.isConnected())
			{
				isWifiOn = true;
			}
		}
		catch (Exception e)
		{
			com.sec.pcw.util.Log.e(TAG, "::isWifiDataConnectionOn:", e);
		}
		return isWifiOn;
	}

	public boolean isMobileDataConnectionOn()
	{
		boolean isMobileDataOn = false;
		try
		{
			NetworkInfo ni = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if ((ni != null) && ni.isConnected())
			{
				isMobileDataOn = true;
			}
		}
		catch (Exception e)
		{
			com.sec.pcw.util.Log.e(TAG, "::isMobileDataConnectionOn:", e);
		}
		return isMobileDataOn;
	}

	public int getAutoUploadSetting()
	{
		return mAutoUploadStatus;
	}

	public boolean isUploadSettingEnabled()
	{
		return mAutoUploadStatus == AUTOUPLOAD_ON;
	}

	public boolean isUploadEnabled()
	{
		boolean isAutoUploadOn = mAutoUploadStatus == AUTOUPLOAD_ON;
		// Wi-Fi-only with Wi-Fi down gives false even when mobile data is up. When not Wi-Fi-only,
		// either network is enough. In both cases the status must be AUTOUPLOAD_ON.
		boolean isValidWifi = mWifiOnly ? isWifiDataConnectionOn() : false;
		boolean isValivMobileData = !mWifiOnly ? (isMobileDataConnectionOn() || isWifiDataConnectionOn()) : false;
		return isAutoUploadOn && (isValidWifi || isValivMobileData);
	}

	public boolean isWifiOnly()
	{
		return mWifiOnly;
	}

	public boolean isLogAllowed()
	{
		return mLogAllow;
	}

	public int getAutoUploadPeriod()
	{
		return mAutoUploadPeriod;
	}

	public String getLogPath()
	{
		// Appends /Analytics/ to the app's internal files directory, so the returned path ends
		// with a slash.
		String filePath = mContext.getFilesDir().getAbsolutePath();
		StringBuilder path = new StringBuilder();
		path.append(filePath);
		path.append(LOG_DIR);
		com.sec.pcw.util.Log.v(TAG, "::getLogPath filePath:" + path.toString());
		return path.toString();
	}

	/**
	 * Targets the service by explicit package and class name. onStartCommand does not read the
	 * extra and re-reads the settings on every start, so every settings change both re-arms the
	 * alarm and triggers an upload attempt.
	 */
	private void sendSettingsChangedIntent()
	{
		com.sec.pcw.util.Log.d(TAG, "::sendSettingsChangedIntent Starting AnalyticsUploaderService");
		Intent uploadIntent = new Intent();
		uploadIntent.setClassName("com.sec.pcw", "com.sec.pcw.analytics.AnalyticsUploaderService");
		uploadIntent.putExtra(INTENT_KEY_COMMAND, INTENT_COMMAND_SETTING_CHANGED);
		mContext.startService(uploadIntent);
	}
}
