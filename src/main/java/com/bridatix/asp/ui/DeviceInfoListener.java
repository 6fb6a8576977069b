/*
 * Click handler that logs a long-press analytics event and then opens a device information screen
 * chosen by the device's physical type. Phones, Windows phones, cameras and tablets share
 * DeviceInfoActivity, while Blu-ray, PC and SPC devices each get their own screen. Every screen
 * receives the device id under the "device_key" extra.
 */
package com.bridatix.asp.ui;

import android.content.Intent;
import android.view.View;

import com.bridatix.asp.datamodel.Device;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;

final class DeviceInfoListener implements View.OnClickListener {
    final HomeFragment fragment;
    final Device device;

    DeviceInfoListener(HomeFragment fragment, Device device) {
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public final void onClick(View v) {
        // The event is logged before the type check, so it is recorded even when no screen opens.
        AnalyticsLogger.log(fragment.getActivity(), AnalyticsLogger.AnalyticsCategory.LONG_PRESS_ON_MAINPAGE, AnalyticsLogger.AnalyticsItemCode.DISPLAY_DEVICE_INFORMATION_MAIN_PAGE_LONG_PRESS);
        // Types are tested in order and the first match wins, so a device that matches none of the
        // listed types opens nothing.
        if (device.isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_PHONE)
                || device.isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS)
                || device.isDevicePhysicalType(SlinkDevicePhysicalType.CAMERA)
                || device.isDevicePhysicalType(SlinkDevicePhysicalType.DEVICE_TAB)) {
            Intent infoIntent = new Intent(fragment.getActivity(), DeviceInfoActivity.class);
            infoIntent.putExtra("device_key", device.getId());
            fragment.startActivity(infoIntent);
        } else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.BLURAY)) {
            Intent infoIntent = new Intent(fragment.getActivity(), BlurayDeviceInfoActivity.class);
            infoIntent.putExtra("device_key", device.getId());
            fragment.startActivity(infoIntent);
        } else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.PC)) {
            Intent infoIntent = new Intent(fragment.getActivity(), PcInfoActivity.class);
            infoIntent.putExtra("device_key", device.getId());
            fragment.startActivity(infoIntent);
        } else if (device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC)) {
            Intent infoIntent = new Intent(fragment.getActivity(), SpcInfoActivity.class);
            infoIntent.putExtra("device_key", device.getId());
            fragment.startActivity(infoIntent);
        }
    }
}
