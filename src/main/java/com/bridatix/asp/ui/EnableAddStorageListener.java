/*
 * Dialog button handler that re-enables the fragment's add-storage menu item, if it is set, and
 * then dismisses the dialog.
 */
package com.bridatix.asp.ui;

import android.content.DialogInterface;

final class EnableAddStorageListener implements DialogInterface.OnClickListener {
    final HomeFragment fragment;

    EnableAddStorageListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The menu item reference can be null, so it is checked before it is enabled.
        if (null != fragment.mAddStorageItem) {
            fragment.mAddStorageItem.setEnabled(true);
        }
        dialog.dismiss();
    }
}
