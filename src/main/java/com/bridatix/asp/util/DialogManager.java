package com.bridatix.asp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AlertDialogs can only be displayed one at a time.
 * This class ensures that we only show one at a time.
 * This class is not thread-safe and should only be called on the UI thread.
 */
public class DialogManager {

    private static final String TAG = "mfl_DialogManager";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    /**
     * Amount to delay before displaying the next dialog
     * in the list when we get an Exception.
     */
    private static final int DELAYED_DISPLAY_MS = 500;
    private static final int FAKE_RELOAD_KEY_CODE = 248;
    private static final int FAKE_RELOAD_KEY_ACTION = KeyEvent.ACTION_MULTIPLE;
    /**
	 * Message for showing the next dialog after a delay when showing
	 * a dialog throws an Exception.
	 */
    private static final int WHAT_DELAYED_SHOW = 10;

    private final Handler mHandler = new WeakReferencingHandler<DialogManager>(this) {
        @Override
		public void handleMessage(Message msg, DialogManager mgr) {
            if (msg.what == WHAT_DELAYED_SHOW) {
                mgr.showNextDialog(null);
            }
        }
    };
    /**
     * The head of the list is the dialog currently shown. It stays queued until dismissed, so
     * queue length 1 means nothing else is waiting.
     */
    private final List<Dialog> mDialogList = new ArrayList<Dialog>();
    /**
     * Holds the caller's listener, called only once the dialog is removed from the queue.
     */
    private final Map<Dialog, DialogInterface.OnDismissListener> mDialogDismissMap =  new HashMap<Dialog, DialogInterface.OnDismissListener>();

    /**
     * Show the Dialog using the Context of the current Activity. If there is a Dialog
     * already being shown, then we queue this one to be shown later.
     *
     * @param dialog the Dialog to show.
     * @param onDismissListener an OnDismissListener to notify when the Dialog is shown and then dismissed.
     */
    public void showDialog(Dialog dialog, DialogInterface.OnDismissListener onDismissListener) {
        int total;
        synchronized (mDialogList) {
            mDialogList.add(dialog);
            total = mDialogList.size();
            if (onDismissListener != null) {
                mDialogDismissMap.put(dialog, onDismissListener);
            }
        }

        // Only the first queued dialog triggers a show. Later ones are shown from the dismiss
        // callback of the one before.
        if (total == 1) {
        	// we only show the next dialog if this is the only one queued
        	// otherwise, we wait for the next one to be shown
            showNextDialog(null);
        } else if (LOG_LEVEL.canLog(android.util.Log.VERBOSE)) {
            Log.v(TAG, "showDialog: queued dialog: " + dialog + ", total: " + total);
        }
    }

    /**
     * Show the first Dialog in the list if there is one.
     * This should not get called if another Dialog is in progress.
     *
     * @param activity the Activity to set as the owner of the Dialog.
     */
    public void showNextDialog(Activity activity) {
        final Dialog dialog = getNextDialog();
        if (dialog != null) {
            final boolean showing = dialog.isShowing();
            if (showing) {
                if (LOG_LEVEL.canLog(android.util.Log.VERBOSE)) {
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
                    // This replaces any listener on the dialog. The caller's listener is called
                    // later from dismissDialogInner through mDialogDismissMap.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(final DialogInterface dialog) {
                            if (LOG_LEVEL.canLog(android.util.Log.VERBOSE)) {
                                Log.v(TAG, "onDismiss: dialog: " + dialog);
                            }

                            // we always remove the dialog from the queue here
                            dismissDialog((Dialog)dialog, true);
                            showNextDialog(null);
						}
                    });
                    if (LOG_LEVEL.canLog(android.util.Log.VERBOSE)) {
                        Log.v(TAG, "showNextDialog: showing dialog: " + dialog);
                    }
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        Log.e(TAG, "showNextDialog: Exception: " + e.getMessage(), e);
                        // Drop the failing dialog so the retry moves on to the next one instead of
                        // looping on it.
                        UiUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialogInner(dialog, true);
                                showNextDialogDelayed();// try again in a bit
                            }
                        });
                    }
                }
            }
        }
    }

    public void showNextDialogDelayed() {
        // The message is obtained before removeMessages, but it is not yet queued, so only stale
        // pending retries are cleared. At most one retry is ever pending.
        final Message msg = mHandler.obtainMessage(WHAT_DELAYED_SHOW);
        mHandler.removeMessages(WHAT_DELAYED_SHOW);
        if (getNextDialog() != null) {
        	mHandler.sendMessageDelayed(msg, DELAYED_DISPLAY_MS);
        }
    }

    private Dialog getNextDialog() {
        synchronized (mDialogList) {
            final Dialog d;
            if (mDialogList.size() > 0) {
                d = mDialogList.get(0);
            } else {
                d = null;
            }
            return d;
        }
    }

    public void dismissDialog(final Dialog dialog, final boolean remove) {
    	Runnable r = new Runnable() {
    		@Override
			public void run() {
    	        dismissDialogInner(dialog, remove);
    		}
    	};
    	// The dismissal goes through UiUtils.runOnUiThread, so callers may be on any thread. The
    	// log is written only when that call returns false.
    	if (!UiUtils.runOnUiThread(r) && LOG_LEVEL.canLog(android.util.Log.VERBOSE)) {
            Log.v(TAG, "dismissDialog: posted to run on UI thread.." + dialog + ", remove: " + remove);
    	}
    }

    private void dismissDialogInner(Dialog dialog, boolean remove) {
        // A null dialog means the dialog at the head of the queue.
        if (dialog == null) {
            dialog = getNextDialog();
        }

        if (dialog != null) {
        	mHandler.removeMessages(WHAT_DELAYED_SHOW);
            // Detach the queue's dismiss listener first. Otherwise dismiss() would call back into
            // dismissDialog and showNextDialog while this dismissal is still running.
            dialog.setOnDismissListener(null);

            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                	Log.e(TAG, "dismissCurrentDialog: Exception: " + e.getMessage(), e);
                	// A dialog that fails to dismiss is removed anyway so it cannot block the
                	// queue.
                	remove = true;// just try to remove this one
                }
            }

            if (remove) {
            	DialogInterface.OnDismissListener onDismissListener;
                synchronized (mDialogList) {
                    mDialogList.remove(dialog);
                    onDismissListener = mDialogDismissMap.remove(dialog);
                }
                if (onDismissListener != null) {
                	onDismissListener.onDismiss(dialog);
                }
            }
        }
    }

    public void clearAllDialogs() {
        synchronized (mDialogList) {
            mDialogList.clear();
            mDialogDismissMap.clear();
        }
    }

    //fake a key event to each dialog.. to reload the UI
	public void reload(){
		// The action/code pair is what isReloadKeyEvent matches, so dialogs can tell this event
		// from real input.
		final KeyEvent reload = new KeyEvent(FAKE_RELOAD_KEY_ACTION, FAKE_RELOAD_KEY_CODE);
		synchronized (mDialogList) {

            for (Dialog d : mDialogList) {
                if (d != null) {
                    // Only dialogs with a focused view receive the event.
                    if (d.getCurrentFocus() != null){
                        d.dispatchKeyEvent(reload);
                    }
                }
            }
        }
	}

	public static boolean isReloadKeyEvent(KeyEvent e){
		return e != null && FAKE_RELOAD_KEY_ACTION == e.getAction() && FAKE_RELOAD_KEY_CODE == e.getKeyCode();
	}

}
