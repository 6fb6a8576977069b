package com.sec.pcw.notification;

/** The end states the server reports for a transfer session (status, error type, error code). */
public class StatusNotificationManager {
    private static final StatusNotificationManager instance = new StatusNotificationManager();

    public static StatusNotificationManager getInstance() {
        return instance;
    }

    /** @return whether the session's notification now shows that state */
    public boolean setStatus(String sessionId, String status, String errorType, String errorCode, String extra) {
        return TransferNotificationManager.getInstance().finish(sessionId, status, errorType, errorCode);
    }
}
