/*
 * Hosts a full-screen media player that pages through the rows of a ContentAdapter with a
 * PlayerViewPager, one PlayerFragment per row, and sends on-screen controls, hardware keys and
 * broadcasts to the page that is currently shown. onCreate reads the launch extras (start
 * position, player mode, remote display id, initial seek values) and wires the shared controller
 * views. The pager adapter is created from onStart or onDataLoaded and dropped in onStop, so pages
 * are rebuilt on each start. Pages call back into public setters such as setPlayButton,
 * updateSeekBar and showControls, and several of these ignore calls from a page that is not
 * current or not selected. Switching to another renderer finishes this activity and starts a new
 * instance with the chosen device id, carrying position and seek state in intent extras. A message
 * handler hides the controls after 5 seconds and the volume panel after 3, and local broadcasts
 * from the audio player move the pager to the track being played.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ITvoutService;
import android.os.Message;
import android.os.Parcelable;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentId;
import com.bridatix.asp.common.content.MultiColumnContentId;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.dlna.RemoteAudioPlayer;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.ui.hover.GenericActionHoverListener;
import com.bridatix.asp.ui.hover.HoverUtils;
import com.bridatix.asp.ui.hover.NotEmptyTextViewHoverEnabler;
import com.bridatix.asp.util.AdvancedHandler;
import com.bridatix.asp.util.AudioPlayer;
import com.bridatix.asp.util.ChangeDisplayUtils;
import com.bridatix.asp.util.CustomOverflowMenu;
import com.bridatix.asp.util.IAudioPlayer;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.PlayerConstants;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.asp.util.SPCUtils;
import com.bridatix.asp.util.WeakReferencingHandler;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.R;
import com.sec.pcw.util.DLNAUtils;
import com.sec.pcw.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides being an activity, it receives renderer choices from the DLNA selector through
 * onDialogDismissed, onDialogError and onDialogCanceled, forwards DoNotShowAgainDialog clicks to a
 * single stored listener, receives load and change callbacks from the ContentAdapter it registers
 * with, and handles results of simple dialogs in onDialogResult.
 */
public class PlayerActivity extends PasswordCheckActivity implements DLNADeviceSelectorFragment.DLNADeviceSelectorListener,
		DoNotShowAgainDialog.DoNotShowAgainDialogListener,
		ContentAdapter.ContentAdapterListener, BasicDialogListener {
	private static final Logger logger = LoggerFactory.getLogger(PlayerActivity.class);
	private static final String TAG = "mfl_PlayerActivity";
	/**
	 * Most debug and warning output in this class is gated by comparing LOG_LEVEL.value() or
	 * LOG_LEVEL.canLog against the Log level constants; the field is static and not final, so one
	 * value is shared by every instance.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	/**
	 * Writes a debug line only when LOG_LEVEL is at or below Log.DEBUG; the two local broadcast
	 * branches use it to trace state changes.
	 */
	private void aspLog(String msg) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, msg);
		}	
	}
	
	/**
	 * Contract that every page fragment in the pager fulfils. The activity only calls the control
	 * methods (play, seek, volume, shuffle, fast forward) on the page returned by getCurrentPage,
	 * and in nearly all cases only when its getPageSelectedState is PAGE_SELECTED.
	 */
	public static interface PlayerInterface {
		/**
		 * getPageSelectedState returns one of these two values; a page that is current in the
		 * pager but still reports PAGE_UNSELECTED receives no button or key events from the
		 * activity.
		 */
		public static final int PAGE_UNSELECTED = 0;
		public static final int PAGE_SELECTED = 1;

		/**
		 * getType returns one of these values. The same numbers arrive in the
		 * PLAYER_CONTROLLER_TYPE extra to pick the layout in onCreate, and updateLayout switches
		 * on them to decide which controls are visible; mPlayerMode is also compared with
		 * PLAYER_TYPE_MUSIC.
		 */
		public static final int PLAYER_TYPE_PHOTO = 0;

		public static final int PLAYER_TYPE_MUSIC = 1;

		public static final int PLAYER_TYPE_VIDEO = 2;

		public static final int PLAYER_TYPE_DLNA_VIDEO = 3;

		public static final int PLAYER_TYPE_DOCUMENT = 4;

		/**
		 * selectNextPage and selectPrevPage store the reason in mSelectionReason before moving the
		 * pager, and getAndClearSelectionReason hands it over exactly once.
		 */
		public enum SelectionReason {
			UNKNOWN, CHANGE_TRACK_CLICKED, USER_SCROLLED_PAGE
		}

		public void initialize(int cursorIndex, boolean setVideoPosition,
		                       int savedSeekPos, int duration);

		public boolean onBackPressed();

		public void pause();

		public void resume();

		public void stop();

		public void close();

		public void stopPlayingFilesToBeDeleted(IDevice sourceDevice, String remoteDeviceId);

		/**
		 * Called when the page is selected in the view pager.
		 */
		public void onPageSelected(PlayerInterface selector, SelectionReason reason);

		/**
		 * Called when the page is unselected in the view pager. See
		 * OnPageChangeListener.
		 */
		public void onPageUnselected();

		public void onPageOffscreen();

		/**
		 * Called when the page is unselected and is now settled in the view
		 * pager. See OnPageChangeListener.
		 */
		public void onPageSettled();

		public int getPageSelectedState();

		void onPageScrolled(float positionOffset, int positionOffsetPixels);

		public boolean isPaused();

		public boolean isPlaying();

		public boolean canHideControls();

		public void handleNextTrack();

		public void handleVideoZoomButton();

		public void onVolumeDown();

		public void onVolumeUp();

		public void onVolumeSet(int volume);

		public void onShufflePressed();

		public boolean isShuffleOn();

		public void onRepeatPressed();

		public void handlePlayButton();

		public int getType();

		public void handlePrevTrack();

		public void onAudioBecomingNoisy();

		public void handleVideoAppInAppButton();

		public void handleSeekBarChange(int progress);

		public void setCursorIndex(int selectedRowNewIndex);

		/**
		 * Both hold callbacks receive the hold type and repeat count produced by the
		 * RepeatingOnTouchListener on the fast-forward and rewind buttons, so the page can scale
		 * the seek step by how long the button is held.
		 */
		public void handleFastForward(RepeatingOnTouchListener.HoldEventType holdEventType, int repeatCount);

		public void handleRewind(RepeatingOnTouchListener.HoldEventType holdEventType, int repeatCount);

		public boolean shouldHandleHeadsetChange();

		public int getCurrentIndex();

		IAudioPlayer.RepeatMode getRepeatMode();
	}

	/**
	 * Paused in onPause and resumed in onResume. Used for the DLNA preparing dialog closer, for
	 * the change-display work after a download, and for posting device names back from the
	 * background query.
	 */
	private final AdvancedHandler mainHandler = new AdvancedHandler();
	/**
	 * Null until setupPagerAdapter runs and set back to null in onStop; getCurrentPage and
	 * getPlayerAt return null while it is null, which is why callers check the page for null.
	 */
	private PlayerFragmentAdapter mPagerAdapter;
	private final IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
	/**
	 * Rows that back the pages. It comes from saved state, from the intent, or from the PIP return
	 * context, in rising order of priority, and is deregistered, destroyed and set to null in
	 * onDestroy.
	 */
	private ContentAdapter<ContentId> contentAdapter = null;
	private boolean mSuppressVideoDegradedPrompt;

	/**
	 * Filled from the selected row on exit in exitToBackKeyTarget and returned to the caller under
	 * RETURN_CONTENT_ID.
	 */
	private ContentId returnContentId = null;
	/**
	 * Number of pages kept alive on each side of the current one by the view pager.
	 */
	public static final int OFFSCREEN_PAGE_LIMIT = 4;
	private int mStartPosition = 0;
	/**
	 * Read from PLAYER_MODE or from the PIP return context. onResume treats 0 and 1 differently
	 * when updating the mini player, and restartActivity compares it with PLAYER_TYPE_MUSIC.
	 */
	private int mPlayerMode = 0;
	/**
	 * Saved under FIRST_PAGE in onSaveInstanceState and exposed to pages through setFirstEntry and
	 * getFirstEntry.
	 */
	private boolean firstEntry = true;
	/**
	 * While the pager is switching, onDataSetChanged does not reload; it sets
	 * mDataChangedWhilePageSwitching instead, and setPagerSwitching(false) performs that one
	 * deferred loadData.
	 */
	private boolean mPagerSwitching = false;
	private boolean mDataChangedWhilePageSwitching = false;
	private boolean mForceLocalPlayerStart = false;
	/**
	 * Set from LAUNCH_FROM_BGP. When true, onCreate forces a page sync on the first resume, and
	 * the sync takes the playlist index from the audio player without the range check used
	 * otherwise.
	 */
	private boolean mLaunchFromBGP = false;
	/**
	 * Present when the activity returns from the picture-in-picture player; it overrides the
	 * player mode and content adapter, and the back key then goes to its stored target instead of
	 * returning a result.
	 */
	private PIPPlayerReturnContext mPIPReturnContext = null;
	private PlayerConstants.LaunchingActivity mLaunchingActivity = PlayerConstants.LaunchingActivity.UNKNOWN;
	private int mPlayerType = 0;
	/**
	 * Orientation seen at the last configuration change, so onConfigurationChanged can tell a real
	 * portrait/landscape flip from other changes.
	 */
	private boolean mIsLandscape = false;
	private boolean mVideoPlaying = false;

	private boolean mSeekBarPressed = false;
	/**
	 * True when a popup paused the player; onDialogCanceled resumes the page and clears it, and
	 * onStop clears it as well.
	 */
	private boolean pausedForPopup = false;
	/**
	 * Earliest wall-clock time at which hideDLNAPreparing may close the preparing dialog;
	 * showDLNAPreparing sets it 500 ms ahead and also posts a forced close after 2000 ms.
	 */
	private long mDLNAPreparingTimeout = 0;
	private static final int MIN_DLNA_PREPARING_DIALOG_TIME = 500;
	private static final int MAX_DLNA_PREPARING_DIALOG_TIME = 2000;
	private ProgressDialog mDLNAPreparingDialog = null;
	private Runnable mDLNAPreparingDialogCloser = null;
	/**
	 * Caption sync panel views; pages reach them through the public getters, and the activity only
	 * shows, hides and repositions the panel.
	 */
	private LinearLayout captionSyncLayout;
	private SeekBar captionSyncSeekbar;
	private TextView captionSyncRate;
	private TextView captionSyncSecond;
	private ImageView captionSyncMinus;
	private ImageView captionSyncPlus;
	private ImageButton mChangeDisplayButton = null;
	private ImageButton mVolumeButton = null;
	private ImageButton mShuffleButton = null;
	private ImageButton mRepeatButton = null;
	private boolean showedStartPauseEnabledToast;
	/**
	 * Shown by onLowBattery; islowBatteryPopupRunning keeps a second dialog from opening while one
	 * is up.
	 */
	private AlertDialog lowbatteryAlertDialog;
	private boolean islowBatteryPopupRunning = false;
	private ImageButton mFFButton = null;
	private ImageButton mRewButton = null;
	private ImageButton mPlayer_menu_button = null;
	private TextView mRewButtonHoverTextView = null;
	private TextView mFFButtonHoverTextView = null;
	private TextView mArtistLabel = null;
	private TextView mTitleLabel = null;
	private TextView mAlbumLabel = null;
	private ImageButton mAppInAppButton = null;
	private ImageButton mVideoZoomButton = null;
	private ImageButton mVideoRotateButton = null;
	private ImageButton mPlayButton = null;
	private SeekBar mSeekBar = null;
	private TextView mCurrentTimeLabel = null;
	private TextView mDurationLabel = null;
	private View mVolumeContainer = null;
	private VerticalSeekBar mAudioVolumeSlider = null;
	private TextView mAudioVolumeLevel = null;
	/**
	 * Mirrors the state last passed to setPlayButton and starts as paused; isUIPaused reports it.
	 */
	private boolean mPaused = true;
	/**
	 * Stored by launchPIPPlayer and started as a service in onDestroy, after this activity has
	 * gone away.
	 */
	private Intent mOnDestroyPIPLaunchIntent = null;
	private PlayerInterface.SelectionReason mSelectionReason = null;
	private boolean mIsVideoSelectMode = false;
	/**
	 * Counts how many times the caption reposition runnable has re-posted itself while the panel
	 * was inside the window; reset to 0 once it passes 10 or a clamp happens.
	 */
	private int capSynRcnt = 0;
	/**
	 * True while the system auto-rotate setting is off; the video rotate button is only visible in
	 * that state.
	 */
	private boolean mScreenRotateLocked = false;
	private ContentObserver mRotationObserver = null;
	private boolean isNoDlnaDevicePopup = false;
	/**
	 * Set by restartActivity so onStop skips telling the mini player that the full-screen player
	 * has left.
	 */
	private boolean isActivityFinished = false;
	private PlayerViewPager mViewPager = null;
	/**
	 * Non-blank means playback targets a remote renderer. It is read and written through
	 * synchronized accessors, but several places in this class also read or assign the field
	 * directly.
	 */
	private String mRemoteDeviceId = null;
	/**
	 * Only one listener is held at a time; showDoNotShowAgainDialog replaces it and
	 * onDoNotShowAgainDialogDismiss clears it.
	 */
	private DoNotShowAgainDialog.DoNotShowAgainDialogListener doNotShowAgainListener;
	/**
	 * From PLAYER_HELP_TOAST; onResume plays the swipe help fade once and clears it when the
	 * animation ends.
	 */
	private boolean mDoToast = false;
	/**
	 * Initial seek position and duration passed in by a restart, used to seed the seek bar before
	 * the page reports real values.
	 */
	private int mInitialCurrentTime = 0;
	private int mInitialDurationTime = 0;
	// shared with NotificationMiniPlayer to tell us to update display when we resume
	private boolean syncDisplayedPageOnResume = false;
	/**
	 * Jump-to device dialog; kept so rotation can dismiss and reopen it and hiding controls can
	 * dismiss it.
	 */
	private JumpToDeviceListDialog popup;

	/**
	 * Set by the Bluetooth headset receiver; the next volume key, play press or volume button
	 * re-reads the stream volume into the slider and clears it.
	 */
	private boolean shouldSyncLocalVolume = false;
	/**
	 * HDMI or presentation display state; it hides the app-in-app button for local video and is
	 * exposed through isConnectedHdmi.
	 */
	private boolean connectedHdmi=false;
	private DisplayManager.DisplayListener mDisplayListener = null;
	private DisplayManager mDisplayManager = null;
	/**
	 * True when the activity was started with a remote display id; it selects RemoteAudioPlayer
	 * instead of AudioPlayer in restartActivity, updateHoverText and onResume.
	 */
	private boolean isChangePlayerMode = false;
        /**
         * Defaults to -1 here, but onCreate overwrites it with the PLAYER_SELECTED_DEVICE extra,
         * whose default is 0; restartActivity passes it on.
         */
        private int mSelectedDeviceId = -1;
	/**
	 * Devices that hold the current media, kept unique by deviceId through addLocator, listed by
	 * the jump-to dialog and indexed by jumpto.
	 */
	private final ArrayList<MediaLocator> mLocatorList = new ArrayList<MediaLocator>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window flags and requestWindowFeature are applied before setContentView further down,
		// since the platform rejects a feature request once content has been set.
		super.onCreate(savedInstanceState);
		// FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges; tablets clear it
		// again a few lines below.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The private flag is applied only when the application exposes a value for it; |= adds
		// that bit to whatever privateFlags the window already has.
		if (IASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// |= sets the bit, whether or not attrs already carried it.
			attrs.privateFlags |= IASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION.intValue();
			getWindow().setAttributes(attrs);
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// On KitKat and later a DisplayManager listener tracks external displays; before that the
		// HDMI state is read once from the TV-out binder service in the else branch.
		if (UiUtils.isKitKatOrLater()) {
			mDisplayManager = (DisplayManager) this.getSystemService(Context.DISPLAY_SERVICE);
		}
		if (mDisplayManager != null) {
			// Registered in onResume and unregistered in onDestroy; both callbacks read the
			// current page, so they do nothing useful before the pager adapter exists.
			mDisplayListener = new DisplayManager.DisplayListener() {
				@Override
				public void onDisplayRemoved(int displayId) {
		            Log.d(TAG,"Display hdmi #"+displayId+" removed.");
					PlayerFragment player = (PlayerFragment) getCurrentPage();
				// Only video pages react to removal: when mirroring is also off, the HDMI flag is
				// cleared, the app-in-app button comes back, and playback is paused so it does not
				// go on silently on the phone.
				if(player!=null && player.getType() == PlayerInterface.PLAYER_TYPE_VIDEO){
					if ( UiUtils.isJellyBeanOrLater() && !isMirroringConnected()) {
						connectedHdmi =false;
						mAppInAppButton.setVisibility(View.VISIBLE);
						mAppInAppButton.setClickable(true);
						mAppInAppButton.requestLayout();
						if(player.isPlaying()){
                            player.pause();
					        Log.d(TAG, "Display #" + displayId + " removed so if playing -> pause");
						}
					}
				}			
				}
				@Override
				public void onDisplayChanged(int displayId) {
					Log.d(TAG,"Display #"+displayId+" changed.");
				}

				@Override
				public void onDisplayAdded(int displayId) {
					Log.d(TAG,"Display hdmi #"+displayId+" added.");
					PlayerFragment player = (PlayerFragment) getCurrentPage();
					if(player!=null){
					// Only a VideoPlayerFragment page hides the app-in-app button when a display
					// is added; other page types leave it as it is.
					if(player instanceof VideoPlayerFragment){
							connectedHdmi =true;
							mAppInAppButton.setVisibility(View.GONE);
							mAppInAppButton.setClickable(false);
							mAppInAppButton.requestLayout();
						}
					}

				}
			};
		}else {
            // If the service lookup returns null, connectedHdmi keeps its default false; any
            // exception from the status call is logged and also treated as disconnected.
            ITvoutService TVoutService = ITvoutService.Stub.asInterface(
                    ServiceManager.getService("tvoutservice"));
            if (TVoutService != null) {
                try {
					boolean isConnected= TVoutService.TvoutGetStatus();
                    Log.i(TAG, "isHDMIConnected() is connected=" + isConnected);
					connectedHdmi = isConnected;
                } catch (Exception exception) {
                    Log.e(TAG, "isHDMIConnected() - Tv OUT subtitle fail!! ", exception);
					connectedHdmi = false;
                }
            }
        }

		if(IASPApplication.IS_TABLET)
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}

		// Check if origin is from MiniPlayer
		Intent myIntent = getIntent();

		String from = myIntent.getStringExtra("ORIGINATOR");
		NotificationManager notificationManager;
		if (from != null) {
			// Opened from the notification mini player while the playlist is empty: notifications
			// are cancelled and the activity finishes. finish() only schedules the close, so the
			// rest of onCreate still runs.
			if (from.equalsIgnoreCase(NotificationMiniPlayer.class.getSimpleName())) {
				AudioPlayer audioplayer = ServiceLocator.get(AudioPlayer.class);
				if (audioplayer != null && audioplayer.getPlaylistSize() == 0) {
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancelAll();
					finish();
				}
			}

		}

		setStartPosition(myIntent.getIntExtra("PLAYER_START_POSITION", 0));

		mPIPReturnContext = myIntent.getParcelableExtra("com.bridatix.asp.ui.PlayerActivity.PIPReturnContext");
		mPlayerMode = myIntent.getIntExtra("PLAYER_MODE", 0);
		mRemoteDeviceId = myIntent.getStringExtra("REMOTE_DISPLAY_ID");

		mDoToast = myIntent.getBooleanExtra("PLAYER_HELP_TOAST", false);
		mForceLocalPlayerStart = myIntent.getBooleanExtra("FORCE_PLAYER_START", false);

		mLaunchFromBGP = myIntent.getBooleanExtra("LAUNCH_FROM_BGP", false);
		// |= keeps a sync already requested, and a launch from the background player always forces
		// one on the first resume.
		syncDisplayedPageOnResume |= mLaunchFromBGP;
		// A saved adapter wins over the intent's one, and the PIP return context below overrides
		// both.
		if (savedInstanceState != null && savedInstanceState.containsKey("CONTENT_ADAPTER")) {
			contentAdapter = savedInstanceState.getParcelable("CONTENT_ADAPTER");
		} else {
			contentAdapter = (ContentAdapter<ContentId>) myIntent.getParcelableExtra("CONTENT_ADAPTER");
		}
		// Computed from the launch extra before any PIP override, so it reflects how this instance
		// was started.
		isChangePlayerMode = mRemoteDeviceId != null;
		if (mPIPReturnContext != null) {
			mPlayerMode = mPIPReturnContext.getPlayerMode();
			contentAdapter = mPIPReturnContext.getContentAdapter();
		}
		if (contentAdapter != null) {
			// The adapter is bound to this activity before the listener is registered and before
			// loadData is called near the end of onCreate, whose result arrives in onDataLoaded.
			contentAdapter.initContext(this);
			if (LOG_LEVEL.value() <= Log.DEBUG) {
		                Log.d(TAG, "onCreate: mode: " + mPlayerMode + (mRemoteDeviceId != null ? ", remoteDevice:" + mRemoteDeviceId : "") + (getStartPosition() > 0 ? ", startPos: " + getStartPosition() : ""));
			}
			contentAdapter.registerListener(this, 5000L, 0L);
		}
		returnContentId = myIntent.getParcelableExtra("RETURN_CONTENT_ID");

		mInitialCurrentTime = myIntent.getIntExtra("INIT_RESUME_TIME", 0);
		mInitialDurationTime = myIntent.getIntExtra("INIT_DURATION_TIME", 0);

		mLaunchingActivity = (PlayerConstants.LaunchingActivity) myIntent.getSerializableExtra("com.bridatix.asp.ui.PlayerActivity.LaunchingActivity");
		// Defaulting to UNKNOWN keeps selectKeyBackTargetID from meeting a null value later.
		if (mLaunchingActivity == null) {
			mLaunchingActivity = PlayerConstants.LaunchingActivity.UNKNOWN;
		}

		if (savedInstanceState != null) {
			firstEntry = savedInstanceState.getBoolean("FIRST_PAGE", true);
		}

		mPlayerType = myIntent.getIntExtra("PLAYER_CONTROLLER_TYPE", 0);
		// Type 0 picks the photo layout, 1 the music layout, and every other value, including DLNA
		// video and document, the video layout.
		if (mPlayerType == PlayerInterface.PLAYER_TYPE_PHOTO) {
			setContentView(R.layout.photo_controller);
		} else if (mPlayerType == PlayerInterface.PLAYER_TYPE_MUSIC) {
			setContentView(R.layout.music_controller);
		} else {
			setContentView(R.layout.video_controller);
		}

		boolean suppressVideoPrompts = myIntent.getBooleanExtra("com.bridatix.asp.ui.PlayerActivity.SuppressDegradedVideoPrompt", false);
		setSuppressVideoDegradedPrompt(suppressVideoPrompts);

		mIsVideoSelectMode = myIntent.getBooleanExtra("IS_VIDEO_SELECT_MODE", false);
                mSelectedDeviceId = myIntent.getIntExtra("PLAYER_SELECTED_DEVICE",0);
                Log.v(TAG, "::onCreate() : mSelectedDeviceId:"+mSelectedDeviceId);
		mVolumeContainer = findViewById(R.id.player_volume_container);
		// A touch on the volume container goes to mVolumeTouchListener, which hides the panel when
		// it is showing.
		mVolumeContainer.setOnTouchListener(mVolumeTouchListener);

		mPlayer_menu_button = (ImageButton) findViewById(R.id.player_menu_button);
		final TextView dummyView = (TextView) findViewById(R.id.player_menu_button_dummy);
		if (mPlayer_menu_button != null) {
			mPlayer_menu_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On Jelly Bean MR2 only, the overflow menu is anchored to a separate dummy
					// view instead of the button itself; dispatchKeyEvent applies the same rule.
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
						openMoreMenu(dummyView);
					} else {
						openMoreMenu(v);
					}
				}
			});
		}

		mChangeDisplayButton = (ImageButton) findViewById(R.id.player_change_dsp_button);
		if (mChangeDisplayButton != null) {
			mChangeDisplayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Change-display flow. The checks run in order: source device absent, then no
					// renderers of the page's DLNA type, then an already remote session with one
					// renderer or a direct choice, then the selector dialog if change display is
					// allowed.
					final PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
					if (currentPlayer != null && currentPlayer.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
						int dlnaDeviceCount = dataModel.getDLNADevicesByType(currentPlayer.getDLNADeviceType()).size();
						// Local video is paused before any popup and marked pausedForPopup, so
						// cancelling the popup resumes it.
						if (currentPlayer instanceof BaseVideoPlayerFragment && !StringUtils.isNotBlank(mRemoteDeviceId)) {
							if (currentPlayer != null) {
								if (!currentPlayer.isPaused()) {
									pausedForPopup = true;
									currentPlayer.pause();
								}
							}
						}

						// getSourceDeviceId throws IllegalStateException when the selected row
						// cannot be reached, for example before data has loaded.
						IDevice sourceDevice = dataModel.getDeviceById(getSourceDeviceId());

						if (sourceDevice == null || !sourceDevice.isPresence()) {
							ErrorDialogBuilder.showSimpleErrorDialogForResult(PlayerActivity.this, R.string.home_noti_check_connection);
						} else if (dlnaDeviceCount == 0) {
							isNoDlnaDevicePopup = true;
							showNoDLNADevicesDialog();
						} else if (StringUtils.isNotBlank(mRemoteDeviceId) && (dlnaDeviceCount == 1 || (SPCUtils.getDlnaIDWhenDirectDMRSelectionPossible(currentPlayer.getDevice(),	ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getDLNADevicesByType(IDLNADevice.DeviceType.DEVICE_AVPLAYER)) != null) ) ) {
							/* Do not pop up select DMR popup if only one when it is already in change Display*/
							if (currentPlayer != null) {
								currentPlayer.close();
							}
							mRemoteDeviceId = null;
							restartActivity(null);

						} else    // pop up select DMR Dialog
							if (isChangeDisplayAllowed(currentPlayer.getDLNADeviceType(), dataModel.getDeviceById(getSourceDeviceId()))) {
								final DLNADeviceSelectorFragment newFrag = new DLNADeviceSelectorFragment();
								newFrag.setDeviceType(currentPlayer.getDLNADeviceType());
								// Video from a source that shouldDownloadContent reports, with no
								// unsupported items in the adapter, is transferred first; the
								// selector or a direct switch happens only in onDownloadComplete.
								if (currentPlayer instanceof BaseVideoPlayerFragment
										&& shouldDownloadContent(currentPlayer.getDevice()) &&
										!ChangeDisplayUtils.hasContainUnsupportedContents(contentAdapter)) {

									final String remoteDeviceId = mRemoteDeviceId;
									newFrag.setCurrentRemoteDLNAId(mRemoteDeviceId);

									ChangeDisplayUtils.setChangeDisplayUtilsListener(new ChangeDisplayUtils.ChangeDisplayUtilsListener() {
										@Override
										public void onError() {
											if(LOG_LEVEL.value() <= Log.DEBUG) {
												Log.d(TAG,"ChangeDisplayUtilsListener::onError invoked.");
											}
										}

										@Override
										public void onCanceled() {
											if(LOG_LEVEL.value() <= Log.DEBUG) {
												Log.d(TAG,"ChangeDisplayUtilsListener::onCanceled invoked.");
											}
										}

										@Override
										public void onDownloadComplete(final SingleMediaTypeContentAdapter contentAdapter) {
											Log.d(TAG, "CurrentRemoteDLNAId: " + remoteDeviceId);
											// Posted through mainHandler, so the work runs after
											// the activity has resumed; if a single renderer can
											// be chosen directly, the dialog is skipped and
											// onDialogDismissed is called with that id and the
											// downloaded adapter.
											mainHandler.postAdvanceDelayed(new Runnable() {
												@Override
												public void run() {
													String dlnaID = SPCUtils.getDlnaIDWhenDirectDMRSelectionPossible(currentPlayer.getDevice(),
															ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getDLNADevicesByType(IDLNADevice.DeviceType.DEVICE_AVPLAYER));

													if (dlnaID != null) {
														onDialogDismissed(dlnaID, contentAdapter);
													} else {
														// When the fragment already knows a current
														// renderer, the dialog also offers this device, so
														// the user can switch back to local playback.
														if (!StringUtils.isEmpty(newFrag.getCurrentRemoteDLNAId())) {
															newFrag.setShowMyDevice(true);
														}
														newFrag.setCurrentRemoteDLNAId(remoteDeviceId);
														newFrag.setWebStorageVideoContentAdapter(contentAdapter);
														newFrag.show(getFragmentManager(), "dlna_dialog");
													}
												}
											});
										}
									});
									ChangeDisplayUtils.transferFiles(PlayerActivity.this, currentPlayer.getDevice(), contentAdapter, contentAdapter.getSingleSelectedRow());
								} else {
									// Without a remote session the dialog hides this device; with
									// one and more than one renderer it offers this device and
									// marks the current renderer. Other cases keep the fragment
									// defaults.
									if (StringUtils.isEmpty(mRemoteDeviceId)) {
										newFrag.setShowMyDevice(false);
										newFrag.setCurrentRemoteDLNAId(null);
									} else if (dlnaDeviceCount > 1) {
										newFrag.setShowMyDevice(true);
										newFrag.setCurrentRemoteDLNAId(mRemoteDeviceId);
									}

									newFrag.show(getFragmentManager(), "dlna_dialog");
								}
							}
					}
				}

				// True for web storage sources, and for SLINK sources whose IP is not a local
				// address or whose web server cannot be reached; false for a null device or any
				// other transport.
				private boolean shouldDownloadContent(IDevice sourceDevice) {
					return (sourceDevice != null && ((sourceDevice.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE))
							|| ((sourceDevice.isDeviceTransportType(SlinkDeviceTransportType.SLINK) &&
							(!NetworkUtil.isLocalAddress(sourceDevice.getLocalIp()) || !sourceDevice.isWebServerReachable())))));
				}
			});

		}

		mTitleLabel = (TextView) findViewById(R.id.title);
		mArtistLabel = (TextView) findViewById(R.id.artist_title);
		mAlbumLabel = (TextView) findViewById(R.id.album_title);
		mCurrentTimeLabel = (TextView) findViewById(R.id.current_time_text);
		mDurationLabel = (TextView) findViewById(R.id.duration_time_text);
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		// The seek bar starts from the times carried by a restart, so the position shown does not
		// drop to zero while the new page prepares.
		updateSeekBarInternal(mInitialCurrentTime, 0, mInitialDurationTime);
		mSeekBar.setProgress(mInitialCurrentTime);
		mSeekBar.setMax(mInitialDurationTime);
		if (UiUtils.isLOrLater()) {
			// Disables the split track on Lollipop and later, so the track is drawn without a gap
			// around the thumb.
			setSplitTrackDisable(mSeekBar);
		}
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar,
			                              int progress, boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// While dragging, auto-hide is cancelled and, for music, the secondary progress is
				// pinned at the drag start.
				setSeekbarPressed(true);
				stopHideControls();
				SetMusicSecondaryBar(seekBar, true);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release the time label shows the new position, the selected page seeks there,
				// and showControls restarts the 5 second hide timer.
				int newSeek = seekBar.getProgress();
				PlayerInterface player = getCurrentPage();
				setSeekBarCurrent(player, newSeek);
				if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
					player.handleSeekBarChange(newSeek);
					showControls(player, true);
				}
				setSeekbarPressed(false);
			}

		});
		
		mAudioVolumeSlider = (VerticalSeekBar) findViewById(R.id.audio_volume_vseekbar);
		mAudioVolumeSlider.setProgress(0);
		if (UiUtils.isLOrLater()) {
			setSplitTrackDisable(mAudioVolumeSlider);
		}
		mAudioVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
			                              boolean fromUser) {
				// Only apply the volume while the slider's window has focus; otherwise hide the control.
				if (seekBar.hasWindowFocus()) {
					// volumeSet hands the level to the selected page and re-shows the panel, which
					// restarts its 3 second hide timer.
					volumeSet(progress);
				} else {
					showVolumeControl(false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		mPlayButton = (ImageButton) findViewById(R.id.play_button);
		mPlayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                                // A Bluetooth connect or disconnect may have changed the stream
                                // volume, so the slider is re-read before play is handled.
                                if (shouldSyncLocalVolume) {
                                        syncLocalVolume();
                                }
				PlayerInterface player = getCurrentPage();
				if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
					player.handlePlayButton();
				}
			}

		});

		mShuffleButton = (ImageButton) findViewById(R.id.music_shuffle_button);
		mShuffleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerInterface player = getCurrentPage();
				if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
					player.onShufflePressed();
					// After the page toggles shuffle, the button is refreshed from the page and
					// the adapter reloads its data, so the pages follow the new order.
					updateShuffleButtonState(player);
					getContentAdapter().loadData();
				}
			}
		});

		mRepeatButton = (ImageButton) findViewById(R.id.music_repeat_button);
		mRepeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerInterface player = getCurrentPage();
				if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
					player.onRepeatPressed();
					updateRepeatButtonState(player);
				}
			}
		});

		mFFButton = (ImageButton) findViewById(R.id.ff_button);
		// A short tap moves to the next track; holding forwards each repeat with its hold type and
		// count as a fast-forward step.
		mFFButton.setOnTouchListener(new RepeatingOnTouchListener(new RepeatingOnTouchListener.RepeatingOnTouchCallbacks() {

			@Override
			public void onTap() {
				PlayerInterface player = getCurrentPage();
				if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
					player.handleNextTrack();
				}
			}

			@Override
			public void onHold(RepeatingOnTouchListener.HoldEventType holdEventType, int repeatCount) {
				PlayerInterface player = getCurrentPage();
				if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
					player.handleFastForward(holdEventType, repeatCount);
				}
			}

		}));


		mFFButtonHoverTextView = (TextView)findViewById(R.id.ff_button_hover);
		HoverUtils.disableFHAnimation(mFFButtonHoverTextView);
		mFFButton.setHovered(false);
		// The hover listener is enabled only while the hover label has text; onHoverEvent passes
		// each event to that label and always reports it as handled.
		mFFButton.setOnHoverListener(new GenericActionHoverListener(this, new NotEmptyTextViewHoverEnabler(mFFButtonHoverTextView)) {
			@Override
			protected void onHoverExit(View v, MotionEvent event) {
				mFFButton.setHovered(false);
			}

			@Override
			protected void onHoverEnter(View v, MotionEvent event) {
				mFFButton.setHovered(true);
			}

			@Override
			protected boolean onHoverEvent(MotionEvent event) {
				mFFButtonHoverTextView.onHoverEvent(event);
				return true;
			}
		});

		mRewButton = (ImageButton) findViewById(R.id.rew_button);
		// Mirror of the fast-forward button: a tap goes to the previous track and a hold rewinds.
		mRewButton.setOnTouchListener(new RepeatingOnTouchListener(new RepeatingOnTouchListener.RepeatingOnTouchCallbacks() {

			@Override
			public void onTap() {
				PlayerInterface player = getCurrentPage();
				if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
					player.handlePrevTrack();
				}
			}

			@Override
			public void onHold(RepeatingOnTouchListener.HoldEventType holdEventType, int repeatCount) {
				PlayerInterface player = getCurrentPage();
				if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
					player.handleRewind(holdEventType, repeatCount);
				}
			}
		}));


		mRewButtonHoverTextView = (TextView)findViewById(R.id.rew_button_hover);
		HoverUtils.disableFHAnimation(mRewButtonHoverTextView);
		mRewButton.setHovered(false);
		mRewButton.setOnHoverListener(new GenericActionHoverListener(this, new NotEmptyTextViewHoverEnabler(mRewButtonHoverTextView)) {
			@Override
			protected void onHoverExit(View v, MotionEvent event) {
				mRewButton.setHovered(false);
			}

			@Override
			protected void onHoverEnter(View v, MotionEvent event) {
				mRewButton.setHovered(true);
			}

			@Override
			protected boolean onHoverEvent(MotionEvent event) {
				mRewButtonHoverTextView.onHoverEvent(event);
				return true;
			}
		});


		mVolumeButton = (ImageButton) findViewById(R.id.player_volume_button);
		mVolumeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The panel toggles only when the system all-sound-off setting is off or a remote
				// renderer is in use; opening it first re-reads the local stream volume.
				if (!isAllSoundMute() || !StringUtils.isEmpty(mRemoteDeviceId)) {
					int visible = mVolumeContainer.getVisibility();
					if (visible == View.VISIBLE) {
						showVolumeControl(false);
					} else {
						syncLocalVolume();
						showVolumeControl(true);
					}
				}
			}

		});

		mAudioVolumeLevel = (TextView) findViewById(R.id.video_volume_level);
		// Starts with the volume-on icon; setVolumeBarCurrent switches it to match the real level.
		mVolumeButton.setImageResource(R.drawable.video_control_vol_on_selector);

		mVideoZoomButton = (ImageButton) findViewById(R.id.video_zoom_button);
		mVideoZoomButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PlayerInterface player = getCurrentPage();
				if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
					player.handleVideoZoomButton();
				}
			}

		});

		mAppInAppButton = (ImageButton) findViewById(R.id.video_appinapp_button);
		mAppInAppButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PlayerInterface player = getCurrentPage();
				if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
					player.handleVideoAppInAppButton();
				}
			}

		});

		mVideoRotateButton = (ImageButton) findViewById(R.id.video_rotate_button);
		mVideoRotateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requests the orientation opposite to the current one; the button is only visible
				// while auto-rotate is off, and turning auto-rotate on resets the request to
				// unspecified in updateScreenRotate.
				boolean landscape;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					landscape = true;
				} else {
					landscape = false;
				}

				if (landscape) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}

		});

		// Each page is held alive up to OFFSCREEN_PAGE_LIMIT positions away from the current one.
		mViewPager = (PlayerViewPager) super.findViewById(R.id.viewpager);
		mViewPager.setOffscreenPageLimit(PlayerActivity.OFFSCREEN_PAGE_LIMIT);

		firstEntry = true;
		captionSyncLayout = (LinearLayout) findViewById(R.id.caption_sync);
		findViewById(R.id.caption_sync_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captionSyncLayout.setVisibility(View.GONE);
			}
		});

		captionSyncSeekbar = (SeekBar) findViewById(R.id.caption_sync_seek_bar);
		// The caption sync bar runs from 0 to 720 and starts at the midpoint, 360.
		captionSyncSeekbar.setMax(720);
		captionSyncSeekbar.setProgress(captionSyncSeekbar.getMax() / 2);
		setSplitTrackDisable(captionSyncSeekbar);
		captionSyncRate = (TextView) findViewById(R.id.caption_sync_rate);
		captionSyncSecond = (TextView) findViewById(R.id.caption_sync_second);
		captionSyncMinus = (ImageView) findViewById(R.id.caption_sync_minus);
		captionSyncPlus = (ImageView) findViewById(R.id.caption_sync_plus);
		// Removes the %d placeholder from the layout text so the label shows without a number.
		captionSyncSecond.setText(captionSyncSecond.getText().toString().replace("%d", ""));


		// The result of the load arrives in onDataLoaded, which positions the pager and attaches
		// the adapter.
		if (contentAdapter != null) {
			contentAdapter.loadData();
		}

		// The renderer list is refreshed only when playback starts locally.
		if (mRemoteDeviceId == null) {
			DLNAUtils.refreshChangeDisplayDevices();
		}

		// Registered here and unregistered in onDestroy, unlike the wired headset receiver, which
		// follows onStart and onStop.
		IntentFilter filter = new IntentFilter();
		filter.addAction(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		this.registerReceiver(bluetoothHeadsetPlugBroadcastReceiver, filter);
	}

	/**
	 * Reads the all_sound_off system setting; any nonzero value counts as muted, and a missing
	 * setting is logged and counts as not muted.
	 */
	private boolean isAllSoundMute() {
		boolean result = false;
		try {
			int isAllSoundMute = Settings.System.getInt(getContentResolver(), "all_sound_off");
			result = isAllSoundMute != 0 ? true : false;
		} catch (Settings.SettingNotFoundException e) {
			Log.d(TAG, "isAllSoundMute exception : " + e);
		}   
		return result;
	}

	public void onLowBattery(final PlayerInterface caller) {
		// Only the current page can raise the dialog, only one dialog at a time, and not while
		// finishing; the caller is paused right after the dialog is shown.
		if (!isFinishing() && !islowBatteryPopupRunning && caller != null && caller == getCurrentPage()) {
			logger.trace("::onLowBattery: showing dialog and pausing caller");
			islowBatteryPopupRunning = true;
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			View customView = View.inflate(this, R.layout.custom_alert_dialog_basic, null);
			TextView title = (TextView) customView.findViewById(R.id.title);
			TextView messageView = (TextView) customView.findViewById(R.id.message);

			final Button cancelButton = (Button) customView.findViewById(R.id.cancel_button);

			cancelButton.setText(R.string.common_popup_confirm);

			Button ok = (Button) customView.findViewById(R.id.ok_button);
			ok.setVisibility(View.GONE);
			// The ok button is hidden, so the remaining button takes the full width with weight 1.
			LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			cancelButtonParams.weight = 1;
			cancelButton.setLayoutParams(cancelButtonParams);

			title.setText(R.string.warning);

			messageView.setText(getString(R.string.battery_low));
			dialogBuilder.setView(customView);
			lowbatteryAlertDialog = dialogBuilder.create();


			// Confirming clears the running flag and leaves the player through onBackPressed.
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PlayerActivity.this.islowBatteryPopupRunning = false;
					PlayerActivity.this.onBackPressed();
				}
			});

			lowbatteryAlertDialog.show();
			caller.pause();

		}
	}

	public void dismissLowBatteryDialog() {
		// Dismisses only a dialog this class opened and is showing, then allows a new one.
		if (islowBatteryPopupRunning && lowbatteryAlertDialog != null) {
			lowbatteryAlertDialog.dismiss();
			islowBatteryPopupRunning = false;
		}
	}

	public boolean isLowBatteryPopupRunning() {
		return islowBatteryPopupRunning;
	}

        private void openMoreMenu(View view) {
		// The popup menu is filled by the same onCreateOptionsMenu and onPrepareOptionsMenu hooks
		// as the system menu, then the current page adjusts it; item clicks go through
		// onOptionsItemSelected.
		CustomOverflowMenu optionMenu = new CustomOverflowMenu(this, view);
		if (optionMenu != null) {
			onCreateOptionsMenu(optionMenu.getMenu());
			Menu menu = optionMenu.getMenu();
			onPrepareOptionsMenu(menu);
			PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
			if(currentPlayer!=null) {
				currentPlayer.onPrepareOptionsMenu(menu);
			}
			optionMenu.show();		
			optionMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
				}
			});
		}   
        }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.media_player_option, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Share is hidden during remote playback and on music pages.
		MenuItem item = menu.findItem(R.id.option_sharevia);
		if(StringUtils.isNotBlank(getRemoteDeviceId())){
			item.setVisible(false);
		}
		PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
		if(currentPlayer != null && currentPlayer.getType() == PlayerActivity.PlayerInterface.PLAYER_TYPE_MUSIC){
			item.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
		if (currentPlayer != null && currentPlayer instanceof BaseVideoPlayerFragment) {
			// Any item other than caption sync pauses local video that is playing.
			if (item.getItemId() != R.id.option_caption) {
				if (  currentPlayer.isPlaying()  && !StringUtils.isNotBlank(mRemoteDeviceId)) {
					currentPlayer.pause();
				}
			}
		}
		boolean isHandled = true;

		if (R.id.option_sharevia == item.getItemId()) { // SharaVia
			//Sometimes Send To or Share Via Button was clicked after disconnected Server.
			//So in this case, Send To or Share Via must not work.
			if (currentPlayer != null 
				&& currentPlayer.getPageSelectedState() == PlayerInterface.PAGE_SELECTED
				&& isVideoPlayerType(currentPlayer.getType())){
				if (currentPlayer.isPlaying()) {
					pausedForPopup = true;
					currentPlayer.pause();
				}
			}
			
			IDevice sourceDevice = dataModel.getDeviceById(getSourceDeviceId());
			// The source device must be present, otherwise a connection error is shown and the
			// item still counts as handled.
			if (sourceDevice == null || !sourceDevice.isPresence()) {
				ErrorDialogBuilder.showSimpleErrorDialogForResult(this, R.string.send_connect_detail);
				return true;
			}			
			SlinkMediaSet mediaSet = getContentAdapter().createFilteredAdapter(true).createMediaSet();

			// A media set without a Uri is replaced by one built from the current page's source id
			// alone; the log marks a start from the mini player as a likely cause.
			if (mediaSet.getUri() == null) {
				int id = currentPlayer.mediaInfo.sourceId;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::onOptionsItemSelected: mediaSet is invalid. Maybe, player was started from mini player. creating mediaset as nowPlayingId : " + id);
				}
				mediaSet = SlinkMediaSet.createFromSlinkMediaStoreIds(new long[] { id });
			}

			Intent shareViaIntent = new Intent(getApplicationContext(), ShareViaActivity.class);
			mediaSet.writeToIntent(shareViaIntent);
			startActivityForResult(shareViaIntent, ACTIVITY_RESULT_SHAREVIA);

		} else if (R.id.option_sendto == item.getItemId()) {
			// Send To needs network mode not OFF, a loaded selection, more than one known device,
			// and a present source device, checked in that order.
			SlinkNetworkMode networkMode = dataModel.getLocalDevice().getDeviceNetworkMode();
			if (networkMode == SlinkNetworkMode.OFF) {
				ErrorDialogBuilder.showSimpleErrorDialogForResult(this, R.string.common_no_network);
				return true;
			}

			// User must have at least one row selected
			boolean hasValidSelection = contentAdapter.isDataLoaded() && contentAdapter.getSingleSelectedRow() >= 0;
			if (hasValidSelection) {
				// Example: when the data model knows only one device, size() is 1 and the
				// no-devices error is shown.
				if (dataModel.getDevices().size() <= 1) {
					ErrorDialogBuilder.showSimpleErrorDialogForResult(this, R.string.no_sendto_devices);
					return true;
				}				
				IDevice sourceDevice = dataModel.getDeviceById(getSourceDeviceId());
				if (sourceDevice == null || !sourceDevice.isPresence()) {
					ErrorDialogBuilder.showSimpleErrorDialogForResult(this, R.string.send_connect_detail);
					return true;
				}
				

				ContentAdapter<?> sendToContentAdapter = getContentAdapter().createFilteredAdapter(true);
				SlinkMediaSet mediaSet = sendToContentAdapter.createMediaSet();

				if (mediaSet.getUri() == null) {
					int id = currentPlayer.mediaInfo.sourceId;
					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "::onOptionsItemSelected: mediaSet is invalid. Maybe, player was started from mini player. creating mediaset as nowPlayingId : " + id);
					}
					mediaSet = SlinkMediaSet.createFromSlinkMediaStoreIds(new long[] { id });
				}

				SlinkFileTransferUtils.TransferOptions options = new SlinkFileTransferUtils.TransferOptions();
				// Cloud storage devices are allowed as transfer targets.
				options.allowCloudStorageTargetDevice = true;
				Intent intent = SlinkFileTransferUtils.getInstance(PlayerActivity.this).createSendToActivityIntent(mediaSet, options);
				intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
				startActivityForResult(intent, ACTIVITY_RESULT_SEND_TO);
			} else {
				if (LOG_LEVEL.value() <= Log.WARN) {
					Log.w(TAG, "::onOptionsItemSelected Send To Pressed, but no valid selection. SelectedRow=" + contentAdapter.getSingleSelectedRow() + " isDataLoaded=" + contentAdapter.isDataLoaded());
				}
			}
		} else if (R.id.option_caption == item.getItemId()) {

			// Caption sync only shows the panel; the seek bar, plus and minus views are driven by
			// the page through the getters below.
			captionSyncLayout.setVisibility(View.VISIBLE);

		} else {
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}

	public LinearLayout getCaptionSyncLayout() {
		return captionSyncLayout;
	}

	public SeekBar getCaptionSyncSeekbar() {
		return captionSyncSeekbar;
	}

	public TextView getCaptionSyncRate() {
		return captionSyncRate;
	}

	public ImageView getCaptionSyncMinus() {
		return captionSyncMinus;
	}

	public ImageView getCaptionSyncPlus() {
		return captionSyncPlus;
	}

	private int getSourceDeviceId() {
		// Reads device_id from the selected row; an unreachable row throws instead of returning a
		// default, so callers need loaded data with a valid selection.
		int sourceDeviceId;
		if (contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
			sourceDeviceId = CursorUtils.getIntOrThrow(contentAdapter, "device_id");
		} else {
			throw new IllegalStateException("Unable to move contentAdapter to position " + contentAdapter.getSingleSelectedRow() + " isDataLoaded=" + contentAdapter.isDataLoaded());
		}
		return sourceDeviceId;
	}

	private void showNoDLNADevicesDialog() {
		PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
		// Reports the missing-renderer condition for the current page's device type and source
		// device, then asks for a fresh renderer scan.
		DLNAUtils.handleInvalidChangeDisplayConditions(currentPlayer.getDLNADeviceType(), currentPlayer.getDevice(), PlayerActivity.this, false);
		DLNAUtils.refreshChangeDisplayDevices();
	}

	/**
	 * The result of handleInvalidChangeDisplayConditions gates the selector dialog in the
	 * change-display handler.
	 */
	private boolean isChangeDisplayAllowed(IDLNADevice.DeviceType deviceType, IDevice sourceDevice) {

		return DLNAUtils.handleInvalidChangeDisplayConditions(deviceType, sourceDevice, PlayerActivity.this);
	}

	@Override
	public void onDialogDismissed(String dlnaDeviceId, SingleMediaTypeContentAdapter contentAdapter) {
		if (!StringUtils.equals(dlnaDeviceId, mRemoteDeviceId)) {
			PlayerFragment currentPlayerFragment = (PlayerFragment) getCurrentPage();
			if (currentPlayerFragment != null) {
				currentPlayerFragment.close();
			}
			this.mRemoteDeviceId = dlnaDeviceId;
			restartActivity(contentAdapter);
		} else if (dlnaDeviceId != null) {
			PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
			if (currentPlayer != null && currentPlayer.getPageSelectedState() == PlayerInterface.PAGE_SELECTED && !currentPlayer.isPlaying()) {
				Log.d(TAG, "onDialogDismissed: same dlnaDeviceId: " + dlnaDeviceId + " (just resume playing)");
				currentPlayer.resume();
			}
		}
	}

	@Override
	public void onDialogError() {

	}

	@Override
	public void onDialogCanceled() {
		// Resumes only when a popup caused the pause and the page is still paused, then clears
		// both popup flags.
		if (pausedForPopup) {
			PlayerInterface currentPlayer = getCurrentPage();
			if (currentPlayer != null && currentPlayer.isPaused()) {
				currentPlayer.resume();
			}
			pausedForPopup = false;
		}
		isNoDlnaDevicePopup = false;
	}

	// ''''''''''''''''''''''''''''''''''
	// Paging
	// ''''''''''''''''''''''''''''''''''

	public PlayerInterface getCurrentPage() {
		// Null before the pager adapter exists and again after onStop.
		return (mPagerAdapter != null && mViewPager != null) ? mPagerAdapter.getCurrentItem() : null;
	}

	public PlayerFragmentAdapter getPagerAdapter() {
		return mPagerAdapter;
	}

	public PlayerInterface getPlayerAt(int position) {
		return (mPagerAdapter != null && mViewPager != null) ? mPagerAdapter.getItemAt(position) : null;
	}

	public ContentAdapter<ContentId> getContentAdapter() {
		return contentAdapter;
	}

	/**
	 * Sets the slider range; pages call it before setVolumeBarCurrent so the clamp there uses the
	 * right maximum.
	 */
	public void setVolumeBarMax(int maxVolume) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "setVolumeBarMax: maxVolume: " + maxVolume);
		}
		if (LOG_LEVEL.value() <= Log.WARN && mAudioVolumeSlider == null) {
			Log.w(TAG, "setVolumeBarMax: Volume bar not initialized.");
		} else if (mAudioVolumeSlider != null) {
			mAudioVolumeSlider.setMax(maxVolume);
		} 
	}

	/**
	 * Volume steps go to the selected page, which decides whether the local stream or a remote
	 * renderer changes.
	 */
	private void volumeUp() {
		PlayerInterface player = getCurrentPage();
		if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
			player.onVolumeUp();
		}
	}

	private void volumeDown() {
		PlayerInterface player = getCurrentPage();
		if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
			player.onVolumeDown();
		}
	}

        private void volumeSet(int volume) {
                PlayerInterface player = getCurrentPage();
                if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
                        player.onVolumeSet(volume);
                }
                showVolumeControl(true);
        }

	private void syncLocalVolume()
	{
		// Only local playback is resynced; during remote playback the slider is left alone and the
		// pending flag stays set.
		if (StringUtils.isEmpty(mRemoteDeviceId)) {
			AudioManager audio = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
			int currentAudioManagerVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			setVolumeBarCurrent(currentAudioManagerVolume);
			shouldSyncLocalVolume = false;
		}
	}

	public void setVolumeBarCurrent(int progress) {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "setVolumeBarCurrent: level: " + progress);
		}

		if (LOG_LEVEL.value() <= Log.WARN && mAudioVolumeSlider == null) {
			Log.w(TAG, "setVolumeBarCurrent: Volume bar not initialized.");
		} else if (mAudioVolumeSlider != null) {
			// The slider value is clamped to its range; example with max 15: 20 shows 15, -3 shows
			// 0. The spoken description uses the unclamped value, and the icon shows off for 0 or
			// below or when all sound is off locally.
			if (progress >= mAudioVolumeSlider.getMax()) {
				mAudioVolumeSlider.setProgress(mAudioVolumeSlider.getMax());
			} else if (progress <= 0) {
				mAudioVolumeSlider.setProgress(0);
			} else {
				mAudioVolumeSlider.setProgress(progress);
			}
			mAudioVolumeLevel.setText(String.valueOf(mAudioVolumeSlider.getProgress()));
			if (progress <= 0) {
				mVolumeButton.setContentDescription(getResources().getString(R.string.talkback_volume_mute));
			} else {
				mVolumeButton.setContentDescription(String.format("%s %d", getResources().getString(R.string.talkback_volume), progress));
			}
			if (progress > 0 && (!isAllSoundMute() || !StringUtils.isEmpty(mRemoteDeviceId))) {
				mVolumeButton.setImageResource(R.drawable.video_control_vol_on_selector);
			} else {
				mVolumeButton.setImageResource(R.drawable.video_control_vol_off_selector);
			}
		} 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		// Volume, zoom, headset hook and media play/pause keys are handled here; other keys go to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_ZOOM_IN || keyCode == KeyEvent.KEYCODE_ZOOM_OUT || keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ) {

			if (shouldSyncLocalVolume)
			{
				syncLocalVolume();
			}

			// When all sound is off and playback is local, these keys are consumed without any
			// effect.
			if (!isAllSoundMute() || !StringUtils.isEmpty(mRemoteDeviceId)) {
				// On a photo page the method returns false so the system handles the key.
				if (getCurrentPage() != null && getCurrentPage().getType() == PlayerInterface.PLAYER_TYPE_PHOTO) {
					result = false;
				} else {
					// Zoom in and out act as volume up and down; each step also shows the volume
					// panel.
					if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_ZOOM_IN) {
						volumeUp();
						showVolumeControl(true);
					} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
						volumeDown();
						showVolumeControl(true);
					}
					// Header Hook
					if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK && getCurrentPage() != null) {
						// If press and hold KEYCODE_HEADSETHOOK, launch voice command activity
						if (event.getRepeatCount() > 0) {
							try {
								Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.vlingo.midas");
								startActivity(intent);
							} catch (Exception e) {
								Log.d(TAG, "SVoice - no package");
							}
							// Code is consumed by keyLongPress
							return true;
						} else if (getCurrentPage().isPlaying()) {
							getCurrentPage().pause();
						} else {
							getCurrentPage().resume();
						}
					}
					// Media play and pause are handled alike, both as a toggle of the current
					// page's state rather than as a fixed play or pause.
					if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
						if (getCurrentPage() != null) {
							// If press and hold KEYCODE_MEDIA_PLAY, launch voice command activity
							if (event.getRepeatCount() > 0) {
								try {
									Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.vlingo.midas");
									startActivity(intent);
								} catch (Exception e) {
									Log.d(TAG, "SVoice - no package");
								}
								// Code is consumed by keyLongPress
								return true;
							} else if (getCurrentPage().isPlaying()) {
								getCurrentPage().pause();
							} else {
								getCurrentPage().resume();
							}
						}
					}
					// Refreshes the controls after the key, for example the play button and seek
					// bar state.
					updateLayout(getCurrentPage());
					result = true;
				}
			} else {
				result = true;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void exitToBackKeyTarget() {
		Intent intent;
		// Without a PIP return context the selected row's id is returned to the caller when it can
		// be reached; with one, the activity jumps straight to the stored content list target. It
		// finishes in both cases.
		if (mPIPReturnContext == null) {
			intent = new Intent();
			if (contentAdapter != null
					&& returnContentId != null
					&& contentAdapter.getSingleSelectedRow() > -1
					&& contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
				returnContentId.setValues(contentAdapter);
				intent.putExtra("RETURN_CONTENT_ID", returnContentId);
			}

			setResult(RESULT_OK, intent);
		} else {
			gotoPIPReturnBackKeyTarget(mPIPReturnContext.getBackKeyTarget());
		}
		finish();
	}

	private void gotoPIPReturnBackKeyTarget(PlayerConstants.BackKeyTargetID target) {
		// Only the two content list targets are supported; any other value throws.
		switch (target) {
		case CONTENT_LIST:
			gotoContentList(false);
			break;
		case ALL_DEVICES_CONTENT_LIST:
			gotoContentList(true);
			break;
		default:
			throw new RuntimeException("Unexpected back key target value");
		}
	}

	protected boolean selectNextPage(boolean allowRepeat, PlayerInterface.SelectionReason reason) {
		boolean moved = false;
		// Example with 5 pages and row 4 selected: index 5 is past the end, so with allowRepeat it
		// wraps to 0 and jumps there without animation; without it the method returns false and
		// the page stays.
		int newIndex = contentAdapter.getSingleSelectedRow() + 1;
		if (newIndex >= mPagerAdapter.getCount()) {
			if (allowRepeat) {
				newIndex = 0;
			} else {
				// Stay on current page
				return moved;
			}
		}

		Log.d(TAG, "selectNextPage: Selecting page:" + newIndex + ", prev: " + contentAdapter.getSingleSelectedRow());
		mSelectionReason = reason;
		if (newIndex == 0)
			mViewPager.setCurrentItem(newIndex, false);
		else
			mViewPager.setCurrentItem(newIndex);
		moved = true;

		return moved;
	}

	protected boolean selectPrevPage(boolean allowRepeat, PlayerInterface.SelectionReason reason) {
		boolean moved = false;
		// Example with 5 pages and row 0 selected: index -1 wraps to 4 when repeat is allowed and
		// jumps without animation, otherwise the method returns false.
		int newIndex = contentAdapter.getSingleSelectedRow() - 1;
		if (newIndex < 0) {
			if (allowRepeat) {
				newIndex = mPagerAdapter.getCount() - 1;
			} else {
				// Stay on current page
				return moved;
			}
		}

		Log.d(TAG, "selectPrevPage: Selecting page:" + newIndex + ", prev: " + contentAdapter.getSingleSelectedRow());
		mSelectionReason = reason;
		if (newIndex == mPagerAdapter.getCount() - 1)
			mViewPager.setCurrentItem(newIndex, false);
		else
			mViewPager.setCurrentItem(newIndex);
		moved = true;

		return moved;
	}

	private static final int ACTIVITY_RESULT_SHAREVIA = 1;

	private static final int ACTIVITY_RESULT_SEND_TO = 2;

        @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d(TAG, "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode);
		}
		// Share-via, send-to and all other request codes are passed to the superclass unchanged.
		switch (requestCode) {
		case ACTIVITY_RESULT_SHAREVIA:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		case ACTIVITY_RESULT_SEND_TO:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	protected void restartActivity(SingleMediaTypeContentAdapter contentAdapter) {
		if (LOG_LEVEL.canLog(Log.VERBOSE)) {
			Log.v(TAG, "Enter restartActivity()");
		}
		Intent response = new Intent();
		// Finishes first and then starts a new instance; isActivityFinished keeps onStop from
		// clearing the mini player's full-screen state.
		setResult(RESULT_OK, response);
		finish();
		isActivityFinished = true;
		int startPosition = 0;
		PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
		if (currentPlayer != null) {
			startPosition = currentPlayer.getPosition();
		}

		ContentAdapter<?> contentAdapterToUse;
		// With a downloaded adapter, the current selection is copied into it by building an id
		// from this adapter's current row, so the new instance opens on the same item.
		if (contentAdapter == null) {
			contentAdapterToUse = this.contentAdapter;
		} else {
			MultiColumnContentId conId = contentAdapter.instantiateId();
			conId.setValues(this.contentAdapter);
			contentAdapter.setSingleSelectedId(conId);
			contentAdapterToUse = contentAdapter;
		}
		int currentPlayingContentIndex = -1;
		int currentPageContentIndex = -1;

		IAudioPlayer audioPlayer;

		// The audio player is picked by how this instance was launched, remote or local, to read
		// the now-playing id.
		if (isChangePlayerMode) {
			audioPlayer = ServiceLocator.get(RemoteAudioPlayer.class);
		} else {
			audioPlayer = ServiceLocator.get(AudioPlayer.class);
		}

		if (audioPlayer != null) {
			currentPlayingContentIndex = audioPlayer.getNowPlayingId();
		}
		if (currentPlayer != null && currentPlayer.mediaInfo != null) {
			currentPageContentIndex = currentPlayer.mediaInfo.sourceId;
		}

		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("REMOTE_DISPLAY_ID", mRemoteDeviceId);
	
		intent.putExtra("FORCE_PLAYER_START", true);
		intent.putExtra("PLAYER_MODE", mPlayerMode);
		intent.putExtra("CONTENT_ADAPTER", contentAdapterToUse);
		intent.putExtra("PLAYER_CONTROLLER_TYPE",
		                currentPlayer.getType());
		Log.d(TAG, "currentPlayingContentIndex :: " + currentPlayingContentIndex);
		Log.d(TAG, "currentPageContentIndex :: " + currentPageContentIndex);

		// In music mode, when the audio player plays a different item than the page shows, the new
		// instance starts at position 0 with zero times; otherwise it keeps the page position and
		// the seek bar values. Example: playing id 12 while the page shows id 15 gives a reset.
		if (mPlayerMode == PlayerInterface.PLAYER_TYPE_MUSIC &&
		    (currentPlayingContentIndex != -1 && currentPageContentIndex != -1
		     && currentPlayingContentIndex != currentPageContentIndex)) {
			intent.putExtra("PLAYER_START_POSITION", 0);
			intent.putExtra("INIT_RESUME_TIME", 0);
			intent.putExtra("INIT_DURATION_TIME", 0);
		} else {
			intent.putExtra("PLAYER_START_POSITION", startPosition);
			intent.putExtra("INIT_RESUME_TIME", getSeekBarProgress());
			intent.putExtra("INIT_DURATION_TIME", getSeekBarMax());
		}
		intent.putExtra("com.bridatix.asp.ui.PlayerActivity.LaunchingActivity", mLaunchingActivity);
		intent.putExtra("com.bridatix.asp.ui.PlayerActivity.PIPReturnContext", mPIPReturnContext);
		intent.putExtra("PLAYER_SELECTED_DEVICE",mSelectedDeviceId);
		startActivity(intent);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A real portrait/landscape flip forces the pager to re-settle on its current item; the
		// jump-to dialog is dismissed and reopened if it was open, and layout and caption position
		// are refreshed.
		boolean wasInLandscape = mIsLandscape;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIsLandscape = true;
		} else {
			mIsLandscape = false;
		}

		if (wasInLandscape != mIsLandscape) {
			mViewPager.forceToCurrentItem();
		}

		if (popup != null && popup.isVisible()) {
			popup.dismiss();
			if (popup.isShow)
				showJumpToList();
		}

		updateLayout(getCurrentPage());

		setCaptionUIRotation();

	}

	private void setMusicPlayerLayout(boolean landscape, PlayerInterface player)
	{
		int middleLayoutPadding = getDp(R.dimen.tmi_player_middle_controller_button_margin);
		int timePadding = getDp(R.dimen.tmi_player_music_time_text_margin_edge);
		int seekbarPadding = getDp(R.dimen.tmi_player_music_time_text_margin_edge);
		
		View bottomBackground = findViewById(R.id.player_bottom_controls_background);
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) bottomBackground.getLayoutParams();
		llp.height = getDp(R.dimen.tmi_video_player_bottom_controller_height);

		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
		rlp.topMargin = 0;
		
		View controllerLayout = findViewById(R.id.controller_layout);
		RelativeLayout.LayoutParams clp = (RelativeLayout.LayoutParams) controllerLayout.getLayoutParams();
	    if (landscape) {
			llp.height = getDp(R.dimen.tmi_music_player_bottom_controller_land_height);
			rlp.topMargin = getDp(R.dimen.tmi_player_music_album_top_margin_land);
			rlp.width = getDp(R.dimen.tmi_player_music_album_cover_width_land);
			clp.width = getDp(R.dimen.tmi_player_controller_land_width);
			
			clp.addRule(RelativeLayout.RIGHT_OF, R.id.viewpager);
			
			middleLayoutPadding = getDp(R.dimen.tmi_player_middle_controller_button_margin_land);
			
			timePadding = getDp(R.dimen.tmi_player_music_time_text_margin_edge_land);
			seekbarPadding = getDp(R.dimen.tmi_player_music_time_text_margin_edge_land);
		} else {
			llp.height = getDp(R.dimen.tmi_music_player_bottom_controller_height);
			rlp.topMargin = getDp(R.dimen.tmi_player_music_album_top_margin);
			rlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			clp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			
			 // In portrait the RIGHT_OF rule is removed with removeRule on Jelly Bean MR1 and
			 // later, or by setting its anchor to 0 on older versions.
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				    clp.removeRule(RelativeLayout.RIGHT_OF);
				else
					clp.addRule(RelativeLayout.RIGHT_OF, 0);
		}
		// The changed params are set back on each view so the layout pass sees them.
		bottomBackground.setLayoutParams(llp);
		mViewPager.setLayoutParams(rlp);
		controllerLayout.setLayoutParams(clp);
		
		findViewById(R.id.player_middle_controls_layout).setPadding(middleLayoutPadding, 0, middleLayoutPadding, 0);
		
		mCurrentTimeLabel.setPadding(timePadding, 0, 0, 0);
		
		mDurationLabel.setPadding(0, 0, timePadding, 0);
		
		mSeekBar.setPadding(seekbarPadding, 0, seekbarPadding, 0);
	}
	
	public void updateLayout(PlayerInterface player) {

		// Only a selected page may change the shared controls; other pages are ignored.
		if (player == null || player.getPageSelectedState() != PlayerInterface.PAGE_SELECTED) {
			return;
		}

		if (mPlayerMode == PlayerInterface.PLAYER_TYPE_MUSIC) {
			IAudioPlayer audioplayer = ServiceLocator.get(AudioPlayer.class);
			// In music mode, while the audio player plays something this page is not playing,
			// fast-forward, rewind and seek are disabled and their hover labels hidden.
			if (audioplayer.isPlaying() && ! player.isPlaying()) {
				mFFButtonHoverTextView.setVisibility(View.GONE);
				mRewButtonHoverTextView.setVisibility(View.GONE);
				mFFButton.setEnabled(false);
				mRewButton.setEnabled(false);
				mSeekBar.setEnabled(false);
			} else {
				mFFButtonHoverTextView.setVisibility(View.VISIBLE);
				mRewButtonHoverTextView.setVisibility(View.VISIBLE);
				mFFButton.setEnabled(true);
				mRewButton.setEnabled(true);
				mSeekBar.setEnabled(true);
			}
		}

		boolean landscape;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
		} else {
			landscape = false;
		}

		View volumeLayout = findViewById(R.id.player_volume_layout);
		volumeLayout.setOnTouchListener(mVolumeTouchListener);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) volumeLayout.getLayoutParams();

		ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();

		// Sets visibility per page type: photo and document hide volume and middle controls, music
		// shows shuffle and repeat only for local playback, and video shows zoom, rotate and
		// app-in-app only for local video.
		switch (player.getType()) {

		case PlayerInterface.PLAYER_TYPE_PHOTO: {
			mTitleLabel.setVisibility(View.VISIBLE);
			mArtistLabel.setVisibility(View.GONE);
			mAlbumLabel.setVisibility(View.GONE);

			mVolumeButton.setVisibility(View.GONE);
			mVolumeContainer.setVisibility(View.GONE);

			mChangeDisplayButton.setVisibility(View.VISIBLE);
			findViewById(R.id.player_middle_controls_layout).setVisibility(View.GONE);

			mShuffleButton.setVisibility(View.GONE);
			mRepeatButton.setVisibility(View.GONE);

			break;
		}
		case PlayerInterface.PLAYER_TYPE_MUSIC: {
			
			setMusicPlayerLayout(landscape, player);
			
			mTitleLabel.setVisibility(View.VISIBLE);
			showControls(player, true);

			mVolumeButton.setVisibility(View.VISIBLE);
			if (landscape) {
				rlp.topMargin = getDp(R.dimen.player_volume_top_margin_land);
				volumeLayout.setLayoutParams(rlp);
				setlp(R.id.player_volume_layout, getDp(R.dimen.player_video_volume_width), getDp(R.dimen.player_video_volume_height_land));
			} else {
				rlp.topMargin = getDp(R.dimen.player_volume_top_margin);
				volumeLayout.setLayoutParams(rlp);
				setlp(R.id.player_volume_layout, getDp(R.dimen.player_video_volume_width), getDp(R.dimen.player_video_volume_height));
			}
			
			mAppInAppButton.setVisibility(View.GONE);
			mVideoZoomButton.setVisibility(View.GONE);
			mVideoRotateButton.setVisibility(View.GONE);

			mAudioVolumeLevel.setVisibility(View.VISIBLE);
			mChangeDisplayButton.setVisibility(View.VISIBLE);

			if (StringUtils.isEmpty(mRemoteDeviceId)) {
				mShuffleButton.setVisibility(View.VISIBLE);
				mRepeatButton.setVisibility(View.VISIBLE);
			} else {
				mShuffleButton.setVisibility(View.GONE);
				mRepeatButton.setVisibility(View.GONE);
			}

			updateShuffleButtonState(player);
			updateRepeatButtonState(player);
			break;
		}
		case PlayerInterface.PLAYER_TYPE_VIDEO:
		case PlayerInterface.PLAYER_TYPE_DLNA_VIDEO: {
			mTitleLabel.setVisibility(View.VISIBLE);
			mArtistLabel.setVisibility(View.GONE);

			mVolumeButton.setVisibility(View.VISIBLE);
			if (landscape) {
				rlp.topMargin = getDp(R.dimen.player_volume_top_margin_land);
				volumeLayout.setLayoutParams(rlp);
				setlp(R.id.player_volume_layout, getDp(R.dimen.player_video_volume_width), getDp(R.dimen.player_video_volume_height_land));
			} else {
				rlp.topMargin = getDp(R.dimen.player_volume_top_margin);
				volumeLayout.setLayoutParams(rlp);
				setlp(R.id.player_volume_layout, getDp(R.dimen.player_video_volume_width), getDp(R.dimen.player_video_volume_height));
			}
			mAudioVolumeLevel.setVisibility(View.VISIBLE);
			if (player.getType() == PlayerInterface.PLAYER_TYPE_DLNA_VIDEO) {
				mAppInAppButton.setVisibility(View.GONE);
				mVideoZoomButton.setVisibility(View.GONE);
				mVideoRotateButton.setVisibility(View.GONE);
			} else {
				// App-in-app is offered only on Jelly Bean and later, with no mirroring and no
				// HDMI display.
				mAppInAppButton.setVisibility(UiUtils.isJellyBeanOrLater() && !isMirroringConnected() && !connectedHdmi ? View.VISIBLE : View.GONE);
				mVideoZoomButton.setVisibility(View.VISIBLE);
				mVideoRotateButton.setVisibility(mScreenRotateLocked ? View.VISIBLE : View.GONE);
			}
			mChangeDisplayButton.setVisibility(View.VISIBLE);

			findViewById(R.id.player_middle_controls_layout).setVisibility(View.GONE);

			mShuffleButton.setVisibility(View.GONE);
			mRepeatButton.setVisibility(View.GONE);

			break;
		}
		case PlayerInterface.PLAYER_TYPE_DOCUMENT: {
			mTitleLabel.setVisibility(View.VISIBLE);
			mArtistLabel.setVisibility(View.GONE);
			mAlbumLabel.setVisibility(View.GONE);

			mVolumeButton.setVisibility(View.GONE);
			mVolumeContainer.setVisibility(View.GONE);

			mChangeDisplayButton.setVisibility(View.INVISIBLE);
			findViewById(R.id.player_middle_controls_layout).setVisibility(View.GONE);

			mShuffleButton.setVisibility(View.GONE);
			mRepeatButton.setVisibility(View.GONE);

			break;
		}
		default:
			break;
		}

		View bottomBackground = findViewById(R.id.player_bottom_controls_background);
		// The bottom background consumes every touch so taps on it do not reach the pager below.
		bottomBackground.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// Only the height is set; the sentinel keeps the width unchanged.
		setlp(R.id.player_volume_button, NOT_SET_LAYOUT_WIDTH_OR_HEIGHT, getDp(R.dimen.player_volume_button_height));
		
		// With data loaded, the current row's dup_id drives the lookup of devices that hold the
		// same content.
		if (contentAdapter.isDataLoaded()) {
			int currRow = player.getCurrentIndex();
			if (contentAdapter.moveToPosition(currRow)) {
				int dupId = CursorUtils.getInt(contentAdapter, "dup_id");
				getOnlineDeviceshavingSameContent((PlayerFragment)player, dupId);
			}
			if(currRow > 0){
				if(contentAdapter.moveToPosition(currRow-1)){
					getDisplayNameForCurrentRow(contentAdapter);
				}
			}
			if((currRow + 1) < contentAdapter.getCount()){
				if(contentAdapter.moveToPosition(currRow+1)){
					getDisplayNameForCurrentRow(contentAdapter);
				}
			}
			
		}
		
		// Marking the labels selected lets long titles scroll as a marquee.
		mTitleLabel.setSelected(true);
		mArtistLabel.setSelected(true);
		mAlbumLabel.setSelected(true);
		// Hover popup setup runs only on platforms where hoverPopup finds a popup object; each
		// call goes through reflection.
		if ( UiUtils.isJellyBeanOrLater() && (hoverPopup(mFFButtonHoverTextView) != null)) {
			invokeHover(hoverPopup(mFFButtonHoverTextView), "setPopupGravity", int.class, 12337);
			invokeHover(hoverPopup(mRewButtonHoverTextView), "setPopupGravity", int.class, 12337);
			invokeHover(mFFButtonHoverTextView, "setHoverPopupType", int.class, 2);
			invokeHover(mRewButtonHoverTextView, "setHoverPopupType", int.class, 2);
			updateHoverText();
		}
		// During remote playback the seek bar is enabled only while the page is playing; in local
		// playback it is left as set above.
		if (!player.isPlaying()){
			if (StringUtils.isNotBlank(mRemoteDeviceId)){
				mSeekBar.setEnabled(false);
			}
		}
		else{
			if (StringUtils.isNotBlank(mRemoteDeviceId)){
				mSeekBar.setEnabled(true);
			}
		}
	}

	public void updateHoverText() {
		PlayerInterface player = getCurrentPage();
		if (player != null) {
			if (player instanceof MusicPlayerFragment) {
				IAudioPlayer audioPlayer;
				// Music pages take next and previous titles from the audio player, passing the
				// repeat-all flag to getNextSong and its negation to getPreviousSong.
				if (isChangePlayerMode) {
					audioPlayer = ServiceLocator.get(RemoteAudioPlayer.class);
				} else {
					audioPlayer = ServiceLocator.get(AudioPlayer.class);
				}
				if (audioPlayer == null) {
					if (LOG_LEVEL.canLog(Log.WARN)) {
						Log.w(TAG, "updateHoverText: invalid parameter (player is null)");
					}
					return;
				}
				IAudioPlayer.Content nextSong = null;
				IAudioPlayer.Content prevSong = null;
				boolean repeatAll = (IAudioPlayer.getRepeatMode() == IAudioPlayer.RepeatMode.REPEAT_ALL);
				nextSong = audioPlayer.getNextSong(repeatAll);
				prevSong = audioPlayer.getPreviousSong(repeatAll ? false : true);


				if ( UiUtils.isJellyBeanOrLater() && (hoverPopup(mFFButtonHoverTextView) != null)) {
					if (nextSong != null) {
						mFFButtonHoverTextView.setText(nextSong.title);
						invokeHover(hoverPopup(mFFButtonHoverTextView), "setContent", CharSequence.class, nextSong.title);
						if (LOG_LEVEL.canLog(Log.INFO)) {
							Log.i(TAG, "updateHoverText::next Song : " + nextSong.toString());
						}
					} else {
						// No neighbour clears both the label and the popup text, so a stale title
						// is not shown.
						mFFButtonHoverTextView.setText(null);
						invokeHover(hoverPopup(mFFButtonHoverTextView), "setContent", CharSequence.class, "");
					}

					if (prevSong != null) {
						mRewButtonHoverTextView.setText(prevSong.title);
						invokeHover(hoverPopup(mRewButtonHoverTextView), "setContent", CharSequence.class, prevSong.title);
						if (LOG_LEVEL.canLog(Log.INFO)) {
							Log.i(TAG, "updateHoverText::prev Song : " + prevSong.toString());
						}
					} else {
						mRewButtonHoverTextView.setText(null);
						invokeHover(hoverPopup(mRewButtonHoverTextView), "setContent", CharSequence.class, "");
					}
				}
			} else if (player instanceof VideoPlayerFragment) { //video
				String prevTitle = null;
				String nextTitle = null;

				// Video pages take titles from the neighbouring adapter rows; the first row has no
				// previous title and the last row has no next one, so those popups are left empty.
				if (contentAdapter != null && contentAdapter.isDataLoaded()) {
					int currRow = player.getCurrentIndex();
					if (contentAdapter.moveToPosition(currRow)) {
						int dupId = CursorUtils.getInt(contentAdapter, "dup_id");
						getOnlineDeviceshavingSameContent((PlayerFragment)player, dupId);
					}

					if (currRow > 0) {
						if (contentAdapter.moveToPosition(currRow - 1)) {
							prevTitle = getDisplayNameForCurrentRow(contentAdapter);
						}
					}
					if ((currRow + 1) < contentAdapter.getCount()) {
						if (contentAdapter.moveToPosition(currRow + 1)) {
							nextTitle = getDisplayNameForCurrentRow(contentAdapter);
						}
					}
				}
				if ( UiUtils.isJellyBeanOrLater() && (hoverPopup(mFFButtonHoverTextView) != null)) {
					if (nextTitle != null) {
						mFFButtonHoverTextView.setText(nextTitle);
						invokeHover(hoverPopup(mFFButtonHoverTextView), "setContent", CharSequence.class, nextTitle);
						if (LOG_LEVEL.canLog(Log.INFO)) {
							Log.i(TAG, "updateHoverText::nextTitle : " + nextTitle);
						}
					} else {
						mFFButtonHoverTextView.setText(null);
						invokeHover(hoverPopup(mFFButtonHoverTextView), "setContent", CharSequence.class, "");
					}

					if (prevTitle != null) {
						mRewButtonHoverTextView.setText(prevTitle);
						invokeHover(hoverPopup(mRewButtonHoverTextView), "setContent", CharSequence.class, prevTitle);				
						if (LOG_LEVEL.canLog(Log.INFO)) {
							Log.i(TAG, "updateHoverText::prevTitle : " + prevTitle);
						}
					} else {
						mRewButtonHoverTextView.setText(null);
						invokeHover(hoverPopup(mRewButtonHoverTextView), "setContent", CharSequence.class, "");
					}
				}
			}
		}
	}

	/** The vendor hover popup of a view (TouchWiz View.getHoverPopupWindow), null on stock Android. */
	private static Object hoverPopup(View view) {
		// Any failure, including a missing method on the platform, returns null, so callers treat
		// the hover popup as absent.
		try {
			return View.class.getMethod("getHoverPopupWindow").invoke(view);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Looks up a one-argument method by name and parameter type on the target's class and calls
	 * it; any exception, including a null target, is swallowed.
	 */
	private static void invokeHover(Object target, String name, Class<?> type, Object arg) {
		try {
			target.getClass().getMethod(name, type).invoke(target, arg);
		} catch (Exception e) {
			// not on this platform
		}
	}

	private void setCaptionUIRotation() {
		// Posts the reposition runnable so it runs after the new configuration has been laid out.
		new Handler().post(runnable);
	}

	/**
	 * Keeps the caption panel reachable after rotation. If it is out of bounds it is clamped once;
	 * if it is inside, the runnable re-posts itself every 10 ms, and on the twelfth run the count
	 * exceeds 10 and the retries stop after about 110 ms.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			float x = captionSyncLayout.getX();
			float y = captionSyncLayout.getY();

			if (capSynRcnt > 10) {
				capSynRcnt = 0;
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int screenWidth = metrics.widthPixels;
				int screenHeight = metrics.heightPixels;

				if (outOfWindowcheck(x, y, screenWidth, screenHeight)) {

					// Vertical bounds: the top is held at 0, and at the bottom at least half the
					// panel height stays on screen.
					if (y < 0) {
						captionSyncLayout.setY(0);
					} else if (y >= screenHeight - (captionSyncLayout.getHeight() / 2)) {
						captionSyncLayout.setY(screenHeight - (captionSyncLayout.getHeight() / 2));
					}

					// Horizontal bounds: up to three quarters may hang off the left and one
					// quarter must stay on the right. Example: width 400 on a 1080 screen gives
					// limits -300 and 980.
					if (x <= 0 - (captionSyncLayout.getWidth() * 3 / 4)) {
						captionSyncLayout.setX(0 - (captionSyncLayout.getWidth() * 3 / 4));
					} else if (x >= screenWidth - (captionSyncLayout.getWidth() / 4)) {
						captionSyncLayout.setX(screenWidth - (captionSyncLayout.getWidth() / 4));
					}
					capSynRcnt = 0;
				} else {
					capSynRcnt++;
					Handler handler = new Handler();
					handler.postDelayed(this, 10);
				}
			}
		}
	};

	private boolean outOfWindowcheck(float x, float y, int screenWidth,
	                                 int screenHeight) {

		// Uses the same four bounds as the clamp, with inclusive comparisons at the edges.
		return y < 0 || y >= screenHeight - (captionSyncLayout.getHeight() / 2) || x <= 0 - (captionSyncLayout.getWidth() * 3 / 4) || x >= screenWidth - (captionSyncLayout.getWidth() / 4);
	}
	
	private String getDisplayNameForCurrentRow(Cursor cursor){
		// Reads media_type from the cursor's current row and returns the display-name column that
		// UiUtils picks for that type; the caller must position the cursor first.
		int mediatype = CursorUtils.getInt(cursor, "media_type");
		String displayColumn = UiUtils.getDisplayNameColumnForMediaType(mediatype);
		return CursorUtils.getString(cursor, displayColumn);
	}

	private void updateRepeatButtonState(PlayerInterface player) {
		// Each repeat mode maps to an icon and spoken label; an unknown mode throws
		// RuntimeException.
		switch (player.getRepeatMode()) {
		case REPEAT_NONE:
			mRepeatButton.setBackgroundResource(R.drawable.music_icn_repeat_none_selector);
			mRepeatButton.setContentDescription(getResources().getString(R.string.talkback_repeat_off));
			break;
		case REPEAT_ALL:
			mRepeatButton.setBackgroundResource(R.drawable.music_icn_repeat_all_selector);
			mRepeatButton.setContentDescription(getResources().getString(R.string.talkback_repeat_all));
			break;
		case REPEAT_SINGLE:
			mRepeatButton.setBackgroundResource(R.drawable.music_icn_repeat_selector);
			mRepeatButton.setContentDescription(getResources().getString(R.string.talkback_repeat_1));
			break;
		default:
			throw new RuntimeException("Unrecognized repeat mode " + player.getRepeatMode());
		}
	}

	private void updateShuffleButtonState(PlayerInterface player) {
		// isShuffleOn is asked twice, once for the selected state and once for the spoken label.
		mShuffleButton.setSelected(player.isShuffleOn());
		if (player.isShuffleOn()) {
			mShuffleButton.setContentDescription(getResources().getString(R.string.talkback_shuffle_on));
		} else {
			mShuffleButton.setContentDescription(getResources().getString(R.string.talkback_shuffle_off));
		}
	}

	/**
	 * Returns the dimension in pixels, rounded by getDimensionPixelSize, despite the name.
	 */
	private int getDp(int rid) {
		Resources res = getResources();
		return res.getDimensionPixelSize(rid);
	}
	
	
	/**
	 * -9999 marks a dimension setlp should leave unchanged; it does not collide with the negative
	 * MATCH_PARENT and WRAP_CONTENT values.
	 */
	private static final int NOT_SET_LAYOUT_WIDTH_OR_HEIGHT = -9999;
	private void setlp(int rid, int w, int h) {
		View v = findViewById(rid);
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (w != NOT_SET_LAYOUT_WIDTH_OR_HEIGHT)
			lp.width = w;
		if (h != NOT_SET_LAYOUT_WIDTH_OR_HEIGHT)
			lp.height = h;
		v.setLayoutParams(lp);
	}

	public static boolean isMirroringConnected() {
		// Reads the named system property, defaulting to disconnected when it is absent, and
		// compares it with connected ignoring case.
		String result = SystemProperties.get("wlan.wfd.status", "disconnected");

		return result.equalsIgnoreCase("connected");
	}

	public boolean isBluetoothHeadsetConnected() {
		boolean state = false;
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Reports the A2DP route as the headset state; a headset that is paired but not routing
		// audio counts as disconnected.
		if (am.isBluetoothA2dpOn()) {
			Log.v(TAG, "Bluetooth headset is connected!");
			state = true;
		}
		return state;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resumes posted work, such as the DLNA closer and device names, that was held while
		// paused.
		mainHandler.resume();

		Log.d(TAG, "PlayerActivity.syncDisplayedPageOnResume::" + syncDisplayedPageOnResume);
		// The sync request is consumed once. The index source is the audio player for a background
		// launch, the page's own index for local video or photo, and otherwise the audio player,
		// skipping INVALID_PLAYLIST_INDEX.
		if (syncDisplayedPageOnResume) {
			syncDisplayedPageOnResume = false;
			IAudioPlayer audioPlayer;
			Log.d(TAG, "onResume::isChangePlayerMode" + isChangePlayerMode);
			if (isChangePlayerMode) {
				audioPlayer = ServiceLocator.get(RemoteAudioPlayer.class);
			} else {
				audioPlayer = ServiceLocator.get(AudioPlayer.class);
			}

			if (audioPlayer != null) {
				if (isLaunchFromBGP()) {
					int currentTrackIndex = audioPlayer.getPlaylistIndex();
					if (currentTrackIndex != IAudioPlayer.INVALID_PLAYLIST_INDEX) {
						syncDisplayedPageWithCurrentPlaylistItem(currentTrackIndex);
					}
				} else {
					PlayerFragment currentPlayerFragment = (PlayerFragment) getCurrentPage();
					if (currentPlayerFragment != null) {
						if ((currentPlayerFragment.getType() == PlayerInterface.PLAYER_TYPE_VIDEO || currentPlayerFragment.getType() == PlayerInterface.PLAYER_TYPE_PHOTO) && !isChangePlayerMode) {
							int currentTrackIndex = currentPlayerFragment.getCurrentIndex();
							syncDisplayedPageWithCurrentPlaylistItem(currentTrackIndex);
						} else {
							int currentTrackIndex = audioPlayer.getPlaylistIndex();
							if (currentTrackIndex != IAudioPlayer.INVALID_PLAYLIST_INDEX) {
								syncDisplayedPageWithCurrentPlaylistItem(currentTrackIndex);
							}
						}

					}
				}
			} else {
				Log.w(TAG, "onResume: No audio player found!");
			}
		}
				
		if (UiUtils.isKitKatOrLater()) {
			mDisplayManager = (DisplayManager) this.getSystemService(Context.DISPLAY_SERVICE);
		}
		if (mDisplayManager != null) {
			// Any presentation display sets connectedHdmi; this check never clears it, which is
			// left to onDisplayRemoved.
			Display[] presentationDisplays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
			if (presentationDisplays.length > 0) {
				connectedHdmi =true;
					if(LOG_LEVEL.value() <= Log.DEBUG) {
						for (Display dis : presentationDisplays) {
							Log.d(TAG,"DisplayconnectType : "+dis.getType());
						}
					}
				}
		}
		
		// The receiver is only unregistered in onDestroy, so it is removed here before being added
		// again, and repeated resumes do not register it twice.
		ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(mLocalReceiver);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bridatix.asp.IAudioPlayer.BROADCAST_TRACK_CHANGED");
		filter.addAction("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED");
		filter.addAction("com.bridatix.asp.IAudioPlayer.BROADCAST_AUDIO_PLAYER_RESET");
		filter.addAction("com.bridatix.asp.ui.PlayerFragment.BROADCAST_REMOTEID_RESET");
		ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(mLocalReceiver, filter);


		if (mDisplayManager != null) {
			mDisplayManager.registerDisplayListener(mDisplayListener, null);
		}
		if (mDoToast) {
			// The swipe help stays fully visible for 1500 ms, fades out over 500 ms, and is then
			// hidden, with mDoToast cleared so it plays only once.
			AlphaAnimation anim = new AlphaAnimation(1f, 0f);
			anim.setDuration(500L);
			anim.setStartOffset(1500L);
			final View view = findViewById(R.id.swipe_help_layout);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
					mDoToast = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			view.setVisibility(View.VISIBLE);
			view.startAnimation(anim);
		}
		PlayerInterface player = getCurrentPage();

		// Closes the DLNA preparing dialog only if its minimum display time has passed; otherwise
		// the delayed closer does it.
		hideDLNAPreparing();

		if (player instanceof VideoPlayerFragment && !player.isPlaying()) {
			setPlayButton(player, false);
		}

		// Local playback always gets an enabled seek bar; remote playback is handled in
		// updateLayout.
		if (StringUtils.isBlank(mRemoteDeviceId)){
			mSeekBar.setEnabled(true);
		}

		// 200 ms later the mini player is told the full-screen player is visible. In mode 0 with
		// local playback this is skipped when the mini player is shown and the page is not music;
		// in mode 1 it happens only with a remote id.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				if (getPlayerMode() == 0) {
					PlayerInterface currentPage = getCurrentPage();
					if (currentPage == null) {
						Log.d(TAG, "currentPage is null ");
					}

					if (!StringUtils.isNotBlank(getRemoteDeviceId())) {
						if (ServiceLocator.get(NotificationMiniPlayer.class).isDisplayed() && currentPage != null && 
							!(currentPage instanceof MusicPlayerFragment)) {
							Log.d(TAG, "into photo or image so notification not appear");
						} else {
							ServiceLocator.get(NotificationMiniPlayer.class).setFullScreenPlayerState(true, getRemoteDeviceId(), mPlayerMode);
						}
					} else {
						ServiceLocator.get(NotificationMiniPlayer.class).setFullScreenPlayerState(true, getRemoteDeviceId(), mPlayerMode);
					}
					} else if (getPlayerMode() == 1) {
					if (StringUtils.isNotEmpty(getRemoteDeviceId())) {
						ServiceLocator.get(NotificationMiniPlayer.class).setFullScreenPlayerState(true, getRemoteDeviceId(), mPlayerMode);
					}
				}
			}
		}, 200);

		// Re-reads auto-rotate, and the content observer then tracks later changes until onPause.
		updateScreenRotate();
		registerContentObserver();
		setAirView();
	}

	private void setAirView(){
		try {
			// A value of 0 picks the fast-forward and rewind backgrounds without hover styling; a
			// missing setting leaves the backgrounds unchanged.
			int value = Settings.System.getInt(getContentResolver(), GenericActionHoverListener.FINGER_AIRVIEW_INFORMATION_PREVIEW_SETTING_KEY);

			if ( value == 0 ) {
				mFFButton.setBackground(getResources().getDrawable(R.drawable.music_icn_ff_not_hover_selector));
				mRewButton.setBackground(getResources().getDrawable(R.drawable.music_icn_rew_not_hover_selector));
			} else {
				mFFButton.setBackground(getResources().getDrawable(R.drawable.music_icn_ff_selector));
				mRewButton.setBackground(getResources().getDrawable(R.drawable.music_icn_rew_selector));
			}
		} catch ( Settings.SettingNotFoundException e ) {
			//Nothing to do even if setting can not be found.
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		mainHandler.pause();

		IAudioPlayer audioPlayer;

		// The audio player is picked by the current remote id, not by how the activity was
		// launched.
		if (StringUtils.isNotBlank(mRemoteDeviceId)) {
			audioPlayer = ServiceLocator.get(RemoteAudioPlayer.class);
		} else {
			audioPlayer = ServiceLocator.get(AudioPlayer.class);
		}

		PlayerInterface currentPlayerFragment = getCurrentPage();
		// A sync on the next resume is requested when audio is not paused or a photo page is
		// showing, since playback may advance while the activity is hidden.
		if ((audioPlayer != null && !audioPlayer.isPaused())) {
			syncDisplayedPageOnResume = true;
		} else if (currentPlayerFragment != null && currentPlayerFragment.getType() == PlayerInterface.PLAYER_TYPE_PHOTO) {
			syncDisplayedPageOnResume = true;
		}
		
		unregisterContentObserver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(mLocalReceiver);
		// Clears the shared resume id and position in the data model's UI context.
		ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumeId = -1;
		ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumePosition = 0;

		if (mOnDestroyPIPLaunchIntent != null) {
			startService(mOnDestroyPIPLaunchIntent);
			mOnDestroyPIPLaunchIntent = null;
		}
		// The adapter is deregistered before it is destroyed so no callback reaches this activity
		// afterwards.
		if (contentAdapter != null) {
			contentAdapter.deregisterListener(this);
			contentAdapter.destroy();
			contentAdapter = null;
		}

		// Pending hide messages are removed so the handler does not touch views of a destroyed
		// activity.
		mMessageHandler.removeMessages(MSG_HIDE_CONTROLS);
		mMessageHandler.removeMessages(MSG_HIDE_VOLUME);
		NotificationMiniPlayer ntfplayer = ServiceLocator.get(NotificationMiniPlayer.class);
		AudioPlayer audioplayer = ServiceLocator.get(AudioPlayer.class);
		// When audio is still playing and the mini player is displayed, it is shown again once the
		// full-screen player is gone.
		if (ntfplayer != null && ntfplayer.isDisplayed() && audioplayer != null && audioplayer.isPlaying()) {
			ntfplayer.showPlayer();
		}

		if (mDisplayManager != null) {
			mDisplayManager.unregisterDisplayListener(mDisplayListener);
		}
		this.unregisterReceiver(bluetoothHeadsetPlugBroadcastReceiver);
	}

	@Override
	protected void onStart() {
		// resubscribe to changes
		super.onStart();

		// resumeDataSetChangedNotifications reports whether changes were missed while stopped; if
		// so the data is reloaded, otherwise loaded data just re-positions the pager on the
		// selected row before the adapter is attached.
		boolean reload = contentAdapter.resumeDataSetChangedNotifications(this);
		if (reload) {
			contentAdapter.loadData();
			setupPagerAdapter();
		} else if (contentAdapter.isDataLoaded()) {
			mViewPager.setCurrentItem(contentAdapter.getSingleSelectedRow());
			setupPagerAdapter();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// Registered here and unregistered in onStop; the headset plug action is sticky, so
		// registering delivers the current state at once.
		registerReceiver(headsetPlugBroadcastReceiver, filter);
	}

	private void setupPagerAdapter() {
		// Creates the adapter only once per start; it also serves as the pager's page change
		// listener.
		if (mPagerAdapter == null) {
			mPagerAdapter = new PlayerFragmentAdapter(getSupportFragmentManager(), this);
			mViewPager.setAdapter(mPagerAdapter);
			mViewPager.setOnPageChangeListener(mPagerAdapter);
		}
	}

	PlayerInterface.SelectionReason getAndClearSelectionReason() {
		PlayerInterface.SelectionReason result = mSelectionReason;
		mSelectionReason = null;
		return result;
	}

	public void setPagerSwitching(boolean pagerSwitching) {
		// Acts only on a real change; leaving the switching state performs one deferred reload if
		// data changed meanwhile.
		if (pagerSwitching != mPagerSwitching) {
			if (!pagerSwitching && mDataChangedWhilePageSwitching) {
				mDataChangedWhilePageSwitching = false;
				contentAdapter.loadData();
			}

			mPagerSwitching = pagerSwitching;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Change notifications are paused until onStart resumes them and reports whether a reload
		// is needed.
		contentAdapter.pauseDataSetChangedNotifications(this);

		// Detaching the adapter drops the pages; the next onStart or onDataLoaded builds a new
		// adapter.
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
			mViewPager.setOnPageChangeListener(null);
		}

		mPagerAdapter = null;

		// Skipped once restartActivity has run, so the mini player is not told the full-screen
		// player closed while a new instance starts.
		if (!isActivityFinished) {
			ServiceLocator.get(NotificationMiniPlayer.class).setFullScreenPlayerState(false, getRemoteDeviceId(), mPlayerMode);
		}
		pausedForPopup = false;

		unregisterReceiver(headsetPlugBroadcastReceiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// firstEntry and the adapter are saved; onCreate restores the adapter from CONTENT_ADAPTER
		// before looking at the intent.
		outState.putBoolean("FIRST_PAGE", firstEntry);

		if (contentAdapter != null) {
			outState.putParcelable("CONTENT_ADAPTER", contentAdapter);
		}
	}

	@Override
	public void onBackPressed() {
		PlayerFragment fragment = (PlayerFragment) getCurrentPage();
		// The selected page handles back first, but its return value is ignored;
		// exitToBackKeyTarget then sets the result or jumps and finishes.
		if (fragment != null && fragment.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
			fragment.onBackPressed();
		}

		exitToBackKeyTarget();
		super.onBackPressed();
	}

	private void jumpto(int position) {

		MediaLocator device = null;

		// position indexes mLocatorList directly; an empty list leaves device null and nothing
		// happens.
		if (mLocatorList.size() > 0) {
			device = mLocatorList.get(position);
		}

		if (device != null) {
			IDataModel model = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
			IDevice dev = model.getDeviceById(device.deviceId);
			if (dev != null) {
				// An absent device that is not web storage gets a single-button connection notice;
				// anything else opens its content list.
				if (!dev.isPresence() && !dev.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
					View customView = View.inflate(this, R.layout.custom_alert_dialog_basic, null);
					TextView title = (TextView) customView.findViewById(R.id.title);
					TextView messageView = (TextView) customView.findViewById(R.id.message);

					final Button cancelButton = (Button) customView.findViewById(R.id.cancel_button);
					final AlertDialog alertDialog;
					cancelButton.setText(R.string.common_popup_confirm);

					Button ok = (Button) customView.findViewById(R.id.ok_button);
					ok.setVisibility(View.GONE);
					LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					cancelButtonParams.weight = 1;
					cancelButton.setLayoutParams(cancelButtonParams);

					title.setText(R.string.common_popup_notification);

					messageView.setText(getString(R.string.home_noti_check_connection));
					dialogBuilder.setView(customView);
					alertDialog = dialogBuilder.create();
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
					alertDialog.show();

				} else {
					gotoContentList(device.deviceId, device.mediaType);
				}
			}
		}
	}
	
	private void gotoContentList(boolean showAllDevices) {
		int deviceId = -1;
		int mediaTypeFromSelection;
		// Takes the media type from the selected row, and the device id only when not showing all
		// devices; no reachable selection gives -1 and 0.
		if (contentAdapter.getSingleSelectedRow() > -1 && contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow())) {
			mediaTypeFromSelection = CursorUtils.getInt(contentAdapter, "media_type");
			if (!showAllDevices) {
				deviceId = CursorUtils.getInt(contentAdapter, "device_id");
			}
		} else {
			deviceId = -1;
			mediaTypeFromSelection = 0;
		}
		
		gotoContentList(deviceId, mediaTypeFromSelection);
	}

	private void gotoContentList(int deviceId, int mediaTypeFromSelection) {
		// 1. Find the device
		IDataModel model = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
		IDevice device = model.getDeviceById(deviceId);
		// With a known device the content list opens in a new task with CLEAR_TOP and this
		// activity finishes; an unknown id does nothing and the player stays open.
		if (device != null) {
			Intent myIntent = new Intent();
			myIntent.setClassName("com.sec.pcw", "com.bridatix.asp.ui.ContentsActivity");
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			String jumpToArgument = ContentsActivity.getJumpToMediaTypeFromAspMediaIdType(mediaTypeFromSelection);
			myIntent.putExtra("INTENT_DEVICE_ID", device.getId());
			myIntent.putExtra("jumpto_mediaType", jumpToArgument);
			startActivity(myIntent);

			finish();
		}
	}

	public ArrayList<MediaLocator> getLocatorList() {
		return mLocatorList;
	}

	protected void addLocator(MediaLocator device) {

		boolean unique = true;

		// Ids of 0 or below, including the -1 of an unknown device, are never added; for a
		// repeated deviceId the first entry is kept.
		if (device.deviceId > 0) {
			for (MediaLocator aDevice : mLocatorList) {
				if (aDevice.deviceId == device.deviceId) {
					unique = false;
					break;
				}
			}

			if (unique) {
				mLocatorList.add(device);
			}
		} 
	}

	private void showJumpToList() {
		// Runs on the UI thread; isShow marks the dialog for reopening after rotation.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				popup = new JumpToDeviceListDialog();
				popup.show(getFragmentManager(), "jupmto_dialog");
				popup.isShow = true;
			}
		});
	}

	/**
	 * Snapshot of one cursor row and its device at construction time; later presence changes are
	 * not reflected.
	 */
	public static class MediaLocator {

		public final long sourceId; // source device media id
		public final int mediaType;
		public final int deviceId; // source device
		public final String deviceName;
		public final SlinkDevicePhysicalType deviceType;
		public final boolean presence;

		@Override
		public String toString() {
			return "MediaLocator [sourceId=" + sourceId + ", mediaType=" + mediaType + ", deviceId=" + deviceId + ", deviceName=" + deviceName + "deviceType=" + deviceType + "]";
		}

		public MediaLocator(Cursor cursor, int type) {
			mediaType = type;

			sourceId = cursor.getLong(cursor.getColumnIndex("_id"));
			int queriedDeviceId = CursorUtils.getInt(cursor, "device_id");
			IDataModel model = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
			IDevice device = model.getDeviceById(queriedDeviceId);
			// An unknown device gives deviceId -1, an empty name, UNKNOWN type and not present,
			// which addLocator then rejects.
			if (device != null) {
				deviceId = queriedDeviceId;
				deviceName = device.getDisplayName();
				deviceType = device.getDevicePhysicalType();
				presence = device.isPresence();
			} else {
				deviceId = -1;
				deviceName = "";
				deviceType = SlinkDevicePhysicalType.UNKNOWN;
				presence = false;
			}
		}
	}

	public static int getIconByType(SlinkDevicePhysicalType deviceType) {
		int resId;
		// Null and every type not listed fall back to the phone icon.
		if (null != deviceType) {
			switch (deviceType) {
			case PC:
				resId = R.drawable.player_option_lap_selector;
				break;
			case DEVICE_TAB:
				resId = R.drawable.player_option_tab_selector;
				break;
			case BLURAY:
				resId = R.drawable.player_option_bluray_selector;
				break;
			case CAMERA:
				resId = R.drawable.player_option_cam_selector;
				break;
			case SPC:
				resId = R.drawable.player_option_homesync_selector;
				break;
			default:
				resId = R.drawable.player_option_phone_selector;
				break;
			}
		} else {
			resId = R.drawable.player_option_phone_selector;
		}
		return resId;
	}

	public boolean isVideoPlaying() {
		return mVideoPlaying;
	}

	public void setVideoPlaying(boolean mVideoPlaying) {
		this.mVideoPlaying = mVideoPlaying;
	}

	public void handleNextTrack() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "Enter handleNextTrack()");
		}
		// Acts only in video select mode and only for the selected page; the flag makes the next
		// track start on the local player.
		if (mIsVideoSelectMode) {
			PlayerInterface player = getCurrentPage();
			if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "Selection Mode. Checking for next video ...");
				}
				setForceLocalPlayerStart(true);
				player.handleNextTrack();
			}
		}
	}
	
	protected boolean isSeekbarPressed(){
		return mSeekBarPressed;
	}
	
	protected void setSeekbarPressed(boolean isPressed){
		this.mSeekBarPressed = isPressed;
	}

	public int getStartPosition() {
		return mStartPosition;
	}

	public void setStartPosition(int start_position) {
		this.mStartPosition = start_position;
	}

	public synchronized String getRemoteDeviceId() {
		return mRemoteDeviceId;
	}
	
	public synchronized void setRemoteDeviceId(String remoteDeviceId) {
		this.mRemoteDeviceId = remoteDeviceId;
	}

	public void showDLNAPreparing() {
		// Only for remote playback. Any earlier dialog is replaced; hide requests in the next 500
		// ms are ignored, and a closer runs after 2000 ms. Example: shown at t, hidden by the
		// closer at t + 2000 if nothing closed it after t + 500.
		if (StringUtils.isNotBlank(mRemoteDeviceId)) {
			String deviceAlias = null;
			IDLNADevice theDevice = dataModel.getDLNADeviceByDLNAId(mRemoteDeviceId);
			if (theDevice != null) {
				deviceAlias = theDevice.getAliasName();
			}
			if (mDLNAPreparingDialog != null) {
				mDLNAPreparingDialog.dismiss();
				mDLNAPreparingDialog = null;
			}

			mDLNAPreparingDialog = new ProgressDialog(this);
			mDLNAPreparingDialog.setMessage(getString(R.string.dlna_device_preparing, deviceAlias));
			mDLNAPreparingDialog.setIndeterminate(true);
			mDLNAPreparingDialog.setCancelable(false);
			mDLNAPreparingDialog.show();
			
			mDLNAPreparingTimeout = System.currentTimeMillis() + MIN_DLNA_PREPARING_DIALOG_TIME;
			if (mDLNAPreparingDialogCloser == null) {
				mDLNAPreparingDialogCloser = new Runnable() {
					@Override
					public void run() {
						hideDLNAPreparing();
					}
				};
			}
			mainHandler.postDelayed(mDLNAPreparingDialogCloser, MAX_DLNA_PREPARING_DIALOG_TIME);
		}
	}

	public void hideDLNAPreparing() {
		if (mDLNAPreparingDialog != null) {
			// Before the minimum time this does nothing and keeps the dialog reference, so the
			// delayed closer can close it later.
			if (System.currentTimeMillis() >= mDLNAPreparingTimeout) {
				if (mDLNAPreparingDialog.isShowing()) {
					try {
						mDLNAPreparingDialog.dismiss();
					} catch (IllegalArgumentException e) {
						// The dialog's window can be detached from the activity,
						// so just silently roll with it
					}
				}
				mDLNAPreparingDialog = null;
				mDLNAPreparingTimeout = 0;
			}
		}
	}

	private void syncDisplayedPageWithCurrentPlaylistItem(int currentPlaylistIndex) {

		if (isLaunchFromBGP()) {
			// For a background launch, the pager adapter is created if needed and the index is
			// used without a range check.
			if (mPagerAdapter == null) {
				setupPagerAdapter();
			}
			Log.d(TAG, "syncDisplayedPageWithCurrentPlaylistItem : current Item =  "+ mViewPager.getCurrentItem() + " playlistIndex = "+ currentPlaylistIndex);
			// Index 0 is first set without animation, then the animated call follows.
			if (currentPlaylistIndex == 0) {
				mViewPager.setCurrentItem(currentPlaylistIndex, false);
			}
			mViewPager.setCurrentItem(currentPlaylistIndex, true);
		} else {
			PlayerFragment currentPlayerFragment = (PlayerFragment) getCurrentPage();
			// Otherwise the sync happens only in mode 0 with a current page, and only for an index
			// inside the adapter's count; example with 5 pages, index 5 is ignored.
			if (currentPlayerFragment != null && mPlayerMode == 0) {
				final int playlistSize = mViewPager.getAdapter().getCount();
				if (currentPlaylistIndex >= 0 && currentPlaylistIndex < playlistSize) {
					Log.d(TAG, "syncDisplayedPageWithCurrentPlaylistItem: current Item: "+ mViewPager.getCurrentItem());

					if (currentPlaylistIndex == 0) {
						mViewPager.setCurrentItem(currentPlaylistIndex, false);
					}
					mViewPager.setCurrentItem(currentPlaylistIndex, true);
				}
			}
		}
	}

	public synchronized boolean getForceLocalPlayerStart()
	{
		return mForceLocalPlayerStart;
	}

	public synchronized void setForceLocalPlayerStart(boolean start)
	{
		mForceLocalPlayerStart = start;
	}

	protected boolean isLaunchFromBGP() {
		Log.d(TAG, "isLaunchFromBGP : " + mLaunchFromBGP);
		return mLaunchFromBGP;
	}

	protected void setLaunchFromBGP(boolean launchFromBGP) {
		Log.d(TAG, "setLaunchFromBGP : " + launchFromBGP);
		mLaunchFromBGP = launchFromBGP;
	}
	
	protected boolean isLaunchFromAllcontentList() {
		Log.d(TAG, "isLaunchFromAllcontentList : " + mLaunchingActivity);
		return mLaunchingActivity == PlayerConstants.LaunchingActivity.ALL_DEVICES_CONTENT_LIST;
	}

	boolean showDoNotShowAgainDialog(DoNotShowAgainDialog.DoNotShowAgainDialogListener listener, String preferenceKey, int title, String message, String tag, int positive) {
		doNotShowAgainListener = listener;
		// A null from tryNewInstance means no dialog is shown and false is returned;
		// commitAllowingStateLoss lets the dialog be added even after state has been saved.
		DoNotShowAgainDialog dialog = DoNotShowAgainDialog.tryNewInstance(this, preferenceKey, title, message, positive);
		boolean result;
		if (dialog == null) {
			result = false;
		} else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(dialog, tag);
			ft.commitAllowingStateLoss();
			result = true;
		}
		return result;
	}

	@Override
	public void onDoNotShowAgainDialogPositiveClick(DialogInterface dialog, int whichButton, boolean isDoNotShowChecked) {
		// Each callback goes to the listener stored by the last showDoNotShowAgainDialog call, if
		// any; dismiss also clears it.
		if (doNotShowAgainListener != null) {
			doNotShowAgainListener.onDoNotShowAgainDialogPositiveClick(dialog, whichButton, isDoNotShowChecked);
		}
	}

	@Override
	public void onDoNotShowAgainDialogNegativeClick(DialogInterface dialog, int whichButton) {
		if (doNotShowAgainListener != null) {
			doNotShowAgainListener.onDoNotShowAgainDialogNegativeClick(dialog, whichButton);
		}
	}

	@Override
	public void onDoNotShowAgainDialogDismiss(DialogInterface dialog) {
		if (doNotShowAgainListener != null) {
			doNotShowAgainListener.onDoNotShowAgainDialogDismiss(dialog);
		}
		doNotShowAgainListener = null;
	}

	public boolean showControls(PlayerInterface player, boolean show) {
		// Returns false and changes nothing for a page that is not selected.
		if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
			if (show) {
				findViewById(R.id.player_top_controls_layout).setVisibility(View.VISIBLE);
				int playerType = player.getType();
				// Photo and document pages get only the top controls; other types also get the
				// bottom bar.
				if (playerType == PlayerInterface.PLAYER_TYPE_PHOTO || playerType == PlayerInterface.PLAYER_TYPE_DOCUMENT) {
					findViewById(R.id.player_bottom_controls_layout).setVisibility(View.GONE);
				} else {
					findViewById(R.id.player_bottom_controls_layout).setVisibility(View.VISIBLE);
				}
				// queue up a message to hide controls in 5 seconds
				Message msg = mMessageHandler.obtainMessage(MSG_HIDE_CONTROLS);
				
				// Removing before sending leaves exactly one pending hide, so each call restarts
				// the 5 second timer.
				mMessageHandler.removeMessages(MSG_HIDE_CONTROLS);
				mMessageHandler.sendMessageDelayed(msg, CONTROL_HIDE_DELAY_MS);
			} else {
				// Hiding always dismisses an open jump-to dialog, but the control bars only
				// disappear when the page allows it; the volume panel goes with them.
				if (popup != null && popup.isVisible()) {
					popup.dismiss();
				}

				if (player.canHideControls()) {
					findViewById(R.id.player_top_controls_layout).setVisibility(View.GONE);
					findViewById(R.id.player_bottom_controls_layout).setVisibility(View.GONE);
					showVolumeControl(false);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean isShowingControl() {
		if (findViewById(R.id.player_top_controls_layout ).getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Showing restarts the 3 second hide timer; mShowingVolumeLayout tells the touch listener
	 * whether a touch should close the panel.
	 */
	private void showVolumeControl(boolean show) {
		if (show) {
			mVolumeContainer.setVisibility(View.VISIBLE);
			mShowingVolumeLayout = true;
			// queue up a message to hide the volume control in 3 seconds
			Message msg = mMessageHandler.obtainMessage(MSG_HIDE_VOLUME);
			mMessageHandler.removeMessages(MSG_HIDE_VOLUME);
			mMessageHandler.sendMessageDelayed(msg, VOLUME_HIDE_DELAY_MS);
		} else {
			mVolumeContainer.setVisibility(View.GONE);
			mShowingVolumeLayout = false;
		}
	}

	public void delayedHideControls(PlayerInterface player, long ms) {
		// queue up a message to hide controls in some seconds
		Message msg = mMessageHandler.obtainMessage(MSG_HIDE_CONTROLS);
		// Replaces any pending hide with one after the given delay.
		mMessageHandler.removeMessages(MSG_HIDE_CONTROLS);
		mMessageHandler.sendMessageDelayed(msg, ms);
	}

	protected void stopHideControls() {
		mMessageHandler.removeMessages(MSG_HIDE_CONTROLS);
	}

	private static final int CONTROL_HIDE_DELAY_MS = 5000;

	private static final int VOLUME_HIDE_DELAY_MS = 3000;

	private static final int MSG_HIDE_CONTROLS = 1000;

	private static final int MSG_HIDE_VOLUME = 1001;
	
	private boolean mShowingVolumeLayout = false;

	/**
	 * handleMessage receives the activity reference from the base class; MSG_HIDE_CONTROLS hides
	 * the current page's controls and MSG_HIDE_VOLUME hides the volume panel.
	 */
	private final Handler mMessageHandler = new PlayerActivityHandler(this);

	private static class PlayerActivityHandler extends WeakReferencingHandler<PlayerActivity> {

		public PlayerActivityHandler(PlayerActivity object) {
			super(object);
		}

		@Override
		public void handleMessage(Message msg, PlayerActivity ref) {
			if (msg.what == MSG_HIDE_CONTROLS) {
				ref.showControls(ref.getCurrentPage(), false);
			} else if(msg.what == MSG_HIDE_VOLUME) {
				ref.showVolumeControl(false);
			}
		}
	}

	public void setChangeDisplayIcon(String remoteDLNAId) {
		final PlayerInterface player = getCurrentPage();
		if (player != null && mChangeDisplayButton != null) {
			// The icon depends on page type and on whether an id is given; any non-null id, even
			// an empty one, shows the connected icon.
			if (player.getType() == PlayerInterface.PLAYER_TYPE_MUSIC) {
				if (remoteDLNAId != null) {
					mChangeDisplayButton.setImageResource(R.drawable.music_displaychange_connected_selector);
				} else {
					mChangeDisplayButton.setImageResource(R.drawable.music_displaychange_selector);
				}
			} else if (player.getType() == PlayerInterface.PLAYER_TYPE_PHOTO) {
				if (remoteDLNAId != null) {
					mChangeDisplayButton.setImageResource(R.drawable.photo_displaychange_connected_selector);
				} else {
					mChangeDisplayButton.setImageResource(R.drawable.photo_displaychange_selector);
				}
			} else {
				if (remoteDLNAId != null) {
					mChangeDisplayButton.setImageResource(R.drawable.video_displaychange_connected_selector);
				} else {
					mChangeDisplayButton.setImageResource(R.drawable.video_displaychange_selector);
				}
			}
		}
	}

	public void updateVolumeIcon(boolean enable) {
		if (mVolumeButton == null) {
			return;
		}

		if (enable) {
			mVolumeButton.setVisibility(View.VISIBLE);
		} else {
			mVolumeButton.setVisibility(View.GONE);
		}
	}

	public void setTitleLabel(String text) {
		if (mTitleLabel != null) {
			// The text is shown with a leading tab character.
			mTitleLabel.setText("\t" + text);
		}
	}

	public void setArtistLabel(String text) {
		if (mArtistLabel != null) {
			mArtistLabel.setText("\t" + text);
		}
	}

	public void setAlbumLabel(String text) {
		if (mAlbumLabel != null) {
			mAlbumLabel.setText("\t" + text);
		}
	}

	public void setPlayButton(PlayerInterface player, boolean isPlaying) {
		// Ignored unless the caller is the current page. Sets mPaused, the play or pause icon, the
		// time label colour and the spoken label, then refreshes the layout.
		if (player != null && player == getCurrentPage() && mPlayButton != null) {

			if (isPlaying) {
				mPaused = false;
				mPlayButton.setBackgroundResource(R.drawable.music_icn_pause_selector);
				if (mCurrentTimeLabel != null) {
					mCurrentTimeLabel.setTextColor(0xff70acff);
				}
				if (player.getType() == PlayerInterface.PLAYER_TYPE_MUSIC) {
					mPlayButton.setContentDescription(getString(R.string.music_pause));
				} else {
					mPlayButton.setContentDescription(getString(R.string.video_pause));
				}
			} else {
				mPaused = true;
				mPlayButton.setBackgroundResource(R.drawable.music_icn_play_selector);
				if (mCurrentTimeLabel != null) {
					mCurrentTimeLabel.setTextColor(0xfff0f0f0);
				}
				if (player.getType() == PlayerInterface.PLAYER_TYPE_MUSIC) {
					mPlayButton.setContentDescription(getString(R.string.music_play));
				} else {
					mPlayButton.setContentDescription(getString(R.string.video_play));
				}
			}
			updateLayout(getCurrentPage());
		}
	}

	public boolean isUIPaused() {
		return mPaused;
	}

	public void setSeekBarCurrent(PlayerInterface player, int progress) {
		// Only the current page may set the time label; the bar itself is moved elsewhere.
		if (player != null && player == getCurrentPage()) {
			setSeekBarCurrentInternal(progress);
		}
	}

	private void setSeekBarCurrentInternal(int progress) {
		if (mCurrentTimeLabel != null) {
			mCurrentTimeLabel.setText(stringForTime(progress));
		}
	}

	public void setSeekBarDuration(PlayerInterface player, int duration) {
		if (player != null && player == getCurrentPage()) {
			setSeekBarDurationInternal(duration);
		}
	}

	private void setSeekBarDurationInternal(int duration) {
		// A duration of 0 shows --:-- instead of 00:00; the bar maximum is set either way.
		final String fmt = "--:--";

		if (mDurationLabel != null) {
			if (mSeekBar != null) {
				mSeekBar.setMax(duration);
			}
			String durationStr;
			if (duration == 0) {
				durationStr = fmt;
			} else {
				durationStr = stringForTime(duration);
			}
			mDurationLabel.setText(durationStr);
		}
	}

	public void updateSeekBar(PlayerInterface player, int currentPosition, int bufferPosition, int duration) {
		if (player != null && player.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
			updateSeekBarInternal(currentPosition, bufferPosition, duration);
		}
	}

	private void updateSeekBarInternal(int currentPosition, int bufferPosition, int duration) {
		if (mSeekBar != null) {
			// Negative values are skipped so callers can update only some fields. Example: (-1, 0,
			// 90000) sets the max and label to 01:30, leaves the progress alone and sets the
			// secondary progress to 0.
			if (duration >= 0) {
				mSeekBar.setMax(duration);
				setSeekBarDurationInternal(duration);
			}

			if (currentPosition >= 0) {
				mSeekBar.setProgress(currentPosition);
				setSeekBarCurrentInternal(currentPosition);
			}
			if (bufferPosition >= 0) {
				mSeekBar.setSecondaryProgress(bufferPosition);
			}
		}
	}
	
	private void SetMusicSecondaryBar(SeekBar seekbar, boolean enable) {
		PlayerInterface player = getCurrentPage();
		int progress;
		// Only music pages copy the current progress into the secondary progress.
		if (player != null && player.getType() == PlayerInterface.PLAYER_TYPE_MUSIC) {
			progress = seekbar.getProgress();
			mSeekBar.setSecondaryProgress(progress);
		}
	}

	public int getSeekBarProgress() {
		return (mSeekBar != null) ? mSeekBar.getProgress() : 0;
	}

	public int getSeekBarMax() {
		return (mSeekBar != null) ? mSeekBar.getMax() : 0;
	}

	public void setVideoZoomButton(PlayerInterface player, int videoMode) {
		if (player != null && player == getCurrentPage() && mVideoZoomButton != null) {
			// VIDEO_SIZE_ORIGINAL and any unknown mode share the same icon.
			switch (videoMode) {
			case VideoPlayerFragment.VIDEO_SIZE_BEST_FIT:
				mVideoZoomButton.setBackgroundResource(R.drawable.video_player_view_mode_03_selector);
				break;
			case VideoPlayerFragment.VIDEO_SIZE_FULL_SCREEN:
				mVideoZoomButton.setBackgroundResource(R.drawable.video_player_view_mode_01_selector);
				break;
			case VideoPlayerFragment.VIDEO_SIZE_ORIGINAL:
			default:
				mVideoZoomButton.setBackgroundResource(R.drawable.video_player_view_mode_02_selector);
				break;
			}
		}
	}

	public int getAudioVolumeLevel() {
		return (mAudioVolumeSlider != null) ? mAudioVolumeSlider.getProgress() : 0;
	}

	public static String stringForTime(int timeMs) {
		// Integer division drops milliseconds. Example: 3725000 ms gives 3725 s, so 1 h 2 min 5 s,
		// shown as 01:02:05; 65000 ms shows 01:05.
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		if (hours > 0) {
			return String.format("%02d:%02d:%02d", hours, minutes, seconds);
		} else {
			return String.format("%02d:%02d", minutes, seconds);
		}
	}

	public boolean shouldSuppressVideoDegradedPrompt() {
		return mSuppressVideoDegradedPrompt;
	}

	public void setSuppressVideoDegradedPrompt(boolean mSuppressVideoDegradedPrompt) {
		this.mSuppressVideoDegradedPrompt = mSuppressVideoDegradedPrompt;
	}

	public Parcelable createPIPPlayerReturnContext() {
		// Bundles the adapter, the back target and the player mode so the PIP player can later
		// reopen this screen.
		PlayerConstants.BackKeyTargetID backKeyTargetID = selectKeyBackTargetID(mLaunchingActivity);
		return new PIPPlayerReturnContext(contentAdapter, backKeyTargetID, mPlayerMode);
	}

	private PlayerConstants.BackKeyTargetID selectKeyBackTargetID(PlayerConstants.LaunchingActivity launchingActivity) {
		PlayerConstants.BackKeyTargetID result;
		// PIP_PLAYER reuses the target of the context this activity was launched with, so it needs
		// mPIPReturnContext to be set; an unknown value throws IllegalStateException.
		switch (launchingActivity) {
		case PIP_PLAYER:
			result = mPIPReturnContext.getBackKeyTarget();
			break;
		case ALL_DEVICES_CONTENT_LIST:
			result = PlayerConstants.BackKeyTargetID.ALL_DEVICES_CONTENT_LIST;
			break;
		case UNKNOWN:
			result = PlayerConstants.BackKeyTargetID.CONTENT_LIST;
			break;
		default:
			throw new IllegalStateException("Unexpected LaunchingActivity value");
		}
		return result;
	}

	public void launchPIPPlayer(Intent intent) {
		// The service intent is started from onDestroy; the activity exits to its back target and
		// then brings up the home screen.
		mOnDestroyPIPLaunchIntent = intent;
		exitToBackKeyTarget();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_HOME);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mainIntent);
	}

	public int getInitialResumeTime() {
		return mInitialCurrentTime;
	}

	public boolean isShowedStartPauseEnabledToast() {
		return showedStartPauseEnabledToast;
	}

	public void setShowedStartPauseEnabledToast(boolean showedStartPauseEnabledToast) {
		this.showedStartPauseEnabledToast = showedStartPauseEnabledToast;
	}

	@Override
	public void onDataLoaded(ContentAdapter<?> contentadapter) {
		// An empty result finishes the activity. The first load positions the pager on the
		// selected row and then attaches the adapter; later loads only notify it.
		if (contentadapter.getCount() == 0) {
			finish();
		} else {
			int selectedIndex = contentAdapter.getSingleSelectedRow();
			if (mPagerAdapter == null) {
				mViewPager.setCurrentItem(selectedIndex, false);
			    setupPagerAdapter();
			} else {
				mPagerAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onLoadFailed(ContentAdapter<?> contentadapter) { }

	private final View.OnTouchListener mVolumeTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// A touch down on the container while the panel shows hides it and consumes the event;
			// everything else is passed on.
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				if (view == mVolumeContainer) {
					if (mShowingVolumeLayout) {
						showVolumeControl(false);
						return true;
					}
				}
			}

			return false;
		}
	};

	public void setFirstEntry(boolean firstEntry) {
		this.firstEntry = firstEntry;
	}

	public boolean getFirstEntry() {
		return firstEntry;
	}

	@Override
	public void onDataSetChanged(ContentAdapter<?> contentadapter) {
		// Reloads right away unless the pager is switching, in which case the reload waits for
		// setPagerSwitching(false).
		if (!mPagerSwitching) {
			if (contentAdapter != null) {
				contentAdapter.loadData();
			}
		} else {
			mDataChangedWhilePageSwitching = true;
		}
	}

	@Override
	public void onDataSetInvalidated(ContentAdapter<?> contentadapter) {
		if (mPagerAdapter != null) {
			mPagerAdapter.notifyDataSetInvalidated();
		}
	}

	public int getPlayerMode() {

		return mPlayerMode;
	}

	private boolean isVideoPlayerType(int type) {
		if (type == PlayerInterface.PLAYER_TYPE_VIDEO || type == PlayerInterface.PLAYER_TYPE_DLNA_VIDEO) {
			return true;
		} else {
			return false;
		}
	}

	private void registerContentObserver() {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "registerContentObserver");
            }

            // Registers at most once per resume; onPause unregisters it and sets the field to null
            // so the next resume registers again.
            if (mRotationObserver == null) {
                mRotationObserver = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        if (LOG_LEVEL.value() <= Log.DEBUG) {
                             Log.d(TAG, "registerContentObserver onChange()");
                        }
                        // Each change of the auto-rotate setting re-reads it and refreshes the
                        // rotate button through updateLayout.
                        updateScreenRotate();
                        updateLayout(getCurrentPage());
                    }
                };

                ContentResolver cr = getContentResolver();
		cr.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, mRotationObserver);

                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "registerContentObserver - mRotationObserver is now registered");               
                }
            } else {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "registerContentObserver - mRotationObserver already exists");
                }
            }
	}

	private void unregisterContentObserver() {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "unregisterContentObserver");
            }
            ContentResolver cr = getContentResolver();

            // Does nothing when no observer is registered.
            if (cr != null && mRotationObserver != null) {
                cr.unregisterContentObserver(mRotationObserver);
                mRotationObserver = null;
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "unregisterContentObserver - mObserver is now unregistered");
                }
            }
	}

	private void updateScreenRotate() {
		// A value of 1 means auto-rotate is on: the lock flag clears and the orientation request
		// goes back to unspecified, undoing the rotate button. Any other value, including a
		// missing setting read as 0, counts as locked.
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
			mScreenRotateLocked = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			mScreenRotateLocked = true;
		}
	}

	public void setSeekBarDrawable(LayerDrawable progress, Drawable thumb){

		Drawable [] outDrawable;
		int layerNumber;
		int id;
		Rect bound;
		Drawable drawable;

		// For each layer id of the seek bar's current progress drawable, the matching layer of
		// progress is taken and given the old layer's bounds, then the new LayerDrawable gets the
		// same ids. progress must hold a layer for every such id, since findDrawableByLayerId
		// returns null otherwise.
		LayerDrawable background = (LayerDrawable)mSeekBar.getProgressDrawable();

		layerNumber = background.getNumberOfLayers();
		outDrawable = new Drawable[layerNumber];

		for(int i = 0; i < layerNumber; i++){
			id = background.getId(i);	
			drawable = background.findDrawableByLayerId(id);
			bound = drawable.getBounds();

			outDrawable[i] = progress.findDrawableByLayerId(id);

			outDrawable[i].setBounds(bound);		
		}

		LayerDrawable out = new LayerDrawable(outDrawable);

		for(int i = 0; i < layerNumber; i++){
			out.setId(i, background.getId(i));	
		}

		mSeekBar.setProgressDrawable(out);
		mSeekBar.setThumb(thumb);
	}

	@Override
	public void onDialogResult(int dialogId, int result, Bundle arguments) {
		switch (dialogId) {
		case R.string.dlna_device_list_no_wifi:
			// A positive answer opens the Wi-Fi picker and requests a page sync on return; in
			// every case the popup pause is then undone.
			if (Dialog.BUTTON_POSITIVE == result) {
				syncDisplayedPageOnResume = true;
				startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
			}
			onDialogCanceled();
			break;
		// Closing the low battery dialog through this path clears its flag and leaves the player.
		case R.string.battery_low:
			islowBatteryPopupRunning = false;
			this.onBackPressed();
			break;
		case 1:
			// Dialog id 1 with restartApp set in its arguments drops the remote id and restarts
			// playback locally.
			if(arguments != null) {
				boolean restartApp = arguments.getBoolean("restartApp");
				if(restartApp) {
					setRemoteDeviceId(null);
					restartActivity(null);
				}	
			}
			break;
		default: 
			onDialogCanceled();
			break;
		}
	}

	public boolean isPausedForPopup() {
		return pausedForPopup;
	}

	public PlayerViewPager getmViewPager() {
		return mViewPager;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		Log.d(TAG, "dispatchKeyEvent : " + event.getKeyCode() + ", " + event.getAction());
		// Releasing the menu key shows the controls and opens the overflow menu; the release is
		// consumed, while the key press and all other keys go to the superclass.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP)) {
            Log.d(TAG, "dispatchKeyEvent : IASPApplication.IS_TABLET && isKitKatAndHasSoftKey()");
            View v = findViewById(R.id.player_menu_button);
            showControls(getCurrentPage(), true);
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final TextView dummyView = (TextView) findViewById(R.id.player_menu_button_dummy);
				openMoreMenu(dummyView);
			} else {
				openMoreMenu(v);
			}
		}else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	public View getMenuButton(){
		return mPlayer_menu_button;
	}
	
	public View getPlayerButton(){
		return mPlayButton;
	}

        public SeekBar getSeekBar(){
                return mSeekBar;
        }

		public boolean getSyncLocalVolume()
		{
			return shouldSyncLocalVolume;
		}

		public void setSyncLocalVolume()
		{
			// Does the same as syncLocalVolume for callers outside this class: only local playback
			// is re-read, and the pending flag is cleared.
			if (StringUtils.isEmpty(mRemoteDeviceId)) {
				AudioManager audio = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
				int currentAudioManagerVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
				setVolumeBarCurrent(currentAudioManagerVolume);
				shouldSyncLocalVolume = false;
			}
		}

		public void displayVolumeControl(boolean show)
		{
			// Public counterpart of showVolumeControl with the same 3 second hide behaviour.
			if (show) {
				mVolumeContainer.setVisibility(View.VISIBLE);
				mShowingVolumeLayout = true;
				// queue up a message to hide the volume control in 3 seconds
				Message msg = mMessageHandler.obtainMessage(MSG_HIDE_VOLUME);
				mMessageHandler.removeMessages(MSG_HIDE_VOLUME);
				mMessageHandler.sendMessageDelayed(msg, VOLUME_HIDE_DELAY_MS);
			} else {
				mVolumeContainer.setVisibility(View.GONE);
				mShowingVolumeLayout = false;
			}
		}
	

	/**
	 * Retained dialog listing mLocatorList of the host activity; choosing an entry dismisses it
	 * and calls jumpto with that position.
	 */
	public static class JumpToDeviceListDialog extends DialogFragment {
		private boolean isShow = false;
		private PopupMenuAdapter mAdapter = null;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			setRetainInstance(true);
			View view = View.inflate(getActivity(), R.layout.jump_to_list_dialog, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(R.string.option_jump_to_button);
			dialog.setView(view);
			final PlayerActivity hostActivity = (PlayerActivity)getActivity();
			mAdapter = new PopupMenuAdapter(getActivity(), hostActivity.mLocatorList);
			ListView listView = (ListView) view.findViewById(android.R.id.list);

			if (listView != null) {
				listView.setAdapter(mAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

						if (LOG_LEVEL.value() <= Log.DEBUG) {
							Log.d(TAG, "::onItemClick:PopupListWindow - SELECTED position=" + position);
						}
						hostActivity.popup.dismiss();
						hostActivity.jumpto(position);
					}
				});
			}
			return dialog.create();
		}

		@Override
		public void onDestroyView() {
			// For a retained dialog the dismiss message is cleared before the view is torn down,
			// so the teardown does not send a dismiss to the dialog.
			if (getDialog() != null && getRetainInstance())
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		}
	}

	/**
	 * Shows each MediaLocator with its device name and an icon chosen from its type and presence;
	 * a new row view is inflated on every call and the item id is the position.
	 */
	public static class PopupMenuAdapter extends BaseAdapter implements ListAdapter {

		private final List<MediaLocator> mList;		
		private final LayoutInflater mInflater;

		public PopupMenuAdapter(Context context, List<MediaLocator> list) {
			super();
			mList = list;			
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mList.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MediaLocator locator = (MediaLocator) getItem(position);
			View view = mInflater.inflate(R.layout.player_popup_menu_item, null);
			final TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(locator.deviceName);

			final ImageView icon = (ImageView) view.findViewById(R.id.icon);
			icon.setImageResource(DeviceHelper.getSendToIconByType(locator.deviceType, locator.presence));

			return view;
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	public boolean isConnectedHdmi() {
		return connectedHdmi;
	}

	private void getOnlineDeviceshavingSameContent(final PlayerFragment playerFragment, final int dupId){
	        		
		// When the page has no cached names, the current value is shown at once and the device ids
		// holding the same dup_id are queried off the main thread; a cached value is only
		// re-applied when the label is hidden.
		if (!playerFragment.hasDeviceNamesForContent()) {
			setAlbumLabel(playerFragment.getDeviceNamesForContent());
			mAlbumLabel.setVisibility(View.VISIBLE);
			ServiceLocator.get(ExecutorService.class).execute(new Runnable() {		
				@Override
				public void run() {
					Uri uri = ASPMediaStore.buildContentUri("files");
					String[] projection = new String[] {"DISTINCT (device_id)"};
					String selection = "dup_id = ?";
					String[] selectionArgs = 
							new String[] { String.valueOf(dupId)};
									
					// Distinct device_id values for the dup_id are mapped to known devices and
					// joined with commas; unknown ids are skipped. Example: ids 3 and 7 known as A
					// and B give A, B.
					Cursor sameDupIdCursor = getContentResolver().query(uri, projection, selection,	selectionArgs, null);					
					final StringBuilder onlineDevices = new StringBuilder();
					if (sameDupIdCursor != null) {
						if (sameDupIdCursor.moveToFirst()) {
							do {
								int deviceId = sameDupIdCursor.getInt(0);
								IDevice device = dataModel.getDeviceById(deviceId);
								if (device != null) {
									if (onlineDevices.length() > 0) {
										onlineDevices.append(", ");
									}
									onlineDevices.append(device.getDisplayName());
								}
							} while(sameDupIdCursor.moveToNext());
						}
						sameDupIdCursor.close();
					}
					playerFragment.setDeviceNamesForContent(onlineDevices.toString());
					// The label is updated on the main thread only if the page is still selected;
					// an empty result hides it.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (playerFragment.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
								String names = playerFragment.getDeviceNamesForContent();
								if (StringUtils.isNotEmpty(names)) {
									setAlbumLabel(names);
									mAlbumLabel.setVisibility(View.VISIBLE);
								} else{
									mAlbumLabel.setVisibility(View.GONE);
								}
								
							}
						}
					});
				}
			});
		} else {
			if (mAlbumLabel.getVisibility() != View.VISIBLE) {
				setAlbumLabel(playerFragment.getDeviceNamesForContent());
				mAlbumLabel.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@SuppressWarnings("unused")
    private IDevice getOnlineDevicehavingSameContent(int deviceId) {
		PlayerFragment player = (PlayerFragment) getCurrentPage();
		IDevice device;
		if (player != null && player.getDevice() != null){
			device = player.getDevice();
		} else
			device = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getDeviceById(deviceId);
		return device;
	}

	public void setNavigationButtonEnabled(PlayerInterface player, boolean enable){
		mRewButton.setEnabled(enable);
		mFFButton.setEnabled(enable);
		mAppInAppButton.setEnabled(enable);
		
        // A disabled app-in-app button is drawn through a hardware layer whose paint darkens it
        // with semi-transparent black in SRC_ATOP mode; enabling removes the layer.
        ColorFilter grayscaleFilter = new
        PorterDuffColorFilter(Color.argb(160, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        Paint grayscalePaint = new Paint();
        grayscalePaint.setColorFilter(grayscaleFilter);
        
        if (enable) {
            mAppInAppButton.setLayerType(View.LAYER_TYPE_NONE, null);
        } else {
        	mAppInAppButton.setLayerType(View.LAYER_TYPE_HARDWARE, grayscalePaint);
        }
	}

	public synchronized int getSelectedDeviceId(){
		return mSelectedDeviceId;
	}

        public void setSplitTrackDisable(SeekBar seekbar) {
                if (seekbar != null) {
                        if(UiUtils.isLOrLater()) {
                                try {
                                        // Looks up setSplitTrack(boolean) by reflection and calls
                                        // it with false; any failure is only logged.
                                        Method method = seekbar.getClass().getMethod("setSplitTrack", Boolean.TYPE);
                                        method.invoke(seekbar, false);
                                } catch (Exception exception) {
                                        Log.w(TAG, "::setSplitTrackDisable: Trouble setting SplitTrack disable", exception);
                                }
                        }
                }
        }
	
	/**
	 * Wired headset and audio-becoming-noisy events reach the current page only while the activity
	 * is started.
	 */
	private final BroadcastReceiver headsetPlugBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				handleHeadsetPlug();
			} else if (android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
				handleAudioBecomingNoisy();
			}
		}
		
		private void handleAudioBecomingNoisy() {
			if (LOG_LEVEL.value() <= Log.INFO) {
				Log.i(TAG, "::handleAudioBecomingNoisy: Audio becoming noisy");
			}
			PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
			// Noisy audio is passed only to a selected page, which decides whether to pause.
			if (currentPlayer != null && currentPlayer.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
				currentPlayer.onAudioBecomingNoisy();
			}
		}

		private void handleHeadsetPlug() {
			if (LOG_LEVEL.canLog(Log.INFO)) {
				Log.i(TAG, "::handleHeadsetPlug: Headset plug state changed");
			}
			
			PlayerFragment currentPlayer = (PlayerFragment) getCurrentPage();
			if (currentPlayer != null) {
				// The page decides whether headset changes matter; the slider is resynced, but the
				// panel is not shown for the sticky broadcast delivered at registration.
				if (currentPlayer.shouldHandleHeadsetChange())
				{
					PlayerActivity.this.syncLocalVolume();
					if (!isInitialStickyBroadcast()) {
						showVolumeControl(true);
					}
				}
			}
		}

	};

	private final BroadcastReceiver bluetoothHeadsetPlugBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int bluetoothHeadSetState = intent.getExtras().getInt(android.bluetooth.BluetoothProfile.EXTRA_STATE);
			if (LOG_LEVEL.canLog(Log.INFO)) {
				Log.d(TAG, "onReceive - bluetoothHeadSetState : "+bluetoothHeadSetState);
			}

			// Both connect and disconnect only mark a pending sync; the volume is re-read on the
			// next key, play press or volume button.
			if ((bluetoothHeadSetState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED)
				|| (bluetoothHeadSetState == android.bluetooth.BluetoothProfile.STATE_CONNECTED))
			{
				shouldSyncLocalVolume = true;
			}
		}

	};

	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// State changes are handled only for the LOCAL player: when it starts while a music
			// page shows local playback, the pager moves to the playlist index from the broadcast.
			if (action.equals("com.bridatix.asp.ui.PlayerFragment.BROADCAST_STATE_CHANGED")) {
				aspLog("audioplayer state changed");

				PlayerInterface currentPlayer = getCurrentPage();
				String remoteId = intent.getStringExtra("com.bridatix.asp.util.IAudioPlayer.remoteId");
				if (StringUtils.equals(remoteId, "LOCAL")) {

					IAudioPlayer.AudioPlayerState state = (IAudioPlayer.AudioPlayerState) intent.getSerializableExtra("com.bridatix.asp.util.IAudioPlayer.playerStateKey");

					if (currentPlayer instanceof MusicPlayerFragment &&
						StringUtils.isBlank(PlayerActivity.this.mRemoteDeviceId)) {	
							if (state == IAudioPlayer.AudioPlayerState.STARTED) {
								int currentPlaylistIndex = intent.getIntExtra("com.bridatix.asp.util.IAudioPlayer.playlistIndexKey", IAudioPlayer.INVALID_PLAYLIST_INDEX);
								syncDisplayedPageWithCurrentPlaylistItem(currentPlaylistIndex);
							}
					}
				}
			} else if (action.equals("com.bridatix.asp.IAudioPlayer.BROADCAST_AUDIO_PLAYER_RESET")) {

				// A reset of the audio player shows the play icon on a music page.
				PlayerInterface playerFragment = getCurrentPage();
				if (playerFragment instanceof MusicPlayerFragment) {
					setPlayButton(playerFragment, false);
				}
			}

			else if (action.equals("com.bridatix.asp.IAudioPlayer.BROADCAST_TRACK_CHANGED")) {
				PlayerInterface currentPlayer = getCurrentPage();
				// Track changes move video and other pages only during remote playback, while
				// music pages follow every change.
				if (!(currentPlayer instanceof MusicPlayerFragment)
						&& !(currentPlayer instanceof PhotoPlayerFragment)) {
					if (StringUtils.isNotBlank(PlayerActivity.this.mRemoteDeviceId)) {
						int currentPlaylistIndex = intent.getIntExtra("playlistIndex", IAudioPlayer.INVALID_PLAYLIST_INDEX);

						syncDisplayedPageWithCurrentPlaylistItem(currentPlaylistIndex);
                                        }
				} else if (currentPlayer instanceof MusicPlayerFragment) {
					int currentPlaylistIndex = intent.getIntExtra("playlistIndex", IAudioPlayer.INVALID_PLAYLIST_INDEX);

					syncDisplayedPageWithCurrentPlaylistItem(currentPlaylistIndex);
				}
			} else if (action.equals("com.bridatix.asp.ui.PlayerFragment.BROADCAST_REMOTEID_RESET")) {
				aspLog("BROADCAST_REMOTEID_RESET");
				// The remote id is replaced by the broadcast value, which may be null when
				// playback returns to this device.
				String remoteId = intent.getStringExtra("REMOTE_DISPLAY_ID");
				setRemoteDeviceId(remoteId);
			}
		}
	};
}
