/*
 * A confirmation dialog for signing in on behalf of an external app. Pressing OK switches the
 * dialog to a progress state and calls the host activity's accept callback, but leaves the dialog
 * open. Pressing cancel, or a system cancel, sets a cancelled flag that is reported when the
 * dialog is dismissed. Both flags are saved in the instance state and restored at the start of
 * onCreateView, so the progress state survives recreation.
 */
package com.bridatix.asp.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.sec.pcw.R;

public class ExternalSignInConfirmationDialog extends DialogFragment {
	private static final String ARG_APP_LABEL = "com.bridatix.asp.ui.ExternalSignInConfirmationDialog.ARG_APP_LABEL";
	private static final String SHOWING_PROGRESS_BAR = "com.bridatix.asp.ui.ExternalSignInConfirmationDialog.SHOWING_PROGRESS_BAR";
	private static final String CANCELLED = "com.bridatix.asp.ui.ExternalSignInConfirmationDialog.CANCELLED";
	/**
	 * Set once OK is pressed, and never cleared. After recreation it is reapplied in onCreateView,
	 * so the OK button stays disabled.
	 */
	private boolean showingProgressBar;
	/**
	 * Stays false when the dialog is dismissed some other way, for example by the listener after
	 * accepting, so onExternalSignInDismissed can tell a cancel apart from a completion.
	 */
	private boolean cancelled;
	
	public static ExternalSignInConfirmationDialog newInstance(CharSequence appLabel) {
		ExternalSignInConfirmationDialog frag = new ExternalSignInConfirmationDialog();
		Bundle args = new Bundle();
		args.putCharSequence(ARG_APP_LABEL, appLabel);
		frag.setArguments(args);
		return frag;
	}

	public ExternalSignInConfirmationDialog() {
	}

	/**
	 * Callback interface that all activities containing this fragment must implement.
	 */
	public interface ExternalSignInConfirmationListener {
		void onExternalSignInAccepted(ExternalSignInConfirmationDialog dialog);
		void onExternalSignInDismissed(boolean cancelled);
	}

	/**
	 * @return An instance of the callback interface (the containing activity) or null if it is not implemented or if there isn't a containing activity.
	 */
	private ExternalSignInConfirmationListener getListener() {
		FragmentActivity owner = getActivity();
		ExternalSignInConfirmationListener listener = null;
		if (owner instanceof ExternalSignInConfirmationListener) {
			listener = (ExternalSignInConfirmationListener)owner;
		}
		return listener;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before the showingProgressBar check further down, otherwise a recreated dialog
		// would show an active OK button again.
		loadSavedInstanceState(savedInstanceState);

		CharSequence appLabel = "";
		Bundle arguments = getArguments();
		if (arguments != null) {
			appLabel = arguments.getCharSequence(ARG_APP_LABEL);
		}

        View rootView = inflater.inflate(R.layout.external_signin_confirmation_dialog, container);
        final ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
        final Button okButton = (Button)rootView.findViewById(R.id.ok_button);
        
        okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The progress state is entered before the listener runs. The dialog is not
				// dismissed here; the listener receives this fragment and must dismiss it when it
				// is done.
				showProgressBar(progressBar, okButton);
				final ExternalSignInConfirmationListener listener = getListener();
				if (listener != null) {
					listener.onExternalSignInAccepted(ExternalSignInConfirmationDialog.this);
				}
			}
		});
        
        rootView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Set before dismiss() so that onDismiss reports true.
				cancelled = true;
				dismiss();
			}
		});
        
        if (showingProgressBar) {
        	showProgressBar(progressBar, okButton);
        }
        
        return rootView;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Covers back presses and touches outside the dialog. onDismiss, which follows, then
		// reports the dialog as cancelled.
		cancelled = true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		final ExternalSignInConfirmationListener listener = getListener();
		if (listener != null) {
			listener.onExternalSignInDismissed(cancelled);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog myDialog = super.onCreateDialog(savedInstanceState);
		// The title bar has to be removed here, before the fragment's view is installed as the
		// dialog content, because requestWindowFeature must be called before content is set.
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return myDialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SHOWING_PROGRESS_BAR, showingProgressBar);
		outState.putBoolean(CANCELLED, cancelled);
	}
	
	private void loadSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			showingProgressBar = savedInstanceState.getBoolean(SHOWING_PROGRESS_BAR);
			cancelled = savedInstanceState.getBoolean(CANCELLED);
		}
	}
	
	private void showProgressBar(final ProgressBar progressBar, final Button okButton) {
		showingProgressBar = true;
		// The button text is cleared and the button disabled so the progress bar is shown in its
		// place and a second accept cannot fire.
		okButton.setText("");
		okButton.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
	}
}
