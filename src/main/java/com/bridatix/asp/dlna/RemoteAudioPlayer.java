package com.bridatix.asp.dlna;

import android.content.Context;

import com.lorsavel.asp.player.IPCRemoteAudioPlayer;

/**
 * Plays the playlist on a DLNA renderer (audio/video player or image viewer) instead of this
 * device. The AllShare-framework players of each Android version
 * (compatibility.asf.impl.RemoteAudioPlayerForL / RemoteAudioPlayerBeforeL) implement it;
 * player.PlayerSetup binds the one for this device under this class.
 */
public abstract class RemoteAudioPlayer extends IPCRemoteAudioPlayer {

	/** Told when the renderer finished the item with the given source id. */
	public interface OnCompletedListener {
		void onCompleted(int sourceId);
	}

	/** Told when the renderer reports a new volume level. */
	public interface VolumeChangedListener {
		void onVolumeChanged(int newVolumeLevel);
	}

	/** Whether a renderer on this device's access point may fetch the item directly. */
	public static final boolean ACCESS_SAMEAP_ALLOWED = true;

	protected boolean muted;

	public RemoteAudioPlayer(Context context) {
		super(context);
	}

	/** Selects the renderer by its DLNA id. */
	public abstract void setRemoteDLNAId(String id);

	/** The renderer list changed: a player whose renderer vanished fails. */
	public abstract void remoteDeviceListChanged();

	public abstract int getVolume();

	public abstract int getMaxVolume();

	public abstract void requestVolumeChange(int newVolume, boolean forceVolumeChange);

	public abstract void volumeUp();

	public abstract void volumeDown();

	/** Whether the next playlist item starts when the renderer completes one. */
	public abstract void setAutoAdvanceOnComplete(boolean autoAdvanceOnComplete);

	public abstract void setOnCompletedListener(OnCompletedListener onCompletedListener);

	public abstract void setVolumeChangedListener(VolumeChangedListener volumeChangedListener);

	public abstract boolean isMediaCompleted();

	public abstract boolean hasReceivedPositionUpdates();

	/** Whether the renderer can seek back a short gap (rewind) within an item. */
	public abstract boolean isRewindGapSupport();

	public abstract void loadCaptionData(String captionData, String captionType);

	/** Image viewer: shows the image at the given zoom around the given point. */
	public abstract void zoomTo(float initialZoomFactor, float newZoomFactor, int x, int y, int zoomablePanelWidth,
			int zoomablePanelHeight, int viewsetWidth, int viewsetHeight);

	/** Image viewer: pans the shown image. */
	public abstract void move(int deltaX, int deltaY, boolean relative);
}
