/*
 * Runs a native agent server on its own thread inside a sticky foreground service, and starts or
 * stops a separate server service whose outcome comes back as broadcasts. startNodeServer and
 * stopNodeServer launch or stop that service and then block on a shared ConditionVariable until
 * the receiver stores a status code in serverStatusResult and opens it, or until a timeout. The
 * static instance must be set by onCreate before either call works. The same receiver drives the
 * archived log uploader on network, stop and crash events. onDestroy arms a repeating restart
 * alarm, and onCreate cancels it.
 */
package com.sec.pcw.server;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.sec.pcw.R;
import com.sec.pcw.util.Logger;
import com.sec.pcw.service.push.PCloudReceiver;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;

public class SmallAgentServerService extends Service {
	/**
	 * Status codes returned by startNodeServer and stopNodeServer; 1006 means no service instance
	 * exists yet, 1007 means the wait timed out while an asset copy was reported.
	 */
	private static final int NODE_SERVER_STATUS_START = 1000;
	private static final int NODE_SERVER_STATUS_STOP = 1001;
	private static final int NODE_SERVER_STATUS_CRASH = 1002;
	private static final int NODE_SERVER_STATUS_ALREADY_ACTIVE = 1003;
	private static final int NODE_SERVER_STATUS_ALREADY_INACTIVE = 1004;
	private static final int NODE_SERVER_STATUS_TIMEOUT = 1005;
	private static final int NODE_SERVER_STATUS_STARTING = 1007;
	private static final int SMALL_AGENT_SERVER_ERROR = 1006;
	private static final String TAG = SmallAgentServerService.class
			.getSimpleName();
	private static final String ACTION_NETWORK_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	private static final String ACTION_SERVER_START = "com.sec.pcw.server.START";
	private static final String ACTION_SERVER_STOP = "com.sec.pcw.server.STOP";
	private static final String ACTION_SERVER_CRASH = "com.sec.pcw.server.CRASH";
	private static final String ACTION_SERVER_ALREADY_ACTIVE = "com.sec.pcw.server.ACTIVE";
	private static final String ACTION_SERVER_ALREADY_INACTIVE = "com.sec.pcw.server.INACTIVE";
	private static final String ACTION_SERVER_FILE_COPYING = "com.sec.pcw.server.FILE_COPYING";
	private static final String ACTION_SERVER_STARTING = "com.sec.pcw.server.STARTING";
	private static final String ACTION_SAMSUNGACCOUNT_SIGNOUT_COMPLETED = "android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED";
	private static final String ACTION_REGISTRATION_CANCELED = "android.intent.action.REGISTRATION_CANCELED";
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;
	/**
	 * Set in onCreate; the static methods and the static receiver reach the service only through
	 * this reference.
	 */
	private static SmallAgentServerService instance = null;
	private static final Intent INTENT_SERVER_SERVICE = new Intent(
			"com.sec.pcw.server.INodeServerService").setPackage("com.sec.pcw");
	/**
	 * Written by the receiver and read by the blocked start or stop call once the condition opens.
	 */
	private static int serverStatusResult = 0;
	/**
	 * Replaced by a fresh closed condition before each start or stop wait, so an open left by an
	 * earlier broadcast cannot release the new wait.
	 */
	private static ConditionVariable mCondition = new ConditionVariable();
	private static ArchivedLogUploader archivedLogUploader;
	/**
	 * Set by the file-copying broadcast and cleared by the starting broadcast; startNodeServer
	 * uses it to tell a slow start from a timeout.
	 */
	private static boolean file_copying = false;
	static {
		// Provides startSmallAgentServer, which SmallAgentThread calls.
		System.loadLibrary("SmallAgentServer");
	}
	/**
	 * One receiver serves both filters registered in onCreate; status actions record a code and
	 * usually open the condition.
	 */
	private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (ACTION_SERVER_START.equals(intent.getAction())) {
				Logger.error(TAG, "NodeServerService STATUS - "
						+ ACTION_SERVER_START);
				serverStatusResult = NODE_SERVER_STATUS_START;
				try {
					// Binding the port succeeds only if nothing listens on it, so the server
					// service is stopped and started again 2000 ms later, leaving the condition
					// closed so the waiter keeps blocking. If the bind throws, the port is taken,
					// so the server is treated as running and the waiter is released.
					new ServerSocket(16716).close();
					instance.stopService(INTENT_SERVER_SERVICE);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							instance.startService(INTENT_SERVER_SERVICE);
						}
					}, 2000);

				} catch (IOException e) {
					mCondition.open();
					archivedLogUploader.onServerRunning();
				}
			} else if (ACTION_NETWORK_CHANGE.equals(intent.getAction())) {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Only mobile and Wi-Fi are checked; any other connected network type does not
				// schedule an upload.
				NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo infoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if ((info != null && info.isConnected())
						|| (infoWifi != null && infoWifi.isConnected())) {
					Logger.debug(TAG, "network connected"); //$NON-NLS-1$
					archivedLogUploader.schedule();
				}
			} else if ("com.sec.pcw.server.log.UPLOAD_NOW".equals(intent
					.getAction())) {
				archivedLogUploader.uploadNow();
			} else if ("com.sec.pcw.server.log.UPLOAD_PERIOD_CHANGE"
					.equals(intent.getAction())) {
				// Falls back to 360 when the broadcast carries no period extra.
				archivedLogUploader.setPeriod(intent.getIntExtra(
						"period", 360));
			} else if (ACTION_SERVER_STOP.equals(intent.getAction())) {
				Logger.error(TAG, "NodeServerService STATUS - "
						+ ACTION_SERVER_STOP);
				serverStatusResult = NODE_SERVER_STATUS_STOP;
				// Releases stopNodeServer with code 1001.
				mCondition.open();
				archivedLogUploader.schedule();
			} else if (ACTION_SERVER_CRASH.equals(intent.getAction())) {
				Logger.error(TAG, "NodeServerService STATUS - "
						+ ACTION_SERVER_CRASH);
				serverStatusResult = NODE_SERVER_STATUS_CRASH;
				mCondition.open();
				archivedLogUploader.schedule();
			} else if (ACTION_SERVER_ALREADY_ACTIVE.equals(intent.getAction())) {
				Logger.error(TAG, "NodeServerService STATUS - "
						+ ACTION_SERVER_ALREADY_ACTIVE);
				serverStatusResult = NODE_SERVER_STATUS_ALREADY_ACTIVE;
				try {
					// Same port probe and restart as for the start action.
					new ServerSocket(16716).close();
					instance.stopService(INTENT_SERVER_SERVICE);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							instance.startService(INTENT_SERVER_SERVICE);
						}
					}, 2000);

				} catch (IOException e) {
					mCondition.open();
					archivedLogUploader.onServerRunning();
				}
			} else if (ACTION_SERVER_ALREADY_INACTIVE.equals(intent.getAction())) {
				Logger.error(TAG, "NodeServerService STATUS - "
						+ ACTION_SERVER_ALREADY_INACTIVE);
				serverStatusResult = NODE_SERVER_STATUS_ALREADY_INACTIVE;
				mCondition.open();
			} else if(ACTION_SERVER_FILE_COPYING.equals(intent.getAction())) {
                file_copying = true;
                Logger.info(TAG, "NodeServerService is copying assets to run server");
			} else if(ACTION_SERVER_STARTING.equals(intent.getAction())) {
			    if(file_copying) {
                    file_copying = false;
                }
			} else if(ACTION_SAMSUNGACCOUNT_SIGNOUT_COMPLETED.equals(intent.getAction()) || ACTION_REGISTRATION_CANCELED.equals(intent.getAction())) {
			    // Run off the receiver's thread because stopNodeServer blocks up to 20 s, and the
			    // status broadcast that opens its condition is delivered to this same receiver.
			    new Thread() {
	                @Override
	                public void run() {
	                    onSamsungAccountSignout();
	                 }
	            }.start();
			}  else {
				// Reached only for an action that one of the filters lists but no branch handles.
				Logger.error(TAG, "Cannot Happen! Check the Intentfilter!");
				Logger.error(TAG, "Received Action : " + intent.getAction());
			}
		}
	};
	private IntentFilter intentfilter = null;
	/**
	 * Created once; starting it a second time throws, which onCreate and onStartCommand catch and
	 * log.
	 */
	private final SmallAgentThread smallAgentThread = new SmallAgentThread();

	private static int startNodeServer(String prefix) {
		int result = 0;

		// Fresh closed condition so only a status broadcast arriving after this point ends the
		// wait.
		mCondition = new ConditionVariable(false);
		serverStatusResult = 0;
		if (instance != null) {
			instance.startService(INTENT_SERVER_SERVICE);
			// Snapshot taken before the wait. Either the snapshot or the flag after the wait being
			// true gives 1007: a copy reported mid-wait leaves the flag true at timeout, so 1007;
			// no copy reported at all gives 1005.
			boolean isCopying = file_copying;
			// block returns false when 15000 ms pass without an open.
			if(!mCondition.block(15 * 1000)) {                 //timeout 15 secs.
                if(!file_copying && !isCopying) {              //can be server starting state
                    Logger.error(TAG, "serverStatusResult - "
                            + NODE_SERVER_STATUS_TIMEOUT);
                    result = NODE_SERVER_STATUS_TIMEOUT;
                } else {                                       //server is not started after 15 seconds. It's starting state.
                    Logger.error(TAG, "serverStatusResult - "
                            + NODE_SERVER_STATUS_STARTING);
                    result = NODE_SERVER_STATUS_STARTING;
                }
            } else {                                           //appropriate result is comming...
                Logger.error(TAG, "serverStatusResult - " + serverStatusResult);
                // For example a start broadcast while the port is already bound opens the
                // condition with 1000.
                result = serverStatusResult;
            }
		} else {
			// No service instance, so nothing can be started.
			result = SMALL_AGENT_SERVER_ERROR;
		}

		return result;
	}

	private static int stopNodeServer(String prefix) {
		Logger.error(TAG, "stopNodeServer");
		serverStatusResult = 0;
		if (instance == null) {
			Logger.error(TAG, "SmallAgentServerService instance is null");
			serverStatusResult = SMALL_AGENT_SERVER_ERROR;
		} else if (isAliveServer()) {
			mCondition = new ConditionVariable(false);
			instance.stopService(INTENT_SERVER_SERVICE);
			// On time the value is whatever the receiver stored, such as 1001 for stop or 1002 for
			// crash; after 20000 ms it becomes 1005.
			if (!mCondition.block(20 * 1000)) { // 20 secs.
				serverStatusResult = NODE_SERVER_STATUS_TIMEOUT;
			}
		} else {
			serverStatusResult = NODE_SERVER_STATUS_ALREADY_INACTIVE;
		}

		Logger.error(TAG, "serverStatusResult - " + serverStatusResult);
		return serverStatusResult;
	}

	/**
	 * Scans the running app processes for the server process name; needs instance to be non-null.
	 */
	private static boolean isAliveServer() {
		boolean alive = false;
		ActivityManager am = (ActivityManager) instance
				.getApplicationContext().getSystemService(
						Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
		for (int i = 0; i < procs.size(); i++) {
			String processName = procs.get(i).processName;
			if (processName.equals("com.sec.pcw:Server")) {
				alive = true;
				break;
			}
		}

		return alive;
	}

	/**
	 * Filled by reflection in onCreate and left null when lookup fails, which turns the compat
	 * calls into no-ops.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	private static final Class[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };
	private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };

	private NotificationManager mNM;
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Invokes startForeground through the looked-up method, reusing the argument array; invocation
	 * failures are logged and ignored.
	 */
	void startForegroundCompat(int id, Notification notification) {
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				Logger.warn(TAG, "Unable to invoke startForeground");
			} catch (IllegalAccessException e) {
				Logger.warn(TAG, "Unable to invoke startForeground");
			}
		}
	}

	void stopForegroundCompat(int id) {
		if (mStopForeground != null) {
			// TRUE asks stopForeground to remove the notification as well.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				Logger.exception("MyApp", "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				Logger.exception("MyApp", "Unable to invoke stopForeground", e);
			}
		}
	}

	@Override
    public void onCreate() {
		Logger.error(TAG, "onCreate");
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			// getMethod finds public methods inherited from Service, so the lookup resolves
			// against the platform class.
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			mStartForeground = mStopForeground = null;
		}

		// Uses the string resource id as the notification id, with an empty Notification.
		startForegroundCompat(R.string.server_service_started, new Notification());
		// The service exists again, so any restart alarm armed by an earlier onDestroy is
		// cancelled.
		unregistRestartAlarm();

		// Set before the receiver is registered so handlers can reach the service.
		instance = this;
		intentfilter = new IntentFilter();
		intentfilter.addAction(ACTION_SERVER_START);
		intentfilter.addAction(ACTION_SERVER_STOP);
		intentfilter.addAction(ACTION_SERVER_CRASH);
		intentfilter.addAction(ACTION_SERVER_ALREADY_ACTIVE);
		intentfilter.addAction(ACTION_SERVER_ALREADY_INACTIVE);
		intentfilter.addAction(ACTION_SERVER_FILE_COPYING);
		intentfilter.addAction(ACTION_SERVER_STARTING);
		intentfilter.addAction("com.sec.pcw.server.log.UPLOAD_NOW");
		intentfilter.addAction("com.sec.pcw.server.log.UPLOAD_PERIOD_CHANGE");
		// the server's and the log uploader's actions come from this app alone; the rest from Android and the account app
		registerReceiver(mReceiver, intentfilter, "com.sec.pcw.permission.SERVER", null);
		IntentFilter outsideFilter = new IntentFilter(ACTION_NETWORK_CHANGE);
		outsideFilter.addAction(ACTION_SAMSUNGACCOUNT_SIGNOUT_COMPLETED);
		outsideFilter.addAction(ACTION_REGISTRATION_CANCELED);
		// Registered without a permission, so system and account broadcasts can reach it.
		registerReceiver(mReceiver, outsideFilter);

		// Shared through the static field with the receiver and the lifecycle methods.
		archivedLogUploader = new ArchivedLogUploader(getApplicationContext());
		try {
			smallAgentThread.start();
		} catch (Exception e) {
			Logger.warn(TAG, "SmallAgent Server Already Started!");
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.error(TAG, "onStartCommand");

		// Each start command reschedules log uploads.
		archivedLogUploader.schedule();
		// onCreate already started the thread for the first command; later commands retry, which
		// throws and is logged while the thread has already been started.
		if (startId != 1) {
			try {
				smallAgentThread.start();
			} catch (Exception e) {
				Logger.warn(TAG, "SmallAgent Server Already Started!");
			}
		}
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
    public void onDestroy() {
		Logger.error(TAG, "onDestroy");
		archivedLogUploader.stop();
		// Must match the receiver registered in onCreate; the restart alarm is armed next so a
		// killed service comes back.
		unregisterReceiver(mReceiver);
		/* need to re-start service if memory killed */
		registRestartAlarm();

		super.onDestroy();
	}

	/*
	 * Used for IPC communication
	 */
	@Override
    public IBinder onBind(Intent intent) {
		// Not bindable; used only as a started service.
		return null;
	}

	private final class SmallAgentThread extends Thread {
		@Override
		public final void run() {
			setName("SmallAgentThread");
			// Runs the native server on this thread rather than on the main thread.
			startSmallAgentServer();
		}
	}

	private static native int startSmallAgentServer();

	/**
	 * Fires a broadcast to PCloudReceiver every 10000 ms, starting 10000 ms from now, on the
	 * elapsed-time clock with wakeup.
	 */
	public void registRestartAlarm() {
		Logger.debug(TAG, "[registerRestartAlarm]");

		Intent intent = new Intent(this, PCloudReceiver.class);
		intent.setAction("com.sec.pcw.RESTART_SMALL_AGENT");
		// Request code 0 with this action and component gives the same PendingIntent that
		// unregistRestartAlarm builds, so it can cancel this alarm.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		long firstTime = SystemClock.elapsedRealtime();
		firstTime += 10000L;

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				firstTime,
				10000L, // 10 seconds
				sender);
	}

	public void unregistRestartAlarm() {
		Logger.debug(TAG, "[unregistRestartAlarm]");

		Intent intent = new Intent(this, PCloudReceiver.class);
		intent.setAction("com.sec.pcw.RESTART_SMALL_AGENT");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Cancels by matching an equal PendingIntent, so the action and target class must stay
		// identical to registRestartAlarm.
		am.cancel(sender);
	}

	private static void onSamsungAccountSignout(){
        Logger.error(TAG, "Samsung account singed out - stop node server");

        // Runs on the worker thread started by the receiver, so blocking here does not hold up
        // broadcast delivery.
        stopNodeServer("");
    }
}
