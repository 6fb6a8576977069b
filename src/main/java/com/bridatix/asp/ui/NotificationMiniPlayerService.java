package com.bridatix.asp.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the mini player notification shows (NotificationMiniPlayer starts it in showPlayer
 * and stops it in hidePlayer), so that the process playing in the background keeps a started
 * service and is not dropped like an idle background process.
 */
public class NotificationMiniPlayerService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
