/*
 * Shows simple alert dialogs, falling back to the application's current Activity when none is
 * passed. The resource-id overload delegates to ErrorDialogBuilder; the string overload builds a
 * ManagedAlertDialog fragment with a fixed notification title and adds it through a fragment
 * transaction. ManagedAlertDialog keeps title and message in its arguments bundle, so a recreated
 * fragment can rebuild the same dialog.
 */
package com.bridatix.asp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

public class DialogUtils {
    private static final String TAG = "mfl_DialogUtils";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * @deprecated use {@link ErrorDialogBuilder#showSimpleErrorDialog(android.app.FragmentManager, int)} instead
     */
    @Deprecated
	public static void showDialog(Activity activity, int resId) {
		// If no Activity is given and the application has no current one either, the message is
		// only logged.
		if (activity == null) {
        	IASPApplication app = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
            activity = app.getCurrentActivity();
		}
		if (activity == null) {
			Log.e(TAG, "showDialog: no Activity to show message: " + resId);
		} else {
            ErrorDialogBuilder.showSimpleErrorDialog(activity.getFragmentManager(), resId);
		}
	}

    @Deprecated
	public static void showDialog(Activity activity, String message){
		showDialog(activity, R.string.common_popup_notification, message);
	}

    @Deprecated
	private static void showDialog(Activity activity, int resTitle, String message) {
		if (activity == null) {
        	IASPApplication app = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
            activity = app.getCurrentActivity();
		}

		if (activity == null) {
			Log.e(TAG, "showDialog: no Activity to show message: " + message);
		} else {
			if (LOG_LEVEL.canLog(android.util.Log.VERBOSE)) {
				Log.v(TAG, "showDialog: " + message + ", titleId: " + resTitle);
			}

			final ManagedAlertDialog pushNewDialog = ManagedAlertDialog.create(resTitle, message);
			final FragmentManager fragmentManager = activity.getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(pushNewDialog, "alert");
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, where commit() would throw; such a dialog may not be restored.
            transaction.commitAllowingStateLoss();
		}
	}

	public static class ManagedAlertDialog extends DialogFragment{

		/**
		 * Values go into the arguments bundle rather than fields because the framework recreates
		 * fragments through the no-argument constructor and restores only the arguments.
		 */
		public static ManagedAlertDialog create(int titleId, String message){
			ManagedAlertDialog f = new ManagedAlertDialog();

        	// Supply the title and message as arguments.
        	Bundle args = new Bundle();
        	args.putInt("titleId", titleId);
        	args.putString("message", message);
        	f.setArguments(args);

    	    return f;
        }

        @Override
    	public Dialog onCreateDialog(Bundle savedInstanceState) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        	builder.setTitle(getArguments().getInt("titleId"));
        	builder.setMessage(getArguments().getString("message"));
        	builder.setCancelable(true);
        	// The single confirm button cancels the dialog; setCancelable(true) also lets the back
        	// key close it.
        	builder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.cancel();
        		}
        	});
        	return builder.create();
        }
	}
}
