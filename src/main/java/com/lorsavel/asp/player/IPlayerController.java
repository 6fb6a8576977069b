/*
 * Holds three player components in protected fields that subclasses assign, each returned by a
 * plain getter; fields stay null until a subclass sets them.
 */
package com.lorsavel.asp.player;

public abstract class IPlayerController {
	protected IPCAudioPlayer audioPlayer;
	protected IPCRemoteAudioPlayer remoteAudioPlayer;
	protected IPCNotificationMiniPlayer notificationMiniPlayer;
	
	public IPCAudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	public IPCRemoteAudioPlayer getRemoteAudioPlayer() {
		return remoteAudioPlayer;
	}
	
	public IPCNotificationMiniPlayer getNotificationMiniPlayer(){
		return notificationMiniPlayer;
	}
}
