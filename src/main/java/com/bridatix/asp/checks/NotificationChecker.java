package com.bridatix.asp.checks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;

/**
 * Tells the open screens to show the system notifications waiting for the user (the home screen
 * shows them through NotificationPopup).
 */
public class NotificationChecker {

    public static final String BROADCAST_ACTION = "com.bridatix.asp.framework.AspNotificationManager.BROADCAST_ACTION";

    public static void check() {
        LocalBroadcastManager.getInstance(ServiceLocator.get(ASPApplication.class)).sendBroadcast(new Intent(BROADCAST_ACTION));
    }
}
