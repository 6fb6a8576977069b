package com.bridatix.asp.autoupload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoUploadNotificationBroadcastReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(AutoUploadNotificationBroadcastReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.debug("onReceived {}", intent);

        // Wake up the service so it can handle the intent on another thread.
        // (The receiver is not guaranteed to be given enough time to complete all of the work
        // that might be required.)
        final Intent serviceIntent = new Intent(context.getApplicationContext(), AutoUploadNotificationService.class);
        // The received intent's extras are not copied, so the service always runs its normal
        // checks here and never takes the cancel path.
        context.startService(serviceIntent);
    }
}
