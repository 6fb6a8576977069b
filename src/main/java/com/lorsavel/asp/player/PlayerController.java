/*
 * Concrete controller that fills the three inherited player fields from ServiceLocator lookups of
 * AudioPlayer, RemoteAudioPlayer and NotificationMiniPlayer.
 */
package com.lorsavel.asp.player;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.dlna.RemoteAudioPlayer;
import com.bridatix.asp.ui.NotificationMiniPlayer;
import com.bridatix.asp.util.AudioPlayer;

public class PlayerController extends IPlayerController {

	/**
	 * Lookups run once here, so unless a field is reassigned its getter keeps returning the
	 * instance located at construction.
	 */
	public PlayerController() {
		audioPlayer = ServiceLocator.get(AudioPlayer.class);
		remoteAudioPlayer = ServiceLocator.get(RemoteAudioPlayer.class);
		notificationMiniPlayer = ServiceLocator.get(NotificationMiniPlayer.class);
	}
}
