/*
 * Shows a titled dialog listing two playback targets and reports the user's choice, or a back-key
 * cancel, to a listener. The listener is looked up in onResume: either the hosting activity, or a
 * fragment found through the activity by a tag from the arguments. The chosen list position maps
 * to an SPCPlayerType. That type is passed on together with the start index, the start-playback
 * flag and the PLAYER_CONTROLLER_TYPE argument. The start index and flag survive recreation
 * through the saved state bundle.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import org.apache.commons.lang3.StringUtils;

// A class representing a player selected fragment, for use by SPC and SLINK views.
// Callers can implement a SPCPlayerSelectorListener to be notified when a SPC/S-Link
// button is clicked.
public class SPCPlayerSelectorFragment extends DialogFragment {
	private static final String TAG = "mfl_SPCPlayerSelectorFragment";
	private static final String START_INDEX_KEY = "START_INDEX";
	private static final String START_PLAYBACK_KEY = "START_PLAYBACK";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * Declared in the same order as the list rows, so row 0 maps to SPC and row 1 to SLINK.
	 */
	public enum SPCPlayerType {
		SPC, SLINK
	}

	// global fields that need to be saved to instance state
	private int startIndex = 0;
	/**
	 * A three-state flag; only TRUE outlives a save and restore.
	 */
	private Boolean startPlayback = null;
	private AlertDialog.Builder mPlayerSeletorDialog = null;
	private ArrayAdapter<String> mAdapter = null;
	/**
	 * These are the row labels; their order must match SPCPlayerType, since the row position
	 * indexes its values.
	 */
	private final String[] mPlayerItems = new String[] { " Play to TV", " Play to Mobile" };
	private SPCPlayerSelectorListener mSPCPlayerSelectorListener = null;

	public SPCPlayerSelectorFragment() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "::SPCPlayerSelectorFragment: cTor");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			startIndex = savedInstanceState.getInt(START_INDEX_KEY);
			// A saved true restores as TRUE; a saved false restores as null, not FALSE.
			startPlayback = (true == savedInstanceState.getBoolean(START_PLAYBACK_KEY) ? true : null);
		}

		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mPlayerItems);

		int playerType = 0;
		// Without arguments, the controller type stays 0.
		if (getArguments() != null) {
			playerType = getArguments().getInt("PLAYER_CONTROLLER_TYPE");
		}

		final ListView list = new ListView(getActivity());
		list.setAdapter(mAdapter);
		final int pType = playerType;
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is dismissed before the listener is told, and the listener call is
				// skipped if none was found.
				dismiss();
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "onItemClick: Position " + position + " selected, playerType: " + SPCPlayerType.values()[position]);
				}
				if (null != mSPCPlayerSelectorListener) {
					mSPCPlayerSelectorListener.onSPCPlayerSelectorDialogDismissed(startIndex, startPlayback, SPCPlayerType.values()[position], pType);
				}
			}
		});

		mPlayerSeletorDialog = new AlertDialog.Builder(getActivity());
		mPlayerSeletorDialog.setView(list);
		mPlayerSeletorDialog.setTitle(R.string.send_select_target);
		mPlayerSeletorDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean rc = false;
				// Back reports a cancel and dismisses the dialog; other keys return false, so the
				// dialog handles them as usual.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (null != mSPCPlayerSelectorListener) {
						mSPCPlayerSelectorListener.onSPCPlayerSelectorDialogCanceled();
					}
					dialog.dismiss();
					rc = true;
				}
				return rc;
			}
		});
		return mPlayerSeletorDialog.create();
	}

	public interface SPCPlayerSelectorListener {
		void onSPCPlayerSelectorDialogCanceled();

		void onSPCPlayerSelectorDialogDismissed(int startIndex, Boolean start, SPCPlayerType selectedType, int controllerType);

		void onSPCPlayerSelectorDialogError();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "onPause invoked.");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "onResume invoked:");
		}
		loadListener();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// Saves the start index and playback flag so that onCreateDialog() can
	// restore them after the device gets rotated.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(START_INDEX_KEY, startIndex);
		// Both null and FALSE are saved as false.
		outState.putBoolean(START_PLAYBACK_KEY, Boolean.TRUE.equals(startPlayback));
	}

	/**
	 * The casts require the host activity to implement the listener when no tag is given, and to
	 * implement ContentsActivityInterface when one is. A tag that finds no fragment leaves the
	 * previous listener in place.
	 */
	private void loadListener() {
		String fragTag = null;
		if (getArguments() != null) {
			fragTag = getArguments().getString("sendto_diag_frag_key");
		}
		if (StringUtils.isBlank(fragTag)) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "loadListener: no fragment tag found, setting listener to activity");
			}
			mSPCPlayerSelectorListener = (SPCPlayerSelectorListener) getActivity();
		} else {
			SPCPlayerSelectorListener frag = (SPCPlayerSelectorListener) ((ContentsActivityInterface) getActivity()).getFragmentByTag(fragTag);
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "loadListener: looking for fragment tag: " + frag);
			}
			if (null != frag) {
				mSPCPlayerSelectorListener = frag;
			}
		}
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public Boolean getStartPlayback() {
		return startPlayback;
	}

	public void setStartPlayback(Boolean startPlayback) {
		this.startPlayback = startPlayback;
	}
}
