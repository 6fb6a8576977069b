package com.sec.pcw.notification;

import android.app.NotificationManager;
import android.content.Context;

import com.sec.pcw.server.NodeServerService;
import com.sec.pcw.service.filetransfer.FileTransferPlugin;
import com.sec.pcw.util.Logger;

import java.util.HashMap;

/**
 * The tray notifications of the server's file transfers, one {@link NewFileNotification} per session (tag
 * {@link FileTransferPlugin#buildTagString}, id 3): a session's limits come with runNotification, its progress with
 * setTransRate, its end (COMPLETED, CANCEL, STOPPED + error) with setTransStatus/StatusNotificationManager. Sessions
 * announced through runNotification are this device's own (it controls them: cancel button, detailed errors).
 */
public class TransferNotificationManager {
    public static final int NOTIFICATION_ID = 3;
    private static final String TAG = TransferNotificationManager.class.getSimpleName();
    private static final TransferNotificationManager instance = new TransferNotificationManager();

    /** What runNotification told of a session before its first progress. */
    static final class Session {
        String status;
        String maxLimitSize;
        String maxLimitCount;
        boolean tokenError;
        boolean isSns;
        NewFileNotification notification;
    }

    private final HashMap<String, Session> sessions = new HashMap<String, Session>();

    public static TransferNotificationManager getInstance() {
        return instance;
    }

    synchronized void prepare(String sessionId, String status, String maxLimitSize, String maxLimitCount, boolean tokenError,
            boolean isSns) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            session = new Session();
            sessions.put(sessionId, session);
        }
        session.status = status;
        session.maxLimitSize = maxLimitSize;
        session.maxLimitCount = maxLimitCount;
        session.tokenError = tokenError;
        session.isSns = isSns;
    }

    public synchronized boolean setTransRate(String nickName, String deviceName, String sessionId, int transType,
            String transTarget, int totalNum, String transSize, String totalSize) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            session = new Session();
            sessions.put(sessionId, session);
        }
        if (session.notification == null) {
            String requestUrl = "http://127.0.0.1:16716/api/pCloud/device/downloadAndAction/sessions/" + sessionId;
            // a session the server announced through runNotification is run (and can be cancelled) from here
            session.notification = new NewFileNotification(session.status != null, nickName, deviceName, null, null, transType, totalNum,
                    transTarget, requestUrl, null, null, session.maxLimitSize, session.maxLimitCount, session.tokenError,
                    session.isSns);
        }
        NewFileNotification n = session.notification;
        return n.updateRemoteView(toLong(transSize), toLong(totalSize), totalNum, n.fileName, "PROGRESS", null, null)
                && post(sessionId, n);
    }

    public synchronized boolean setTransStatus(String sessionId, String transStatus) {
        return finish(sessionId, transStatus, null, null);
    }

    /** The session's end state (COMPLETED, CANCEL, STOPPED with an error type and code). */
    synchronized boolean finish(String sessionId, String status, String errorType, String errorCode) {
        Session session = sessions.get(sessionId);
        if (session == null || session.notification == null) {
            Logger.warn(TAG, "no transfer notification for " + sessionId);
            sessions.remove(sessionId);
            FileTransferPlugin.removeRunnable(sessionId);
            return false;
        }
        NewFileNotification n = session.notification;
        boolean shown = n.updateRemoteView(n.transferredSize, n.totalSize, n.totalFileNum, n.fileName, status, errorType, errorCode)
                && post(sessionId, n);
        sessions.remove(sessionId);
        FileTransferPlugin.removeRunnable(sessionId);
        return shown;
    }

    private boolean post(String sessionId, NewFileNotification n) {
        manager().notify(FileTransferPlugin.buildTagString(sessionId), NOTIFICATION_ID, n);
        return true;
    }

    /** Removes every transfer notification (the server stops). */
    public synchronized void cancelAll() {
        NodeServerService service = NodeServerService.getInstance();
        if (service != null) {
            for (String sessionId : sessions.keySet()) {
                manager().cancel(FileTransferPlugin.buildTagString(sessionId), NOTIFICATION_ID);
            }
        }
        sessions.clear();
    }

    private static NotificationManager manager() {
        return (NotificationManager) NodeServerService.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static long toLong(String size) {
        try {
            return Long.parseLong(size.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
