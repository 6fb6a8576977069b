package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sec.pcw.R;

/**
 * Shown when the app runs for a user other than the device owner: the app can't be used, and
 * closing the dialog closes the host activity.
 */
public class NoRootUserFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.common_popup_notification)
				.setMessage(R.string.not_owner_user)
				.setPositiveButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						getActivity().finish();
					}
				}).create();
	}
}
