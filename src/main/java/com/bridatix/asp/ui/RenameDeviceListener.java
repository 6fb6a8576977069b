/*
 * Click handler that opens a rename dialog for one device. The dialog is built with
 * Fragment.instantiate and shown through the activity's fragment manager under the tag
 * "settings_rename_device".
 */
package com.bridatix.asp.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.bridatix.asp.datamodel.Device;

final class RenameDeviceListener implements View.OnClickListener {
    final HomeFragment fragment;
    final Device device;

    RenameDeviceListener(HomeFragment fragment, Device device) {
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public final void onClick(View v) {
        final RenameDeviceDialogFragment renameDeviceDialogFragment;
        // The bundle is filled before instantiate so that the new fragment is created holding the
        // device id under "device_id" and the value 2 under "invoke_method".
        final Bundle args = new Bundle();
        args.putInt("device_id", device.getId());
        args.putInt("invoke_method", 2);
        renameDeviceDialogFragment = (RenameDeviceDialogFragment) Fragment.instantiate(fragment.getActivity(), RenameDeviceDialogFragment.class.getName(), args);
        renameDeviceDialogFragment.show(fragment.getActivity().getFragmentManager(), "settings_rename_device");
    }
}
