/*
 * Abstract IAudioPlayer subtype adding one required hook: registering a media button receiver.
 */
package com.lorsavel.asp.player;

import android.content.Context;

import com.bridatix.asp.util.IAudioPlayer;

public abstract class IPCAudioPlayer extends IAudioPlayer {
	public IPCAudioPlayer(Context context) {
		super(context);
	}

	public abstract void registerMediaButtonReceiver();
}
