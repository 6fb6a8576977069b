/*
 * Dialog button handler that re-enables the fragment's add-storage menu item, if it is set, and
 * then opens the system date and time settings screen.
 */
package com.bridatix.asp.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class DateSettingsListener implements DialogInterface.OnClickListener {
    final HomeFragment fragment;

    DateSettingsListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The menu item reference can be null, so it is checked before it is enabled.
        if (null != fragment.mAddStorageItem) {
            fragment.mAddStorageItem.setEnabled(true);
        }
        fragment.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
    }
}
