/*
 * Forwards each received broadcast to AutoUploadService and copies the retry and cancel button
 * flags from the broadcast extras into the service intent.
 */
package com.bridatix.asp.autoupload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoUploadBroadcastReceiver extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger(AutoUploadBroadcastReceiver.class);

	@Override
	public void onReceive( final Context context, final Intent intent ) {
		logger.debug("onReceived {}", intent);

		boolean pressedRetryButton = false;
		boolean pressCancelButton = false;

		// A broadcast without extras leaves both flags false.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			pressedRetryButton = extras.getBoolean("pressedRetryButton", false);
			pressCancelButton = extras.getBoolean("pressedCancelButton", false);
		}

		// Both flags are always put, so the service receives explicit values rather than missing
		// extras. The application context keeps the service intent free of the receiver's context.
		final Intent serviceIntent = new Intent(context.getApplicationContext(), AutoUploadService.class);
		serviceIntent.putExtra("pressedRetryButton", pressedRetryButton);
		serviceIntent.putExtra("pressedCancelButton", pressCancelButton);
		context.startService(serviceIntent);
	}
}
