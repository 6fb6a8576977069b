/*
 * Adapts an ImageViewer to the AVPlayer interface, so that showing an image on a remote viewer can
 * be driven through player calls. play records the item and asks the viewer to show it. Viewer
 * events and responses are forwarded to the AVPlayer listeners, with viewer states mapped to
 * player states. Setting a non-null event listener also connects the ViewController that zoomTo
 * and move use, and setting either listener to null tears everything down. A show response for a
 * different URI makes the adapter post a ShowRunnable that shows the recorded item again; the
 * remaining player and device methods only log or return null or false.
 */
package com.bridatix.asp.compatibility.asf.impl;

import android.net.Uri;
import android.os.Handler;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.compatibility.asf.ASFCompatibility;
import com.sec.android.allshare.Device;
import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.Icon;
import com.sec.android.allshare.Item;
import com.sec.android.allshare.media.AVPlayer;
import com.sec.android.allshare.media.ContentInfo;
import com.sec.android.allshare.media.ImageViewer;
import com.sec.android.allshare.media.PlaylistPlayer;
import com.sec.android.allshare.media.ViewController;
import com.sec.pcw.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class AVPlayerAdapterBeforeL extends AVPlayer
{
	private final static String TAG = "mfl_AVPlayerAdapterBeforeL";

	/**
	 * Most log calls are guarded by comparing this level's value with a Log priority, and a
	 * message is written when the value is at or below that priority.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIAPLAYER;
	private ImageViewer mImageViewer = null;
	private ViewController mViewController = null;
	/**
	 * Scale factor last sent to the view controller; 0.0f means none yet, so the next zoomTo takes
	 * its starting point from initialScaleFactor.
	 */
	private float lastZoom = 0.0f;
	/**
	 * Only stored and returned here; no other method reads it.
	 */
	private int orientation = 0;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this adapter, and
	 * ShowRunnable instances run there.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Kept so close can remove a pending re-show, and so the runnable can tell whether it is still
	 * the current one.
	 */
	private ShowRunnable mShowRunnable = null;
	/**
	 * Last item passed to play; show responses are matched against its URI.
	 */
	private Item mItem = null;
	private IAVPlayerEventListener mAVPlayerEventListener = null;
	private IAVPlayerPlaybackResponseListener mAVPlayerPlayerResponseListener = null;

	/**
	 * Only stores the viewer; listeners and the view controller are attached later through
	 * setEventListener and setResponseListener.
	 */
	public AVPlayerAdapterBeforeL(ImageViewer imageViewer)
	{
		super();
		this.mImageViewer = imageViewer;
	}

	/**
	 * Takes the controller from the viewer, resets lastZoom so zooming starts fresh, installs a
	 * disconnect listener that only logs, and connects through ASFCompatibility; returns true only
	 * when a controller was obtained.
	 */
	private boolean initViewControl()
	{
		boolean result = false;
		if (mImageViewer != null)
		{
			mViewController = mImageViewer.getViewController();
			if (mViewController != null)
			{
				if (LOG_LEVEL.value() <= Log.DEBUG)
				{
					Log.d(TAG, "init: connecting viewController.");
				}
				lastZoom = 0.0f;
				mViewController.setEventListener(new ViewController.IEventListener()
				{
					@Override
					public void onDisconnected(ViewController viewController, ERROR error)
					{
						if (LOG_LEVEL.value() <= Log.DEBUG)
						{
							Log.d(TAG, "onDisconnected: error:" + error.name());
						}
					}
				});
				ASFCompatibility.connectToViewController(mViewController);
				result = true;
			}
			else
			{
				if (LOG_LEVEL.value() <= Log.DEBUG)
				{
					Log.w(TAG, "initViewControl: viewController null!");
				}
			}
		}
		return result;
	}

	/**
	 * Disconnects and clears the controller's listeners only if it is connected, yet returns true
	 * whenever a viewer exists; the mViewController field itself is kept.
	 */
	private boolean closeViewControl()
	{
		boolean result = false;
		if (mImageViewer != null)
		{
			if (mViewController != null)
			{
				if (mViewController.isConnected())
				{
					mViewController.disconnect();
					mViewController.setEventListener(null);
					mViewController.setResponseListener(null);
				}
			}
			result = true;
		}
		else
		{
			if (LOG_LEVEL.value() <= Log.DEBUG)
			{
				Log.d(TAG, "closeViewControl: viewController null!");
			}
		}
		return result;
	}

	/**
	 * The pending re-show is removed first, so it cannot show an item after teardown; then the
	 * controller is closed and both viewer listeners are detached.
	 */
	private void close()
	{
		if (LOG_LEVEL.value() <= Log.DEBUG)
		{
			Log.d(TAG, "close: hashCode: " + hashCode());
		}
		if (mShowRunnable != null)
		{
			if (LOG_LEVEL.value() <= Log.DEBUG)
			{
				Log.d(TAG, "close: Removing showRunnable post. hashCode: " + hashCode());
			}
			mainHandler.removeCallbacks(mShowRunnable);
			mShowRunnable = null;
		}
		closeViewControl();
		if (mImageViewer != null)
		{
			mImageViewer.setEventListener(null);
			mImageViewer.setResponseListener(null);
		}
	}

	/**
	 * ContentInfo is ignored and null is passed to show; with a null item or viewer nothing
	 * happens and mItem keeps its previous value.
	 */
	@Override
	public void play(Item item, ContentInfo contentInfo)
	{
		if (mImageViewer != null && item != null)
		{
			if (LOG_LEVEL.value() <= Log.DEBUG)
			{
				Log.d(TAG, "play: hashCode: " + hashCode() + ", item: " + item.toString());
			}
			mItem = item;
			mImageViewer.show(item, null);
		}
	}

	@Override
	public void stop()
	{
		if (LOG_LEVEL.value() <= Log.DEBUG)
		{
			Log.d(TAG, "stop: hashCode: " + hashCode());
		}
		if (mImageViewer != null)
		{
			mImageViewer.stop();
		}
	}

	/**
	 * Asynchronous: the result arrives later through onGetStateResponseReceived.
	 */
	@Override
	public void getState()
	{
		if (mImageViewer != null)
		{
			mImageViewer.getState();
		}
	}

	/**
	 * Synchronous counterpart of getState: it reads the viewer's current state directly, or
	 * returns UNKNOWN when there is no viewer.
	 */
	@Override
	public AVPlayerState getPlayerState()
	{
		AVPlayerState avState = AVPlayerState.UNKNOWN;
		if (mImageViewer != null)
		{
			avState = convertImageViewerStateToAVPlayerState(mImageViewer.getViewerState());
		}
		if (LOG_LEVEL.value() <= Log.DEBUG)
		{
			Log.d(TAG, "getPlayerState: hashCode: " + hashCode());
		}
		return avState;
	}

	/**
	 * A null listener triggers the full close, which also detaches the event listener and
	 * disconnects the controller, not just this listener.
	 */
	@Override
	public void setResponseListener(IAVPlayerPlaybackResponseListener listener)
	{
		mAVPlayerPlayerResponseListener = listener;
		if (listener == null)
		{
			close();
		}
		else
		{
			registerResponseHandler();
		}
	}

	/**
	 * The viewer event listener is registered before the controller is connected; a null listener
	 * runs the same full close as setResponseListener.
	 */
	@Override
	public void setEventListener(IAVPlayerEventListener listener)
	{
		mAVPlayerEventListener = listener;
		if (listener == null)
		{
			close();
		}
		else
		{
			registerEventListener();
			initViewControl();
		}
	}

	/**
	 * Requires mImageViewer to be non-null, since it is dereferenced directly.
	 */
	private void registerEventListener()
	{
		mImageViewer.setEventListener(new ImageViewer.IImageViewerEventListener()
		{
			@Override
			public void onDeviceChanged(ImageViewer.ImageViewerState state, ERROR err)
			{
				if (LOG_LEVEL.value() <= Log.DEBUG)
				{
					Log.d(TAG, "onDeviceChanged: hashCode: " + AVPlayerAdapterBeforeL.this.hashCode() + ", state:" + state + ", error: " + err + ", vc.isConnected:"
							+ ((mViewController != null) ? mViewController.isConnected() : "null"));
				}
				// The outer field is read at event time, so replacing the listener takes effect
				// without registering again.
				if (mAVPlayerEventListener == null)
				{
					if (LOG_LEVEL.value() <= Log.WARN)
					{
						Log.w(TAG, "onDeviceChanged: mAVPlayerEventListener is null, ignore event");
					}
				}
				else
				{
					mAVPlayerEventListener.onDeviceChanged(convertImageViewerStateToAVPlayerState(state), err);
				}
			}
		});
	}

	/**
	 * Requires mImageViewer to be non-null; viewer show responses are reported to the player
	 * listener as play responses.
	 */
	private void registerResponseHandler()
	{
		mImageViewer.setResponseListener(new ImageViewer.IImageViewerResponseListener()
		{
			@Override
			public void onStopResponseReceived(ERROR error)
			{
				if (LOG_LEVEL.value() <= Log.DEBUG)
				{
					Log.d(TAG, "onStopResponseReceived: Error: " + error.name());
				}
				mAVPlayerPlayerResponseListener.onStopResponseReceived(error);
			}

			@Override
			public void onShowResponseReceived(Item item, ContentInfo contentInfo, ERROR error)
			{
				if (LOG_LEVEL.value() <= Log.DEBUG)
				{
					Log.d(TAG, "onShowResponseReceived: hashCode: " + AVPlayerAdapterBeforeL.this.hashCode() + ", item uri: "
							+ ((item == null || item.getURI() == null) ? "null" : item.getURI().toString()) + ", err:" + error);
				}
				// ignore if the viewer is not initialized yet.
				if (mImageViewer == null || mItem == null)
				{
					if (LOG_LEVEL.value() <= Log.DEBUG)
					{
						Log.d(TAG, "onShowResponseReceived: imageViewer or mItem null, probably not initialized yet. ignoring.");
					}
					return;
				}
				if (mAVPlayerPlayerResponseListener == null)
				{
					if (LOG_LEVEL.value() <= Log.WARN)
					{
						Log.w(TAG, "onShowResponseReceived: mAVPlayerPlayerResponseListener is null, ignore event");
					}
					return;
				}

				// A show response for an item we didn't show is ignored; the latest requested item is shown again.
				if (item != null && item.getURI() != null && !StringUtils.equals(item.getURI().toString(), mItem.getURI().toString()))
				{
					if (LOG_LEVEL.value() <= Log.DEBUG)
					{
						Log.d(TAG, "onShowResponseReceived: hashCode: " + AVPlayerAdapterBeforeL.this.hashCode() + ", Response not for my content, replaying my content");
					}
					// Example: after play(a.jpg), a response for b.jpg posts a show of a.jpg on
					// the handler, and the listener is not told about b.jpg; the new runnable
					// replaces any earlier one in the field.
					mShowRunnable = new ShowRunnable(mItem);
					mainHandler.post(mShowRunnable);
					return;
				}

				// Reached when the URIs match, or when the response item or its URI is null.
				mAVPlayerPlayerResponseListener.onPlayResponseReceived(item, contentInfo, error);
			}

			@Override
			public void onGetStateResponseReceived(ImageViewer.ImageViewerState state, ERROR err)
			{
				if (LOG_LEVEL.value() <= Log.DEBUG)
				{
					Log.d(TAG, "onGetStateResponseReceived: state:" + state + ", err:" + err.name());
				}
				if (mAVPlayerPlayerResponseListener == null)
				{
					if (LOG_LEVEL.value() <= Log.WARN)
					{
						Log.w(TAG, "onGetStateResponseReceived: mAVPlayerPlayerResponseListener is null, ignore event");
					}
				}
				else
				{
					mAVPlayerPlayerResponseListener.onGetStateResponseReceived(convertImageViewerStateToAVPlayerState(state), err);
				}
			}
		});
	}

	/**
	 * SHOWING becomes PLAYING; CONTENT_CHANGED, BUFFERING and STOPPED keep their names, and any
	 * other state becomes UNKNOWN.
	 */
	private AVPlayerState convertImageViewerStateToAVPlayerState(ImageViewer.ImageViewerState state)
	{
		AVPlayerState avState = AVPlayerState.UNKNOWN;
		switch (state)
		{
			case CONTENT_CHANGED:
				avState = AVPlayerState.CONTENT_CHANGED;
				break;
			case BUFFERING:
				avState = AVPlayerState.BUFFERING;
				break;
			case SHOWING:
				avState = AVPlayerState.PLAYING;
				break;
			case STOPPED:
				avState = AVPlayerState.STOPPED;
				break;
			default:
				avState = AVPlayerState.UNKNOWN;
		}
		if (LOG_LEVEL.value() <= Log.DEBUG)
		{
			Log.d(TAG, "::convertImageViewerStateToAVPlayerState (" + state + " => " + avState + ")");
		}
		return avState;
	}

	public int getOrientation()
	{
		return orientation;
	}

	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}

	/**
	 * Acts only while the controller is connected. When the scale differs from lastZoom it sends a
	 * zoom percent relative to the last sent scale; otherwise it sends a move to the given center.
	 */
	public void zoomTo(float initialScaleFactor, float newScaleFactor, int currentCenterX, int currentCenterY, int imageWidth, int imageHeight,
			int currentViewWidth, int currentViewHeight)
	{
		if (LOG_LEVEL.value() <= Log.VERBOSE)
		{
			Log.v(TAG, "zoomTo: initialZoom: " + initialScaleFactor + ", newZoom:" + newScaleFactor + ", x:" + currentCenterX + ", y:" + currentCenterY);
		}
		if (mImageViewer != null && mViewController != null && mViewController.isConnected())
		{
			int x = currentCenterX;
			int y = currentCenterY;

			int zoomFactor = 0;
			// Send a zoom command when the zoom changed, otherwise a move command
			if (lastZoom == 0.0f)
			{
				lastZoom = initialScaleFactor;
			}
			if (lastZoom != newScaleFactor)
			{
				// Equals 100 * new / last, truncated; e.g. last 1.5 and new 2.0 give 100 / 0.75 =
				// 133, which the next step turns into 130, while 1.0 to 1.5 gives 150.
				zoomFactor = (int) (100f / (lastZoom / newScaleFactor));
				lastZoom = newScaleFactor;
				// Round down to a multiple of 10.
				zoomFactor = (zoomFactor / 10) * 10;
				if (LOG_LEVEL.value() > Log.VERBOSE)
				{
				}

				Log.v(TAG, "zoomTo: centerx: " + x + ", centerY: " + y + ", zoomPercent:" + zoomFactor);
				// Zoom is centered on the given point, with the image dimensions passed along.
				mViewController.zoom(x, y, zoomFactor, 0, imageWidth, imageHeight);
			}
			else
			{
				Log.v(TAG, "move: centerX: " + x + ", centerY:" + y);
				mViewController.move(x, y, false);
			}
		}
	}

	/**
	 * Does nothing, without logging, when there is no viewer or the controller is missing or not
	 * connected.
	 */
	public void move(int centerX, int centerY, boolean stopMotion)
	{
		if (mImageViewer != null && mViewController != null && mViewController.isConnected())
		{
			Log.v(TAG, "move: centerX: " + centerX + ", centerY:" + centerY);
			mViewController.move(centerX, centerY, stopMotion);
		}
	}

	/**
	 * Captures the item at creation, so a later play call does not change what this runnable
	 * shows; its mItem field hides the outer one.
	 */
	private class ShowRunnable implements Runnable
	{
		private final Item mItem;

		public ShowRunnable(Item item)
		{
			mItem = item;
		}

		@Override
		public void run()
		{
			if (LOG_LEVEL.value() <= Log.DEBUG)
			{
				Log.d(TAG, "ShowRunnable::run: hashCode: " + AVPlayerAdapterBeforeL.this.hashCode());
			}
			if (mImageViewer != null && mItem != null)
			{
				mImageViewer.show(mItem, null);
			}
			else
			{
				if (LOG_LEVEL.value() <= Log.DEBUG)
				{
					Log.d(TAG, "ShowRunnable::run: imageview null!");
				}
			}
			// Clears the field only if no newer runnable has replaced this one, so a later pending
			// re-show is still tracked and close can still remove it.
			if (mShowRunnable == this)
			{
				mShowRunnable = null;
			}
		}
	}

	/**
	 * Volume overload of setResponseListener; it only logs and keeps nothing.
	 */
	@Override
	public void setResponseListener(IAVPlayerVolumeResponseListener listener)
	{
		printNotSupportLogMessage("setAVPlayerVolumeResponseListener");
	}

	@Override
	public void seek(long seekTime)
	{
		printNotSupportLogMessage("seek");
	}

	@Override
	public void pause()
	{
		printNotSupportLogMessage("pause");
	}

	@Override
	public void resume()
	{
		printNotSupportLogMessage("resume");
	}

	@Override
	public void getVolume()
	{
		printNotSupportLogMessage("getVolume");
	}

	@Override
	public void setVolume(int volume)
	{
		printNotSupportLogMessage("setVolume");
	}

	@Override
	public void getMute()
	{
		printNotSupportLogMessage("getMute");
	}

	@Override
	public void setMute(boolean mute)
	{
		printNotSupportLogMessage("setMute");
	}

	@Override
	public void getPlayPosition()
	{
		printNotSupportLogMessage("getPlayPosition");
	}

	@Override
	public void getMediaInfo()
	{
		printNotSupportLogMessage("getMediaInfo");
	}

	/**
	 * From here on, the player and device queries return null or false and the actions do nothing.
	 */
	public PlaylistPlayer getPlaylistPlayer()
	{
		// not supported
		return null;
	}

	public String getNIC()
	{
		// not supported
		return null;
	}

	public boolean isSupportAudio()
	{
		// not supported
		return false;
	}

	public boolean isSupportDynamicBuffering()
	{
		// not supported
		return false;
	}

	public boolean isSupportVideo()
	{
		// not supported
		return false;
	}

	public void prepare(Item item)
	{
		// not supported
	}

	public void skipDynamicBuffering()
	{
		// not supported
	}

	public String getID()
	{
		// not supported
		return null;
	}

	public String getIPAdress()
	{
		// not supported
		return null;
	}

	public String getIPAddress()
	{
		// not supported
		return null;
	}

	public Uri getIcon()
	{
		// not supported
		return null;
	}

	public ArrayList<Icon> getIconList()
	{
		// not supported
		return null;
	}

	public String getModelName()
	{
		// not supported
		return null;
	}

	public String getName()
	{
		// not supported
		return null;
	}

	public Device.DeviceDomain getDeviceDomain()
	{
		// not supported
		return null;
	}

	public Device.DeviceType getDeviceType()
	{
		// not supported
		return null;
	}

	public boolean isRedirectSupportable()
	{
		// not supported
		return false;
	}

	public boolean isSeekableOnPaused()
	{
		// not supported
		return false;
	}

	public boolean isWholeHomeAudio()
	{
		// not supported
		return false;
	}

	public boolean isSupportRedirect()
	{
		// not supported
		return false;
	}

	/**
	 * Writes at INFO level the name of a player method this adapter only logs for.
	 */
	private void printNotSupportLogMessage(String funcName)
	{
		if (LOG_LEVEL.value() <= Log.INFO)
		{
			Log.i(TAG, String.format("%s method does not support", funcName));
		}
	}

	/**
	 * Not used.
	 */
	public void SetWHAResponseListener(IAVPlayerWHAResponseListener listener)
	{
	}

	/**
	 * Not used.
	 */
	public void CreateWHAParty()
	{
	}

	/**
	 * Not used.
	 */
	public void GetWHADeviceStatusInfo()
	{
	}

	/**
	 * Not used.
	 */
	public void JoinWHAParty(String partyID)
	{
	}

	/**
	 * Not used.
	 */
	public void LeaveWHAParty()
	{
	}
}
