/*
 * Asks the user which HomeSync destination (shared, personal or private) to send to and reports
 * the choice to the hosting activity. onAttach casts the activity to the listener interface, so
 * the host must implement it. onCreateDialog reads flags from the fragment arguments to decide
 * which items to list, and each click handler maps the clicked index into DESTINATIONS, whose
 * order is SHARED, PERSONAL, PRIVATE, so the listener gets the destination plus the original
 * arguments.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sec.pcw.R;

public class HomeSyncDialogFragment extends DialogFragment {
	/**
	 * Set in onAttach; the cast throws ClassCastException if the host does not implement the
	 * interface.
	 */
	private HomeSyncDialogFragmentListener listener;

	/**
	 * Order matches the indices of the dialog items.
	 */
	private static final HomeSyncDestination[] DESTINATIONS = new HomeSyncDestination[] { HomeSyncDestination.SHARED, HomeSyncDestination.PERSONAL, HomeSyncDestination.PRIVATE };

	public interface HomeSyncDialogFragmentListener {
		void onDestinationSelected(HomeSyncDestination dest, Bundle args);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		listener = (HomeSyncDialogFragmentListener) activity;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		Bundle bundle = getArguments();
		// Missing keys read as false, so with no flags the three-item non-own-transfer list is
		// shown.
		boolean hidePrivate = bundle.getBoolean("HOMESYNC_HIDEPRIVATE");
		boolean sourcePersonal = bundle.getBoolean("HOMESYNC_SOURCEPERSONAL");
		boolean sourcePrivate = bundle.getBoolean("HOMESYNC_SOURCEPRIVATE");
		boolean fromFileTab = bundle.getBoolean("HOMESYNC_FROMFILETAB");
		boolean ownTransfer = bundle.getBoolean("HOMESYNC_OWNTRANSFER");

		// Set the dialog title
		builder.setTitle(R.string.send_to_homesync);

		// For own transfers from the file tab one destination is left out of the list, so some
		// handlers shift the index to reach the right destination.
		if (ownTransfer) {
			if (fromFileTab == false) {
				builder.setItems(
						new CharSequence[] { getString(R.string.homesync_others_shared), getString(R.string.homesync_others_personal),
								getString(R.string.homesync_others_encrypted) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// All three items are listed, so the index maps directly.
								listener.onDestinationSelected(DESTINATIONS[which], getArguments());
							}
						});
			} else if (sourcePrivate) {
				// Private source: shared and personal remain, matching indices 0 and 1 directly.
				builder.setItems(new CharSequence[] { getString(R.string.homesync_others_shared), getString(R.string.homesync_others_personal) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								listener.onDestinationSelected(DESTINATIONS[which], getArguments());
							}
						});
			} else if (sourcePersonal) {
				builder.setItems(new CharSequence[] { getString(R.string.homesync_others_shared), getString(R.string.homesync_others_encrypted) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Personal source: shared and private remain, so index 1 shifts to
								// 2; tapping the second item sends PRIVATE.
								if (which == 1) {
									listener.onDestinationSelected(DESTINATIONS[which + 1], getArguments());
								} else {
									listener.onDestinationSelected(DESTINATIONS[which], getArguments());
								}
							}
						});
			} else {
				builder.setItems(new CharSequence[] { getString(R.string.homesync_others_personal), getString(R.string.homesync_others_encrypted) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Neither personal nor private source: personal and private
								// remain, so every index shifts by one; item 0 yields PERSONAL.
								listener.onDestinationSelected(DESTINATIONS[which + 1], getArguments());
							}
						});
			}
		} else {
			// Set the list of items to display
			builder.setItems(hidePrivate ? new CharSequence[] { getString(R.string.homesync_others_shared), getString(R.string.homesync_others_personal) }
					: new CharSequence[] { getString(R.string.homesync_others_shared), getString(R.string.homesync_others_personal),
							getString(R.string.homesync_others_encrypted) },
					new DialogInterface.OnClickListener() {
						// hidePrivate drops only the last item, so indices 0 and 1 still map
						// directly to SHARED and PERSONAL.
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// The 'which' argument contains the index position of the selected item
							listener.onDestinationSelected(DESTINATIONS[which], getArguments());
						}
					});
		}

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
