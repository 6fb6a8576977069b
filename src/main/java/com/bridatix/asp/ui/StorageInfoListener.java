/*
 * Click handler that opens the storage information screen for one device, passing its id under the
 * "device_key" extra, and then logs a long-press analytics event.
 */
package com.bridatix.asp.ui;

import android.content.Intent;
import android.view.View;

import com.bridatix.asp.datamodel.Device;
import com.sec.pcw.analytics.AnalyticsLogger;

final class StorageInfoListener implements View.OnClickListener {
    final HomeFragment fragment;
    final Device device;

    StorageInfoListener(HomeFragment fragment, Device device) {
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public final void onClick(View v) {
        final Intent storageInfoIntent = new Intent(fragment.getActivity(), StorageInfoActivity.class);
        storageInfoIntent.putExtra("device_key", device.getId());
        fragment.startActivity(storageInfoIntent);
        // Unlike DeviceInfoListener, this handler logs the event after the screen has been
        // started.
        AnalyticsLogger.log(fragment.getActivity(), AnalyticsLogger.AnalyticsCategory.LONG_PRESS_ON_MAINPAGE, AnalyticsLogger.AnalyticsItemCode.DISPLAY_STORAGE_INFORMATION_MAIN_PAGE_LONG_PRESS);
    }
}
