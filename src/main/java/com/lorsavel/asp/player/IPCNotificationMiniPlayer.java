/*
 * Abstract BroadcastReceiver whose subclasses must show and hide a player, report whether it is
 * displayed, and give a remote device ID.
 */
package com.lorsavel.asp.player;

import android.content.BroadcastReceiver;

public abstract class IPCNotificationMiniPlayer extends BroadcastReceiver {
	
	public abstract void hidePlayer();

	public abstract void showPlayer();

	public abstract boolean isDisplayed();
	
	public abstract String getRemoteDeviceID();
}
