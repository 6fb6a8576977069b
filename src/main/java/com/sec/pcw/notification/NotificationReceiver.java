/*
 * Routes the transfer-control broadcasts to request calls or to the notification manager. CANCEL
 * and DAA cancel the request named by the requestUrl extra, and CANCEL also cancels forwardUrl
 * when that extra is present. RESUME resumes requestUrl with an empty second argument. DISMISS
 * removes a tray entry. PlayerFileNotification's button intent sends DAA.
 */
package com.sec.pcw.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.pcw.util.Logger;
import com.sec.pcw.server.event.AllshareDeviceHelper;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Comparing from the constant means a null action matches no branch and the broadcast is
        // ignored.
        if ("com.sec.pcw.CANCEL".equals(action)) {
            Logger.info("x", "NOTI_CANCEL");

            String requestUrl = intent.getStringExtra("requestUrl");
            Logger.debug("x", "receiver - requestUrl : " + requestUrl);
            AllshareDeviceHelper.cancelRequest(requestUrl);

            if (intent.hasExtra("forwardUrl")) {
                String forwardUrl = intent.getStringExtra("forwardUrl");
                Logger.debug("x", "receiver - forwardUrl : " + forwardUrl);
                AllshareDeviceHelper.cancelRequest(forwardUrl);
            }
        } else if ("com.sec.pcw.RESUME".equals(action)) {
            Logger.info("x", "NOTI_RESUME");

            String requestUrl = intent.getStringExtra("requestUrl");
            Logger.debug("x", "receiver - requestUrl : " + requestUrl);
            AllshareDeviceHelper.resumeRequest(requestUrl, "");
        } else if ("com.sec.pcw.DAA".equals(action)) {
        	Logger.info("x", "NOTI_DAA");
        	String requestUrl = intent.getStringExtra("requestUrl");
        	AllshareDeviceHelper.cancelRequest(requestUrl);
        } else if ("com.sec.pcw.DISMISS".equals(action)) {
        	Logger.info("x", "NOTI_DISMISS");
        	String tag = intent.getStringExtra("tag");
        	NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        	// A tray entry is identified by tag plus id, so only the entry posted with this tag
        	// and TransferNotificationManager.NOTIFICATION_ID is removed.
        	notificationManager.cancel(tag, TransferNotificationManager.NOTIFICATION_ID);
        }
    }
}
