/*
 * Click handler that builds and shows a sign-out confirmation dialog for a storage device. The
 * message is chosen from four string resources by two flags, whether the device auto-uploads and
 * whether a transfer was in progress, and each is formatted with the storage name. Both buttons
 * share one SignOutConfirmListener, which tells them apart by button index and reads this
 * listener's fields to carry out the sign-out.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.view.View;

import com.bridatix.asp.datamodel.Device;
import com.sec.pcw.R;

final class SignOutClickListener implements View.OnClickListener {
    final HomeFragment fragment;
    final Device device;
    /**
     * Fixed at construction, so the message reflects the transfer state when the listener was
     * created, not when it is clicked.
     */
    final boolean transferInProgress;
    final String storageName;

    SignOutClickListener(HomeFragment fragment, Device device, boolean transferInProgress, String storageName) {
        this.fragment = fragment;
        this.device = device;
        this.transferInProgress = transferInProgress;
        this.storageName = storageName;
    }

    @Override
    public final void onClick(View v) {
        String signOutText = null;
        final SignOutConfirmListener confirmListener = new SignOutConfirmListener(this);
        // For example, auto-upload on with transferInProgress false selects
        // storage_service_sign_out_dialog_with_autoupload.
        if (device.isAutoUpload()) {
            if (transferInProgress) {
                signOutText = fragment.getResources().getString(R.string.storage_service_sign_out_dialog_with_autoupload_and_file_xfer, storageName);
            } else {
                signOutText = fragment.getResources().getString(R.string.storage_service_sign_out_dialog_with_autoupload, storageName);
            }
        } else {
            if (transferInProgress) {
                signOutText = fragment.getResources().getString(R.string.storage_service_sign_out_dialog_with_file_xfer_in_progress, storageName);
            } else {
                signOutText = fragment.getResources().getString(R.string.storage_service_sign_out_dialog, storageName);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getResources().getString(R.string.common_popup_notification));
        builder.setMessage(signOutText);
        builder.setPositiveButton(fragment.getResources().getString(R.string.common_popup_confirm), confirmListener);
        builder.setNegativeButton(fragment.getResources().getString(R.string.common_popup_cancel), confirmListener);
        // The dialog is passed to the fragment to show rather than shown directly.
        fragment.showDialog(builder.create());
    }
}
