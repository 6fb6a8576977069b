/*
 * Abstract IAudioPlayer subtype that passes its Context upward and makes subclasses supply
 * getRemoteDLNAId.
 */
package com.lorsavel.asp.player;

import android.content.Context;

import com.bridatix.asp.util.IAudioPlayer;

public abstract class IPCRemoteAudioPlayer extends IAudioPlayer {
	
	public IPCRemoteAudioPlayer(Context context) {
		super(context);
	}

	public abstract String getRemoteDLNAId();
}
