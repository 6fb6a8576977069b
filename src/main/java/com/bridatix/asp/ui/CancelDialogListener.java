/*
 * Dialog button handler that cancels its dialog whatever button index it receives.
 */
package com.bridatix.asp.ui;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    final HomeFragment fragment;

    CancelDialogListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // cancel() rather than dismiss() also runs any cancel listener registered on the dialog.
        dialog.cancel();
    }
}
