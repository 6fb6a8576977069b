/*
 * Removes the node server's connection notification, posted under tag TAG with id 0, through one
 * shared instance.
 */
package com.sec.pcw.notification;

import android.app.NotificationManager;
import android.content.Context;

import com.sec.pcw.server.NodeServerService;

/** The node server's connection notification (tag "ConnectionNotifier"); removed when the server stops. */
public class ConnectionNotifier {
    public static final String TAG = ConnectionNotifier.class.getSimpleName();
    private static final ConnectionNotifier instance = new ConnectionNotifier();

    public static ConnectionNotifier getInstance() {
        return instance;
    }

    public void cancel() {
        NodeServerService service = NodeServerService.getInstance();
        // Without a live service there is no context to reach NotificationManager, so the call
        // does nothing.
        if (service != null) {
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(TAG, 0);
        }
    }
}
