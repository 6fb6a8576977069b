/*
 * Queues dialogs and shows them one at a time, always the head of the list. showDialog appends a
 * dialog and shows it at once only when it is the sole entry. Each shown dialog gets a manager
 * dismiss listener that removes it from the queue, calls the caller's own listener kept in a map,
 * and shows the next entry. The list and the map share the list's monitor as their lock. A dialog
 * whose show throws is dropped, and the next one is tried after a delay through a Handler.
 */
package com.sec.pcw;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogManager {
    private static final String TAG = "mfl_eos_" + DialogManager.class.getSimpleName();
    private static final int DELAYED_DISPLAY_MS = 500;
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    private final List<Dialog> mDialogList;
    /**
     * Caller listeners keyed by dialog; the manager takes each dialog's own listener slot, so
     * these are called from dismissDialogInner instead.
     */
    private final Map<Dialog, DialogInterface.OnDismissListener> mDialogDismissMap;
    private final Handler mHandler;
    private static final int WHAT_DELAYED_SHOW = 10;
    // Synthetic key event dispatched to queued dialogs to signal a reload
    private static final int FAKE_RELOAD_KEY_CODE = KeyEvent.KEYCODE_BACK;
    private static final int FAKE_RELOAD_KEY_ACTION = KeyEvent.ACTION_MULTIPLE;

    public DialogManager() {
        super();
        // Delayed-show messages arrive here and show the queue head using the application's
        // current activity.
        mHandler = new WeakReferencingHandler<DialogManager>(this) {
            @Override
            public void handleMessage(final Message msg, final DialogManager mgr) {
                if (msg.what == WHAT_DELAYED_SHOW) {
                    mgr.showNextDialog(null);
                }
            }
        };
        mDialogList = new ArrayList<Dialog>();
        mDialogDismissMap = new HashMap<Dialog, DialogInterface.OnDismissListener>();
    }

    public void showDialog(final Dialog dialog, final DialogInterface.OnDismissListener dismissListener) {
        Log.v(TAG, "Enter showDialog");
        int numDialogs;

        synchronized (mDialogList) {
            mDialogList.add(dialog);
            numDialogs = mDialogList.size();
            if (dismissListener != null) {
                mDialogDismissMap.put(dialog, dismissListener);
            }
        }

        // Only the first queued dialog is shown immediately, and later ones wait until the one
        // ahead is dismissed. Example: with one dialog showing, a second call makes the size 2 and
        // only logs.
        if (numDialogs == 1) {
            showNextDialog(null);
        } else if (LOG_LEVEL.canLog(2)) {
            Log.v(TAG, "showDialog: queued dialog: " + dialog + ", total: " + numDialogs);
        }
    }

    /**
     * A null activity is replaced by the application's current activity; if none is available, the
     * head stays queued and unshown until a later call.
     */
    public void showNextDialog(Activity activity) {
        Log.d(TAG, "Enter showNextDialog activity:" + activity);
        final Dialog dialog = getNextDialog();
        if (dialog == null) {
            Log.v(TAG, "showDialog: Nothing to show");
        } else if (dialog.isShowing()) {
            if (LOG_LEVEL.canLog(2)) {
                Log.v(TAG, "showDialog: already showing! " + mDialogList.size());
            }
        } else {
            if (activity == null) {
                ASPApplication app = ServiceLocator.get(ASPApplication.class);
                activity = app.getCurrentActivity();
            }

            if (activity == null) {
                Log.d(TAG, "showNextDialog: no Activity!");
            } else {
                dialog.setOwnerActivity(activity);
                // Replaces any listener the dialog already had; on dismiss, the dialog leaves the
                // queue and the next head is tried.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (LOG_LEVEL.canLog(2)) {
                            Log.v(TAG, "onDismiss: dialog: " + dialog);
                        }
                        dismissDialog((Dialog) dialog, true);
                        showNextDialog(null);
                    }
                });

                if (LOG_LEVEL.canLog(2)) {
                    Log.v(TAG, "showNextDialog: showing dialog: " + dialog);
                }

                try {
                    Log.v(TAG, "showNextDialog calling dialog.show activity:" + activity);
                    dialog.show();
                } catch (Exception e) {
                    Log.e(TAG, "showNextDialog: Exception: " + e.getMessage(), e);
                    UiUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialogInner(dialog, true);
                            showNextDialogDelayed();
                        }
                    });
                }
            }
        }
    }

    public void showNextDialogDelayed() {
        // The message is obtained before removeMessages clears any pending delayed show, so only
        // one stays queued, and nothing is scheduled when the queue is empty.
        final Message msg = mHandler.obtainMessage(WHAT_DELAYED_SHOW);
        mHandler.removeMessages(WHAT_DELAYED_SHOW);

        if (getNextDialog() != null) {
            mHandler.sendMessageDelayed(msg, DELAYED_DISPLAY_MS);
        }
    }

    private Dialog getNextDialog() {
        Dialog dialog = null;

        synchronized (mDialogList) {
            if (mDialogList.size() > 0) {
                dialog = mDialogList.get(0);
            }
        }

        return dialog;
    }

    /**
     * With removeFromQueue false, the dialog is hidden but stays at the head, so the next
     * showNextDialog shows it again.
     */
    public void dismissDialog(final Dialog dialog, final boolean removeFromQueue) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                dismissDialogInner(dialog, removeFromQueue);
            }
        };
        if (!UiUtils.runOnUiThread(r)) {
            if (LOG_LEVEL.canLog(2)) {
                Log.v(TAG, "dismissDialog: posted to run on UI thread.." + dialog + ", remove: " + removeFromQueue);
            }
        }
    }

    private void dismissDialogInner(Dialog dialog, boolean removeFromQueue) {
        // A null dialog means the current queue head.
        if (dialog == null) {
            dialog = getNextDialog();
        }

        if (dialog != null) {
            mHandler.removeMessages(WHAT_DELAYED_SHOW);
            // Clearing the manager's listener first keeps the dismiss() below from re-entering the
            // queue logic and showing the next dialog.
            dialog.setOnDismissListener(null);
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.e(TAG, "dismissCurrentDialog: Exception: " + e.getMessage(), e);
                    // A dialog that cannot be dismissed is removed from the queue regardless of
                    // the caller's choice.
                    removeFromQueue = true;
                }
            }

            if (removeFromQueue) {
                DialogInterface.OnDismissListener listener = null;
                synchronized (mDialogList) {
                    mDialogList.remove(dialog);
                    listener = mDialogDismissMap.remove(dialog);
                }

                // The caller's listener runs outside the lock, after the dialog has left both the
                // list and the map.
                if (listener != null) {
                    listener.onDismiss(dialog);
                }
            }
        }
    }

    /**
     * Only forgets queued dialogs and their listeners; a dialog already on screen stays visible,
     * and its caller listener will no longer be called.
     */
    public void clearAllDialogs() {
        synchronized (mDialogList) {
            mDialogList.clear();
            mDialogDismissMap.clear();
        }
    }

    /**
     * Sends the synthetic reload key to every queued dialog that has a focused view, while holding
     * the queue lock.
     */
    public void reload() {
        synchronized (mDialogList) {
            for (Dialog d : mDialogList) {
                if (d != null && d.getCurrentFocus() != null) {
                    d.dispatchKeyEvent(new KeyEvent(FAKE_RELOAD_KEY_ACTION, FAKE_RELOAD_KEY_CODE));
                }
            }
        }
    }

    /**
     * Lets a dialog's key handler tell the reload event apart from a real back press, which
     * arrives with a different action.
     */
    public static boolean isReloadKeyEvent(final KeyEvent event) {
        boolean result = false;
        if (event != null) {
            if (FAKE_RELOAD_KEY_ACTION == event.getAction()
                && FAKE_RELOAD_KEY_CODE == event.getKeyCode())
            {
                result = true;
            }
        }
        return result;
    }
}
