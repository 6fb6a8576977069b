/*
 * Removes the node server's server notification, posted under tag TAG with id 0, through one
 * shared instance.
 */
package com.sec.pcw.notification;

import android.app.NotificationManager;
import android.content.Context;

import com.sec.pcw.server.NodeServerService;

/** The node server's server notification (tag "ServerNotifier"); removed when the server stops. */
public class ServerNotifier {
    public static final String TAG = ServerNotifier.class.getSimpleName();
    private static final ServerNotifier instance = new ServerNotifier();

    public static ServerNotifier getInstance() {
        return instance;
    }

    public void cancel() {
        NodeServerService service = NodeServerService.getInstance();
        // Without a live service there is no context to reach NotificationManager, so nothing is
        // cancelled.
        if (service != null) {
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(TAG, 0);
        }
    }
}
