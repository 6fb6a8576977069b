/*
 * Click handler that asks the home fragment to show its option panel, passing true, anchored to
 * the view given at construction.
 */
package com.bridatix.asp.ui;

import android.view.View;

import com.bridatix.asp.datamodel.Device;

final class DeviceOptionsListener implements View.OnClickListener {
    final HomeFragment fragment;
    final Device device;
    final View anchorView;

    DeviceOptionsListener(HomeFragment fragment, Device device, View anchorView) {
        this.fragment = fragment;
        this.device = device;
        this.anchorView = anchorView;
    }

    @Override
    public final void onClick(View v) {
        // The anchor comes from the constructor, not from the clicked view v, so the panel can sit
        // beside a different view.
        fragment.showOptionPanel(anchorView, true);
    }
}
