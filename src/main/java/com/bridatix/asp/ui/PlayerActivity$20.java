/*
 * Creates and shows the jump-to device list dialog, keeping it in the activity's field.
 */
package com.bridatix.asp.ui;

final class PlayerActivity$20 implements Runnable {
	final PlayerActivity activity;

	PlayerActivity$20(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.jumpToDeviceListDialog = new PlayerActivity.JumpToDeviceListDialog();
		activity.jumpToDeviceListDialog.show(activity.getFragmentManager(),
				"jupmto_dialog");
		// Runs after show, on the same instance the field now holds.
		PlayerActivity.JumpToDeviceListDialog.access$3100(activity.jumpToDeviceListDialog);
	}
}
