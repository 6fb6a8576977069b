package com.bridatix.asp.framework;

import android.app.Activity;

import com.bridatix.asp.datamodel.UIContext;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the system notice of com.sec.pcw.AspNotificationManager (kept notices, else the bundled
 * post-notice.json) and the debug menu's test notices as dialogs on the open screen, once per
 * process (UIContext's displayed flag). NotificationChecker broadcasts BROADCAST_ACTION
 * to ask the open screens to show them.
 */
public class AspNotificationManager {
    public static final String BROADCAST_ACTION = AspNotificationManager.class.getName() + ".BROADCAST_ACTION";

    private static final List<String> sPending = new ArrayList<String>();

    /**
     * Queues two notices (debug menu), so the dialog path can be tried on the device.
     */
    public static synchronized void addTestDialogs() {
        sPending.add("Test notification 1");
        sPending.add("Test notification 2");
    }

    /**
     * Shows the queued notices and the current system notice; nothing is shown again until the
     * displayed flag is cleared.
     */
    public static void displayNotifications(Activity activity) {
        UIContext uiContext = UIContext.getInstance();
        List<String> notices;
        synchronized (AspNotificationManager.class) {
            if (uiContext.didShowNotification()) {
                return;
            }
            notices = new ArrayList<String>(sPending);
            sPending.clear();
        }
        String notice = com.sec.pcw.AspNotificationManager.getNotification();
        if (notice != null) {
            notices.add(notice);
        }
        if (notices.isEmpty()) {
            return;
        }
        uiContext.setDisplayedNotification(true);
        for (int i = 0; i < notices.size(); i++) {
            ErrorDialogBuilder.create().setMessage(notices.get(i)).show(activity.getFragmentManager(), "asp_notification_" + i);
        }
    }

    private AspNotificationManager() {}
}
