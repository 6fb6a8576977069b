/*
 * Shows one photo per pager page and, when a remote DLNA renderer is selected, mirrors that photo
 * and its zoom and pan gestures to the renderer. preloadContent reads the cursor row at
 * mCurrentIndex once the activity exists, starts an image load sized either for the full screen or
 * for a quarter of it, and fills mediaInfo; loadContent and loadFullImage later switch between
 * those two sizes. Selecting the page loads the full image, tells neighbouring photo pages which
 * size to hold, and schedules remote playback after a short delay that is cancelled if the page is
 * left first. A failing remote player clears the parent's remote device id and shows a
 * notification dialog.
 */
package com.bridatix.asp.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Files.FileColumns;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.dlna.RemoteAudioPlayer;
import com.bridatix.asp.util.IAudioPlayer;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageListener;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageRequest;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.util.Log;

import org.apache.commons.lang3.StringUtils;

public class PhotoPlayerFragment extends PlayerFragment implements SlinkImageListener {
	/**
	 * Milliseconds between page selection and the remote play attempt, so a page that is swiped
	 * past quickly never reaches the renderer.
	 */
	private static final long START_PLAYBACK_DELAY = 500;
	private static final String TAG = "mfl_PhotoPlayerFragment";
	private PhotoView mPageView = null;
	/**
	 * Null until initRemotePlayer fetches it from the ServiceLocator, and set back to null when
	 * remote initialization fails, so every use is guarded by a null check.
	 */
	private RemoteAudioPlayer remoteContentsPlayer;
	/**
	 * Holds -1 until preloadContent reads the "_id" column; it is the id passed to the remote
	 * player's play call.
	 */
	private int sourceId = -1;
	/**
	 * Number of pages on each side of the selected page that get the full-resolution image; used
	 * both by isFullImageNeeded and by notifyOffscreenPlayers.
	 */
	private static final int OFFSCREEN_LOADED = 2;
	/**
	 * Bound to the main looper, so the delayed remote play runs on the UI thread and can touch the
	 * parent activity and dialogs.
	 */
	private final Handler mRunnableHandler = new Handler(Looper.getMainLooper());
	/**
	 * Only the most recent runnable is kept, so removeCallbacks on this field cancels exactly the
	 * pending play for this page.
	 */
	private Runnable mDelayedRemotePlayRunnable;
	/**
	 * Both sizes are set in onActivityCreated from the longer screen side; the low size is a
	 * quarter of the high one.
	 */
	private int mHighResImageSize;
	private int mLowResImageSize;
	/**
	 * Records which size was last requested for this page, not which size has arrived, so
	 * loadFullImage can skip a request that would repeat the current one.
	 */
	private enum ImageStatus{
		PRELOADED,
		LOADED_LOWRES,
		LOADED_HIGHRES;
	};
	private ImageStatus mImageStatus = ImageStatus.PRELOADED;
	private ImageInfo mImageInfo;
	private SlinkImageRequest mImageRequest;
	/**
	 * Attached to the page view only while the page is selected; on a successful response it hides
	 * the failure text and the spinner.
	 */
	private Runnable mAfterOnResponseRunnable = new Runnable() {
		@Override
		public void run() {
			View unableToLoadText = findViewById(R.id.photo_unable_to_load_text);
			if (unableToLoadText != null) {
				unableToLoadText.setVisibility(View.GONE);
			}
			showPhotoLoadingProgress(false);
		}
	};
	/**
	 * On a failed load it keeps whatever drawable is already shown, for example an earlier
	 * low-resolution image, and reveals the failure text only when the view is empty.
	 */
	private Runnable mAfterOnResponseErrorRunnable = new Runnable() {
		@Override
		public void run() {
			View main = getView();
			if (main != null){
				if ((mPageView.getDrawable() != null)) {
					// Image was already loaded. Just keep it.
				} else {
					View unableToLoadText = main.findViewById(R.id.photo_unable_to_load_text);
					unableToLoadText.setVisibility(View.VISIBLE);
				}
				showPhotoLoadingProgress(false);
			}
		}
	};

	
	/**
	 * Builds a playlist from the whole content cursor, points it at this page's index and starts
	 * the renderer on this item with auto-advance off, so the renderer stays on this photo until
	 * the user pages.
	 */
	private void playRemote() {
		aspLog("playRemote this.mCurrentIndex = " + mCurrentIndex);
		
		if(remoteContentsPlayer != null) {
			remoteContentsPlayer.makePlayList(parent.getContentAdapter(), true);
			remoteContentsPlayer.setPlaylistIndex(mCurrentIndex);
		}
		// The preparing indicator appears only on the first entry into the player, not on every
		// page change.
		if(mFirstEntry) {
			parent.showDLNAPreparing();
		}
		
		remoteContentsPlayer.setAutoAdvanceOnComplete(false);
		remoteContentsPlayer.play(sourceId, mCurrentIndex, null);
		
		logAnalyticsDataForChangePlayer();
	}

	
	@Override
	public void pause() {
		// nothing
	}
	
	@Override
	public void resume() {
		// nothing
	}
	
	@Override
	public void stop() {
		if(remoteContentsPlayer != null) {
			remoteContentsPlayer.stop();
		}
	}
	
	@Override
	public void close() {
		if(remoteContentsPlayer != null) {
			remoteContentsPlayer.close();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
	}

	/**
	 * The layout must contain photo_view, photo_unable_to_load_text and photo_loading_progress,
	 * because later lookups use their results without null checks.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.photo_player, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sizes are square and follow the longer screen side, so rotation needs no new request;
		// for a 1080x1920 screen the high size is 1920 and the low size is 480.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int maxDim = Math.max(dm.widthPixels, dm.heightPixels);
		mHighResImageSize = maxDim;
		mLowResImageSize = maxDim / 4;
		setHasOptionsMenu(false);
		// After a restore, the cursor is moved back to the saved index before the row is read.
		if (savedInstanceState != null) {
			setCursorIndex(mCurrentIndex);
		}
		preloadContent();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPageSelected(PlayerActivity.PlayerInterface previousSelected, PlayerActivity.PlayerInterface.SelectionReason info) {
		aspLog("######## PHOTO SELECTED ########### " + mCurrentIndex);
		super.onPageSelected(previousSelected, info);

		if (!isStarted()) {
			return;
		}
		if(mPageView != null) {
			mPageView.setAfterOnResponseRunnable(mAfterOnResponseRunnable);
			mPageView.setAfterOnResponseErrorRunnable(mAfterOnResponseErrorRunnable);
		}

		loadContent();
		if (StringUtils.isNotBlank(parent.getRemoteDeviceId())) {
			IDLNADevice dmrDevice = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getDLNADeviceByDLNAId(parent.getRemoteDeviceId());
			if ( dmrDevice != null ) {
				setDMRName(dmrDevice.getAliasName());
				showDMRInfo(true);
			} 
		}
		// A page can be reselected; cancelling any pending play first keeps one delayed play per
		// page.
		mRunnableHandler.removeCallbacks(mDelayedRemotePlayRunnable);
		mDelayedRemotePlayRunnable = new DelayedRemotePlayRunnable();
		mRunnableHandler.postDelayed(mDelayedRemotePlayRunnable, START_PLAYBACK_DELAY);
		parent.showControls(this, true);
		// The preparing indicator is shown again here for the first entry with a remote device,
		// unless the player was launched from background playback.
		if (mFirstEntry && StringUtils.isNotBlank(parent.getRemoteDeviceId()) && !parent.isLaunchFromBGP()) {
			parent.showDLNAPreparing();
		}
		notifyOffscreenPlayers();
	}

	@Override
	protected void onDeviceStateChanged(String playerId, int changeReason) {
		View v = getView();
		if( v != null ) {
			v.post( new Runnable() {
			
				@Override
				public void run() {
					aspLog("Player state changed");
					// On failure, the remote player is closed and the remote device id cleared, so
					// later pages play locally until a renderer is chosen again.
					if( isDLNAPlayerFail() ) {
						close();
						parent.setRemoteDeviceId( null );
						showNotificationDialog( R.string.play_noti_noplay, true );
						parent.hideDLNAPreparing();
						updateChangeDisplayIcon();
					}
				}
			});
		}
	}
	
	/**
	 * Runs START_PLAYBACK_DELAY after selection; if initRemotePlayer reports failure it drops the
	 * player, clears the remote device id and tells the user the item cannot be played.
	 */
	private class DelayedRemotePlayRunnable implements Runnable {

		@Override
		public void run() {
			if (!initRemotePlayer()) {
				if(LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "DelayedRemotePlayRunnable::run: Initialization of remote player failed. RemoteDeviceId: " + parent.getRemoteDeviceId());
				}
				parent.hideDLNAPreparing();
				remoteContentsPlayer = null;
				parent.setRemoteDeviceId(null);
				showNotificationDialog(R.string.play_noti_noplay, true);
			}
		}
	}

	/**
	 * Returns true only when a remote device id and a remote player are both present and the
	 * player reports FAILED; in that case the preparing indicator is also hidden, and any
	 * exception is logged and counts as no failure.
	 */
	private boolean isDLNAPlayerFail() {
		boolean ret = false;

		try {
			if( parent.getRemoteDeviceId() != null && remoteContentsPlayer != null) {
				if(IAudioPlayer.AudioPlayerState.FAILED == remoteContentsPlayer.getState()) {
					Log.d(TAG, "isDLNAPlayerFail: Remote device failed.");
					ret = true;
				}
				
				parent.hideDLNAPreparing();
			}
		}
		catch(Exception e) {
			Log.e(TAG, "handleDLNAPlayerFail: Exception caught.", e);
		}
		
		return ret;
	}

	@Override
	protected void onTrackChanged() {

	}

	@Override
	public boolean isPlaying() {
		boolean ret = false;
		if ( (remoteContentsPlayer != null) && StringUtils.isNotBlank(parent.getRemoteDeviceId()) ) {
			if( remoteContentsPlayer.isPlaying() ) {
				ret = true;
			}
		}
		
		Log.i(TAG, ":isPlaying - " + ret );
		
		return ret;
	}

	@Override
	@Deprecated
	public boolean isPaused() {
		return false;
	}

	/**
	 * Example: with the pager on item 5, this page gets the full image if its index is between 3
	 * and 7, and the low-resolution one otherwise.
	 */
	private boolean isFullImageNeeded() {
		// make a reasonable attempt to preload images +/- 2 offscreen
		return (parent != null &&
				parent.getPagerAdapter() != null && 
				Math.abs(mCurrentIndex - parent.getPagerAdapter().getCurrentItemIndex()) <= OFFSCREEN_LOADED);
	}
	
	/**
	 * Walks outward from the selected page and stops on each side at the first position that has
	 * no player. With the selection at 5, the forward loop visits 6 and 7 with doLoad true and 8
	 * with doLoad false; the backward loop visits 4 and 3 with doLoad true and 2 and 1 with doLoad
	 * false.
	 */
	private void notifyOffscreenPlayers() {
		PlayerActivity player = (PlayerActivity)getActivity();
		if (player != null) {
			Log.d(TAG, "notifyOffscreenPlayers: SELECTED: " + mCurrentIndex);
			for (int x = mCurrentIndex + 1;
					x < mCurrentIndex + OFFSCREEN_LOADED + 2 &&
							notifyPlayerAt(player, x, x <= mCurrentIndex + OFFSCREEN_LOADED);
					++x);
			
			for (int x = mCurrentIndex - 1;
					x >= mCurrentIndex - OFFSCREEN_LOADED - 2 &&
							notifyPlayerAt(player, x, x >= mCurrentIndex - OFFSCREEN_LOADED);
					--x);
		}
	}
	
	/**
	 * Returns whether any player exists at the position, so the caller's loop ends at the edge of
	 * the created pages; negative positions return false without asking the activity. Non-photo
	 * players still count as present but get no load call.
	 */
	private boolean notifyPlayerAt(PlayerActivity player, int position, boolean doLoad) {
		boolean hasPlayer = false;
		if (position >= 0) {
			PlayerActivity.PlayerInterface pi = player.getPlayerAt(position);
			if (pi instanceof PhotoPlayerFragment) {
				Log.d(TAG, "notifyPlayerAt: " + position + ", doLoad: " + doLoad);
				((PhotoPlayerFragment) pi).loadFullImage(doLoad, 49);
			}
			hasPlayer = (pi != null);
		}
		return hasPlayer;
	}
	
	/**
	 * Returns early if the fragment is not started; otherwise it detaches the response callbacks
	 * so a late load no longer changes this page's spinner, resets zoom, and cancels any pending
	 * remote play.
	 */
	@Override
	public void onPageUnselected() {
		super.onPageUnselected();
		
		if (!isStarted()) {
			return;
		}
		
		Log.d(TAG, "onPageUnselected: mCurrentIndex: " + mCurrentIndex);
		if(!isStoppingInProgress()){
		}
		showDMRInfo(false);
		if (mPageView != null) {
			mPageView.setAfterOnResponseRunnable(null);
			mPageView.setAfterOnResponseErrorRunnable(null);
			mPageView.resetScale();	
		}
		mRunnableHandler.removeCallbacks(mDelayedRemotePlayRunnable);
		mDelayedRemotePlayRunnable = null;
	}

	@Override
	public void onDestroyView() {
		// Clearing the bitmap before the view is destroyed releases the view's reference to it.
		if (mPageView != null) {
			mPageView.setImageBitmap(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onBackPressed() {
		aspLog("onBackPressed:");
		return true;
	}

	
	/**
	 * Both helpers call the parent only when the visible state would change, so a tap on the photo
	 * toggles the controls.
	 */
	private void showControls() {
		if (!(parent.isShowingControl())) {
			parent.showControls(this, true);
		}
	}

	private void hideControls() {
		if (parent.isShowingControl()) {
			parent.showControls(this, false);
		}
	}

	@Override
	public int getPosition() {
		return 0;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public boolean canHideControls() {
		return true;
	}

	@Override
	protected String getLoggingTag() {
		return TAG;
	}
	
	@Override
	protected void onRemoteDeviceListChanged() {
		super.onRemoteDeviceListChanged();
		Log.d(TAG, "onRemoteDeviceListchanged invoked.");
		if (remoteContentsPlayer != null) {
			remoteContentsPlayer.remoteDeviceListChanged();
		}
	}
	
	@Override
	public void handleSeekBarChange(int seekPosition) {
		
	}

	@Override
	public void handlePlayButton() {

	}
	
	@Override
	public void handleVideoZoomButton() {
		
	}
	
	@Override
	public void handleVideoAppInAppButton() {
		
	}
	
	@Override
	public boolean shouldHandleHeadsetChange() {
		return false;
	}
	
	public PhotoView getPageView() {
		return mPageView;
	}
	
	@Override
	protected boolean shouldShowLowBatteryWarning() {
		return false;
	}

	/**
	 * Does nothing until both the view and an open cursor exist. It moves the cursor to
	 * mCurrentIndex, reads that row's id, path, name, URI, device and size columns, and uses them
	 * both for the image request and for mediaInfo.
	 */
	private void preloadContent() {

		View main = getView();
		Cursor cursor = parent.getContentAdapter();

		if ((main == null) || (cursor == null) || (cursor.isClosed())) {
			aspLog("Trying to initialize without the UI");
			return;
		}
		// Every read below depends on this position; the row at mCurrentIndex belongs to this
		// page.
		cursor.moveToPosition(mCurrentIndex);
		
		sourceId = cursor.getInt(cursor.getColumnIndex("_id"));
		String fullPath = cursor.getString(cursor.getColumnIndex("_data"));
		String displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
		String contentURI = cursor.getString(cursor.getColumnIndex("full_uri"));
		int remoteDeviceId = CursorUtils.getInt(cursor, "device_id");
		mDeviceId = remoteDeviceId;
		String sourceMediaId = CursorUtils.getString(cursor, "source_media_id");
		int orientation = CursorUtils.getInt(cursor, "orientation");
		int fullWidth = CursorUtils.getInt(cursor, "width");
		int fullHeight = CursorUtils.getInt(cursor, "height");

		String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));

		// So.. we have no MIME type. Try to guess from filename
		if (StringUtils.isEmpty(mimeType)) {
			if (StringUtils.isNotBlank(displayName)) {
				try {
					mimeType = FileTypeHelper.getMimeTypeForFile(displayName, "");
				}
				catch (Exception e) {
					if (AspLogLevels.BUGSENSE_LOGGING) {
					}
				}
			}
			Log.d(TAG, "initContent: mime type null, guessed from displayName: " + displayName + ", mimeType:" + mimeType);
		}

		
		mImageRequest = SlinkImageRequest.createFromCursor(cursor,
				mHighResImageSize, mHighResImageSize, 49);
		
		View unableToLoadText = main.findViewById(R.id.photo_unable_to_load_text);
		unableToLoadText.setVisibility(View.GONE);

		PhotoView photo = (PhotoView) main.findViewById(R.id.photo_view);
		mPageView = photo;
		mPageView.setImageDrawable(null);

		mImageInfo = ImageInfo.fromCursor(cursor);
		mImageInfo.setDesiredWidth(mHighResImageSize);
		mImageInfo.setDesiredHeight(mHighResImageSize);
		mImageStatus = ImageStatus.PRELOADED;
		// Pages within OFFSCREEN_LOADED of the pager's current item start at full size, the rest
		// at the low size, which limits memory for far pages.
		int imageSize = isFullImageNeeded() ? mHighResImageSize : mLowResImageSize;
		mImageInfo.setThumbnailSize(imageSize == mHighResImageSize ? ImageInfo.ThumbnailSize.FULL_SCREEN : ImageInfo.ThumbnailSize.MINI);
		mImageInfo.setDesiredBitmapHeight(imageSize);
		mImageInfo.setDesiredBitmapWidth(imageSize);
		aspLog("::initContent index: " + mCurrentIndex + " imageSize:" + imageSize);
		SlinkImageLoaderSingleton.getInstance(getActivity()).loadImage(mImageRequest, mPageView, null);
		// The spinner is shown only if the view has no drawable right after the load call, so an
		// immediate result does not flash it.
		showPhotoLoadingProgress(mPageView.getDrawable() == null);
		mImageStatus = imageSize == mHighResImageSize? ImageStatus.LOADED_HIGHRES : ImageStatus.LOADED_LOWRES;

		// Update MediaInfo variables.
		mediaInfo = new MediaInfo(sourceId, mimeType, fullPath, displayName);
		mediaInfo.mediaType = FileColumns.MEDIA_TYPE_IMAGE;
		mediaInfo.contentURI = contentURI;
		mediaInfo.setRemoteDeviceId(remoteDeviceId);
		mediaInfo.setSourceMediaId(sourceMediaId);
		mediaInfo.imageWidth = fullWidth;
		mediaInfo.imageHeight = fullHeight;
		mediaInfo.orientation = orientation;
		
		// Zoom and move gestures are forwarded only while a remote player exists, with the image's
		// intrinsic size and the view size so the renderer can map the coordinates.
		photo.setOnZoomToListener(new PhotoView.IOnZoomToListener() {
			@Override
			public void onZoomTo(float initialZoom, float currentZoom, int x, int y) {
				if (remoteContentsPlayer != null){
					remoteContentsPlayer.zoomTo(initialZoom, currentZoom, x, y,
							photo.getIntrinsicWidth(), photo.getIntrinsicHeight(), photo.getWidth(), photo.getHeight());
				}
			}

			@Override
			public void onMove(int x, int y, boolean released) {
				if (remoteContentsPlayer != null){
					remoteContentsPlayer.move(x, y, released);
				}
			}
		});

		photo.setOnTapTouchListener(new PhotoView.IOnTapTouchListener() {
			@Override
			public void onTapTouch() {
				if (parent.isShowingControl()) {
					hideControls();
				} else {
					showControls();
				}
			}
		});
	}

	/**
	 * Returns early without a view. Otherwise it puts the row's display name in the title, updates
	 * the locator, and asks for the full image, which loadFullImage skips if full size was already
	 * requested.
	 */
	private void loadContent() {
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "initContent invoked!");
		}

		View main = getView();

		if (main == null) {
			if (LOG_LEVEL.value() <= Log.INFO) {
				Log.i(TAG, "::loadContent: Trying to initialize without the UI");
			}
			return;
		}
		Cursor cursor = parent.getContentAdapter();

		if ((cursor != null) && (cursor.moveToPosition(mCurrentIndex))) {
			String title = CursorUtils.getString(cursor, UiUtils.getDisplayNameColumnForMediaType(FileColumns.MEDIA_TYPE_IMAGE));
			parent.setTitleLabel(title);
		}
		updateLocatorInfo(FileColumns.MEDIA_TYPE_IMAGE);


		loadFullImage(true, 49); // if returned full, will not reload

	}
	/**
	 * Safe to call before the view exists or after it is gone; it simply does nothing then.
	 */
	private void showPhotoLoadingProgress(boolean show) {

		if (getView() != null) {
			View spinner = getView().findViewById(R.id.photo_loading_progress);
			spinner.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Switches the request to the full or low size only when the recorded status differs,
	 * rebuilding the request from the previous one with the new size and the given priority. A
	 * repeat call with the same choice only hides the spinner. Nothing happens before
	 * preloadContent has set mImageInfo.
	 */
	private void loadFullImage(boolean doLoadFull, final int priority) {
		if ((mImageInfo != null)) {
			if (doLoadFull && mImageStatus != ImageStatus.LOADED_HIGHRES) {
				mImageInfo.setDesiredBitmapWidth(mHighResImageSize);
				mImageInfo.setDesiredBitmapHeight(mHighResImageSize);
				mImageInfo.setThumbnailSize(ImageInfo.ThumbnailSize.FULL_SCREEN);
				showPhotoLoadingProgress(mPageView.getDrawable() == null);
				mImageStatus = ImageStatus.LOADED_HIGHRES;
				mImageRequest = SlinkImageRequest.createFromRequest(mImageRequest, mHighResImageSize, mHighResImageSize, priority);
				SlinkImageLoaderSingleton.getInstance(getActivity()).loadImage(mImageRequest, mPageView, null);
			} else if (!doLoadFull && mImageStatus != ImageStatus.LOADED_LOWRES) {
				mImageInfo.setDesiredBitmapWidth(mLowResImageSize);
				mImageInfo.setDesiredBitmapHeight(mLowResImageSize);
				mImageInfo.setThumbnailSize(ImageInfo.ThumbnailSize.MINI);
				mImageStatus = ImageStatus.LOADED_LOWRES;
				mImageRequest = SlinkImageRequest.createFromRequest(mImageRequest, mLowResImageSize, mLowResImageSize, priority);
				SlinkImageLoaderSingleton.getInstance(getActivity()).loadImage(mImageRequest, mPageView, null);
				showPhotoLoadingProgress(mPageView.getDrawable() == null);
			} else {
				if(LOG_LEVEL.value() <= Log.ERROR) {
					Log.w(TAG, "loadFullImage: skipped");
				}
				showPhotoLoadingProgress(false);
			}
		}
	}

	/**
	 * Returns true when no remote device is set, since there is nothing to start. Returns false
	 * when the device cannot show images or the remote player has failed; otherwise it starts
	 * playback unless this item is already playing on this device.
	 */
	private boolean initRemotePlayer() {
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "initRemotePlayer invoked!");
		}

		if (StringUtils.isNotBlank(parent.getRemoteDeviceId())) {
			if(!isDLNADeviceCapable(getDLNADeviceType())){
				Log.d(TAG, "initRemotePlayer: DLNA device not capable of displaying media.");
				return false;
			}

			Log.d(TAG, "initRemotePlayer: DLNA device will show media.");
			remoteContentsPlayer = ServiceLocator.get(RemoteAudioPlayer.class);

			if(isDLNAPlayerFail()) {
				if(LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "initRemotePlayer: Remote device failed.");
				}
				close();
				return false;
			}

			// Skipping play when the same item is already playing on this device avoids restarting
			// the renderer on reselection.
			if(!isNowPlaying() || !isPlaying()) {
				remoteContentsPlayer.setRemoteDLNAId(parent.getRemoteDeviceId());
				playRemote();
			}
		}
		return true;
	}
	
	/**
	 * Matches the device found by id on its type; if the type differs, another device at the same
	 * local IP with the image-viewer type also counts as capable. A blank id or an unknown device
	 * gives false.
	 */
	private boolean isDLNADeviceCapable(final IDLNADevice.DeviceType dlnaDeviceType) {
		if(StringUtils.isNotBlank(parent.getRemoteDeviceId())){
			IDLNADevice remoteDLNADevice = dataModel.getDLNADeviceByDLNAId(parent.getRemoteDeviceId());
			if(remoteDLNADevice == null) {
				return false;
			}
			if (remoteDLNADevice.getDeviceType().equals(dlnaDeviceType)) {
				return true;
			}else{
				remoteDLNADevice = dataModel.getDLNADeviceByLocalIpAndType(remoteDLNADevice.getLocalIp(), getDLNADeviceType());
				if(remoteDLNADevice != null) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public IDLNADevice.DeviceType getDLNADeviceType() {
		return IDLNADevice.DeviceType.DEVICE_IMAGEVIEWER;
	}
	
	/**
	 * True only when the player targets the same DLNA id as the parent and its now-playing id
	 * equals this page's sourceId.
	 */
	private boolean isNowPlaying() {
		boolean ret = false;

		if ( (remoteContentsPlayer != null) && 
			 StringUtils.isNotBlank(parent.getRemoteDeviceId()) &&
			 StringUtils.equals(parent.getRemoteDeviceId(), remoteContentsPlayer.getRemoteDLNAId()) ) {
			if( (mediaInfo != null) && (mediaInfo.sourceId == remoteContentsPlayer.getNowPlayingId()) ) {
				ret = true;
			}
		}

		Log.i(TAG, ":isNowPlaying - " + ret);

		return ret;
	}
	
	
	/**
	 * These listener callbacks only log; loading results reach the page view through the runnables
	 * set in onPageSelected.
	 */
	@Override
	public void onErrorResponse(SlinkImageLoader.ImageContainer imageContainer) {
		if(LOG_LEVEL.value() <= Log.ERROR) {
			Log.e(TAG, "SlinkImageListener::onErrorResponse: " + imageContainer);
		}
	}

	@Override
	public void onResponse(SlinkImageLoader.ImageContainer imageContainer, boolean isImmediate) {
		if(LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "SlinkImageListener::onResponse: " + imageContainer);
		}
	}

	@Override
	public void updateImageContainer(SlinkImageLoader.ImageContainer imageContainer) {
		// Not in use
	}
	
	/**
	 * Logs which kind of source the photo came from when the player is changed.
	 */
	private void logAnalyticsDataForChangePlayer() {
		aspLog("::logAnalyticsDataForPlayChangePlayer() : device: " + getDevice());
		if(getDevice() != null) {
			switch(getDevice().getDeviceTransportType()) {
			case LOCAL:
				AnalyticsLogger.log(this.getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, 
						AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_PHOTO_CURRENT_DEVICE);
				break;
			case SLINK:
				AnalyticsLogger.log(this.getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, 
						AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_PHOTO_DEVICES_NOT_CURRENT_DEVICE);
				break;
			// Web storage logs its event and returns, so only local and linked devices reach the
			// physical-type check below; a local PC device therefore logs two events.
			case WEB_STORAGE:
				AnalyticsLogger.log(this.getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, 
						AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_PHOTO_STORAGE);
				return;
			default:
				break;
			}
			
			if(getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
				AnalyticsLogger.log(this.getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, 
						AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_PHOTO_PC);
			} else {
				if(!getDevice().isLocalDevice()) {	// PC 가 아니고 현재기기가 아닌 경우
					AnalyticsLogger.log(this.getActivity(), AnalyticsLogger.AnalyticsCategory.USE_CHANGEPLAYER, 
							AnalyticsLogger.AnalyticsItemCode.USE_CHANGE_PLAYER_PHOTO_NOT_CURRENT_DEVICE_NOT_PC);
				}
			}
		}
	}	
}
