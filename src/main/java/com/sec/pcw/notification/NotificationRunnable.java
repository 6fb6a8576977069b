package com.sec.pcw.notification;

import android.os.Handler;

/**
 * Runs on the notification thread for one transfer session: hands the session's limits (max size and count, token
 * kind, SNS upload) to the {@link TransferNotificationManager} unless the session was cancelled meanwhile.
 */
public class NotificationRunnable implements Runnable {
    public boolean cancelled = false;
    private final String sessionId;
    private final String status;
    private final String maxLimitSize;
    private final String maxLimitCount;
    private final boolean isEternalToken;
    private final boolean isSns;

    public NotificationRunnable(Handler handler, String sessionId, String status, String maxLimitSize, String maxLimitCount,
            boolean isEternalToken, boolean isSns) {
        this.sessionId = sessionId;
        this.status = status;
        this.maxLimitSize = maxLimitSize;
        this.maxLimitCount = maxLimitCount;
        this.isEternalToken = isEternalToken;
        this.isSns = isSns;
    }

    @Override
    public void run() {
        if (!cancelled) {
            TransferNotificationManager.getInstance().prepare(sessionId, status, maxLimitSize, maxLimitCount, !isEternalToken,
                    isSns);
        }
    }
}
