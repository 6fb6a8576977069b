/*
 * Decides from a shared-preferences flag and the saved state whether to show the welcome dialog,
 * and shows it as a DialogFragment in onResume. onCreate sets pending from the saved bundle, or
 * else from whether the confirmed flag is still unset. onAttach clears pending when a
 * WelcomeDialogFragment is attached. onResume shows the dialog only while pending is set and no
 * fragment with the tag exists. The positive button stores the confirmed flag, so later fresh
 * starts set pending to false, and onDestroy drops the activity, so no other call may follow it.
 */
package com.samsung.allshare.common.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.samsung.allshare.presenter.ResourceIds;

/**
 * Shows the welcome dialog once, on the first screen the user opens, until it is confirmed. The
 * hosting activity forwards its lifecycle calls; the dialog is a fragment, so it survives a
 * configuration change and is handed back through onAttach / onAttachFragment.
 */
public class WelcomeDialogController {
    private static final String PREFERENCES = "welcome";
    private static final String KEY_CONFIRMED = "confirmed";
    /**
     * After recreation, pending is restored from this key and not from preferences, so a dialog
     * that was already shown is not queued again.
     */
    private static final String KEY_PENDING = "welcome_pending";
    private static final String FRAGMENT_TAG = "welcome_dialog";

    private Activity activity;
    private boolean pending;

    public WelcomeDialogController(Activity activity) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.pending = savedInstanceState.getBoolean(KEY_PENDING);
        } else {
            // With no saved state, the dialog is pending while the confirmed flag is false or
            // missing.
            this.pending = !this.activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getBoolean(KEY_CONFIRMED, false);
        }
    }

    public void onAttach(Fragment fragment) {
        if (fragment instanceof WelcomeDialogFragment) {
            // the dialog of an earlier instance of the activity: it is already showing
            this.pending = false;
        }
    }

    public void onAttachFragment(Fragment fragment) {
        onAttach(fragment);
    }

    public void onResume() {
        // The tag lookup stops a second dialog from opening when a restored fragment exists but
        // its attach was never forwarded.
        if (this.pending && this.activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            this.pending = false;
            new WelcomeDialogFragment().show(this.activity.getFragmentManager(), FRAGMENT_TAG);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_PENDING, this.pending);
    }

    public void onDestroy() {
        this.activity = null;
    }

    public static class WelcomeDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(ResourceIds.string.welcome_title)
                    .setMessage(ResourceIds.string.welcome_message)
                    .setPositiveButton(ResourceIds.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only this button sets the flag. A dialog closed any other way leaves
                            // it false, so the next fresh onCreate sets pending again.
                            getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                                    .putBoolean(KEY_CONFIRMED, true).commit();
                        }
                    })
                    .create();
        }
    }
}
