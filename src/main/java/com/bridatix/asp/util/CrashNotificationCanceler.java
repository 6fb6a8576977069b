/*
 * Installs itself as the process-wide default uncaught-exception handler. On any uncaught
 * throwable it logs a warning, cancels every notification through the given NotificationManager,
 * then passes the throwable on to whichever default handler was set before register() ran.
 */
package com.bridatix.asp.util;

import android.app.NotificationManager;

import com.sec.pcw.util.Log;

public class CrashNotificationCanceler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "mfl_CrashNotificationCanceler";
	private final NotificationManager notificationManager;
	private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;

	public CrashNotificationCanceler(NotificationManager notificationManager) {
		this.notificationManager = notificationManager;
	}

	public void register() {
		// The previous handler is captured before replacing it so the normal crash handling still
		// runs afterwards; call register() only once, since a second call would capture this
		// instance as the previous handler.
		defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.w(TAG, "Cancelling notifications due to crash", ex);
		notificationManager.cancelAll();
		if(defaultUncaughtExceptionHandler != null) {
			defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
		}
	}
}
