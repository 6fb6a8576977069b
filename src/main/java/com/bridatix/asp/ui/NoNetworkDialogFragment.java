/*
 * Shows a no-network alert whose Retry button is rewired once the dialog appears, so a tap with no
 * connection leaves the dialog open instead of closing it. The host activity must implement
 * NoNetworkDialogListener, which onAttach stores. Both the Cancel button and a cancel such as a
 * back press report through onDialogCanceled.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bridatix.asp.util.NetworkUtil;
import com.sec.pcw.R;

/**
 * Tells the user that there is no network. "Retry" reports success to the host activity once a
 * network is connected (otherwise the dialog stays); cancelling reports the cancel.
 */
public class NoNetworkDialogFragment extends DialogFragment {

	public interface NoNetworkDialogListener {
		void onDialogSucces();

		void onDialogCanceled();
	}

	private NoNetworkDialogListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the activity does not implement the listener, so
		// the fault shows at attach time rather than on a button tap.
		mListener = (NoNetworkDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Retry is given a null handler here because the default handler would dismiss the dialog
		// on every tap; its real handler is set in onShow.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.common_no_network)
				.setMessage(R.string.home_noti_check_network)
				.setPositiveButton(R.string.common_popup_retry, null)
				.setNegativeButton(R.string.common_popup_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						mListener.onDialogCanceled();
					}
				}).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// getButton returns the button only after the dialog is shown, which is why the
				// listener is replaced in the show callback.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(android.view.View v) {
						if (NetworkUtil.isNetworkAvailable() || NetworkUtil.isWiFiConnected()) {
							// Either check passing counts as connected; dismissAllowingStateLoss
							// avoids an exception if the activity has already saved its state.
							dismissAllowingStateLoss();
							mListener.onDialogSucces();
						}
					}
				});
			}
		});
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mListener.onDialogCanceled();
	}
}
