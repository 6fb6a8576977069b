/*
 * Static bridge that drives transfer notifications, player progress and a confirm dialog.
 * runNotification keeps one NotificationRunnable per session in mRunnableMap and posts it to a
 * Handler on a HandlerThread. That thread starts on first use and is stopped by removeRunnable
 * once the map is empty. setTransRate, setTransStatus and the player methods forward to
 * notification-manager singletons and map the outcome to 1 or 0. showConfirmDialog keeps its
 * ConfirmDialog in a static field until show returns, and dismissConfirmDialog opens that dialog's
 * condition from another thread.
 */
package com.sec.pcw.service.filetransfer;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.sec.pcw.util.Logger;
import com.sec.pcw.notification.TransferNotificationManager;
import com.sec.pcw.notification.StatusNotificationManager;
import com.sec.pcw.notification.PlayerNotificationManager;
import com.sec.pcw.notification.NotificationRunnable;
import com.sec.pcw.server.NodeServerService;

import java.util.HashMap;

public class FileTransferPlugin {

    public static final String TAG = FileTransferPlugin.class.getSimpleName();
    private static final boolean SHOW_OLD = true;
    /**
     * Volatile so the unsynchronized null checks in runNotification see the writes made by the
     * synchronized startThread and stopThread.
     */
    private static volatile HandlerThread mRunner = null;
    private static volatile Handler mHandler = null;
    /**
     * Session id to its posted runnable, with at most one entry per session; runNotification uses
     * this to refuse duplicates.
     */
    private static HashMap<String, Runnable> mRunnableMap = new HashMap<String, Runnable>();

    /**
     * Non-null while a dialog is being shown; isActive reads it.
     */
    private static ConfirmDialog dialog = null;

    /**
     * Returns 1 on success and 0 when the status cannot be applied. CANCEL and STOPPED go straight
     * to StatusNotificationManager; any other status posts a new runnable on the handler thread.
     */
    public static int runNotification(String sessionId, String serverStatus, String maxLimitSize, String maxLimitCount, int isEternalTokenSP, int isSNSUpload) {
        int ret = 1;
        Logger.info("x", "---runNotification start---");
        Logger.debug("x", "sessionId : " + sessionId + ", status : " + serverStatus + ", maxLimitSize : " + maxLimitSize + ", maxLimitCount : " + maxLimitCount + ", isEternalTokenSP : " + isEternalTokenSP + ", isSNSUpload : " + isSNSUpload);

        // CANCEL needs an existing runnable. It marks that runnable cancelled, removes it (which
        // may stop the thread) and returns 1 only if the status manager accepts CANCEL; a missing
        // runnable or a rejection gives 0.
        if ("CANCEL".equalsIgnoreCase(serverStatus)) {
            NotificationRunnable canceledRunnable = (NotificationRunnable) mRunnableMap.get(sessionId);
            if (canceledRunnable != null) {
                canceledRunnable.cancelled = true;
                removeRunnable(sessionId);
                if (StatusNotificationManager.getInstance().setStatus(sessionId, serverStatus, "", "", "")) {
                    Logger.info("x", "---runNotification return---");
                    return ret;
                }
            }
            ret = 0;
        } else if ("STOPPED".equalsIgnoreCase(serverStatus)) {

            // STOPPED leaves the runnable map untouched, and the result depends only on the status
            // manager.
            if (StatusNotificationManager.getInstance().setStatus(sessionId, serverStatus, "DEFAULT", "", ""))
                Logger.info("x", "---runNotification return---");
            else
                ret = 0;
        } else {
            // Starts the handler thread lazily; removeRunnable stops it when the last session
            // leaves.
            if (mRunner == null)
                startThread();

            // When the session already has a runnable: ABA cancels and replaces it, SAVE is
            // ignored and returns 1, and any other status is refused with 0. For example, after
            // ABA, a SAVE call finds the ABA runnable and returns 1 without posting.
            if (mRunnableMap.containsKey(sessionId)) {
                if ("ABA".equalsIgnoreCase(serverStatus)) {
                    Logger.verbose("x", "ABA runnable map remove");
                    NotificationRunnable runnable = (NotificationRunnable) mRunnableMap.get(sessionId);
                    if (runnable != null)
                        runnable.cancelled = true;
                    // removeCallbacks drops only a post that has not yet run, so the cancelled
                    // flag is also set for one that has already started.
                    mHandler.removeCallbacks(mRunnableMap.get(sessionId));
                    mRunnableMap.remove(sessionId);
                } else if ("SAVE".equalsIgnoreCase(serverStatus)) {
                    Logger.verbose("x", "ABA -> SAVE ignore");
                    return ret;
                } else {
                    Logger.verbose("x", "session runnable already exist");
                    return 0;
                }
            }

            // Each int flag becomes true only when it equals exactly 1.
            NotificationRunnable runnable = new NotificationRunnable(mHandler, sessionId, serverStatus, maxLimitSize, maxLimitCount, isEternalTokenSP == 1, isSNSUpload == 1);

            mHandler.post(runnable);
            mRunnableMap.put(sessionId, runnable);
            Logger.info("x", "---runNotification return---");
        }

        return ret;
    }

    private static synchronized void startThread() {
        Logger.info("x", "!!!!!!START THREAD!!!!!");
        mRunner = new HandlerThread("Notification Thread");
        mRunner.start();
        // The Handler is bound to this thread's looper, so posted runnables run one at a time on
        // this single background thread, in post order.
        mHandler = new Handler(mRunner.getLooper());
    }

    private static synchronized void stopThread() {
        Logger.info("x", "!!!!!!STOP THREAD!!!!!");
        // Quitting the looper ends the thread's loop. Clearing both fields afterwards makes the
        // next runNotification start a fresh thread.
        mRunner.getLooper().quit();
        mRunner.interrupt();
        mRunner = null;
        mHandler = null;
    }

    /**
     * Drops the session's runnable and stops the handler thread once no sessions remain. If
     * mHandler is already null, the map entry is left in place.
     */
    public static synchronized void removeRunnable(String sessionId) {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableMap.get(sessionId));
            mRunnableMap.remove(sessionId);
        }

        if (mRunnableMap.isEmpty() && mRunner != null) {
            // Skips stopThread for a thread that has already ended.
            if (mRunner.isAlive()) {
                stopThread();
            }
        }
    }

    /**
     * Sizes pass through as strings. Returns 1 once the manager call returns and 0 if anything
     * throws.
     */
    public static int setPlayerTransRate(String sessionId, String mediaId, String currentTransSize, String totalTransSize, int transType) {
        int rtn = 0;

        try {
            Logger.verbose(TAG, "REQ -> method : setPlayerTransRate, args :\n" + "sessionId = " + sessionId + ", name = " + mediaId + ", currentTransSize = " + currentTransSize + ", totalTransSize = "
                    + totalTransSize + ", transType = " + transType);

            PlayerNotificationManager manager = PlayerNotificationManager.getInstance();
            manager.setPlayerTransRate(sessionId, mediaId, currentTransSize, totalTransSize, transType);

            rtn = 1;

        } catch (Exception e) {
        }

        return rtn;
    }

    public static int setPlayerTransStatus(String sessionId, String transStatus) {
        int rtn = 0;

        try {
            // Matching ignores case; an unrecognized status returns 0 without calling any manager.
            if ("complete".equalsIgnoreCase(transStatus)) {
                PlayerNotificationManager manager = PlayerNotificationManager.getInstance();
                manager.setComplete(sessionId);
            } else if ("error".equalsIgnoreCase(transStatus)) {
                PlayerNotificationManager manager = PlayerNotificationManager.getInstance();
                manager.setError(sessionId);
            } else if ("stop".equalsIgnoreCase(transStatus)) {
                PlayerNotificationManager manager = PlayerNotificationManager.getInstance();
                manager.setStopped(sessionId);
            } else if ("DMScomplete".equalsIgnoreCase(transStatus)) {
                PlayerNotificationManager manager = PlayerNotificationManager.getInstance();
                manager.setDmsComplete(sessionId);
            } else {
                return rtn;
            }

            rtn = 1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rtn;
    }

    public static synchronized boolean isActive() {
        return dialog != null;
    }

    /**
     * Returns the dialog's own result, -2 if a dialog is already active, or -3 if showing it
     * throws. dialog stays set during show, so a concurrent call sees isActive and gets -2.
     */
    public static int showConfirmDialog(String from, String menus, int time) {
        int rtn = -1;

        try {
            if (isActive() == false) {
                dialog = new ConfirmDialog();
                rtn = dialog.show(from, menus, time);
                dialog = null;

                Logger.info(TAG, "rtn : " + rtn);
            } else {
                rtn = -2;

                Logger.info(TAG, "rtn : " + rtn);
            }
        } catch (Exception e) {
            e.printStackTrace();

            rtn = -3;
            Logger.info(TAG, "rtn : " + rtn);
        }

        return rtn;
    }

    /**
     * Broadcasts the dismiss action, then opens dialog.condition to release whatever waits on it.
     * Returns 1 even when no dialog is active, and 0 only if this throws.
     */
    public static int dismissConfirmDialog() {
        int rtn = -1;

        try {
            if (isActive()) {
                NodeServerService.getInstance().sendBroadcast(new Intent("com.sec.pcw.server.dialog.DISMISS"));
                dialog.condition.open();
                dialog = null;
            }

            rtn = 1;
        } catch (Exception e) {
            e.printStackTrace();

            rtn = 0;
        }

        return rtn;
    }

    /**
     * mediaId, currentNum and remainingTime are only logged; the remaining arguments go to the
     * manager, whose boolean becomes 1 or 0.
     */
    public static int setTransRate(String nickName, String deviceName, String sessionId, int transType, String transTarget, String mediaId, int totalNum, int currentNum, String transSize, String totalSize, int remainingTime) {
        int rtn = 0;

        try {
            Logger.verbose(TAG, "REQ -> method : setTransRate, args :\n userName = " + nickName + ", deviceName = " + deviceName + ", sessionId = " + sessionId + ", transType = " + transType + ", mediaType = "
                    + transTarget + ", fileName = " + mediaId + ", totalFileNum = " + totalNum + ", transedFileNum = " + currentNum + ", currentTransSize = " + transSize + ", totalTransSize = " + totalSize + ", remainedTime = "
                    + remainingTime);

            TransferNotificationManager manager = TransferNotificationManager.getInstance();
            boolean result = manager.setTransRate(nickName, deviceName, sessionId, transType, transTarget, totalNum, transSize, totalSize);
            rtn = result == true ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            // On an exception this returns 0 and skips the response log.
            return rtn;
        }

        Logger.verbose(TAG, "RES -> method : setTransRate, return : " + rtn);
        return rtn;
    }

    public static int setTransStatus(String sessionId, String transStatus) {
        int rtn = 0;

        try {
            Logger.verbose(TAG, "REQ -> method : setTransStatus, args :\n sessionId = " + sessionId + ", transStatus = " + transStatus);

            TransferNotificationManager manager = TransferNotificationManager.getInstance();
            // rtn is 1 only when the manager reports success.
            boolean result = manager.setTransStatus(sessionId, transStatus);
            rtn = result == true ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return rtn;
        }

        Logger.verbose(TAG, "RES -> method : setTransStatus, return : " + rtn);
        return rtn;
    }

    /**
     * Drops the first three characters of key and wraps the rest, so "abc123" becomes
     * "TransferUniqueId123End". A null key gives null, and a key shorter than three characters
     * makes substring throw StringIndexOutOfBoundsException.
     */
    public static String buildTagString(String key) {
        StringBuilder sb = new StringBuilder();

        if (key == null)
            return null;

        key = key.substring(3);
        sb.append("TransferUniqueId").append(key).append("End");

        return sb.toString();
    }
}
