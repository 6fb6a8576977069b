/*
 * Runs a floating mini video player as a service window. onCreate inflates the layout, wires
 * caption and completion callbacks on the video surface, and registers broadcast receivers and
 * call-state listeners. onStartCommand reads the window geometry, screen size, video URI, caption
 * paths and resume data from the intent, places the window and starts playback. One touch listener
 * sends events either to a pinch detector, which resizes the window to the video's aspect ratio,
 * or to drag handling plus a gesture detector: a single tap toggles pause and a double tap hands
 * playback to PlayerActivity. Window position state (mXpos/mYpos, the Save/PrevSave pairs,
 * touchX/touchY) is shared by setXY, adjustXYposition, the touch listener and the handler. The
 * broadcast, exit-button and completion exits all go through exitThis, and onDestroy undoes the
 * registrations.
 */
package com.lorsavel.asp.player.miniplay;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.media.VideoBookmarkUpdateTask;
import com.bridatix.asp.ui.PlayerActivity;
import com.bridatix.asp.util.DeviceUtils;
import com.bridatix.asp.util.PlayerConstants;
import com.sec.android.app.minimode.MiniModeService;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;
import com.lorsavel.asp.player.PlayerControl;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Implements the audio focus listener so onAudioFocusChange can pause, duck or resume the surface
 * when another app takes or returns audio focus.
 */
public class ASPPopupPlayerService extends MiniModeService implements
		AudioManager.OnAudioFocusChangeListener {
	private static final String TAG = "MiniVideoPlayerService";
	/**
	 * Message code that setXY posts with a 300 ms delay when the window lies partly off screen;
	 * the handler then copies the real window x/y into mXpos/mYpos.
	 */
	private static final int HANDLE_ADJUST_X_Y_POSITION = 13;
	/**
	 * Message code for a deferred toast; showToastPopup posts it one second ahead when a toast has
	 * already been shown.
	 */
	private static final int HANDLE_SHOW_TOAST_POPUP = 12;
	/**
	 * Sentinel for "no position saved yet". adjustXYposition only takes its restore branch when
	 * none of the four Save/PrevSave values holds it.
	 */
	private static final int INIT_POS = -9999;
	/**
	 * Zero, written by setXY into all four Save/PrevSave values; isMovedSinceRotate reads "all
	 * four are zero" as "window moved since the last rotation".
	 */
	private static final int DEFAULT_POSITION = 0;
	/**
	 * Gap in pixels kept between the right screen edge and the window on first placement in
	 * adjustXYposition.
	 */
	private static final int APPINAPP_POSX = 50;
	protected static boolean mLarge = false;
	protected static final double RATIO = 1.5;
	/**
	 * The track will duck to this volume level at maximum.
	 */
	private static final int MIN_VOLUME_LIMIT_FOR_DUCK = 5;

	/**
	 * Guards callMoviePlayer so repeated double taps start PlayerActivity only once. It is set
	 * after the hand-off and cleared in onStartCommand and onDestroy.
	 */
	private boolean mExitByMoviePlayer = false;
	private View miniMainView;
	/**
	 * Video surface that plays the clip and raises the caption and completion callbacks. The
	 * receiver and phone listeners dereference it without a null check, so onCreate finds it
	 * before register() and initTelephonyEventListener run.
	 */
	private ASPMiniVideoSurface mMiniPlayer;
	private RelativeLayout mSubtitleLayout = null;
	private ImageView mCaptionImageView;
	private WebView mCaptionStringView;

	private RelativeLayout mLoadingLayout = null;
	private TextView mLoadingText = null;
	private RelativeLayout mExitLayout = null;
	private ImageButton mExitButton=null;
	private RelativeLayout mEmptyLayout = null;

	// state, resource
	private Context mContext = null;
	private Uri mVideoUri = null;
	/**
	 * Together with mDeviceId, identifies the clip for VideoBookmarkUpdateTask, both on completion
	 * and when handing off to PlayerActivity.
	 */
	private String mSourceMediaId;
	/**
	 * Last orientation applied to the window. updateOrientation acts only when a new configuration
	 * differs from it, and setXY and reSizeAIA use it to decide whether the stored portrait-shaped
	 * screen size must be swapped.
	 */
	private int mOldOrientation;
	/**
	 * Parcelable taken from the start intent and passed back untouched to PlayerActivity on a
	 * double-tap hand-off.
	 */
	private Parcelable mCallerContext;
	private int mDeviceId;
	/**
	 * Fallback name used by getComponentName when there is no focused component; it only feeds log
	 * messages.
	 */
	private ComponentName mComponentName;

	// gesture control
	private GestureDetector mGestureDetector = null;

	/**
	 * To prevent loading dialog from blinking, this variable used to check if
	 * window has been created before
	 */
	private boolean mIsAudioClipOnlyWindowCreated = false;

	/**
	 * Non-null once a toast has been shown. While it is set, showToastPopup defers new toasts
	 * through the handler, which clears it before showing.
	 */
	private Toast mToast = null;
	public ScaleGestureDetector mScaleDetector = null;
	/**
	 * Cumulative pinch factor since the last reset. onScale turns each change in it into a pixel
	 * step; onStartCommand and initScreenScaling reset it to 1.
	 */
	private float mScaleFactor = 1.0f;
	/**
	 * True while a pinch is in progress. It routes touch events to mScaleDetector instead of drag
	 * and tap handling, and it is cleared on ACTION_UP or ACTION_CANCEL.
	 */
	private boolean bScreenScaling = false;

	/**
	 * Last window position recorded by setXY, which adjustXYposition uses as the origin when
	 * rotating. It stays at INIT_POS until the first setXY.
	 */
	private int mXpos = INIT_POS;
	private int mYpos = INIT_POS;
	/**
	 * onStartCommand stores the screen size portrait-shaped (width not larger than height); users
	 * swap the two values when mOldOrientation is landscape.
	 */
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;

	/**
	 * For audio focus stuff
	 */
	private boolean mPauseForAudioFocusLossDuck = false;

	/**
	 * STREAM_MUSIC volume saved before ducking; -1 means there is nothing to restore on
	 * AUDIOFOCUS_GAIN.
	 */
	int mCurrentVolume = -1;

	/**
	 * Caption sync offset in milliseconds, parsed from a seconds string in the start intent (for
	 * example "1.5" becomes 1500), and forwarded to PlayerActivity on hand-off.
	 */
	public int capSync = 0;

	/**
	 * PrevSave/Save hold window positions around a rotation. setXY resets all four to
	 * DEFAULT_POSITION, and adjustXYposition reads and rewrites them.
	 */
	int PrevSaveX = INIT_POS;
	int PrevSaveY = INIT_POS;
	int SaveX = INIT_POS;
	int SaveY = INIT_POS;
	/**
	 * Window position to re-apply on the next touch down. It is kept in step wherever the window
	 * params are applied.
	 */
	int touchX = DEFAULT_POSITION;
	int touchY = DEFAULT_POSITION;

	/**
	 * A single instance shared by the surface and every overlay view, so dragging, tapping and
	 * pinching work wherever the finger lands.
	 */
	private final OnTouchListener mTouchListener = new OnTouchListener();

	/**
	 * Registered with the same filter both system-wide and on the LocalBroadcastManager, so each
	 * action is handled whichever way it is sent.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mReceiver : " + intent.getAction());
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_SCREEN_ON");
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_SCREEN_OFF");
				// Pauses instead of stopping, so playback can be resumed with a tap after the
				// screen comes back on.
				mMiniPlayer.pause();
			} else if ("intent.stop.app-in-app".equals(intent.getAction())) {
				Log.i(TAG,
						"mReceiver - stop called !! maybe camera or outside.");
				// The exit toast is skipped only when the stop request carries the internal
				// "minimode.stop.from" marker; any other sender gets it.
				if (!"minimode.stop.from.internal".equals(intent
						.getStringExtra("minimode.stop.from"))) {
					Toast.makeText(mContext,
							R.string.app_in_app_exit_dialog,
							Toast.LENGTH_SHORT).show();
				}
				exitThis();
			} else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent
					.getAction())) {
				Log.d(TAG,
						"mReceiver - receive ACTION_AUDIO_BECOMING_NOISY");
				// ACTION_AUDIO_BECOMING_NOISY fires when audio output is about to switch to the
				// speaker, such as on headphone unplug, so playback is paused rather than played
				// aloud.
				mMiniPlayer.pause();
			} else if ("android.media.IMediaPlayer.videoexist"
					.equals(intent.getAction())) {
				Log.i(TAG,
						"mReceiver - stop called !! another player launched");
				Toast.makeText(mContext, R.string.stop_playing_appinapp,
						Toast.LENGTH_SHORT).show();
				exitThis();
			} else if ("AppInAppResumePositionRequest".equals(intent.getAction())) {
				Log.d(TAG, "AIA - APP_IN_APP_RESUME_POS_REQUEST :"
						+ mMiniPlayer.getCurrentPosition());
				// Replies with the current playback position so the requester can resume the clip
				// from the same point.
				Intent i = new Intent();
				i.setAction("AppInAppResumePositionReply");
				i.putExtra("resumePosByAIA", mMiniPlayer.getCurrentPosition());
				sendBroadcast(i);
			} else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
				exitThis();
			}
		}
	};

	/**
	 * Holds the service only weakly, so a queued delayed message cannot keep a destroyed service
	 * alive; such messages are dropped in handleMessage.
	 */
	private final Handler mHandler = new HandlerExtension(this);

	/**
	 * Base size in pixels that onScale multiplies by the factor change. It is the window width
	 * from onStartCommand, or the video width or height after initScreenScaling.
	 */
	private int mCurrentWindowSize = 0;

	/**
	 * The caption arrives as a format template. String.format fills in size, color, background
	 * color and outline width in that order, and the WebView renders the result as HTML. If
	 * formatting or loading throws, the raw template is logged and the previous caption stays
	 * shown.
	 */
	private final PlayerControl.OnDrawCaptionStringListener mDrawCaptionStringListener = new PlayerControl.OnDrawCaptionStringListener() {

		@Override
		public void onDrawCaption(PlayerControl pc, String caption) {
			// WebView
			if (caption != null) {
				try {

					// Colors are packed RGB ints: white text on a black background.
					int

						color = 0xffffff, bgcolor = 0x000000;
					float outlineWidth = 0.3f;
					int size = 10;
					caption = String.format(caption, size, color, bgcolor,
							outlineWidth);
					mCaptionStringView.loadDataWithBaseURL("x-data://base",
							caption, "text/html", "UTF-8", null);

				} catch (Exception e) {
					Log.e(TAG, caption);
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Builds an ARGB bitmap from raw bytes, four per pixel in A, R, G, B order, row by row. The
	 * array must hold width*height*4 bytes, or the index runs past its end.
	 */
	private final PlayerControl.OnDrawCaptionImageListener mDrawCaptionImageListener = new PlayerControl.OnDrawCaptionImageListener() {
		@Override
		public void onDrawCaption(PlayerControl sgs, byte[] image, int width,
				int height) {
			// bitmap
			Bitmap bmp = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			int srcIndex = 0;
			for (int y = 0; y < height; ++y) {
				for (int x = 0; x < width; ++x) {
					// Each mask removes Java's sign extension of the byte. For example, byte 0xFF
					// (-1) shifted left 16 gives 0xFFFF0000, and masking with 0x00ff0000 leaves
					// 0x00FF0000.
					int A = (image[srcIndex++] << 24) & 0xff000000;
					int R = (image[srcIndex++] << 16) & 0x00ff0000;
					int G = (image[srcIndex++] << 8) & 0x0000ff00;
					int B = (image[srcIndex++] << 0) & 0x000000ff;

					int color = A | R | G | B;
					bmp.setPixel(x, y, color);
				}
			}
			mCaptionImageView.setImageBitmap(bmp);
		}
	};

	private final PlayerControl.OnCompletionListener mCompletionListener = new PlayerControl.OnCompletionListener() {
		@Override
		public void onCompletion(PlayerControl playerControl, int demo) {
			// Finishing the clip resets its bookmark to position 0 (duration passed as -1) before
			// the window closes.
			VideoBookmarkUpdateTask.updateVideoBookmark(mDeviceId,
					mSourceMediaId, 0, -1);
			exitThis();
		}

	};

	@Override
	public void onCreate() {
		super.onCreate();
		// get component name of this service
		mComponentName = new ComponentName(this, getClass());
		Log.d(TAG, "minivideo onCreate");
		mContext = getApplicationContext();
		
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		miniMainView = mInflater.inflate(R.layout.mini_main, null);
		setContentView2(miniMainView);
		mMiniPlayer = (ASPMiniVideoSurface) miniMainView.findViewById(R.id.mini_surface_view);
		mMiniPlayer.setOnDrawCaptionStringListener(mDrawCaptionStringListener);
		mMiniPlayer.setOnDrawCaptionImageListener(mDrawCaptionImageListener);
		mMiniPlayer.setOnCompletionListener(mCompletionListener);

		mLoadingLayout = (RelativeLayout) miniMainView.findViewById(R.id.mini_video_loading_layout);
		// The loading, exit and empty overlays start hidden; showLoadingDialog, the scale listener
		// and createAudioOnlyClipWindow show them later.
		mLoadingLayout.setVisibility(View.GONE);
		mLoadingLayout.setOnTouchListener(mTouchListener);

		mExitLayout = (RelativeLayout) miniMainView.findViewById(R.id.mini_video_exit_layout);
		mExitLayout.setVisibility(View.GONE);

		mExitButton = (ImageButton) miniMainView.findViewById(R.id.mini_video_exit_img);
		// Hides the exit overlay before exitThis stops playback and the service.
		mExitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mExitLayout != null)
					mExitLayout.setVisibility(View.GONE);
				exitThis();
			}
		});
		mEmptyLayout = (RelativeLayout) miniMainView.findViewById(R.id.mini_empty_layout);
		mEmptyLayout.setVisibility(View.GONE);
		mEmptyLayout.setOnTouchListener(mTouchListener);
		// Every touchable child gets mTouchListener, so gestures behave the same on the video, the
		// caption views and the overlays.
		mMiniPlayer.setOnTouchListener(mTouchListener);
		mSubtitleLayout = (RelativeLayout) miniMainView.findViewById(R.id.mini_video_subtitle_layout);
		mSubtitleLayout.setVisibility(View.VISIBLE);
		mSubtitleLayout.setOnTouchListener(mTouchListener);
		mCaptionImageView = (ImageView) findView(R.id.mini_video_caption_image);
		mCaptionImageView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mCaptionImageView.setOnTouchListener(mTouchListener);

		mCaptionStringView = (WebView) findView(R.id.mini_video_caption_string);
		// Color 0 is fully transparent, so only the caption text shows over the video.
		mCaptionStringView.setBackgroundColor(0);
		mCaptionStringView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mCaptionStringView.setOnTouchListener(mTouchListener);
		// Runs after mMiniPlayer is found, because the receiver calls into it as soon as a
		// broadcast arrives.
		register();
		mainView.setBackgroundDrawable(null);
		mainView.setPadding(0, 0, 0, 0);
		mScaleDetector = new ScaleGestureDetector(mContext, new ScaleListener());
		mGestureDetector = new GestureDetector(mContext, new SimpleGestureListener());
		mIsAudioClipOnlyWindowCreated = false;
		// register phone state listener
		initTelephonyEventListener();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Repositions the window only when the orientation really changed; see updateOrientation.
		updateOrientation(newConfig.orientation);
	}

	/**
	 * Passes the stored portrait-shaped size as-is for portrait and swapped for landscape, so
	 * adjustXYposition gets the new screen's width and height. For example, a stored 720x1280
	 * screen turned to landscape gives adjustXYposition(1280, 720).
	 */
	private void updateOrientation(int orientation) {
		/* screen rotate */
		if (mOldOrientation != orientation) {
			mOldOrientation = orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				adjustXYposition(mScreenWidth, mScreenHeight);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				adjustXYposition(mScreenHeight, mScreenWidth);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		WindowManager.LayoutParams params;
		// The intent is dereferenced directly, so a null intent throws. A missing "captionSync"
		// string also throws, because Float.parseFloat rejects null.
		int _xPos = intent.getIntExtra("window.pos.x", 0);
		int _yPos = intent.getIntExtra("window.pos.y", 0);
		// Runs before the size and screen extras below are applied, so its off-screen check uses
		// the old values. On a first start the screen size is still 0 and mOldOrientation matches
		// neither case, so any width of at least 1 fails the check and posts the delayed adjust
		// message.
		setXY(_xPos, _yPos);

		params = getWindowParams();
		params.x = _xPos;
		params.y = _yPos;
		// A missing size extra falls back to a 1-pixel window.
		params.width = intent.getIntExtra("minimode.window.width", 1);
		params.height = intent.getIntExtra("minimode.window.height", 1);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		// FLAG_NOT_FOCUSABLE keeps key input with the window underneath; adjustXYposition sets it
		// again each time it applies params.
		params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		applyWindowParams(params);
		touchX = getWindowParams().x = params.x;
		touchY = getWindowParams().y = params.y;
		bScreenScaling = false;
		mScaleFactor = 1;
		// Starting size for pinch steps, counted from a fresh scale factor of 1.
		mCurrentWindowSize = params.width;

		mScreenWidth = intent.getIntExtra("minimode.screen.width", 0);
		mScreenHeight = intent.getIntExtra("minimode.screen.height", 0);
		// Stores the screen portrait-shaped and records the orientation it arrived in. For
		// example, 1920x1080 becomes width 1080, height 1920 with mOldOrientation set to
		// landscape.
		if (mScreenWidth > mScreenHeight) {
			mOldOrientation = Configuration.ORIENTATION_LANDSCAPE;
			int temp = mScreenHeight;
			mScreenHeight = mScreenWidth;
			mScreenWidth = temp;
		} else {
			mOldOrientation = Configuration.ORIENTATION_PORTRAIT;
		}

		// If the device is not in the orientation the extras described, the window is repositioned
		// for the real one.
		if (getResources().getConfiguration().orientation != mOldOrientation) {
			updateOrientation(getResources().getConfiguration().orientation);
		}

		
		mLarge = false;
		// The seek position is set before callMiniPlayer starts the clip, so playback begins at
		// the resume point.
		mMiniPlayer.setSeekPosition(intent.getIntExtra("minimode.resume.pos", 0));
		mVideoUri = Uri.parse(intent.getStringExtra("minimode.uri"));
		String capPath = intent.getStringExtra("com.lorsavel.asp.player.miniplay.Vintent.captionPath");
		String capIndexPath = intent.getStringExtra("com.lorsavel.asp.player.miniplay.Vintent.captionIndexPath");

		// read before callMiniPlayer, which applies it
		capSync = (int)(Float.parseFloat(intent.getStringExtra("com.lorsavel.asp.player.miniplay.Vintent.captionSync")) * 1000.0f);
		callMiniPlayer(mVideoUri, capPath, capIndexPath);
		// Re-arms the double-tap hand-off for this new clip.
		mExitByMoviePlayer = false;

		// The loading overlay stays up until setVisibilityLoadingDialog gets a value other than
		// VISIBLE, which createAudioOnlyClipWindow does.
		showLoadingDialog(0);

		RelativeLayout workaround = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams workaroundParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		workaround.setLayoutParams(workaroundParams);
		workaround.setBackgroundResource(android.R.color.transparent);
		mainView.addView(workaround);
		// Kept for the later hand-off and completion callbacks, which read these fields while the
		// clip is playing.
		mCallerContext = intent.getParcelableExtra("com.lorsavel.asp.player.miniplay.Vintent.callerContext");
		mDeviceId = intent.getIntExtra("minimode.resume.device", 0);
		mSourceMediaId = intent.getStringExtra("minimode.resume.sourcemediaid");
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Both call-state listeners are detached with LISTEN_NONE; a missing READ_PHONE_STATE
		// permission is only logged, so teardown continues.
		if (mPhone != null && mPhoneStateListener != null) { // for Call show
			try {
				mPhone.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
				
				Log.d(TAG, "unregister PhoneStateListener");
			} catch (SecurityException se) {
				Log.e(TAG,
						"MiniApp : " + getComponentName()
								+ " doesn't have the permssion READ_PHONE_STATE. please defines it via <uses-permssion> in AndroidManifest.xml.");
			}
		}
		
		if (mPhone2 != null && mPhoneStateListener2 != null) { // for Call show
			
			try {
				mPhone2.listen(mPhoneStateListener2, PhoneStateListener.LISTEN_NONE);
				
				Log.d(TAG, "unregister PhoneStateListener");
			} catch (SecurityException se) {
				Log.e(TAG,
						"MiniApp : " + getComponentName()
								+ " doesn't have the permssion READ_PHONE_STATE. please defines it via <uses-permssion> in AndroidManifest.xml.");
			}
		}
		
		if (mMiniPlayer != null) {
			mMiniPlayer.setKeepScreenOn(false);
		}
		// Undoes register(); it must run once per onCreate, because unregisterReceiver throws for
		// a receiver that is not registered.
		unregister();

		// Tells other components the mini player is gone; a double tap sends the same action
		// before the hand-off.
		Intent i = new Intent("intent.finished.app-in-app");
		sendBroadcast(i);

		mExitByMoviePlayer = false;

		super.onDestroy();
	}

	@Override
	protected boolean shouldIgnoreClose(int reason) {
		boolean ret = true;
		Log.d(TAG, "onClose - reason : " + reason);
		
		switch (reason) {
		case 1:
			break;

		case 5:
		case 6:
			if (mMiniPlayer != null) {
				mMiniPlayer.pause();
			}
			break;

		default:
			ret = false;
			break;
		}
		return ret;
	}

	private void register() {
		Log.d(TAG, "register()");
		// One filter serves both registrations, so every action listed here reaches mReceiver from
		// either broadcast path.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("intent.stop.app-in-app");
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction("android.media.IMediaPlayer.videoexist");
		filter.addAction("AppInAppResumePositionRequest");
		filter.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(mReceiver, filter);
		ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(
				mReceiver, filter);
		registerMotionListener();
	}

	private void unregister() {
		Log.d(TAG, "unregister()");
		ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(
				mReceiver);
		unregisterReceiver(mReceiver);
		unregisterMotionListener();
	}

	/**
	 * Stops the surface before stopSelf; onDestroy then does the unregistering and sends the
	 * finished broadcast.
	 */
	private void exitThis() {
		Log.d(TAG, "onCompletion() - exitThis.");
		mMiniPlayer.stopPlayback();

		if (mEmptyLayout != null) {
			mEmptyLayout.setVisibility(View.GONE);
		}
		
		stopSelf();
	}

	/**
	 * Saves the current position and duration as a bookmark, then starts PlayerActivity at that
	 * position with the caller context and caption sync. It stops the mini player and the service
	 * afterwards. The flag makes later calls do nothing.
	 */
	private void callMoviePlayer(Context context) {

		if (!mExitByMoviePlayer) {
			long currentPos = mMiniPlayer.getCurrentPosition();
			long duration = mMiniPlayer.getDuration();
			
			VideoBookmarkUpdateTask.updateVideoBookmark(mDeviceId, mSourceMediaId, currentPos, duration);

			Intent intent = new Intent(context, PlayerActivity.class);

			intent.putExtra("FORCE_PLAYER_START", true);
			// The position is cast from long to int because the extra is read as an int.
			intent.putExtra("PLAYER_START_POSITION", (int) currentPos);
			intent.putExtra("com.bridatix.asp.ui.PlayerActivity.PIPReturnContext", mCallerContext);
			intent.putExtra("com.bridatix.asp.ui.PlayerActivity.SuppressDegradedVideoPrompt", true);
			intent.putExtra("com.bridatix.asp.ui.PlayerActivity.LaunchingActivity", PlayerConstants.LaunchingActivity.PIP_PLAYER);
			intent.putExtra("com.lorsavel.asp.player.miniplay.Vintent.captionSync", capSync);
			
			intent.putExtra("PLAYER_CONTROLLER_TYPE", 2);
			// startActivity from the application context needs FLAG_ACTIVITY_NEW_TASK, because
			// there is no calling activity task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		
			mMiniPlayer.stopPlayback();
			stopSelf();
			mExitByMoviePlayer = true;

		}

	}

	private void callMiniPlayer(Uri uri, String capPath, String capIndexPath) {
		// Stops any clip already playing, so a repeated start command replaces it instead of
		// playing two at once.
		mMiniPlayer.stopPlayback();
		openVideo(uri, capPath, capIndexPath);
	}

	private void openVideo(Uri uri, String capPath, String capIndexPath) {
		// Caption paths go to the surface with the URI; start() is issued right away and does not
		// wait for preparation.
		mMiniPlayer.setVideoURI(uri, capPath, capIndexPath);
		mMiniPlayer.requestFocus();
		mMiniPlayer.start();

	}

	/**
	 * Show Loading layout and show progress dialog.
	 */
	private void showLoadingDialog(int adjustPosition) {
		// The empty overlay is hidden so the loading overlay is the only one shown; the audio-clip
		// flag below lets createAudioOnlyClipWindow run again.
		if (mEmptyLayout != null) {
			mEmptyLayout.setVisibility(View.GONE);
		}
		setVisibilityLoadingDialog(View.VISIBLE);
		/**
		 * Reset this flag false , to try to create audio clip window again
		 */
		mIsAudioClipOnlyWindowCreated = false;
	}

	private void registerMotionListener() {

		Log.d(TAG, "registerMotionListener : Turn Over");
	}

	private void unregisterMotionListener() {

		Log.d(TAG, "unregisterMotionListener : Turn Over");
	}

	/**
	 * Three branches. When setXY has run since the last rotation, the old position is mapped
	 * proportionally into the new screen. When all four saved positions are set, PrevSave is
	 * restored and the pair is swapped. Otherwise the window gets its initial size and right-edge
	 * position. The result is always written to touchX/touchY and applied.
	 */
	private void adjustXYposition(int screenW, int screenH) {
		WindowManager.LayoutParams lp = getWindowParams();
		if (isMovedSinceRotate()) // If Moved in Normal View. move corner
		{
			int ww = lp.width;
			int wh = lp.height;
			int wx = mXpos;
			int wy = mYpos;
			// Names are crossed on purpose: scH is the new width (the old height) and scW the old
			// width, since the screen has turned.
			int scH = screenW;
			int scW = screenH;
			int wxoffset;
			int wyoffset;
			// Maps x from the old free range (old width minus window width) to the new one.
			// Example: old width 720, new 1280, window 300, x 210 gives 210*(1280-300)/(720-300) =
			// 490, the same relative spot. A zero free range yields 0 instead of dividing by zero.
			wxoffset = (scW - ww != 0) ? (wx * scH - wx * ww) / (scW - ww) : 0;
			wyoffset = (scH - wh != 0) ? (wy * scW - wy * wh) / (scH - wh) : 0;

			lp.x = wxoffset;
			lp.y = wyoffset;

			// A window hanging past an edge keeps the same overhang against the matching edge of
			// the new screen.
			if (wx < 0)
				lp.x = wx; // corner of left
			if ((scW - wx - ww) < 0)
				lp.x = scH - ww + -(scW - wx - ww); // corner of right
			if (wy < 0)
				lp.y = wy; // corner of top
			if ((scH - wy - wh) < 0)
				lp.y = scW - wh + -(scH - wy - wh); // corner of bottom
			// If the window fits the new screen, the computed position is kept. Otherwise the
			// window is shrunk to the screen's width or height, keeping the surface's (or
			// window's) aspect ratio.
			if (screenW >= lp.width && screenH >= lp.height) {
				PrevSaveX = wx;
				PrevSaveY = wy;
				SaveX = lp.x;
				SaveY = lp.y;
			} else {
				int pre_ww = lp.width;
				int pre_wh = lp.height;
				if (mMiniPlayer != null) {
					if (mMiniPlayer.getVisibility() == View.VISIBLE) {
						pre_ww = mMiniPlayer.getWidth();
						pre_wh = mMiniPlayer.getHeight();
					}
				}
				if (pre_ww > pre_wh) {

					ww = screenW;
					// Example: a 1000x500 surface on a 720-wide screen becomes 720 wide and
					// 720/(1000/500) = 360 high, pinned to the left edge.
					wh = (int) (ww / ((float) pre_ww / pre_wh));
					lp.x = 0; // corner of left.

					if (lp.y < 0)
						lp.y = 0; // corner of top
					if (lp.y > screenH - wh)
						lp.y = screenH - wh; // corner of bottom
				} else {
					wh = screenH;
					ww = (int) (wh / ((float) pre_wh / pre_ww));
					lp.y = 0; // corner of top

					if (lp.x < 0)
						lp.x = 0; // corner of left
					if (lp.x > screenW - ww)
						lp.x = screenW - ww; // corner of right
				}
				lp.width = ww;
				lp.height = wh;
				PrevSaveX = SaveX = lp.x;
				PrevSaveY = SaveY = lp.y;
			}
			// setXY records the new position and resets the saved pairs to DEFAULT_POSITION,
			// overwriting the values assigned just above.
			setXY(lp.x, lp.y);
		} else if (PrevSaveX != INIT_POS && PrevSaveY != INIT_POS
				&& SaveX != INIT_POS && SaveY != INIT_POS) {
			lp.x = PrevSaveX;
			lp.y = PrevSaveY;
			PrevSaveX = SaveX; // start corner
			PrevSaveY = SaveY; // start corner
			SaveX = lp.x;
			SaveY = lp.y;
		} else {
			// First placement: the width comes from a resource dimension and the height is half of
			// it. The window is placed APPINAPP_POSX from the right edge of the portrait-shaped
			// width, and y stays as it was.
			lp.width = getResources().getDimensionPixelSize(R.dimen.appinapp_init_width);
			lp.height = lp.width / 2;
			lp.x = mScreenWidth - lp.width - APPINAPP_POSX;
			// actually Y initial is default;
			setXY(lp.x, lp.y);
		}

		lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		touchX = getWindowParams().x = lp.x;
		touchY = getWindowParams().y = lp.y;
		applyWindowParams(lp);
	}

	private boolean isMovedSinceRotate() {
		boolean ret = false;
		// True only when all four values are zero, which is the state setXY leaves them in.
		if (PrevSaveX == DEFAULT_POSITION && PrevSaveY == DEFAULT_POSITION
				&& SaveX == DEFAULT_POSITION && SaveY == DEFAULT_POSITION) {
			return true;
		}
		return ret;
	}

	/**
	 * Set the postion value(mXPos, mYPos) of window to adjust postion when
	 * Service restarts.
	 * 
	 * @param x
	 * @param y
	 */
	public void setXY(int x, int y) {
		// Cancels any pending adjust, so only the latest position can schedule one.
		if (mHandler.hasMessages(HANDLE_ADJUST_X_Y_POSITION))
			mHandler.removeMessages(HANDLE_ADJUST_X_Y_POSITION);

		mXpos = x;
		mYpos = y;
		// Marks the window as moved since the last rotation; see isMovedSinceRotate.
		SaveX = SaveY = PrevSaveX = PrevSaveY = DEFAULT_POSITION;
		int screenW = DEFAULT_POSITION;
		int screenH = DEFAULT_POSITION;
		if (mOldOrientation == Configuration.ORIENTATION_PORTRAIT) {
			screenW = mScreenWidth;
			screenH = mScreenHeight;
		} else {
			screenW = mScreenHeight;
			screenH = mScreenWidth;
		}

		// When any part of the window lies off screen, the real window x/y is read back after 300
		// ms; only mXpos/mYpos change, not the window itself.
		if (mXpos < 0 || mYpos < 0 || (mXpos + getWindowParams().width) > screenW
				|| (mYpos + getWindowParams().height) > screenH) {
			mHandler.sendEmptyMessageDelayed(HANDLE_ADJUST_X_Y_POSITION, 300);
		}
	}

	private void showToastPopup(int IDResource) {

		Log.v(TAG, "showToastPopup E : ID=" + IDResource);
		// Every call after the first toast is delayed by one second, and calls inside that second
		// collapse into the last one, because earlier queued messages are removed here.
		if (mHandler.hasMessages(HANDLE_SHOW_TOAST_POPUP)) {
			// remove only messages HANDLE_SHOW_TOAST_POPUP(12) , if there are another kind of message , keep them
			mHandler.removeMessages(HANDLE_SHOW_TOAST_POPUP);
		}
		if (mToast != null) {
			Message msg = new Message();
			msg.what = HANDLE_SHOW_TOAST_POPUP;
			msg.arg1 = IDResource;
			mHandler.sendMessageDelayed(msg, 1000);
		} else {
			try {
				mToast = Toast.makeText(mContext, IDResource,
						Toast.LENGTH_SHORT);
				mToast.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
	}// end of function

	/**
	 * Set Visible Empty View that following Audio Clip visibility. Start/End
	 * cursor changing
	 * 
	 * @param isVisible
	 */
	public void setVisibleEmptyView(int isVisible) {

		Log.v(TAG, "setVisibleEmptyView E : visible =" + isVisible);
		if (mEmptyLayout != null) {
			mEmptyLayout.setVisibility(isVisible);
		}
	}

	/**
	 * Set Visible Exit Layout.
	 * 
	 * @param isVisible
	 */
	public void setVisibleExitLayout(int isVisible) {

		Log.v(TAG, "setVisibleExitLayout E : visible =" + isVisible);

		if (mExitLayout != null) {
			mExitLayout.setVisibility(isVisible);
		}

	}

	private static final class HandlerExtension extends Handler {

		WeakReference<ASPPopupPlayerService> owner;

		public HandlerExtension(ASPPopupPlayerService playerService) {
			// A weak reference, so a pending delayed message does not keep a destroyed service
			// reachable.
			owner = new WeakReference<ASPPopupPlayerService>(playerService);
		}

		@Override
		public void handleMessage(Message msg) {
			ASPPopupPlayerService service = owner.get();
			if (service == null) {
				// if the service instance has been released,
				// let's return.
				return;
			}

			switch (msg.what) {
			case HANDLE_SHOW_TOAST_POPUP:
				if (service.mHandler.hasMessages(HANDLE_SHOW_TOAST_POPUP)) {
					// remove only messages
					// HANDLE_SHOW_TOAST_POPUP(12) , if there are another kind
					// of message , keep them
					service.mHandler.removeMessages(HANDLE_SHOW_TOAST_POPUP);
				}

				Log.i(TAG, "HANDLE_SHOW_TOAST_POPUP E : ID=" + msg.arg1);
				// Clearing mToast first makes showToastPopup take its immediate-show branch
				// instead of deferring again.
				service.mToast = null;
				service.showToastPopup(msg.arg1);
				break;

			case HANDLE_ADJUST_X_Y_POSITION:
				if (service.mHandler.hasMessages(HANDLE_ADJUST_X_Y_POSITION)) {
					// remove only messages
					// HANDLE_ADJUST_X_Y_POSITION(13) , if there are another
					// kind of message , keep them
					service.mHandler.removeMessages(HANDLE_ADJUST_X_Y_POSITION);
				}
				// Takes whatever position the window really has after the delay as the new origin
				// for rotation math.
				service.mXpos = service.getWindowParams().x;
				service.mYpos = service.getWindowParams().y;

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Hides the exit button while pinching. Afterwards it shows the button only when playback is
	 * paused.
	 */
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (mMiniPlayer != null) {
				setVisibleExitLayout(View.GONE);
			}
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
			if (mMiniPlayer != null && mMiniPlayer.isPlaying() == false) {
				setVisibleExitLayout(View.VISIBLE);

			} else {
				setVisibleExitLayout(View.GONE);
			}

		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float prevFactor = mScaleFactor;
			// Cumulative, so diffFactor is the change this event made. Example: base 400 px,
			// factor going from 1.0 to 1.1, gives a step of (int)(0.1*400) = 40 px, and steps
			// under one pixel are skipped.
			mScaleFactor *= detector.getScaleFactor(); // cumulative factor
			float diffFactor = mScaleFactor - prevFactor;
			int scale = (int) (diffFactor * mCurrentWindowSize);
			bScreenScaling = true;
			if (scale == 0) {
				Log.i(TAG, "onScale scaleValue is 0 No need for resizing!");
			} else {
				reSizeAIA(scale);
			}
			return true;
		}// end of Scale

		/**
		 * resize AppinApp view
		 */
		private void reSizeAIA(int scaleValue) {
			// set new Min Width size when audio only clip is playing back.
			int minWidth = getResources().getDimensionPixelSize(R.dimen.appinapp_min_width);
			WindowManager.LayoutParams params = getWindowParams();
			int ww = mMiniPlayer.getWidth();
			int wh = mMiniPlayer.getHeight();
			int videoWidth = mMiniPlayer.getVideoWidth();
			int videoHeight = mMiniPlayer.getVideoHeight();
			boolean isWideClip = mMiniPlayer.isWideClip();
			// Does nothing until the video size and screen size are known (all positive).
			if (videoWidth > 0 && videoHeight > 0 && mScreenWidth > 0
					&& mScreenHeight > 0) {
				int screenW = 0;
				int screenH = 0;

				if (mOldOrientation == Configuration.ORIENTATION_PORTRAIT) {
					screenW = mScreenWidth;
					screenH = mScreenHeight;
				} else {
					screenW = mScreenHeight;
					screenH = mScreenWidth;
				}
				// Growing stops once the surface fills either screen dimension. Shrinking stops at
				// the minimum width resource, checked on width for wide clips and on height
				// otherwise.
				if (scaleValue > 0) {// scaling up
					if (ww < screenW && wh < screenH) {
						// this case is for pinch only
					} else {

						return;
					}
				} else {
					if (isWideClip) {
						if (ww <= minWidth) {
							return;
						}

					} else {
						if (wh <= minWidth) {
							return;
						}
					}
				}

				// The same step is added to both sides and capped to the screen; the aspect ratio
				// is restored below.
				ww = ww + scaleValue;
				wh = wh + scaleValue;

				// re-set height/width less then screen size.
				if (ww > screenW)
					ww = screenW;
				if (wh > screenH)
					wh = screenH;

				int w = 0;
				int h = 0;
				if (isWideClip) {
					w = ww;
					// re-set height/width more then min size.
					if (w < minWidth)
						w = minWidth;
					// Width leads for wide clips. Example: a 1280x720 video at width 640 gives
					// height 640/(1280/720) = 360; if that exceeds the screen height, the height
					// is capped and the width recomputed.
					h = (int) (w / ((float) videoWidth / videoHeight));
					if (h > screenH) {
						h = screenH;
						w = (int) (h * ((float) videoWidth / videoHeight));
					}
				} else {
					h = wh;
					// re-set height/width more then min size.
					if (h < minWidth)
						h = minWidth;
					// Height leads otherwise. Example: a 720x1280 video at height 640 gives width
					// 640/(1280/720) = 360, capped to the screen width the same way.
					w = (int) (h / ((float) videoHeight / videoWidth));
					if (w > screenW) {
						w = screenW;
						h = (int) (w * ((float) videoHeight / videoWidth));
					}
				}
				// Only the size changes; the position is kept and mirrored into touchX/touchY.
				params.width = w;
				params.height = h;

				applyWindowParams(params);
				touchX = params.x;
				touchY = params.y;
			}
		}
	}// end of class

	/**
	 * Routes touches to scaling, or to drag plus tap handling. A second finger on down starts
	 * scaling, and up or cancel ends it. Down re-applies the last known position and each move
	 * records it through setXY.
	 */
	class OnTouchListener extends DragTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.d(TAG, "onTouch");
			boolean ret = true;
			int action = event.getAction();
			int count = event.getPointerCount();
			WindowManager.LayoutParams params = getWindowParams();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_2_DOWN:
				if (count > 1) {
					bScreenScaling = true;
				}

				params.x = touchX;
				params.y = touchY;
				applyWindowParams(params);
				break;
			case MotionEvent.ACTION_MOVE:
				touchX = params.x;
				touchY = params.y;
				// Called on every move, so the saved positions reset and an off-screen window
				// schedules the delayed adjust.
				setXY(params.x, params.y);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				bScreenScaling = false;
				break;

			default:
				break;
			}
			if (bScreenScaling) {

				// While scaling, drag and tap handling are skipped entirely.
				ret = mScaleDetector.onTouchEvent(event);
			} else {

				// The drag handling runs first; the return value then follows whether the gesture
				// detector consumed the event.
				super.onTouch(v, event);
				if (mGestureDetector.onTouchEvent(event)) {

					ret = true;
				} else {

					ret = false;
				}
			}

			return ret;
		}
	}

	private final class SimpleGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			Log.d(TAG, "onDown");
			// Returning true makes onTouch return true on ACTION_DOWN, so the view keeps getting
			// the rest of the gesture and taps can be detected.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.d(TAG, "onSingleTapConfirmed");
			if (mMiniPlayer.isPlaying() == true) {
				// pause
				mMiniPlayer.pause();
			} else {
				// Resuming is refused with a toast while a call is active; pausing is always
				// allowed.
				if (DeviceUtils.isPhoneActive(mContext)) {
					showToastPopup(R.string.during_call);
				} else {
					// resume
					mMiniPlayer.start();
				}
			}
			return true;
		}// end of function

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.d(TAG, "onDoubleTap");
			// A hand-off is refused during a call; checkLockScreenOn returns false, so only the
			// call check can block it.
			if (DeviceUtils.isPhoneActive(mContext)) {
				showToastPopup(R.string.during_call);
			} else if (checkLockScreenOn()) {
				showToastPopup(R.string.screen_locked);
			} else {
				Intent i = new Intent("intent.finished.app-in-app");
				sendBroadcast(i);
				if (mExitLayout != null) {
					mExitLayout.setVisibility(View.GONE);
				}
				if (mEmptyLayout != null) {
					mEmptyLayout.setVisibility(View.GONE);
				}
				callMoviePlayer(mContext);
			}
			return true;
		}// end of function

	}

	/**
	 * initialize screen scaling status
	 */
	public void initScreenScaling() {
		// The scaling base becomes the video's leading dimension, width for wide clips and height
		// otherwise, to match reSizeAIA.
		bScreenScaling = false;
		mScaleFactor = 1;
		if (mMiniPlayer != null) {
			if (mMiniPlayer.isWideClip()) {
				mCurrentWindowSize = mMiniPlayer.getVideoWidth();
			} else {
				mCurrentWindowSize = mMiniPlayer.getVideoHeight();
			}
		}

	}

	/**
	 * @return true if video scaling mode is on
	 */
	public boolean isScreenScaling() {
		return bScreenScaling;
	}

	public int dpToPx(long dp) {
		float density = mContext.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel, for example 3 dp at density 2.75 is 8.25, which gives 8.
		return Math.round((float) dp * density);
	}

	/**
	 * create Audio only clip window
	 */
	public void createAudioOnlyClipWindow() {
		Log.d(TAG, "createAudioOnlyClipWindow()");
		// Runs once per loading cycle; showLoadingDialog clears the flag.
		if (mIsAudioClipOnlyWindowCreated) {
			Log.d(TAG, "createAudioOnlyClipWindow() Already Created!!!");
			return;
		}

		WindowManager.LayoutParams params = getWindowParams();
		// set window size 50%
		int minWidth = getResources().getDimensionPixelSize(
				R.dimen.appinapp_init_width);
		// Half the initial width, with height at a quarter, for example a 400 px init width gives
		// a 200x100 window.
		minWidth = minWidth / 2;
		int minHeight = minWidth / 2;
		params.width = minWidth;
		params.height = minHeight;
		applyWindowParams(params);
		touchX = getWindowParams().x = params.x;
		touchY = getWindowParams().y = params.y;

		// The loading overlay is replaced by the empty overlay shown for audio-only clips.
		setVisibilityLoadingDialog(View.INVISIBLE);

		if (mEmptyLayout != null) {
			mEmptyLayout.setVisibility(View.VISIBLE);
		}
		mIsAudioClipOnlyWindowCreated = true;
	}

	public void setVisibilityLoadingDialog(int isVisible) {
		if (mLoadingLayout != null) {
			// VISIBLE is applied only if the overlay is not already visible. Any other value is
			// always applied and is followed by a relayout and redraw of the surface.
			if (isVisible == View.VISIBLE
					&& mLoadingLayout.getVisibility() != View.VISIBLE) {
				mLoadingLayout.setVisibility(isVisible);
				Log.v(TAG, "setVisibilityLoadingDialog : SET VISIBLE");
			} else if (isVisible != View.VISIBLE) {
				Log.v(TAG, "setVisibilityLoadingDialog : SET INVISIBLE");
				mLoadingLayout.setVisibility(isVisible);
				mMiniPlayer.requestLayout();
				mMiniPlayer.invalidate();
			}
		}

	}

	public void changeLoadingDialogText(String text) {
		if (mLoadingLayout != null) {
			// The text view is looked up once and cached.
			if (mLoadingText == null) {
				mLoadingText = (TextView) mLoadingLayout
						.findViewById(R.id.mini_video_loading_text);
			}
			mLoadingText.setText(text);
		}
	}

	public void showErrorText(String text) {
		if (mLoadingLayout != null) {
			if (mLoadingText == null) {
				mLoadingText = (TextView) mLoadingLayout
						.findViewById(R.id.mini_video_loading_text);
			}
			/**
			 * when showing playing error, need to change the text & hide
			 * progress icon only, so the loading ( include icon, animation...)
			 * will not be shown
			 */
			mLoadingText.setText(text);
			// Only the spinner is hidden; the overlay's own visibility is left as it is, so the
			// error shows only if the overlay is visible.
			mLoadingLayout.findViewById(R.id.mini_video_loading_progress)
					.setVisibility(View.GONE);
		}
	}

	private boolean checkLockScreenOn() {
		return false;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.d(TAG, "onAudioFocusChange - focusChange : " + focusChange);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch (focusChange) {
		// A permanent loss gives up focus and then falls through to the pause below, since there
		// is no break.
		case AudioManager.AUDIOFOCUS_LOSS:
			// Give up focus, then pause
			abandonMiniPlayerFocus();
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			mMiniPlayer.pause();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Lower the volume
			mCurrentVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			// The volume is lowered only when it is at or above 5. Example: volume 12 is saved and
			// set to 5, then restored to 12 on gain; volume 3 is saved but left unchanged.
			if (mCurrentVolume >= MIN_VOLUME_LIMIT_FOR_DUCK) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						MIN_VOLUME_LIMIT_FOR_DUCK, 0);
			}
			mPauseForAudioFocusLossDuck = true;
			break;
		case AudioManager.AUDIOFOCUS_GAIN:
			// Resume playback or return to normal volume
			if (mPauseForAudioFocusLossDuck) { // in case of ducking
				// Restores the saved volume once and marks it consumed with -1. A gain after a
				// transient loss resumes playback instead.
				if (mCurrentVolume > -1) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							mCurrentVolume, 0);
					mCurrentVolume = -1;
				}
			} else { // in case of transient loss
				mMiniPlayer.resume();
			}
			mPauseForAudioFocusLossDuck = false;
			break;
		}
	}

	public void requestAudioFocus() {
		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Requests permanent focus on STREAM_MUSIC, with this service as the listener.
		audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	public void abandonMiniPlayerFocus() {
		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		audio.abandonAudioFocus(this);
	}

	// Call show
	private TelephonyManager mPhone = null;
	/**
	 * The listeners are kept in fields so onDestroy can detach them.
	 */
	private PhoneStateListener mPhoneStateListener = null;
	
	private TelephonyManager mPhone2 = null;
	private PhoneStateListener mPhoneStateListener2 = null;
	
	private ComponentName getComponentName() {
		// Prefers the focused component and falls back to this service's own name; the result is
		// only used in log text.
		ComponentName cn = getFocusedComponentName();
		
		if (null == cn) {
			cn = mComponentName;
		}
		
		return cn;
	}

	private void initTelephonyEventListener() {
		// Pauses playback when a call goes off-hook. A second listener is added when Context
		// exposes a TELEPHONY_SERVICE_2 field, read by reflection. When the field is missing, the
		// reflection errors are ignored and only one listener exists.
		mPhone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		try {
		
			mPhoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
						mMiniPlayer.pause();
					}
				}
			};
			
			mPhone.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			Log.d(TAG, "register PhoneStateListener");
		} catch (SecurityException se) {
			Log.w(TAG, "MiniApp : " + getComponentName()
							+ " doesn't have the permssion READ_PHONE_STATE. please defines it via <uses-permssion> in AndroidManifest.xml.");
		}
		
		String TELEPHONY_SERVICE_2 = null;
		try {
			Field telServiceField = Context.class.getField("TELEPHONY_SERVICE_2");
			
			if (null != telServiceField) {
				// The field is static, so the object passed to get is ignored.
				TELEPHONY_SERVICE_2 = (String) telServiceField.get(telServiceField);   
				Log.d(TAG,"TELEPHONY_SERVICE_2=" + TELEPHONY_SERVICE_2);
			}
		} catch (SecurityException e) {
			// do nothing. do not log;
		} catch (NoSuchFieldException e) {
			// do nothing. do not log;
		} catch (IllegalArgumentException e) {
			// do nothing. do not log;
		} catch (IllegalAccessException e) {
			// do nothing. do not log;
		}
		if (null != TELEPHONY_SERVICE_2) {
			try {
				//for dual mode
				mPhone2 = (TelephonyManager) getSystemService(TELEPHONY_SERVICE_2); 
				mPhoneStateListener2 = new PhoneStateListener() {
				
					@Override
					public void onCallStateChanged(int state, String incomingNumber) {
										
						if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
							mMiniPlayer.pause();
						}
					}
				};
				// getSystemService returns null for a service name the system does not know, so
				// the second listener is attached only when the manager exists.
				if (null != mPhone2) {
					mPhone2.listen(mPhoneStateListener2, PhoneStateListener.LISTEN_CALL_STATE);
					Log.d(TAG, "register PhoneStateListener2");
				}
			} catch (SecurityException se) {
				Log.w(TAG, "MiniApp : " + getComponentName()
								+ " doesn't have the permssion READ_PHONE_STATE. please defines it via <uses-permssion> in AndroidManifest.xml.");
			}
		}
		
	}

}
