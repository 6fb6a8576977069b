/*
 * Keeps one download-progress notification per player session and removes it when the session
 * ends. Each new session takes the next slot number as its notification id, and the tag is TAG
 * plus the session id, so notify and cancel must build the same pair. The map and the slot counter
 * are guarded by the instance lock.
 */
package com.sec.pcw.notification;

import android.app.NotificationManager;
import android.content.Context;

import com.sec.pcw.server.NodeServerService;

import java.util.HashMap;

/**
 * Download-progress notifications of the player's sessions ({@link PlayerFileNotification}, tag = session id, id =
 * the session's slot); any end state removes the session's notification.
 */
public class PlayerNotificationManager {
    private static final String TAG = "PlayerNotification";
    private static final PlayerNotificationManager instance = new PlayerNotificationManager();
    private final HashMap<String, PlayerFileNotification> sessions = new HashMap<String, PlayerFileNotification>();
    /**
     * Slots only grow, so an ended session's slot is not reused.
     */
    private int nextSlot = 0;

    public static PlayerNotificationManager getInstance() {
        return instance;
    }

    public synchronized void setPlayerTransRate(String sessionId, String fileName, String currentTransSize,
            String totalTransSize, int transType) {
        PlayerFileNotification n = sessions.get(sessionId);
        if (n == null) {
            // A session's first progress call creates its entry: sessions "a" and then "b" get
            // slots 0 and 1.
            n = new PlayerFileNotification(sessionId, nextSlot++);
            sessions.put(sessionId, n);
        }
        n.updateProgress(fileName, currentTransSize, totalTransSize);
        // Posting again with the same tag and id replaces the session's notification instead of
        // adding another.
        manager().notify(TAG + sessionId, n.slot, n);
    }

    public void setComplete(String sessionId) {
        end(sessionId);
    }

    public void setError(String sessionId) {
        end(sessionId);
    }

    public void setStopped(String sessionId) {
        end(sessionId);
    }

    public void setDmsComplete(String sessionId) {
        end(sessionId);
    }

    private synchronized void end(String sessionId) {
        // remove gives null for an unknown or already ended session, so a second end call does
        // nothing.
        PlayerFileNotification n = sessions.remove(sessionId);
        if (n != null) {
            manager().cancel(TAG + sessionId, n.slot);
        }
    }

    synchronized void cancelAll() {
        if (NodeServerService.getInstance() != null) {
            for (String sessionId : sessions.keySet()) {
                manager().cancel(TAG + sessionId, sessions.get(sessionId).slot);
            }
        }
        // The map is cleared even without a service, so no session outlives cancelAll.
        sessions.clear();
    }

    private static NotificationManager manager() {
        return (NotificationManager) NodeServerService.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
