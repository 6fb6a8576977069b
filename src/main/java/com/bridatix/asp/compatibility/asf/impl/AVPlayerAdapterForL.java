/*
 * Adapts an ImageViewer to the AVPlayer interface so an image can be shown through the same calls
 * used for audio and video players. play hands the item to the viewer's show, and viewer callbacks
 * are converted to AVPlayerState and passed on to whichever listeners were set through
 * setResponseListener and setEventListener. Setting an event listener also connects the viewer's
 * ViewController, which zoomTo and move use; passing null to either listener setter runs close.
 * When a show response names a different URI than the last played item, the adapter posts a new
 * show of its own item on the handler. Volume, seek, pause and similar controls only log that they
 * are unsupported, and the device getters return null or false.
 */
package com.bridatix.asp.compatibility.asf.impl;

import android.net.Uri;
import android.os.Handler;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.compatibility.asf.ASFCompatibility;
import com.samsung.android.allshare.Device;
import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.Icon;
import com.samsung.android.allshare.Item;
import com.samsung.android.allshare.media.AVPlayer;
import com.samsung.android.allshare.media.ContentInfo;
import com.samsung.android.allshare.media.ImageViewer;
import com.samsung.android.allshare.media.PlaylistPlayer;
import com.samsung.android.allshare.media.ViewController;
import com.sec.pcw.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("deprecation")
public class AVPlayerAdapterForL extends AVPlayer {
	private static final String TAG = "mfl_AVPlayerAdapterForL";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIAPLAYER;

	private ImageViewer mImageViewer = null;
	private ViewController mViewController = null;

	/**
	 * Zoom factor from the previous zoomTo call; 0 means no baseline yet, and initViewControl
	 * resets it to 0 on each connect.
	 */
	private float lastZoom = 0;
	/**
	 * Only stored and returned; nothing else in this class reads it.
	 */
	private int orientation = 0;

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the adapter must
	 * be created on a thread that has one; re-shows run on that thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Pending re-show, kept so close can remove it from the handler before it runs.
	 */
	private ShowRunnable mShowRunnable = null;

	/**
	 * Last item passed to play; show responses are compared against its URI.
	 */
	private Item mItem = null;
	private IAVPlayerEventListener mAVPlayerEventListener = null;
	private IAVPlayerPlaybackResponseListener mAVPlayerPlayerResponseListener = null;

	public AVPlayerAdapterForL(ImageViewer imageViewer) {
		mImageViewer = imageViewer;
	}

	/**
	 * Fetches the controller, resets lastZoom, attaches a listener that only logs disconnects,
	 * then connects via ASFCompatibility. Returns true only when a controller was obtained;
	 * setEventListener ignores the result.
	 */
	private boolean initViewControl() {
		boolean success = false;
		if (mImageViewer != null) {
			mViewController = mImageViewer.getViewController();
			if (mViewController != null) {
				if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "init: connecting viewController.");
				lastZoom = 0;
				mViewController.setEventListener(new ViewController.IEventListener() {
					public void onDisconnected(ViewController vc, ERROR error) {
						if (LOG_LEVEL.value() <= Log.DEBUG)
							Log.d(TAG, "onDisconnected: error:" + error.name());
					}
				});

				ASFCompatibility.connectToViewController(mViewController);
				success = true;
			} else {
				if (LOG_LEVEL.value() <= Log.DEBUG) Log.w(TAG, "initViewControl: viewController null!");
			}
		}
		return success;
	}

	/**
	 * Returns true whenever a viewer exists, even if the controller was never connected; listeners
	 * are cleared only after a disconnect. The mViewController reference is kept.
	 */
	private boolean closeViewControl() {
		boolean success = false;
		if (mImageViewer != null) {
			if (mViewController != null && mViewController.isConnected()) {
				mViewController.disconnect();
				mViewController.setEventListener(null);
				mViewController.setResponseListener(null);
			}
			success = true;
		} else {
			if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "closeViewControl: viewController null!");
		}

		return success;
	}

	/**
	 * Removes any queued re-show first so it cannot call show after teardown. Called when either
	 * listener setter receives null, so clearing one listener detaches both viewer listeners while
	 * the other adapter field stays set.
	 */
	private void close() {
		if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "close: hashCode: " + hashCode());
		if (null != mShowRunnable) {
			if (LOG_LEVEL.value() <= Log.DEBUG)
				Log.d(TAG, "close: Removing showRunnable post. hashCode: " + this.hashCode());
			mainHandler.removeCallbacks(mShowRunnable);
			mShowRunnable = null;
		}

		closeViewControl();
		if (mImageViewer != null) {
			mImageViewer.setEventListener(null);
			mImageViewer.setResponseListener(null);
		}
	}

	/**
	 * contentInfo is ignored. A null item or missing viewer does nothing and leaves mItem
	 * unchanged; mItem is recorded before show so the response can be matched against it.
	 */
	@Override
	public void play(Item item, ContentInfo contentInfo) {
		if (mImageViewer != null && item != null) {
			if (LOG_LEVEL.value() <= Log.DEBUG)
				Log.d(TAG, "play: hashCode: " + hashCode() + ", item: " + item.toString());
			mItem = item;

			mImageViewer.show(item, null);
		}
	}

	@Override
	public void stop() {
		if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "stop: hashCode: " + hashCode());
		if (mImageViewer != null) {
			mImageViewer.stop();
		}
	}

	/**
	 * Asynchronous: the result arrives later through onGetStateResponseReceived, unlike
	 * getPlayerState, which reads the state directly.
	 */
	@Override
	public void getState() {
		if (mImageViewer != null) {
			mImageViewer.getState();
		}
	}

	@Override
	public AVPlayerState getPlayerState() {
		AVPlayerState aState = AVPlayerState.UNKNOWN;
		if (mImageViewer != null) {
			aState = convertImageViewerStateToAVPlayerState(mImageViewer.getViewerState());
		}
		if (LOG_LEVEL.value() <= Log.DEBUG)
			Log.d(TAG, "getPlayerState: hashCode: " + hashCode());

		return aState;
	}

	/**
	 * The registered viewer listener reads mAVPlayerPlayerResponseListener at callback time, so it
	 * forwards to whichever listener is current.
	 */
	@Override
	public void setResponseListener(IAVPlayerPlaybackResponseListener playbackListener) {
		mAVPlayerPlayerResponseListener = playbackListener;
		if (playbackListener == null) {
			close();
		} else {
			registerResponseHandler();
		}
	}

	/**
	 * The viewer event listener is registered before the controller connects; each non-null call
	 * fetches and connects the controller again.
	 */
	@Override
	public void setEventListener(IAVPlayerEventListener eventListener) {
		mAVPlayerEventListener = eventListener;
		if (eventListener == null) {
			close();
		} else {
			registerEventListener();
			initViewControl();
		}
	}

	/**
	 * Dereferences mImageViewer without a check, so the adapter must hold a viewer before a
	 * non-null event listener is set.
	 */
	private void registerEventListener() {
		mImageViewer.setEventListener(new ImageViewer.IImageViewerEventListener() {

			public void onDeviceChanged(ImageViewer.ImageViewerState state, ERROR error) {

				// hashCode() here is the anonymous listener's own, not the adapter's; the
				// show-response log uses AVPlayerAdapterForL.this instead.
				if (LOG_LEVEL.value() <= Log.DEBUG)
					Log.d(TAG, "onDeviceChanged: hashCode: " + hashCode() + ", state:" + state + ", error: " +
							error + ", vc.isConnected:" + (mViewController != null ? mViewController.isConnected(): "null"));

				if (mAVPlayerEventListener == null) {
					if (LOG_LEVEL.value() <= Log.WARN)
						Log.w(TAG, "onDeviceChanged: mAVPlayerEventListener is null, ignore event");
				} else {
					mAVPlayerEventListener.onDeviceChanged(convertImageViewerStateToAVPlayerState(state), error);
				}
			}
		});
	}

	private void registerResponseHandler() {
		// Like registerEventListener, this needs a non-null mImageViewer.
		mImageViewer.setResponseListener(new ImageViewer.IImageViewerResponseListener() {

			public void onGetStateResponseReceived(ImageViewer.ImageViewerState state,
					ERROR error) {
				if (LOG_LEVEL.value() <= Log.DEBUG)
					Log.d(TAG, "onGetStateResponseReceived: state:" + state + ", err:" + error.name());

				if (mAVPlayerPlayerResponseListener == null) {
					if (LOG_LEVEL.value() <= Log.WARN)
						Log.w(TAG, "onGetStateResponseReceived: mAVPlayerPlayerResponseListener is null, ignore event");
				} else {
					mAVPlayerPlayerResponseListener.onGetStateResponseReceived(convertImageViewerStateToAVPlayerState(state), error);
				}
			}

			public void onStopResponseReceived(ERROR error) {
				if (LOG_LEVEL.value() <= Log.DEBUG)
					Log.d(TAG, "onStopResponseReceived: Error: " + error.name());

				if (mAVPlayerPlayerResponseListener == null) {
					if (LOG_LEVEL.value() <= Log.WARN)
						Log.w(TAG, "onStopResponseReceived: mAVPlayerPlayerResponseListener is null, ignore event");
				} else {
					mAVPlayerPlayerResponseListener.onStopResponseReceived(error);
				}
			}

			public void onShowResponseReceived(Item item, ContentInfo contentInfo,
					ERROR error) {
				if (LOG_LEVEL.value() <= Log.DEBUG)
					Log.d(TAG, "onShowResponseReceived: hashCode: " + AVPlayerAdapterForL.this.hashCode() + ", item uri: " +
							(item != null && item.getURI() != null ? item.getURI().toString() : "null") +
							", err:" + error);

				// Responses that arrive before any play, when mItem is still null, are dropped.
				if (mImageViewer != null && mItem != null) {
					if (mAVPlayerPlayerResponseListener == null) {
						if (LOG_LEVEL.value() <= Log.WARN)
							Log.w(TAG, "onShowResponseReceived: mAVPlayerPlayerResponseListener is null, ignore event");
					} else if (item != null && item.getURI() != null && !StringUtils.equals(item.getURI().toString(), mItem.getURI().toString())) {
						if (LOG_LEVEL.value() <= Log.DEBUG)
							Log.d(TAG, "onShowResponseReceived: hashCode: " + AVPlayerAdapterForL.this.hashCode() + ", Response not for my content, replaying my content");
						// The runnable captures mItem now, so a later play does not change what it
						// shows; posting runs show on the handler's thread rather than inside this
						// callback.
						mShowRunnable = new ShowRunnable(mItem);
						mainHandler.post(mShowRunnable);
					} else {
						// A null item, or an item without a URI, in the response counts as a match and is forwarded.
						mAVPlayerPlayerResponseListener.onPlayResponseReceived(item, contentInfo, error);
					}
				} else {
					if (LOG_LEVEL.value() <= Log.DEBUG)
						Log.d(TAG,"onShowResponseReceived: imageViewer or mItem null, probably not initialized yet. ignoring.");
				}
			}
		});
	}

	/**
	 * SHOWING becomes PLAYING; any state without its own case becomes UNKNOWN. A null viewerState
	 * makes the enum switch throw NullPointerException.
	 */
	private AVPlayerState convertImageViewerStateToAVPlayerState(ImageViewer.ImageViewerState viewerState) {
		AVPlayerState aVPlayerState = null;
		switch (viewerState) {
			case CONTENT_CHANGED: {
				aVPlayerState = AVPlayerState.CONTENT_CHANGED;
			} break;
			case BUFFERING: {
				aVPlayerState = AVPlayerState.BUFFERING;
			} break;
			case SHOWING: {
				aVPlayerState = AVPlayerState.PLAYING;
			} break;
			case STOPPED: {
				aVPlayerState = AVPlayerState.STOPPED;
			} break;
			default: {
				aVPlayerState = AVPlayerState.UNKNOWN;
			} break;
		}

		if (LOG_LEVEL.value() <= Log.DEBUG)
			Log.d(TAG, "::convertImageViewerStateToAVPlayerState (" + viewerState + " => " + aVPlayerState + ")");
		return aVPlayerState;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * The lastZoom argument only seeds the field while it is 0; w and h are unused. Example: field
	 * 0, lastZoom 1.0, zoomPercent 1.5 gives 100/(1.0/1.5)=150; a later 1.5 only moves; then 2.0
	 * gives 100/(1.5/2.0)=133 and is sent as 130.
	 */
	public void zoomTo(float lastZoom, float zoomPercent, int centerx, int centery, int zoomregionwidth, int zoomregionheight,
			int w, int h) {
		if (LOG_LEVEL.value() <= Log.VERBOSE)
			Log.v(TAG, "zoomTo: initialZoom: " + lastZoom + ", newZoom:" + zoomPercent + ", x:" + centerx + ", y:" + centery);
		if (mImageViewer != null && mViewController != null && mViewController.isConnected()) {
			if (0 == this.lastZoom)
				this.lastZoom = lastZoom;

			// Exact float equality: an unchanged factor is treated as a pan, not a zoom.
			if (this.lastZoom == zoomPercent) {
				Log.v(TAG, "move: centerX: " + centerx + ", centerY:" + centery);
				mViewController.move(centerx, centery, false);
			} else {
				// The sent value is the change relative to the previous factor in percent. A
				// zoomPercent of 0 divides to Infinity and yields 0.
				int zoom = (int) ((100 / ((this.lastZoom / zoomPercent))));
				this.lastZoom = zoomPercent;

				// Example: 133 becomes 130, and 7 becomes 0.
				zoom = (zoom / 10) * 10; // Truncate to a multiple of 10.

				Log.v(TAG, "zoomTo: centerx: " + centerx + ", centerY: " + centery
						+ ", zoomPercent:" + zoom);
				mViewController.zoom(centerx, centery, zoom, 0, zoomregionwidth, zoomregionheight);
			}
		}
	}

	/**
	 * Does nothing unless the controller is connected.
	 */
	public void move(int centerx, int centery, boolean releasePivot) {
		if (mImageViewer != null && mViewController != null && mViewController.isConnected()) {
			Log.v(TAG, "move: centerX: " + centerx + ", centerY:" + centery);
			mViewController.move(centerx, centery, releasePivot);
		}
	}

	/**
	 * The volume listener is not stored, so no volume callbacks are ever delivered.
	 */
	@Override
	public void setResponseListener(IAVPlayerVolumeResponseListener volumeListener) {

		printNotSupportLogMessage("setAVPlayerVolumeResponseListener");
	}

	@Override
	public void seek(long Value) {

		printNotSupportLogMessage("seek");

	}

	@Override
	public void pause() {

		printNotSupportLogMessage("pause");

	}

	@Override
	public void resume() {

		printNotSupportLogMessage("resume");

	}

	@Override
	public void getVolume() {

		printNotSupportLogMessage("getVolume");

	}

	@Override
	public void setVolume(int Value) {

		printNotSupportLogMessage("setVolume");

	}

	@Override
	public void getMute() {

		printNotSupportLogMessage("getMute");

	}

	@Override
	public void setMute(boolean flag) {

		printNotSupportLogMessage("setMute");

	}

	@Override
	public void getPlayPosition() {

		printNotSupportLogMessage("getPlayPosition");

	}

	@Override
	public void getMediaInfo() {

		printNotSupportLogMessage("getMediaInfo");

	}

	/**
	 * From here on the remaining AVPlayer and device members report no capability: empty bodies,
	 * or null or false.
	 */
	public void prepare(Item item) {

	}

	public Uri getIcon() {

		return null;
	}

	public ArrayList<Icon> getIconList() {

		return null;
	}

	public boolean isRedirectSupportable() {

		return false;
	}

	public boolean isSupportRedirect() {

		return false;
	}

	public boolean isSupportAudio() {

		return false;
	}

	public boolean isSupportVideo() {

		return false;
	}

	/**
	 * The WHA party methods do nothing and call no listener.
	 */
	public void CreateWHAParty() {

	}

	public void JoinWHAParty(String partyID) {

	}

	public void GetWHADeviceStatusInfo() {

	}

	public void LeaveWHAParty() {

	}

	public void SetWHAResponseListener(IAVPlayerWHAResponseListener AVPlayerWHAResponseListener) {

	}

	public PlaylistPlayer getPlaylistPlayer() {

		return null;
	}

	public boolean isSupportDynamicBuffering() {

		return false;
	}

	public String getIPAdress() {

		return null;
	}

	/**
	 * Logged at INFO, gated by the same LOG_LEVEL as the other logs.
	 */
	private void printNotSupportLogMessage(String strMethod) {

		if (LOG_LEVEL.value() <= Log.INFO)
			Log.i(TAG, String.format("%s method does not support", strMethod));
	}

	public boolean isWholeHomeAudio() {

		return false;
	}

	public boolean isSeekableOnPaused() {

		return false;
	}

	public Device.DeviceDomain getDeviceDomain() {

		return null;
	}

	public String getID() {

		return null;
	}

	public String getIPAddress() {

		return null;
	}

	public String getModelName() {

		return null;
	}

	public String getName() {

		return null;
	}

	public String getNIC() {

		return null;
	}

	public void skipDynamicBuffering() {

	}

	public String getP2pMacAddress() {

		return null;
	}

	public Device.DeviceType getDeviceType() {

		return null;
	}

	// /////////////////////////////////////////
	// ///////// "Private" Classes ////////////
	// /////////////////////////////////////////

	private class ShowRunnable implements Runnable {
		/**
		 * Hides the outer mItem, so run shows the item captured when it was posted.
		 */
		private final Item mItem;

		public ShowRunnable(Item item) {
			mItem = item;
		}

		@Override
		public void run() {
			if (LOG_LEVEL.value() <= Log.DEBUG)
				Log.d(TAG, "ShowRunnable::run: hashCode: " + AVPlayerAdapterForL.this.hashCode());

			if (mImageViewer != null && mItem != null) {
				mImageViewer.show(mItem, null);
			} else {
				if (LOG_LEVEL.value() <= Log.DEBUG)
					Log.d(TAG, "ShowRunnable::run: imageview null!");
			}
			// Cleared only if still the current pending runnable, so a newer one posted meanwhile
			// stays removable by close.
			if (mShowRunnable == this) {
				mShowRunnable = null;
			}
		}
	}

}
