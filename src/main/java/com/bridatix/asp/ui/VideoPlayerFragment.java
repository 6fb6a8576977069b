/*
 * Plays one video page of PlayerActivity's pager. On page selection the item's row is queried and
 * initContent derives a playback path: a local file, a web-storage proxy URI, or a generated
 * http/ntcl stream URI, trying a duplicate on a present device when the owner is offline. doPlay
 * leads through prepForPlayback, loadCheck and load, which creates a Player only once the surface
 * exists; otherwise surfaceCreated calls load later. Player callbacks drive bookmark seeks,
 * buffering UI, retries and captions, while SeekBarUpdater polls position every 500 ms off the UI
 * thread under mPlayerLock and shutdownPlayer records resume state in the DataModel UI context.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.nts.LifecycleManagingNetworkTraversal;
import com.bridatix.asp.smartface.SmartPauseManager;
import com.bridatix.asp.util.AudioPlayer;
import com.bridatix.asp.util.DialogUtils;
import com.bridatix.asp.util.PhoneStateListenerHelper;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.asp.util.TouchEventUtil;
import com.bridatix.asp.util.WeakReferencingHandler;
import com.bridatix.asp.util.bitmap.UiAppImageLoader;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.samsung.android.sdk.samsunglink.SlinkUserSettings;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.util.Log;
import com.lorsavel.asp.player.PlayerControl;
import com.lorsavel.asp.player.miniplay.ASPPopupPlayerService;
import com.lorsavel.asp.player.service.Player;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.net.nat.NetworkTraversal;

/**
 * Implements the player callbacks itself, so each Player is initialized with this fragment through
 * init(this) and its events (prepare, size, error, completion, captions, media info, seek) land on
 * the methods below. Surface lifecycle, audio focus and smart-pause callbacks are handled here
 * too.
 */
public class VideoPlayerFragment extends BaseVideoPlayerFragment implements
        PlayerControl.OnVideoSizeChangedListener,
        PlayerControl.OnPreparedListener,
        PlayerControl.OnCompletionListener,
        PlayerControl.OnErrorListener,
        PlayerControl.OnDrawCaptionImageListener,
        PlayerControl.OnDrawCaptionStringListener,
        PlayerControl.OnTooLateListener,
        SurfaceHolder.Callback,
        PlayerControl.OnMediaInfoListener, 
        PlayerControl.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener,
        SmartPauseManager.SmartPauseListener {

	private static final Logger logger = LoggerFactory.getLogger(VideoPlayerFragment.class);

    public static final int RESUMEPLAY_DIALOG_REQUEST_CODE = 3;
    
    /**
     * Preference key passed to parent.showDoNotShowAgainDialog in onError, so the user's "do not
     * show again" choice for the network-error dialog is stored under this name.
     */
    public static final String SKIP_VIDEO_NETWORK_ERROR_DIALOG_PREFERENCES_KEY = "com.bridatix.asp.ui.VideoPlayerFragment.VIDEO_NETWORK_ERROR";    

    // Mini mode window geometry; recomputed from dp values in initUI()
    private static int MINIMODE_WINDOW_POS_Y = 84;
    private static int MINIMODE_SCREEN_WIDTH = 750;
    private static int MINIMODE_SCREEN_HEIGHT = 412;
    private static int MINIMODE_RIGHT_MARGIN = 9;

	public static final int ReturnPlayActivity = 34500;

	/**
	 * Last caption HTML received from the player; null makes showCaption hide the caption web
	 * view.
	 */
	private String mCaption;
	private ImageView mCaptionImageView;
	private WebView mCaptionStringView;
	private ImageWorkerView mCover;
	private Player mPlayer;
	/**
	 * Current stream location. Set by initContent, rebuilt by prepForPlayback for generated remote
	 * URIs, and compared in load to decide between resuming the existing player and creating a new
	 * one.
	 */
	private String mPath = null;
	private String mTitle = null;
	private String mPathCaption = null;
    private String mPathCaptionIndex = null;
    /**
     * Set in initContent when the display name ends with UNSUPPORTED_FILE_TYPE; doPlay then shows
     * an error dialog instead of loading.
     */
    private boolean isUnsupportedFileType = false;
    /**
     * True from onPrepared until shutdownPlayer or a new load. pauseInner defers a pause while it
     * is false, and the seek-bar poller only reads the position while it is true.
     */
    private boolean mPlayerPrepared = false;
    /**
     * Saved playing state restored in onActivityCreated. onPageSelected refuses to auto-start when
     * it is false, then resets it to null, so it affects a single selection.
     */
    private Boolean mLastStatusIsPlaying = null;
    /**
     * Display size in pixels, read in initUI and refreshed in onConfigurationChanged;
     * setScreenSize fits the video into it.
     */
    private int mLayoutWidth;
    private int mLayoutHeight;
    /**
     * Duration in ms, first from the row's duration column in initContent, then from the player in
     * onPrepared. A value of 0 skips the initial seek-bar update and the bookmark seek.
     */
    private int mDuration = 0;

	/**
	 * Null until a row has an orientation value; onVideoSizeChanged only replaces the stored size
	 * while this is null or when the pixel count differs.
	 */
	private Integer mVideoOrientation;
	/**
	 * Device the current item plays from, set at the end of initContent; a non-null device that is
	 * not present blocks doPlay and resume.
	 */
	private IDevice mDevice;
	
	/**
	 * True between BUFFERING_START and BUFFERING_END in onMediaInfo; the poller keeps the loading
	 * indicator up while it is set.
	 */
	private boolean mBuffering;
	/**
	 * A pause requested before preparation finished; onMediaInfo applies it at BUFFERING_END and
	 * shutdownPlayer clears it.
	 */
	private boolean mPendingPause;

	
	/**
	 * Last value applied for remote devices; setNavigationButtonEnabled leaves it unchanged for
	 * local playback.
	 */
	private boolean mEnableNavigation = true;
	/**
	 * Raw caption_uri value from the row; updateCaptionLayout does nothing while it is empty.
	 */
	private String mIsCaption;
	
	/**
	 * Set by preStartSendIntent when mirroring is active and a Bluetooth headset is connected;
	 * onPrepared then pauses right after starting and clears it.
	 */
	private boolean isBluetoothAndMirroring = false;
	
	/**
	 * Offset in seconds held as a decimal string, for example "1.5"; captionRateValue turns it
	 * into a seekbar position and setCaptionSync into milliseconds.
	 */
	private String mCaptionSyncRate = "0";			// default seekbar position value: '0'
	
	/**
	 * True only when initContent took the generated-URI branch; prepForPlayback regenerates mPath
	 * only in that case.
	 */
	private boolean mIsAspDevice;

	/**
	 * One poller per fragment, started in updateAfterPageSelected and stopped on page unselect and
	 * destroy.
	 */
	private final SeekBarUpdater mSeekBarUpdater = new SeekBarUpdater();

	@Override
	public int getPosition() {
		// Returns 0 while no player exists, for example before load or after shutdownPlayer.
		return mPlayer != null ? mPlayer.getPosition() : 0;
	}

    @Override
    public void aspLog(String msg) {
        // Logs only when the configured level is DEBUG or more verbose.
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, msg);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Reads the caption offset passed in milliseconds and keeps it as seconds: an extra of
		// 1500 becomes "1.5", and no extra becomes "0.0".
		mCaptionSyncRate = String.valueOf(getActivity().getIntent().getIntExtra("com.lorsavel.asp.player.miniplay.Vintent.captionSync", 0) / 1000.0);
        // The manager reports back through onSmartPauseNeedToPause and onSmartPauseNeedToPlay; it
        // is created here so pause() and shutdownPlayer can stop it later.
        smartPauseManager = SmartPauseManager.createInstance();
        smartPauseManager.setListener(this);
        setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.video_player, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Most methods below dereference parent, so it is set before initUI and before any page
		// selection reaches this fragment.
		parent = (PlayerActivity) getActivity();
		if (savedInstanceState != null) {
			// Restored before initUI; mLastStatusIsPlaying carries the saved state into the next
			// onPageSelected decision.
			mPlayerPrepared = savedInstanceState.getBoolean("playing_state");
			mLastStatusIsPlaying = new Boolean(mPlayerPrepared);
			mCaptionSyncRate = savedInstanceState.getString("CaptionSync", "0");
			mVideoMode = savedInstanceState.getInt(SAVE_STATE_VIDEO_MODE);
		}
		initUI();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.option_caption);

		// The caption option is only made visible when UiUtils reports caption sync applies to the
		// current row; this method never hides it.
		if(true == UiUtils.captionSyncVisible(parent.getContentAdapter(), mCurrentIndex)) {
			item.setVisible(true);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stays -1 while mediaInfo has not been built, which never matches a stored resume id.
		int sourceId = -1;
		IDataModel dm = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
        boolean localResumeVideo = false;

        int videoToResumeId = dm.getUIContext().mLocalContentToResumeId;
        int resumePosition = dm.getUIContext().mLocalContentToResumePosition;

		if(mediaInfo != null) {
            sourceId = mediaInfo.sourceId;
		}

        // A resume entry in the DataModel UI context for this same source with a positive position
        // means shutdownPlayer stopped it mid-play, so the page selection logic is rerun to
        // restart it.
        if (videoToResumeId != -1 && videoToResumeId == sourceId && resumePosition > 0) {
            localResumeVideo = true;
        }

		if (isPageSelected() && LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d(TAG, "onResume: " + mCurrentIndex + ", sourceId: " + sourceId
                + (localResumeVideo ? ", +RESUME: " + videoToResumeId : ""));
		}
		if (localResumeVideo) {
	        // Null arguments rerun the selection path, whose onPageSelected consumes the resume
	        // entry and forces playback.
	        onPageSelected(null, null);
		}
	}

	private void initUI() {

		getActivity().getWindow().setFormat(PixelFormat.TRANSPARENT);

        Point p = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(p);
		mLayoutWidth = p.x;
		mLayoutHeight = p.y;
		if (LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d(TAG, "initUI: " + mCurrentIndex + ", w:" + mLayoutWidth + " h:" + mLayoutHeight);
		}

		// Mini-mode window geometry in pixels for the current density, read by
		// handleVideoAppInAppButton; 250 by 140.6 dp is about a 16:9 window.
		MINIMODE_WINDOW_POS_Y = UiUtils.convertDptoPixel(28);
		MINIMODE_SCREEN_WIDTH = UiUtils.convertDptoPixel(250);
		MINIMODE_SCREEN_HEIGHT = UiUtils.convertDptoPixel((float) 140.6);
		MINIMODE_RIGHT_MARGIN = UiUtils.convertDptoPixel(3);

		SurfaceView surface = (SurfaceView) findViewById(R.id.SurfaceView);
		SurfaceHolder holder = surface.getHolder();
		// Registering this fragment as the holder callback is what lets surfaceCreated trigger
		// load and surfaceDestroyed shut the player down.
		holder.setSizeFromLayout();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// The same listener goes on the surface, its parent and both caption views, so a tap
		// anywhere on the video toggles the controls.
		surface.setOnTouchListener(mTouchListener);
		View parent = (View) surface.getParent();
		parent.setOnTouchListener(mTouchListener);

		showControls();

		mCaptionImageView = (ImageView) findViewById(R.id.caption_image);
		// Transparent backgrounds let both caption layers overlay the video.
		mCaptionImageView.setBackgroundDrawable(new ColorDrawable(0));
		mCaptionImageView.setOnTouchListener(mTouchListener);

		mCaptionStringView = (WebView) findViewById(R.id.captionString);
		mCaptionStringView.setBackgroundColor(0);
		mCaptionStringView.setFocusable(false);
		mCaptionStringView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mCaptionStringView.setOnTouchListener(mTouchListener);
		
        mCover = (ImageWorkerView) findViewById(R.id.album_cover);
	}

	/**
	 * Shows the resume dialog only when the bookmark lies strictly inside the video, it was not
	 * already answered for this selection and a source id is known; returns true when the dialog
	 * is shown so handlePlayButton stops there. Example: a bookmark of 30,000 in a 600,000 ms
	 * video prompts, while 0 or 600,000 plays directly.
	 */
	private boolean promptForResume() {
        final Context context = getActivity();
        int sid = -1;
        if (mediaInfo != null) {
            sid = mediaInfo.sourceId;
        }
        if (LOG_LEVEL.canLog(Log.VERBOSE)) {
            Log.v(TAG, "promptForResume: sid: " + sid + ", book: " + mResumePosition + ", dur: " + mDuration + ", prompted: " + mPromptedResume);
        }
		if(mResumePosition > 0 && mResumePosition < mDuration && !mPromptedResume && sid >= 0) {
			if(context != null) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
				final View layout = View.inflate(getActivity(), R.layout.custom_alert_dialog_basic, null);
	
				TextView title = (TextView) layout.findViewById(R.id.title);
				TextView messageView = (TextView) layout.findViewById(R.id.message);

				Button cancelButton = (Button) layout.findViewById(R.id.cancel_button);
				cancelButton.setText(R.string.start_video_over);
		
				Button okButton = (Button) layout.findViewById(R.id.ok_button);
				okButton.setText(R.string.common_popup_confirm);
            
				title.setText(R.string.common_popup_notification);
				messageView.setText(getString(R.string.resume_playing));
		
				builder1.setView(layout);
                // Copied to a final local so the click listener can use it both as the update
                // token and as the row id.
                final int i = sid;
                cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						mPromptedResume = true;

				        // Start over: playback begins only in onUpdateComplete, after the bookmark
				        // column is written back as 0. The in-memory position and seek bar are
				        // reset first so onPrepared does not seek.
				        AsyncQueryHandler updateHandler = new AsyncQueryHandler(context.getContentResolver()) {
				            @Override
				            protected void onUpdateComplete(int token, Object cookie, int result) {
				            	doPlay();
				            }
				        };
						mResumePosition = 0;
						setSeekBarPosition(mResumePosition, mDuration);
						
				        ContentValues values = new ContentValues();
				        values.put("bookmark", 0);
				        updateHandler.startUpdate(i, null, ASPMediaStore.Video.Media.getEntryUri(i), values, null, null);
					}
				});
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Resume keeps mResumePosition, so onPrepared seeks to the bookmark once
						// the player is ready.
						mDialog.dismiss();
						mPromptedResume = true;
						doPlay();
					}
				});
				mDialog = builder1.create();
				mDialog.show();
				return true;
			}
		}
		return false;
	}

	private void doPlay() {
        doPlay(true);
    }

    /**
     * Returns early, when the check is wanted, if UiUtils.tryActivePhoneCallToast reports an
     * active call; then refuses offline devices and unsupported files with a dialog. Otherwise it
     * refreshes the path and posts loadCheck to a new Handler, so the load runs in a later message
     * on this thread after the current event finishes.
     */
    private void doPlay(boolean doPhoneStateCheck) {
	    if (LOG_LEVEL.canLog(Log.DEBUG)) {
	        Log.d(TAG, "doPlay: " + mPath);
	    }
        if (doPhoneStateCheck && UiUtils.tryActivePhoneCallToast(parent, true)) {
            return;
        }
        if((mDevice != null) && !mDevice.isPresence()) {
        	DialogUtils.showDialog(parent, R.string.home_noti_check_connection);
        } else if (isUnsupportedFileType){
        	DialogUtils.showDialog(parent, R.string.unable_to_play_due_to_unsupported_file_type);
        }else {
            prepForPlayback();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    loadCheck(mPath);
                }
            });
            // Analytics are logged when the attempt is posted, before loadCheck or load can still
            // fail.
            logAnalyticsDataForPlayVideo(AnalyticsLogger.AnalyticsCategory.PLAY_CONTENTS);
        }
	}

    private void prepForPlayback() {
        if(parent != null) {
            Intent intent = new Intent("android.media.IMediaPlayer.videoexist");
            parent.sendBroadcast(intent);
        }

		// Remote URIs are rebuilt on each play so the locality and optimization settings read by
		// getQueryStrings are current; a duplicate-device item reuses the remoteUri saved by
		// initContent.
		if (mIsAspDevice) {
		    if (needToPlayContentFromOtherDevice) {
	             mPath = generateRemoteUriForPlayFromOtherDevice(mDevice, remoteUri);
		    } else {
	             mPath = generateRemoteUri();
		    }
		}

        final AudioPlayer audio = ServiceLocator.get(AudioPlayer.class);
        // A playing audio player is paused so it does not continue under the video.
        if (audio.isPlaying()) {
            audio.pause();
        }
    }

	/**
	 * Shows the "playback may not be smooth" dialog at most once per selection
	 * (mPromptedDegraded), only when initContent marked the item degraded and the user has not
	 * opted out; otherwise it loads directly. Cancel only dismisses, so playback does not start.
	 */
	private void loadCheck(final String path) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				SharedPreferences sharedPreferences = activity.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
    
				// Opt-out flag, written by the OK button below from the checkbox state.
				final boolean degradedOption = sharedPreferences.getBoolean("DoNotShowAgainVideoDegradedDialog", false);
            	if(!mPromptedDegraded && mDegraded && !degradedOption) {
            		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    
    				View layout = getActivity().getLayoutInflater().inflate(R.layout.do_not_show_again_dialog, null, false);
    
    				builder.setView(layout);
    				TextView title = (TextView) layout.findViewById(R.id.title);
    				TextView dialogText = (TextView) layout.findViewById(R.id.do_not_show_textview_id);
    				title.setText(R.string.common_popup_notification);
    				dialogText.setText(getResources().getString(R.string.noti_playback_not_smooth));
    				mDialog = builder.create();
    				final CheckBox cb = (CheckBox) layout.findViewById(R.id.do_not_show_checkbox_id);
    				cb.setSelected(false);
    				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    					@Override
    					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    						aspLog("onCheckedChanged: isChecked:" + isChecked);
    
    					}
    				});

    				Button okButton = (Button)layout.findViewById(R.id.ok_button);
    				okButton.setText(R.string.common_popup_confirm);
    				okButton.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						aspLog("noti_dialog::onClick: ok selected. view: " + getView());
    						mDialog.dismiss();
    
    						// The preference is written through the application context to the
    						// same asp_pref_15 file read above.
    						Context ctx = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").getApplicationContext();
    						SharedPreferences sharedPreferences =
    						        ctx.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
    
    						if (sharedPreferences != null) {
    							SharedPreferences.Editor prefEditor = sharedPreferences.edit();
    							prefEditor.putBoolean("DoNotShowAgainVideoDegradedDialog", cb.isChecked());
    							prefEditor.commit();
    						}
    
    						// Marked as prompted before loading so the dialog does not reappear
    						// for this selection.
    						mPromptedDegraded = true;
    						load(path);
    					}
    				});

    				Button cancelButton = (Button)layout.findViewById(R.id.cancel_button);
    				cancelButton.setText(R.string.common_popup_cancel);
    				cancelButton.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						mDialog.dismiss();
    					}
    				});
    
    				UiUtils.addClickListener(cb);
    				mDialog.show(); 
    			}else {
				        load(path);
					}
    	}
	}
	
	/**
	 * A null path only shows an error. Otherwise the surface replaces the cover and, for remote
	 * items, a loading state with navigation disabled stays until onPrepared or buffering end
	 * re-enables it.
	 */
	private void load(String path) {
		if(path == null) {
			DialogUtils.showDialog(parent, R.string.error_play_video_error_occurred);
		} else {
		    hideCover();
		    setPlayButton(true);
		    if(parent != null) {
        		parent.setVideoPlaying(true);
			
        		if(mIsRemote) {
        			showLoading(true, null);
					hideControls();
        
        			setNavigationButtonEnabled(false);
        		}
		    }

            try {
            	// Same path with a live player: it resumes only if prepared and not already
            	// playing. This is the route resume() takes after a pause, and it requests audio
            	// focus again because onPrepared will not run.
            	if (path != null && (path.equals(mPath)) && mPlayer != null) {
            		if(!mPlayer.isPlaying() && mPlayerPrepared) {
            			aspLog("::load: index: " + mCurrentIndex + ", resuming " + path);
            			doPlayInner();
            			AudioManager audio = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            			audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            		} else {
            			aspLog("::load: index: " + mCurrentIndex + ", nothing to do!"
            				+ " prepared: " + mPlayerPrepared);
            		}
            	} else {
            		// mPath is stored even without a surface, so surfaceCreated can later call
            		// load(mPath) and reach the creation branch.
            		mPath = path;
            		if (mSurfaceHolder == null) {
            			if (LOG_LEVEL.value() <= Log.DEBUG) {
            				Log.d(TAG, "::load: Surface was not created yet. Returning."+hashCode());
            			}
            		} else {
            			if (LOG_LEVEL.value() <= Log.DEBUG) {
            				Log.d(TAG, "::load: Creating player"+hashCode());
            			}
            			// Creation sequence: mirroring broadcasts first, mPlayerPrepared cleared
            			// before the new player exists, display and render flag set before
            			// setDataSource opens the stream; onPrepared later starts playback.
            			preStartSendIntent();
            			mPlayerPrepared = false;
            			mPlayer = new Player();
            			mPlayer.init(this);
            			SurfaceView surface = (SurfaceView) findViewById(R.id.SurfaceView);
            			surface.setKeepScreenOn(true);
            			mPlayer.setDisplay(surface.getHolder());
            			mPlayer.setVideoRender(true);
            			setDataSource(path);
            			setCaptionSyncUI();
            		}
            	}
            } catch(Exception e ) {
            	Log.e(TAG, "::load: error: " + e.getMessage(), e);
            	if (LOG_LEVEL.value() <= Log.DEBUG) {
            		Log.d(TAG, "::load: Shutting down player because of an exception - fragment "+hashCode());
            	}
            	shutdownPlayer();
            	showLoading(false, null);
            	setPlayButton(false);
            	setNavigationButtonEnabled(true);
            	DialogUtils.showDialog(parent, R.string.error_play_video_error_occurred);
            }
		}
	}
	
	/**
	 * Starts playback; the Runnable given to play starts smart pause (only when parent reports no
	 * HDMI connection) and phone-call monitoring, keeps the screen on and reapplies the caption
	 * offset.
	 */
	private void doPlayInner() {
	    mPlayer.play(new Runnable() {
            @Override
            public void run() {
                if (parent.isConnectedHdmi() == false) {
                    smartPauseManager.start();
                }
                phoneCallPauseListener.start();
                SurfaceView surface = (SurfaceView) findViewById(R.id.SurfaceView);
                if (surface != null) {
                    surface.setKeepScreenOn(true);
                }
                setCaptionSync();
            }
        }, Boolean.valueOf(true));
	}

	
	/**
	 * Wires the activity's caption-sync panel to this fragment each time a player is created: the
	 * panel's first child drags it, the seekbar maps to seconds, plus and minus step it by one,
	 * and holding them jumps faster through captionSyncControlHeld. Every seekbar change returns
	 * through onProgressChanged, which updates mCaptionSyncRate and calls setCaptionSync.
	 */
	private void setCaptionSyncUI() {
		final TouchEventUtil tu = new TouchEventUtil(getActivity(), parent.getCaptionSyncLayout());
		
		parent.getCaptionSyncLayout().getChildAt(0).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				tu.touchMovingProcess(event);
				// Returning false lets the touch continue to other handlers after the drag handler
				// sees it.
				return false;
			}
		});
		
		// Shows the current offset on the panel before the listeners below are attached.
		setCaptionSync();
		parent.getCaptionSyncSeekbar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
			    // Each change, whether dragged, stepped or held, recomputes the offset text from
			    // the position and applies it.
			    mCaptionSyncRate = captionRateText(progress, seekbar.getMax());
	            setCaptionSync();
			}
		});
		
		parent.getCaptionSyncPlus().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int currentPosition = parent.getCaptionSyncSeekbar().getProgress();
				// One step is half a second (see captionRateText); SeekBar clamps values outside
				// 0..max.
				parent.getCaptionSyncSeekbar().setProgress(currentPosition + 1);
			}
		});
		
		parent.getCaptionSyncPlus().setOnTouchListener(new RepeatingOnTouchListener(new RepeatingOnTouchListener.RepeatingOnTouchCallbacks() {

            @Override
            public void onTap() {
            }

            @Override
            public void onHold(RepeatingOnTouchListener.HoldEventType holdType, int repeatCount) {
                captionSyncControlHeld(true, holdType, repeatCount);
            }
        }));
		
		parent.getCaptionSyncMinus().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int currentPosition = parent.getCaptionSyncSeekbar().getProgress();
				parent.getCaptionSyncSeekbar().setProgress(currentPosition - 1);
				
			}
		});
		
		parent.getCaptionSyncMinus().setOnTouchListener(new RepeatingOnTouchListener(new RepeatingOnTouchListener.RepeatingOnTouchCallbacks() {

            @Override
            public void onTap() {
            } 

            @Override
            public void onHold(RepeatingOnTouchListener.HoldEventType holdType, int repeatCount) {
                captionSyncControlHeld(false, holdType, repeatCount);
            }
        }));
		
		// Top margin of the caption sync panel depends on the orientation.
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)parent.getCaptionSyncLayout().getLayoutParams();
		param.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			param.topMargin = UiUtils.convertDptoPixel(64, getActivity());
			parent.getCaptionSyncLayout().setLayoutParams(param);
		} else {
			param.topMargin = UiUtils.convertDptoPixel(48, getActivity());
			parent.getCaptionSyncLayout().setLayoutParams(param);
		}
	}
    
    /**
     * Updates the label and seekbar from mCaptionSyncRate, then, when a player exists, clears the
     * shown caption and sends the offset in milliseconds with its sign inverted. Example: "1.5"
     * gives CapSync 1500 and SetCapSync(-1500).
     */
    private void setCaptionSync() {
        if (parent.getCaptionSyncRate() != null) {
            parent.getCaptionSyncRate().setText(mCaptionSyncRate);
            parent.getCaptionSyncSeekbar().setProgress(captionRateValue(mCaptionSyncRate));
        }
        if (mPlayer != null) {
            int CapSync = (int) (Float.parseFloat(mCaptionSyncRate)*1000);
            // The empty caption goes through showCaption, which replaces everything before its
            // closing style tag with captionStyle, so only a blank line shows until the player
            // sends the next caption.
            onDrawCaption(null, ""
                        + "<STYLE TYPE=\"text/css\"> <!-- "
                        + "P { margin-left:2pt; margin-right:2pt; margin-bottom:1pt; "
                        + "margin-top:1pt; font-size:%dpt; text-align:center;"
                        + "font-family:serif; font-weight:bold; color:#%06x; "
                        + "-webkit-text-stroke-color: #%06x; "
                        + "-webkit-text-stroke-width: %1.1fpt;}"
                        + "--></STYLE>"
                        + "<table width='100%%' height='100%%' border='0' cellspacing='0' cellpadding='0'>" 
                        + "<tr><td valign='bottom'><P Class=KRCC>\r\n" 
                        + "<br/>\r\n" 
                        + "</td></tr></table>");
            mPlayer.mPlayerControl.SetCapSync(-CapSync);
        }
    }
	
    /**
     * Maps a seekbar position to seconds centred on the middle, two steps per second. Example with
     * max 20: position 14 gives (14 − 10) / 2 = "2.0", and position 7 gives "-1.5".
     */
    private String captionRateText(int position, int max) {
        int center = max / 2;
        float clientRate = position - center;
        return String.valueOf(clientRate / 2);
    }
    
    
    /**
     * Inverse of captionRateText. Example with max 20: "2.0" gives 10 + 4 = 14; the int cast
     * truncates, so "1.234" gives 12.
     */
    private int captionRateValue(String captionSyncRate) {
        float val = Float.valueOf(captionSyncRate);
        int center = parent.getCaptionSyncSeekbar().getMax() / 2;
        return (int)(center + (val * 2));
    }
    
    /**
     * Accelerating hold for the caption-sync buttons: the rate entry advances every two repeats
     * and sticks at the last one, each repeat moves 10 × rate / 4 positions in integer arithmetic,
     * and the result is clamped to 0..max. Example: a rate of 8 moves 20 positions, which is 10
     * seconds.
     */
    private void captionSyncControlHeld(boolean isFastForward, RepeatingOnTouchListener.HoldEventType holdType, int repeatCount) {
        int index = repeatCount / 2;
        if (index >= VIDEO_ACCELERATION_RATE.length) {
            index = VIDEO_ACCELERATION_RATE.length - 1;
        }
        int rate = VIDEO_ACCELERATION_RATE[index];
        int jumpMs = (isFastForward ? 10 : -10) * rate / 4;
        int currentPosition = parent.getCaptionSyncSeekbar().getProgress();
        int newPosition = currentPosition + jumpMs;
        
        if (LOG_LEVEL.canLog(Log.VERBOSE)) {
            Log.v(TAG, "CaptionSync " + (isFastForward ? "FFW" : "RWD") + ", " + holdType + ", pos: " + currentPosition + " + " + jumpMs + ", " + rate + "x, #" + repeatCount + ", ms: ");
        }
        if (newPosition > parent.getCaptionSyncSeekbar().getMax()) {
            newPosition = parent.getCaptionSyncSeekbar().getMax();
        } else if (newPosition < 0) {
            newPosition = 0;
        }
        parent.getCaptionSyncSeekbar().setProgress(newPosition);

    }
    
	/**
	 * Runs before each new player is created and only while mirroring is connected: it notes the
	 * Bluetooth-headset case for onPrepared and sends the two broadcasts below, which
	 * endSendIntent later answers.
	 */
	public void preStartSendIntent() {
		if (PlayerActivity.isMirroringConnected()) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::preStartSendIntent: sending itent android.intent.action.WIFI_DISPLAY_TCP_TRANSPORT");
            }

            if (parent.isBluetoothHeadsetConnected()) {
            	isBluetoothAndMirroring = true;
            }
            
            Intent allshare_TCP_start = new Intent("android.intent.action.WIFI_DISPLAY_TCP_TRANSPORT");
            parent.sendBroadcast(allshare_TCP_start);

            Intent presentationFocusChangedIntent = new Intent("com.sec.android.app.PRESENTATION_FOCUS_CHANGED");
            presentationFocusChangedIntent.putExtra(PRESENTATION_FOCUS_CHANGED_KEY_APP_NAME, "Samsung Link");
            parent.sendBroadcast(presentationFocusChangedIntent);
        }
    }

    /**
     * Called from shutdownPlayer; sends the counterpart of the transport broadcast in
     * preStartSendIntent, again only while mirroring is connected.
     */
    public void endSendIntent() {
        if (PlayerActivity.isMirroringConnected()) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::endSendIntent: sending itent android.intent.action.WIFI_DISPLAY_UDP_TRANSPORT");
            }
            Intent allshare_TCP_end = new Intent("android.intent.action.WIFI_DISPLAY_UDP_TRANSPORT");
            parent.sendBroadcast(allshare_TCP_end);
        }
    }

	/**
	 * Does nothing without a player, so stop, onStop, onDestroy, surfaceDestroyed, page unselect
	 * and error paths can all call it.
	 */
	private void shutdownPlayer() {

        if (LOG_LEVEL.value() <= Log.DEBUG && isPageSelected()) {
            Log.d(TAG, "shutdownPlayer: shutting down player - fragment "+hashCode());
        }
		if (mPlayer != null) {
		    if(parent != null)
		        parent.setVideoPlaying(false);
		    
			// Only a playing video records a resume entry in the DataModel UI context; onResume
			// and onPageSelected read it to restart this source at that position.
			if(isPlaying()) {
                ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumeId = mediaInfo.sourceId;
                ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumePosition = mPlayer.getPosition();
				// bookmark info should be updated when paused or playing.
				mResumePosition = mPlayer.getPosition();
			}
			mPlayerPrepared = false;
			mPendingPause = false;
			// The poller's background thread reads position under the same lock and checks mPlayer
			// == player, so nulling mPlayer here stops it from querying a released player.
			synchronized (mPlayerLock) {
				mPlayer.setVideoRender(false);
				mPlayer.stop();
				mPlayer.close();
				mPlayer.release();
				mPlayer = null;
			}

			// Mirrors doPlayInner, which only starts smart pause when parent reports no HDMI
			// connection.
			if (parent.isConnectedHdmi() == false) {
			    smartPauseManager.stop();
			}
			phoneCallPauseListener.stop();
			endSendIntent();
		}
	}

    private void setDataSource(final String path) throws IOException
    {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "::setDataSource USE_NTS_PROXY: false");
            Log.d(TAG, "::setDataSource path: " + path);
        }
        // Resetting to 0 makes the poller show the buffering percentage until the player reports
        // 100 or onPrepared sets it.
        mInitialBufferingPercent = 0;
        mBuffering = false;
        // The open step is a Runnable so it can run now or after network traversal is initialized;
        // it rechecks mPlayer because the player may be shut down in between.
        final Runnable afterAction = new Runnable() {
            @Override
            public void run() {
                NetworkTraversal nts = NetworkTraversal.getInstance();
                if (mPlayer != null) {
                    mPlayer.open(path, false, true, nts.getNtsGroupId(), "NTS_APP_ID_PLACEHOLDER");
                    mInitialBufferingPercent = mPlayer.GetBufferingPercent();
                }
            }
        };
    	
        // ntcl paths, produced by generateRemoteUri for devices off the local network, need
        // InitSCS first; it runs on its own thread and posts this Runnable back only when
        // initialization succeeds.
        if (path.startsWith("ntcl")) {
            InitSCS(afterAction);
        } else {
            afterAction.run();
        }
    }

	/**
	 * Switches from the cover image to the video surface and its caption layers; setVisible
	 * ignores views that are not found.
	 */
	private void hideCover() {
		setVisible(R.id.SurfaceView, View.VISIBLE);
		setVisible(R.id.captionString, View.VISIBLE);
		setVisible(R.id.caption_image, View.VISIBLE);
		setVisible(R.id.album_cover, View.GONE);
	}

	private void showCover() {
		setVisible(R.id.album_cover, View.VISIBLE);
		setVisible(R.id.captionString, View.GONE);
		setVisible(R.id.caption_image, View.GONE);
		setVisible(R.id.SurfaceView, View.GONE);
	}

	private void setVisible(int rid, int visibility) {
		View view = findViewById(rid);
		if(view != null)
			view.setVisibility(visibility);
	}

	@Override
	public void pause() {
        // stop checking for phone call activity until resumed.
        if (smartPauseManager != null) {
            // Both automatic sources are stopped before pausing, so neither smart pause nor the
            // end of a call can resume a user pause.
            smartPauseManager.stop();
        }
        if (phoneCallPauseListener != null) {
            phoneCallPauseListener.stop();
        }
        pauseInner();
	}
	
	public void pauseInner() {
		// Before onPrepared the pause is only recorded; onMediaInfo applies it when buffering
		// ends.
		if (!mPlayerPrepared) {
            if (LOG_LEVEL.canLog(Log.DEBUG)) {
                Log.d(TAG, "pauseInner:: Video isn't prepared yet. so, Request pause after buffering is finished.");
            }
			mPendingPause = true;
		} else if(mPlayer != null) {
		    if(parent != null)
		        parent.setVideoPlaying(false);
		    
		    // Once the player pauses, the callback reads the position, passes it to
		    // saveVideoBookmark and refreshes the controls.
		    mPlayer.pause(new Runnable() {
		        @Override
		        public void run() {
		            if (mPlayer != null) {
		                mResumePosition = mPlayer.getPosition();
		                saveVideoBookmark(mResumePosition, mDuration);
                        pauseInnerUpdate();
		            }
		        }
		    }, Boolean.valueOf(true));
		} else {
		    pauseInnerUpdate();
		}
	}
	
	/**
	 * Sets the play button from the player's actual state, shows the controls and releases the
	 * keep-screen-on flag.
	 */
	private void pauseInnerUpdate() {
	    if (mPlayer != null) {
            if(mPlayer.isPlaying()) {
                setPlayButton(true);
            } else {
                setPlayButton(false);
            }
        }		    
        showControls();
        SurfaceView surface = (SurfaceView) findViewById(R.id.SurfaceView);
        surface.setKeepScreenOn(false);
	}

	@Override
	public void resume() {
	    resume(true);
	}

	/**
	 * Restarts through doPlay only when the player is paused or the activity paused for a popup;
	 * load then resumes the existing player for the same path or creates a new one. An offline
	 * device leaves everything unchanged.
	 */
	public void resume(boolean doPhoneStateCheck) {

        boolean pausedForPopup = false;
        if ((parent != null) && parent.isPausedForPopup()) {
            pausedForPopup = true;
        }

        boolean playerPaused = false;
		if ((mPlayer != null) && mPlayer.isPausing()) {
		    playerPaused = true;
		} 
		if (LOG_LEVEL.canLog(Log.DEBUG)) {
			Log.d(TAG, "resume: isPausing: " + playerPaused + " isPausedForPopup: " + pausedForPopup);
		}
		if((mDevice != null) && !mDevice.isPresence()) {
			Log.d(TAG, "resume: device is offline. so, nothing to do.");
		} else {
            if (playerPaused || pausedForPopup) {
                doPlay(doPhoneStateCheck);
		    }
            SurfaceView surface = (SurfaceView) findViewById(R.id.SurfaceView);
            if (surface != null) {
                surface.setKeepScreenOn(true);
            }
		}
	}

    @Override
    public boolean isPlaying() {
        return mPlayer != null ? mPlayer.isPlaying() : false;
    }

    @Override
    public boolean isPaused() {
        return mPlayer != null ? mPlayer.isPausing() : false;
    }

	@Override
	public void stop() {
		shutdownPlayer();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A playing video is bookmarked and paused before saving; "playing_state" later feeds
		// mPlayerPrepared and the auto-start gate in onActivityCreated.
		boolean playing = false;
		if(mPlayer != null) {
		    playing = mPlayer.isPlaying();
            if (playing) {
                saveVideoBookmark(mPlayer.getPosition(), mDuration);
                pause();
            }
		}
		outState.putBoolean("playing_state", playing);
		outState.putString("CaptionSync", mCaptionSyncRate);
		outState.putInt(SAVE_STATE_VIDEO_MODE, mVideoMode);

		super.onSaveInstanceState(outState);
	}

    /**
     * Acts only once the fragment is started. The activity's force-start and degraded-prompt
     * suppression flags are read once and reset. A resume entry matching this row's source sets
     * the position, is cleared and forces playback, which is still blocked by an active call or a
     * saved non-playing state.
     */
    @Override
    public void onPageSelected(PlayerActivity.PlayerInterface previousSelected, PlayerActivity.PlayerInterface.SelectionReason reason) {
		aspLog("######## VIDEO SELECTED ###########; ID: "+mCurrentIndex);
		super.onPageSelected(previousSelected, reason);

		if(isStarted()) {
		    boolean startPlayback = parent.getForceLocalPlayerStart();
		    // only try to force playing once
		    parent.setForceLocalPlayerStart(false);

            mPromptedDegraded = parent.shouldSuppressVideoDegradedPrompt();
		    parent.setSuppressVideoDegradedPrompt(false);

	        // The row at mCurrentIndex supplies only the source id; the full record is re-queried
	        // asynchronously and initContent reads row 0 of that result.
	        Cursor cursor = parent.getContentAdapter();
            if (cursor.moveToPosition(mCurrentIndex)) {
                int columnIndex = cursor.getColumnIndex("_id");
                final int sourceId = cursor.getInt(columnIndex);
                int videoToResumeId = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumeId;
                if (videoToResumeId != -1 && videoToResumeId == sourceId) {
                    mResumePosition = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumePosition;
                    ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumeId = -1;
                    ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumePosition = 0;
                    startPlayback = true;
                }

            	startPlayback = startPlayback && !UiUtils.tryActivePhoneCallToast(parent, true) 
            	        && (mLastStatusIsPlaying == null || true == mLastStatusIsPlaying);
                mLastStatusIsPlaying = null;

            	// When playback starts automatically the resume question counts as answered, so a
            	// later play press does not prompt.
            	mPromptedResume = startPlayback;
                if (LOG_LEVEL.canLog(Log.VERBOSE)) {
                    Log.v(TAG, "::onPageSelectected: " + mCurrentIndex + (startPlayback ? ", +RESUME: " + sourceId + " @" + mResumePosition : ""));
                }
                final boolean startPlaybackParam = startPlayback;

                AsyncQueryHandler asyncQuery = new AsyncQueryHandler(getActivity().getContentResolver()) {
                    @Override
                    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                        initContent(cursor, 0);
                        updateAfterPageSelected(startPlaybackParam);
                        cursor.close();
                    }
                };
                asyncQuery.startQuery(0, null, ASPMediaStore.Video.Media.getEntryUri(sourceId), null, null, null, null);
                // The smart-pause toast appears once per activity, tracked by the activity's flag,
                // and not while HDMI is connected.
                if (!parent.isShowedStartPauseEnabledToast() && 
                        smartPauseManager.isSmartPauseEnabled(getActivity()) && !parent.isConnectedHdmi()) {
                    Toast.makeText(getActivity(), 
                            R.string.smart_pause_enabled_toast_msg, 
                            Toast.LENGTH_SHORT)
                         .show();
                    parent.setShowedStartPauseEnabledToast(true);
                }
		    }
        }
	}
	
	/**
	 * Runs after initContent; resets the controls to the loaded bookmark, starts the poller and
	 * volume bar, and when requested posts doPlay to the view's queue, pausing instead while the
	 * low-battery popup is up.
	 */
	private void updateAfterPageSelected(boolean startPlayback) {
        if (getView() == null) {
            Log.w(TAG, "updateAfterPageSelected: getView() is NULL!");
            return;
        }
	    Log.v(TAG, "updateAfterPageSelected: " + mCurrentIndex + (startPlayback ? ", +RESUME @" + mResumePosition : ""));
		setPlayButton(false);
        setSeekBarPosition(mResumePosition, mDuration);
        mSeekBarUpdater.start();
	        
        setVolumeBarMax();
        parent.setVolumeBarCurrent(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	        
        if(startPlayback) {
        	getView().post(new Runnable() {
					@Override
					public void run() {
					    if (parent != null && parent.isLowBatteryPopupRunning()) {
					        Log.d(TAG, "Low Battery popup occurs...So video was not played.");
					        pause();
					    } else {
					        doPlay();
					    }
					}
				});
        }
    }
    
	/**
	 * Cancels a pending retry, resets the prompt flags, shuts down the player and poller, returns
	 * controls to idle and clears the resume entry so it cannot apply to another page; pending
	 * message 0 (hide controls) is removed too.
	 */
	@Override
	public void onPageUnselected() {
		aspLog("######## VIDEO UNSELECTED ###########; ID: "+mCurrentIndex);
		super.onPageUnselected();

		if(isStarted()) {
			mHandler.removeCallbacks(myRunnable);
			mRetryCount = 0;
			mPromptedResume = false;
            mPromptedDegraded = false;

			shutdownPlayer();

            mSeekBarUpdater.stop();
            
			setPlayButton(false);
			needToPlayContentFromOtherDevice = false;

			showLoading(false, null);
            setNavigationButtonEnabled(true);
            
            ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumeId = -1;
            ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getUIContext().mLocalContentToResumePosition = 0;
            
            mHandler.removeMessages(0);
		}

	}

	@Override
	public void onPageOffscreen() {
		super.onPageOffscreen();
		// The cover returns and the current mResumePosition is passed to saveVideoBookmark.
		showCover();
		saveVideoBookmark(mResumePosition, mDuration);
	}

	@Override
	protected void onTrackChanged() {
	}

	@Override
	protected void onDeviceStateChanged(String deviceId, int deviceState) {
	}
	
	@Override
	protected void onRemoteDeviceListChanged() {
		super.onRemoteDeviceListChanged();
	}

	
    /**
     * Reads one media row and prepares playback without starting it: unsupported-type flag, resume
     * position, device and path, caption URIs, media info, duration, video size and cover. Returns
     * early with no view, no row at position, or an unknown device.
     */
    private void initContent(Cursor cursor, int position) {

    	 View main = getView();

         if(main == null) {
			aspLog("Trying to initialize without the UI");
            return;
		}

        boolean isOk = cursor.moveToPosition(position);

        if (!isOk) {
            Log.e(TAG, "initContent: moveToPosition failed: " + position);
            return;
        }
        // Assumed remote until the LOCAL branch below clears it.
        mIsRemote = true;
        int sourceId = CursorUtils.getInt(cursor, "_id");
        int deviceId = CursorUtils.getInt(cursor, "device_id");
        mDeviceId = deviceId;
        
        String mExtension = CursorUtils.getString(cursor, "_display_name");
		// Flagged only when the name ends with UNSUPPORTED_FILE_TYPE, compared lower-case.
		// Example: "clip.DCF" is flagged, while "a.dcf.mp4" contains it but ends in ".mp4" and is
		// not.
		if(StringUtils.isNotEmpty(mExtension) && mExtension.toLowerCase().contains(VideoPlayerFragment.UNSUPPORTED_FILE_TYPE)) {
			int filenameLength = mExtension.length();
			String ext = mExtension.substring(filenameLength - VideoPlayerFragment.UNSUPPORTED_FILE_TYPE.length(), filenameLength).toLowerCase();
			if(VideoPlayerFragment.UNSUPPORTED_FILE_TYPE.equals(ext)) {
				isUnsupportedFileType = true;
			} else {
				isUnsupportedFileType = false;
			}
		} else {
			isUnsupportedFileType = false;
		}
        
        String captionType = CursorUtils.getString(cursor, "caption_type");
        String caption = CursorUtils.getString(cursor, "caption_uri");
        String captionIndex = CursorUtils.getString(cursor, "caption_index_uri");
        mPathCaption = null;
        mPathCaptionIndex = null;
        mDbResumePosition = CursorUtils.getInt(cursor, "bookmark");

        // A start position from the activity wins and is reset to 0 so it applies once; otherwise
        // the stored bookmark is used.
        mResumePosition = parent.getStartPosition();
        if (mResumePosition <= 0) {
            mResumePosition = mDbResumePosition;
        } else {
            parent.setStartPosition(0);
        }

        IDataModel model = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
        IDevice device = model.getDeviceById(deviceId);
        
        if(device == null) {
            Log.e(TAG, "initContent: getDeviceById failed: " + deviceId);
            return;
        }

        // If the device is offline, look for the same content (by dup_id) on a device that is present.
        Cursor resultCursor = null;
        needToPlayContentFromOtherDevice = false;
        // The fallback search runs only when launched from the all-content list or when
        // mPlayerMode is 1. The first row with the same dup_id whose device is present replaces
        // source, device and caption fields; if none is present the offline device is kept and
        // needToPlayContentFromOtherDevice stays false.
        if (!device.isPresence() && (parent.isLaunchFromAllcontentList() || mPlayerMode == 1)) {
            aspLog("initContent: device is offline. so, try to search available device having same content.");

			int dup_id = cursor.getInt(cursor.getColumnIndex("dup_id"));

			String[] projection = null;
			String selection = "dup_id=?";
			String[] selectionArgs = new String[1];
			selectionArgs[0] = dup_id + "";
			ContentResolver cr = getActivity().getContentResolver();
			resultCursor = cr.query(ASPMediaStore.Video.Media.CONTENT_URI, projection, selection, selectionArgs, null);
			
			if (resultCursor != null) {
				resultCursor.moveToFirst();
				final int sourceIdIndex = resultCursor.getColumnIndex("_id");
				final int deviceIdIndex = resultCursor.getColumnIndex("device_id");
				while (true) {
					IDevice d = model.getDeviceById(resultCursor.getInt(deviceIdIndex));
					if (d.isPresence()) {
				        sourceId = resultCursor.getInt(sourceIdIndex);
				        deviceId = resultCursor.getInt(deviceIdIndex);
	                    mDeviceId = deviceId;
				        
				        captionType = CursorUtils.getString(resultCursor, "caption_type");
				        caption = CursorUtils.getString(resultCursor, "caption_uri");
				        captionIndex = CursorUtils.getString(resultCursor, "caption_index_uri");

				        device = d;
	                    needToPlayContentFromOtherDevice = true;
						break;
					}
					if (!resultCursor.moveToNext()) {
						break;
					}
				}
			}
		}
        
	    mIsCaption = caption;
	    
		// Reset before the branches; only the generated-URI branch sets mIsAspDevice, and
		// remoteUri only for a duplicate.
		remoteUri = null;
		mIsAspDevice = false;
        
        // LOCAL plays a file URI from _data (the duplicate's row when one was chosen); WEB_STORAGE
        // takes proxy URIs for video and captions from SlinkMediaStore; any other transport gets a
        // generated stream URI plus caption URIs built with the local peer id.
        if (device.isDeviceTransportType(SlinkDeviceTransportType.LOCAL)) {
			mPath = "file://" + CursorUtils.getString(cursor, "_data");
			if (resultCursor != null && needToPlayContentFromOtherDevice) {
                mPath = "file://" + CursorUtils.getString(resultCursor, "_data");
			}
			mIsRemote = false;
        } else if (device.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
			SlinkMediaStore.Video.Media.VideoUriInfoBatch uris = SlinkMediaStore.Video.Media.getVideoUriInfoBatch(ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").getContentResolver(), sourceId);
			mPath = uris.getHttpProxyUris().getVideoUri().toString();
			if(uris.getHttpProxyUris().getCaptionUri() != null)
				mPathCaption = uris.getHttpProxyUris().getCaptionUri().toString();
            if(uris.getHttpProxyUris().getCaptionIndexUri() != null)
                mPathCaptionIndex = uris.getHttpProxyUris().getCaptionIndexUri().toString();
		} else {
		    mIsAspDevice = true;
		    mPath = generateRemoteUri();
           	String sourceMediaId = CursorUtils.getString(cursor, "source_media_id");
             if (resultCursor != null && needToPlayContentFromOtherDevice) {
                 String dupFullUri = CursorUtils.getString(resultCursor, "full_uri");
                 remoteUri = dupFullUri;
                 mPath = generateRemoteUriForPlayFromOtherDevice(device, remoteUri);
               	 sourceMediaId = CursorUtils.getString(resultCursor, "source_media_id");
             }    
		    // Caption URIs are only built when the row has the matching column value.
		    if(StringUtils.isNotEmpty(caption)) {
		        mPathCaption = generateRemoteCaptionUri(device,
			                                        model.getLocalDevice().getPeerId(),
			                                        caption, sourceMediaId, captionType, false);
		    }
		    
		    if(StringUtils.isNotEmpty(captionIndex)) {
                mPathCaptionIndex = generateRemoteCaptionUri(device,
                        model.getLocalDevice().getPeerId(),
                                            captionIndex, sourceMediaId, captionType, true);
            }
		}
        
        // The duplicate cursor is closed only after all of its columns above have been read.
        if (resultCursor != null) {
            resultCursor.close();
        }

        mTitle = CursorUtils.getString(cursor, UiUtils.getDisplayNameColumnForMediaType(FileColumns.MEDIA_TYPE_VIDEO));
		final String mimeType = CursorUtils.getString(cursor, "mime_type");
		// mediaInfo carries the source id actually played, possibly the duplicate's, but the
		// source media id of the original row.
		mediaInfo = new MediaInfo(sourceId, mimeType, mPath, mTitle);
		mediaInfo.mediaType = FileColumns.MEDIA_TYPE_VIDEO;
		mediaInfo.setRemoteDeviceId(deviceId);
		mediaInfo.setSourceMediaId(CursorUtils.getString(cursor, "source_media_id"));

	    parent.setTitleLabel(mTitle);

	    // The degraded flag is consumed by loadCheck.
	    mDegraded = isVideoPlayPossiblyDegraded(cursor, device);

        mDuration = CursorUtils.getInt(cursor, "duration");
        mDbDuration = mDuration;
        if (mDuration > 0) {
            updateSeekBar(mResumePosition, 0, mDuration);
        }

	    int width = getVideoWidth(cursor);
        if (width > 0) {
            mVideoWidth = width;
        }
        int height = getVideoHeight(cursor);
        if (height > 0) {
            mVideoHeight = height;
        }
        // A rotation of 90 or 270 swaps width and height so layout uses the displayed shape; for
        // example 1920×1080 with orientation 90 becomes 1080×1920.
        if (!CursorUtils.isNull(cursor, "orientation")) {
        	mVideoOrientation = CursorUtils.getInt(cursor, "orientation");
        	if((mVideoOrientation % 180) == 90) {
    	    	width = mVideoWidth;
    	    	mVideoWidth = mVideoHeight;
    	    	mVideoHeight = width;
        	}
    	}

	    // The surface stays hidden behind the cover until load calls hideCover.
	    findViewById(R.id.SurfaceView).setVisibility(View.GONE);
	    showControls();
	    showCover();
	    setScreenSize();
		UiAppImageLoader instance = (UiAppImageLoader) SlinkImageLoaderSingleton.getInstance(getActivity());
		instance.loadImageFromCursor(cursor,
				mCover, largeImageSize, largeImageSize,
        		49,
				android.R.color.transparent, 0);

		updateLocatorInfo(FileColumns.MEDIA_TYPE_VIDEO);

		mDevice = device;
		aspLog("initContent: " + mediaInfo);
		updateLogData(device);
	}

    /**
     * Every seek-bar update also repositions the caption view and becomes mResumePosition, so
     * later bookmarks and shutdowns use the last shown position; a locked keyguard pauses a live
     * player.
     */
    @Override
    protected void updateSeekBar(int position, int buffered, int duration)
    {
        super.updateSeekBar(position, buffered, duration);
        updateCaptionLayout();
        
        mResumePosition = position;
        
        KeyguardManager km = (KeyguardManager)getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        if(mPlayer != null && km.inKeyguardRestrictedInputMode())
        	pause();   
    }

    /**
     * Debug mode only: appends connection type, NAT type and, with a player, resolution, bitrates
     * in kb, codec kind and buffer percent to the activity's log view; the poller calls it every
     * 500 ms and each call appends again.
     */
    private void updateLogData(IDevice device) {
		if (ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isDebugMode()) {
	        TextView log = (TextView)parent.findViewById(R.id.video_log);
	        log.setVisibility(View.VISIBLE);
	        
	        if (PlayerFragment.isOnLocalNetwork(device)) {
	              log.append("\nNTS CONN: LOCAL AP");
	        } else if(parent != null) {
	            int connType = NetworkTraversal.getInstance().getConnectionType(device.getPeerId());
	            String connStr;
	            switch (connType) {
		            case 1: {
		            	connStr = "TCP";
		            	break;
		            }
		            case 2: {
		            	connStr = "UDP";
		            	break;
		            }
		            case 4: {
		            	connStr = "TURN";
		            	break;
		            }
		            default:
		            	connStr = "--";
	            }
	            
	            log.append("\nNTS CONN: ");
	            log.append(connStr);
	        }
	        log.append("\nNTS NAT: ");
	        log.append(Integer.toString(device.getNatType()));
	        
	        if(mPlayer != null) {
	            log.append("\nRES: ");
	            log.append(Integer.toString(mVideoWidth));
	            log.append("x");
	            log.append(Integer.toString(mVideoHeight));
	            log.append("\nSRC BR: ");
	            log.append(Integer.toString(mPlayer.GetContentsBitrate()/1024));
	            log.append(" kb");
	            log.append("\nDWN BR: ");
	            log.append(Integer.toString(mPlayer.GetDownloadBitrate()/1024));
	            log.append(" kb");
	            
	            String codec = mHWCodec ? "[HW]" : "[SW]";
	            log.append("\nCODEC: ");
	            log.append(codec);
	            log.append("\nBUF%: ");
	            log.append(Integer.toString(mPlayer.GetBufferingPercent()));
	            log.append(" %");
	            
	    	}
		}
    }
        
	/**
	 * Builds the stream URI for the row at mCurrentIndex: http to the device's local IP on the
	 * same network, except for the BLURAY physical type, otherwise ntcl by peer id, with
	 * getQueryStrings' query appended. Returns null without a content cursor.
	 */
	private String generateRemoteUri() {
		String path = null;
		Cursor cursor = parent.getContentAdapter();
		
		if(cursor != null) {
			cursor.moveToPosition(mCurrentIndex);

			final IDataModel model = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
			final IDevice device = model.getDeviceById(CursorUtils.getInt(cursor, "device_id"));
			final String uri = CursorUtils.getString(cursor, "full_uri");
			CursorUtils.getInt(cursor, "_id");
			IDevice local = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getLocalDevice();
			boolean isLocalNetwork = PlayerFragment.isOnLocalNetwork(device);

			boolean optimize = SlinkUserSettings.getInstance(getActivity()).getVideoOptimizationEnabled();
			VideoQueryStrings queryStrings = getQueryStrings(optimize, local, device, isLocalNetwork);
			if (isLocalNetwork && device.getDevicePhysicalType() != SlinkDevicePhysicalType.BLURAY) {
				path = String.format("http://%s%s/%s%s", device.getLocalIp(), ":16720", uri, queryStrings.queryString);
			} else {
				path = String.format("ntcl://%s%s/%s%s", device.getPeerId(), ":8080", uri, queryStrings.queryString);
			}
            logger.trace("::generateRemoteUri: Video Stream Path: {}", path);
		}
		return path;
	}
	
	//    For play in All-Contents list
	private String generateRemoteUriForPlayFromOtherDevice(final IDevice device, final String FullUri) {
		// Same rules as generateRemoteUri, but for a given device and full_uri, used when a
		// duplicate on another device is played.
		String path = null;
		String uri = FullUri;
		IDevice local = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getLocalDevice();
		boolean isLocalNetwork = PlayerFragment.isOnLocalNetwork(device);
		boolean optimize = SlinkUserSettings.getInstance(getActivity()).getVideoOptimizationEnabled();
		VideoQueryStrings queryStrings = getQueryStrings(optimize, local, device, isLocalNetwork);
		if (isLocalNetwork && device.getDevicePhysicalType() != SlinkDevicePhysicalType.BLURAY) {
			path = String.format("http://%s%s/%s%s", device.getLocalIp(), ":16720", uri, queryStrings.queryString);
		} else {
			path = String.format("ntcl://%s%s/%s%s", device.getPeerId(), ":8080", uri, queryStrings.queryString);
		}
        logger.trace("::generateRemoteUriForPlayFromOtherDevice: Video Stream Path: {}", path);
        return path;
	}
	
    /**
     * Empty unless optimization is on and the remote device serves HLS (.m3u8) or TS. Tiers: same
     * network 720x480 at 1228, LTE 720x480 at 900, anything else 320x240 at 400. Example: HLS on
     * the same network yields ".m3u8?type=HLS&resolution=720x480&bitrate=1228&sameAP=true&peerId="
     * followed by the local peer id.
     */
    private VideoQueryStrings getQueryStrings(boolean optimize, IDevice local, IDevice remote, boolean isLocalNetwork) {
        if (!optimize) {
            return VideoQueryStrings.EMPTY_QUERY_STRINGS;
        } else {
            // HLS or TS?
            final String mediaFormat;
            final String extension;
            if (remote.isHLSServer()) {
                extension = "m3u8";
                mediaFormat = "HLS";
            } else if (remote.isTSServer()) {
                extension = "ts";
                mediaFormat = "TS";
            } else {
                return VideoQueryStrings.EMPTY_QUERY_STRINGS;
            }

            final String resolution;
            final String bitrate;

            if (isLocalNetwork) {
                resolution = "720x480";
                bitrate = "1228";
            } else if (local.getDeviceNetworkMode() == SlinkNetworkMode.MOBILE_LTE) {
                resolution = "720x480";
                bitrate = "900";
            } else {
                resolution = "320x240";
                bitrate = "400";
            }

            String playerString = "?type=" + mediaFormat + "&resolution=" + resolution + "&bitrate=" + bitrate;
            if (isLocalNetwork) {
                playerString += "&sameAP=true";
            }
            String queryString = "." + extension + playerString +
                    "&peerId=" + local.getPeerId();
            return new VideoQueryStrings(queryString, playerString);
        }
    }

	@Override
	public void onStop() {
        super.onStop();

		aspLog("::onStop: shutting down player - fragment "+hashCode());
		// shutdownPlayer records a resume entry if the video was playing, which onResume uses to
		// restart it.
		shutdownPlayer();
    }

    @Override
    public void onDestroy() 
    {
        aspLog("onDestroy: hashCode: " + hashCode());
		super.onDestroy();
		// Pending hide messages and the poller are cancelled before the player is stopped.
		mHandler.removeMessages(0);
		mSeekBarUpdater.stop();
		stop();
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // The surface is released here as well when the view still holds one.
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.SurfaceView);
        if (surfaceView != null) {
            SurfaceHolder holder = surfaceView.getHolder();
            if (holder != null) {
                Surface surface = holder.getSurface();
                if (surface != null) {
                    surface.release();
                }
            }
        }
	}

	private void showControls()	{
		showControls(true);
	}
	
	private void hideControls() {
        // Controls are only hidden while playing, per canHideControls.
        if (canHideControls()) {
            showControls(false);
        }
	}
	
	/**
	 * Sizes the cover and surface for mVideoMode and stores the centred rectangle in mLastRect.
	 * Best fit compares height/width ratios: a 1920×1080 layout (0.5625) and a 720×540 video
	 * (0.75) fill the height, giving 1440×1080 at x = 240, y = 0.
	 */
	private void setScreenSize() {

        View main = getView();

        if(main == null) {
			aspLog("Trying to initialize with the UI");
            return;
		}

        parent.setVideoZoomButton(this, mVideoMode);
		int videoWidth = mVideoWidth;
		int videoHeight = mVideoHeight;
		int newWidth;
		int newHeight;
		double layout_ratio = (double) mLayoutHeight / (double) mLayoutWidth;
		double video_ratio = (double) mVideoHeight / (double) mVideoWidth;

		switch(mVideoMode)
		{
			// Full screen stretches to the layout without keeping the aspect ratio.
			case VIDEO_SIZE_FULL_SCREEN:
			{
				newWidth = mLayoutWidth;
				newHeight = mLayoutHeight;
				break;
			}
			// Mode 2 (VIDEO_SIZE_MAX, equal to VIDEO_SIZE_ORIGINAL) keeps native size when it fits
			// both ways, for example 720×540 on 1920×1080; otherwise a video wider than the layout
			// fits the width and any other fits the height, keeping the aspect ratio.
			case VIDEO_SIZE_MAX:
			{
				if((videoWidth < mLayoutWidth) && (videoHeight < mLayoutHeight))
				{
					newWidth = videoWidth;
					newHeight = videoHeight;
				}
				else
				{
					if(videoWidth > mLayoutWidth)
					{
						newWidth = mLayoutWidth;
						newHeight = (int)((double)mLayoutWidth * video_ratio);
					}
					else
					{
						newWidth = (int)((double)mLayoutHeight / video_ratio);
						newHeight = mLayoutHeight;
					}
				}
			}
			break;
			case VIDEO_SIZE_BEST_FIT:
			default:
			{
				if(layout_ratio > video_ratio)
				{
					newWidth = mLayoutWidth;
					newHeight = (int)((double)mLayoutWidth * video_ratio);
				}
				else
				{
					newWidth = (int)((double)mLayoutHeight / video_ratio);
					newHeight = mLayoutHeight;
				}
			}
			break;
		}

		ImageWorkerView cover = (ImageWorkerView) findViewById(R.id.album_cover);
		if(cover != null) {
			ViewGroup.LayoutParams lp = cover.getLayoutParams();
			lp.width = newWidth;
			lp.height = newHeight;
			cover.setLayoutParams(lp);
		}

		SurfaceView surface = (SurfaceView) findViewById(R.id.SurfaceView);
		if(surface != null) {
			ViewGroup.LayoutParams lp = surface.getLayoutParams();
			lp.width = newWidth;
			lp.height = newHeight;
            if (isPageSelected() && LOG_LEVEL.canLog(Log.DEBUG)) {
                Log.d(TAG, String.format("setScreenSize: index: " + mCurrentIndex
                        + ", ratio(%.2f %.2f) layout(%d %d) video(%d %d) orig(%d %d) mode:%d", layout_ratio, video_ratio,
                		mLayoutWidth, mLayoutHeight, lp.width, lp.height, mVideoWidth, mVideoHeight, mVideoMode
                        ));
			}
			surface.setLayoutParams(lp);
			int x = (mLayoutWidth - lp.width) / 2;
			int y = (mLayoutHeight - lp.height) / 2;
			mLastRect.set(x, y, x + lp.width, y + lp.height);
		}
	}

	/**
	 * Ignored after shutdown or while scrolling. Otherwise marks the player prepared, takes its
	 * duration, sets buffer thresholds by stream type, seeks to any bookmark, takes audio focus,
	 * starts playback and subtitles, and hides the controls after a second.
	 */
	@Override
    public void onPrepared(PlayerControl pc) {

		if(mPlayer == null) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::onPrepared: Player is null exiting immediately");
            }
			return;
		}
		
		// Preparation finishing mid-scroll is dropped, leaving mPlayerPrepared false.
		if(mScrolling)
			return;

        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "onPrepared: " + mCurrentIndex + ", path: " + mPath);
        }
		
		mPlayerPrepared = true;
		showLoading(false, null);
		setNavigationButtonEnabled(true);
		mInitialBufferingPercent = 100;

        mDuration = mPlayer.getDuration();
        setSeekBarDuration(mDuration);

        int langCount = mPlayer.getLanguageCount();
        if (langCount > 1) {
            String[] language = new String[langCount];
            for (int i = 0; i < language.length; i++) {
                language[i] = mPlayer.getLanguageName(i);
            }
        }
		
		// RTSP-style paths use a fixed threshold range, http and ntcl paths size it from the
		// content, and other paths such as local files set none.
		if(mPath.startsWith("rtsp") || mPath.startsWith("ntsrtsp")) {
			mPlayer.setThresholdRange(200, 10000);
		} else {
			if(mPath.startsWith("http") || mPath.startsWith("ntcl")) {
				int bps = mPlayer.GetContentsBitrate() / 8;		// bytes per second
				int sec = mPlayer.getDuration() / 1000;
				// The product is computed in long, so s is the content
				// size in bytes. For example, a 2,000,000 bit/s stream gives bps = 250,000, and a
				// 60 s clip gives s = 15,000,000. The upper threshold is the smaller of s and the
				// cap below, and the lower threshold is fixed at 300 KiB (307,200 bytes). When s
				// is 0 or negative, for example with an unknown bitrate or duration, no threshold
				// is set.
				long s = (long) sec * bps;						// Content size
				if(s > 0) {
                    IASPApplication aspApplication = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
                    // The upper cap is one eighth of the app memory class or MAX_BUFFER_SIZE,
                    // whichever is smaller. Example: a memory class of 128 gives 16,777,216 bytes,
                    // below 33,554,432, so that is the cap.
                    int absoluteMaxBufferSize = Math.min(aspApplication.getMemoryClass() * 1024 * 1024 / 8, MAX_BUFFER_SIZE);
                    if(s > absoluteMaxBufferSize) {
                        s = absoluteMaxBufferSize;
					}
					mPlayer.setThresholdRange(300 * 1024, (int)s);
				}
			}
		}

		if(mResumePosition > 0 && mDuration > 0) {
            aspLog("POSITION: onPrepared() about to seek player" + mResumePosition);
			// The seek callback shows the loading state and disables navigation while the seek is
			// pending.
			mPlayer.seek(mResumePosition, new Runnable() {
                    @Override
                    public void run() {
                        showLoading(true, null);
                        setNavigationButtonEnabled(false);
                    }
                }, Boolean.valueOf(true));
			setSeekBarPosition(mResumePosition, mDuration);
	    }

		mRetryCount = 0;
		AudioManager audio = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        doPlayInner();
	    
		if (mPathCaption != null) {
		    aspLog("onPrepared(): Setting Subtitle:" + mPathCaption + ", " + mPathCaptionIndex);
		    mPlayer.setSubTitle(mPathCaption, mPathCaptionIndex);
        }
		
		// The Bluetooth-with-mirroring case starts and then pauses at once; clearing the flag
		// leaves later plays unaffected.
		if (isBluetoothAndMirroring) {
			aspLog("isBluetoothAndMirroring is true. It will pause.");
			pause();
			isBluetoothAndMirroring = false;
		}
		parent.delayedHideControls(this, 1000);
	}

	@Override
    public void onVideoSizeChanged(PlayerControl pc, int width, int height) {

		if(mPlayer == null)
			return;

        aspLog("onVideoSizeChanged: w: " + width + ", h: " + height + ", id: " + mCurrentIndex + ", path: " + mPath);
		
		// A reported size equal to the stored one confirms it, so rendering is switched on.
		if (mVideoWidth == width && mVideoHeight == height)
		{
				mPlayer.setVideoRender(true);
		}
		// Replaced when no orientation is known or the pixel count differs; equal areas with
		// swapped sides keep initContent's rotated size, so 1080×1920 stays when the player
		// reports 1920×1080.
		if(mVideoOrientation == null || (mVideoWidth * mVideoHeight != width * height)) {
			mVideoWidth = width;
			mVideoHeight = height;
			setScreenSize();
		}
    	
	}

	private void setSeekBarPosition(int position, int duration) {
	    updateSeekBar(position, 0, duration);
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	if (isPageSelected()) {
		    aspLog("onConfigurationChanged: index: " + mCurrentIndex + ", config: " + newConfig + ", id: " + mCurrentIndex + ", path: " + mPath);
		}
		
    	Point p = new Point();
	    parent.getWindowManager().getDefaultDisplay().getSize(p);
	    int width = p.x;
	    int height = p.y;
	    // Layout is redone only when the display size actually changed, such as after a rotation.
	    if(mLayoutWidth != width || mLayoutHeight != height) {
    		mLayoutWidth = width;
    		mLayoutHeight = height;
    		setScreenSize();
    	}
		super.onConfigurationChanged(newConfig);
	}   	

	/**
	 * Saves the bookmark, then maps the extra code to a message: the listed codes give specific
	 * messages, a local device a local playback error, and anything else a network error that
	 * leads to retries. Finally the failing control is torn down.
	 */
	@Override
    public boolean onError(PlayerControl pc, int what, int extra)
	{
        Log.e(TAG, "onError--->   what:"+what+"    extra:"+extra);
        boolean network_error = false;
        saveVideoBookmark(mResumePosition, mDuration);
		
        // A message is shown only while a player exists, the callback carries a control and the
        // view is present.
        if(mPlayer != null && pc != null && getView() != null) {
			int message;
            if((mDevice != null) && ((extra == -1101) || (extra == -1102) || (extra == -1010))) {
				message = R.string.unable_to_play_due_to_unsupported_file_type;
			} else if((mDevice != null) && (extra == -6011)) {
				message = R.string.error_transcoding_codec_error;
			} else if((mDevice != null) && (extra == -6012)) {
				message = R.string.notification_mirroring_error;
			} else if((mDevice != null) && (extra == -6013)) {
				message = R.string.error_transcoding_not_enough_resources;
			} else if((mDevice != null) && (extra == -6010)) {
				message = R.string.error_play_video_error_occurred;
			} else if((mDevice != null) && mDevice.isLocalDevice()) {
				message = R.string.playback_error_local;
			} else {
				message = R.string.play_network_error;
				network_error = true;
			}
			if (network_error) {
				// When showDoNotShowAgainDialog returns false, retryPlay runs at once and the
				// loading state is kept; when it returns true, network_error is cleared so the
				// controls below go idle and NeworkErrorDialogHandler's buttons decide.
				if (!parent.showDoNotShowAgainDialog(new NeworkErrorDialogHandler(), SKIP_VIDEO_NETWORK_ERROR_DIALOG_PREFERENCES_KEY,
					R.string.common_popup_notification, getResources().getString(R.string.play_network_error), "VideoPlayerNetworkError", R.string.common_popup_replay)) {
					retryPlay();
				} else {
					network_error = false;
				}
			} else {
				DialogUtils.showDialog(getActivity(), message);
			}
		}

		// Controls return to idle unless a network retry is in progress.
		if (parent != null && getView() != null) {
            if (!network_error) {
                showLoading(false, null);
                setPlayButton(false);
                setNavigationButtonEnabled(true);
            }
        }

        // An error from the current player goes through shutdownPlayer; a control that is no
        // longer current is stopped and finalized directly.
        if(mPlayer != null && mPlayer.mPlayerControl == pc) {
			shutdownPlayer();
		} else if(pc != null) {
		    if(parent != null)
		        parent.setVideoPlaying(false);

			pc.Stop();
			pc.Finalize();
		}

		return true;
	}
	
	/**
	 * Counts failures and retries doPlay through myRunnable 2 s later; reaching ERROR_RETRY_LIMIT
	 * shows the no-network dialog and resets the count. Example: calls 1 to 9 each schedule a
	 * retry, and the 10th gives up. onPrepared also resets the count.
	 */
	public void retryPlay() {
		mRetryCount++;
		if (mRetryCount < ERROR_RETRY_LIMIT) {
			mHandler.postDelayed(myRunnable, 2000);			// retry every 2 sec
		} else {
			mRetryCount = 0;
			DialogUtils.showDialog(getActivity(), R.string.common_no_network);

			if (parent != null && getView() != null) {
				showLoading(false, null);
				setPlayButton(false);
				setNavigationButtonEnabled(true);
			}
		}
	}

	/**
	 * Negative closes the dialog and returns the controls to idle without retrying; positive
	 * retries through retryPlay.
	 */
	private class NeworkErrorDialogHandler implements DoNotShowAgainDialog.DoNotShowAgainDialogListener {

		@Override
		public void onDoNotShowAgainDialogDismiss(DialogInterface dialog) {
		}

		@Override
		public void onDoNotShowAgainDialogNegativeClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
			if (parent != null && getView() != null) {
				showLoading(false, null);
				setPlayButton(false);
				setNavigationButtonEnabled(true);
			}
		}

		@Override
		public void onDoNotShowAgainDialogPositiveClick(DialogInterface dialog, int whichButton, boolean isDoNotshowChecked) {
			dialog.dismiss();
			retryPlay();
		}

	}
	

	@Override
    public void onMediaInfo(PlayerControl pc, int what, int extra) {
		aspLog("onMediaInfo arg1 " + what + ", arg2 " + extra);
        if (getView() == null) {
            aspLog("trying to access resource and view while not visible");
            return;
        }
		// BUFFERING_START and BUFFERING_END use the same values as android.media.MediaPlayer's
		// buffering info codes. A codec report with extra HW_CODEC marks hardware decoding, and any
		// other value marks software.
		if(what == CODEC_TYPE) {
			// mHWCodec only feeds the debug log in updateLogData.
			mHWCodec = (extra == HW_CODEC) ? true : false;
		} else if(what == BUFFERING_START) {
        	aspLog("BUFFERING_START");
			mBuffering = true;

            setNavigationButtonEnabled(false);
            showLoading(true, null);
		} else if(what == BUFFERING_END) {
            aspLog("BUFFERING_END");
        	mBuffering = false;

            setNavigationButtonEnabled(true);
            showLoading(false, null);
        	// A pause requested before preparation is applied here once buffering first ends.
        	if (mPendingPause) {
                aspLog("onMediaInfo:: this.mPendingPause is " + mPendingPause);
                pause();
				mPendingPause = false;
			}
		}
	}
	
	/**
	 * Style block without its closing tag: showCaption appends the caption from its own closing
	 * style tag onward, which closes this block. %s becomes the font size.
	 */
	private static final String captionStyle = "<STYLE TYPE='text/css'>\n"
            + "<!--\n"
            + "P { margin-left:2pt; margin-right:2pt;margin-bottom:1pt;margin-top:1pt;"
            + "font-size:%spt; text-align:center;font-family:serif; font-weight:normal;"
            + "color:white;text-shadow: black 0 0 0.2em}\n"
            + "-->\n";
    
	/**
	 * Replaces the player's style with captionStyle sized by orientation and text length: 18 pt
	 * landscape, 16 pt portrait, minus 2 when over 100 characters follow the closing style tag,
	 * minus 1 when over 50. Example: portrait with 60 characters gives 15 pt. With neither tag
	 * present, substring(-1) throws and the catch only logs.
	 */
	private void showCaption() {
		if(mCaption != null) {
			mCaptionStringView.setVisibility(View.VISIBLE);
			try
	        {
	            int start = mCaption.indexOf("</STYLE>");
	            if (start < 0) {
                    start = mCaption.indexOf("</style>");
	            }

                // 8 is the length of "</STYLE>", so length counts the characters after the tag.
                int length = mCaption.length() - start - 8;

	            int fontSize;
	            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	            	fontSize = 18;
	            } else {
                    fontSize = 16;
	            }
	            if (length > 100) {
                    fontSize -= 2;
	            } else if (length > 50) {
                    fontSize -= 1;
	            }
	            String html = captionStyle.replace("%s", Integer.toString(fontSize)) + mCaption.substring(start);
	            mCaptionStringView.loadDataWithBaseURL("x-data://base", html, "text/html", "UTF-8", null);
	        }
	        catch (Exception e)
	        {
                if (LOG_LEVEL.value() <= Log.ERROR) {
                    Log.e(TAG, "::showCaption: " + mCaption, e);
                }
	        }
		} else if (mCaptionStringView != null) {
			mCaptionStringView.setVisibility(View.GONE);
		}
	}

	/**
	 * Bitmap captions arrive as big-endian 32-bit ARGB pixels, width × height of them, copied into
	 * an ARGB_8888 bitmap row by row with a stride of width; an empty or null array hides the
	 * image view.
	 */
	@Override
	public void onDrawCaption(PlayerControl pc, byte[] image, int width, int height) {

        if (image != null && image.length != 0) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(image);
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
            IntBuffer intBuffer = byteBuffer.asIntBuffer();
            int[] arraryBuffer = new int[intBuffer.capacity()];
            intBuffer.get(arraryBuffer);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(arraryBuffer, 
                0, 
                width, 
                0, 
                0, 
                width, 
                height);
            
            mCaptionImageView.setVisibility(View.VISIBLE);
            mCaptionImageView.setImageBitmap(bitmap);
        } else {
            mCaptionImageView.setVisibility(View.GONE);
        }
		
	}

	@Override
	public void onDrawCaption(PlayerControl pc, String caption) {
		mCaption = caption;
		showCaption();
	}
	
    
	/**
	 * Used after each seek so captions from the old position disappear.
	 */
	protected void clearCaption() {
		mCaption = null;
		showCaption();
		mCaptionImageView.setVisibility(View.GONE);
	}
	
	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Only the selected page switches rendering back on.
		if (isPageSelected()) {

            aspLog(String.format("surfaceChanged: index: " + mCurrentIndex + ", format:%d width:%d height:%d",
                            format, width, height));

			if(mPlayer != null) {
				mPlayer.setVideoRender(true);
			}
		}
	}

	/**
	 * Stores the holder that load requires. For the selected page, load(mPath) creates the player
	 * unless the last pause came from a phone call; that skip happens once because
	 * mPauseReasonCall is cleared right after.
	 */
	@Override
    public void surfaceCreated(SurfaceHolder holder) {
		aspLog("surfaceCreated "+hashCode());
		mSurfaceHolder = holder;
		if (isPageSelected()) {
		    if (!mPauseReasonCall) {
		        load(mPath);
		    } else {
		        aspLog("surfaceCreated: ignore load()");
		    }
		    mPauseReasonCall = false;
		}
	}

	@Override
    public void surfaceDestroyed(SurfaceHolder holder) {
		aspLog("surfaceDestroyed "+hashCode()); 
		// Clearing the holder makes the next load wait for surfaceCreated; the selected page also
		// shuts down its player and releases the surface.
		mSurfaceHolder = null;
	    if (isPageSelected()) {
            shutdownPlayer();
            Surface surface = holder.getSurface();
            if (surface != null) {
                surface.release();
            }
	    }
	}

	@Override
	public IDLNADevice.DeviceType getDLNADeviceType() { 
		return IDLNADevice.DeviceType.DEVICE_AVPLAYER;
	}

	@Override
    public void onTooLate(PlayerControl pc, int lateMs) {
		aspLog("onTooLate: " + lateMs);
	}
	
	@Override
    public void onCompletion(PlayerControl pc, int demo) {

        aspLog("onCompletion: " + demo);
        aspLog("onCompletion: mResumePosition:" + mResumePosition);
        aspLog("onCompletion: mDuration:" + mDuration);
        
        // A completion reported well before the end of the video is treated as an error.
        final int remainingMs = mDuration - mResumePosition;
        final int slack = 15 * 1000;
        // Example: a 600,000 ms video last at 590,000 leaves 10,000, within 15,000, and completes
        // normally; last at 300,000 it is reported as an error.
        if (remainingMs <= slack) {
            // The seek bar goes to the end and back to 0 and the bookmark is cleared, so this
            // video starts over next time, before moving on to the next track.
            setSeekBarPosition(mDuration, mDuration);
            setSeekBarPosition(0, mDuration);
            saveVideoBookmark(0, mDuration);
            setSeekBarCurrent(0);
            setPlayButton(false);
            showControls();
            showCover();

            parent.handleNextTrack();
        } else {
            final int what = 0;
            final int extra = -991991;
            // This extra matches none of onError's specific codes, so it is handled as a local
            // playback error or a network error.
            onError(pc, what, extra);

            aspLog("onCompletion: unexpected result occurred, invoke to force error!!");
        }
	}

	public String getElapsedTime() {
		return null;
	}

	@Override
	public void onSeekComplete(PlayerControl pc)
	{
		aspLog("onSeekComplete: pc.position: " + pc.GetPosition());
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// Only a permanent loss pauses; transient losses are ignored and regaining focus does not
		// resume.
		switch(focusChange)
		{
			case AudioManager.AUDIOFOCUS_LOSS:
			{
				// Long Term loss
				if(isPlaying())
					pause();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Pauses a playing video. Otherwise, unless a call is active or the resume dialog takes over,
	 * it plays; while a network retry is pending (mRetryCount > 0) the press cancels that retry
	 * and returns the controls to idle instead.
	 */
	@Override
    public void handlePlayButton() {
        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "playButton::onClick: idx: " + mCurrentIndex);
        }
        if(mPlayer != null && mPlayer.isPlaying()) {
            try {
                pause();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
        	if (UiUtils.tryActivePhoneCallToast(parent, true)) {
        		return;
        	}
            if (promptForResume()) {
                return;
            }
        		
        	if(mRetryCount == 0) {
                doPlay();
            } else {
        		mHandler.removeCallbacks(myRunnable);
                mRetryCount = 0;
                
				if (parent != null && getView() != null) {
					showLoading(false, null);
					setPlayButton(false);
					setNavigationButtonEnabled(true);
				}
			}
        }
	}

	/**
	 * On the last page (no page change) the current video restarts; otherwise the seek-bar
	 * progress is saved as this video's bookmark.
	 */
	@Override
    public void handleNextTrack() {
		super.handleNextTrack();
		
		boolean movedPages = parent.selectNextPage(false, 
				PlayerActivity.PlayerInterface.SelectionReason.CHANGE_TRACK_CLICKED);
		
		if (!movedPages) {
	        if (mPlayer != null) {
	            handleSeekBarChange(0);
	        } else {
	        	mPromptedResume = true;
	            setSeekBarPosition(0, mDuration);
	        }
		} else {
		    saveVideoBookmark(parent.getSeekBarProgress(), mDuration);
		}
	}

	/**
	 * More than REWIND_TO_BEGINNING_GAP_MS into the video restarts it; otherwise it moves to the
	 * previous page, restarting when there is none, and bookmarks the position when the page
	 * changes. Without a player a restart only moves the seek bar and marks the resume question as
	 * answered.
	 */
	@Override
    public void handlePrevTrack() {
		super.handlePrevTrack();
		
		final int currentPosition = parent.getSeekBarProgress();

		if (currentPosition > REWIND_TO_BEGINNING_GAP_MS) {
		    if (mPlayer != null) {
		        handleSeekBarChange(0);
		    } else {
		    	mPromptedResume = true;
		        setSeekBarPosition(0, mDuration);
		    }
		    showControls();
		} else {
    		boolean movedPages = parent.selectPrevPage(false, 
    				PlayerActivity.PlayerInterface.SelectionReason.CHANGE_TRACK_CLICKED);

    		if (!movedPages) {
    	        if (mPlayer != null) {
    	            handleSeekBarChange(0);
    	        } else {
    	        	mPromptedResume = true;
    	            setSeekBarPosition(0, mDuration);
    	        }
    		} else {
    		    saveVideoBookmark(currentPosition, mDuration);
    		}
		}
	}
	
	@Override
    public boolean shouldHandleHeadsetChange() {
		return true;
	}

	@Override
	public void handleFastForward(RepeatingOnTouchListener.HoldEventType holdType, int repeatCount) {
		super.handleFastForward(holdType, repeatCount);

        handleMediaControlHeld(true, holdType, repeatCount);
	}

	@Override
	public void handleRewind(RepeatingOnTouchListener.HoldEventType holdType, int repeatCount) {
		super.handleRewind(holdType, repeatCount);

		handleMediaControlHeld(false, holdType, repeatCount);
	}
	
	/**
	 * Seek acceleration for held fast-forward and rewind. START freezes the seek bar and control
	 * hiding; each repeat moves 1000 × rate / 4 ms, the rate entry advancing every two repeats,
	 * clamped to 0..mDuration; END performs the seek and releases the bar. Example: a rate entry
	 * of 8 moves 2 s per repeat.
	 */
	private void handleMediaControlHeld(boolean isFastForward, RepeatingOnTouchListener.HoldEventType holdType, int repeatCount) {
		if (holdType == RepeatingOnTouchListener.HoldEventType.START) {
		    parent.setSeekbarPressed(true);
		    parent.stopHideControls();
		}
		
		int index = repeatCount  / 2;
        if (index >= VIDEO_ACCELERATION_RATE.length) {
            index = VIDEO_ACCELERATION_RATE.length - 1;
        }
        int rate = VIDEO_ACCELERATION_RATE[index];
        int jumpMs = (isFastForward ? 1000 : -1000) * rate / 4;
        int currentPosition = parent.getSeekBarProgress();

        int newPosition = currentPosition + jumpMs;
		
        if (LOG_LEVEL.canLog(Log.VERBOSE)) {
            Log.v(TAG, (isFastForward ? "FFW" : "RWD") + ", " + holdType + ", pos: " + currentPosition + " + " + jumpMs + ", " + rate + "x, #" + repeatCount + ", ms: ");
        }
        if (newPosition > mDuration) {
        	
            newPosition = mDuration;
        } else if (newPosition < 0) {
            newPosition = 0;
        }
        if (holdType == RepeatingOnTouchListener.HoldEventType.END) {
        	handleSeekBarChange(newPosition);
        	setSeekBarPosition(newPosition, mDuration);
            parent.setSeekbarPressed(false);
        	showControls();
        } else {
        	// Only local playback seeks while the control is held.
        	if (mDevice.getDeviceTransportType() == SlinkDeviceTransportType.LOCAL) {
        		handleSeekBarChange(newPosition);
        	}
        	setSeekBarPosition(newPosition, mDuration);
        }
	}
	
    /**
     * The position is kept even without a player, so onPrepared seeks there later; the resume
     * question counts as answered and captions are cleared.
     */
    @Override
    public void handleSeekBarChange(int position) {
        if (LOG_LEVEL.canLog(Log.DEBUG)) {
            Log.d(TAG, "POSITION: seekbar moved to " + position);
        }
        if(mPlayer != null) {
            mPlayer.seek(position, new Runnable() {
                    @Override
                    public void run() {
                        showLoading(true, null);
                        setNavigationButtonEnabled(false);
                    }
                }, Boolean.valueOf(true));
        }
        mResumePosition = position;
        mPromptedResume = true;
        clearCaption();
    }	

	/**
	 * Cycles 0 (best fit) → 1 (full screen) → 2 (max) → back to 0, then relays out.
	 */
	@Override
    public void handleVideoZoomButton() 
    {
    	mVideoMode++;
		if (mVideoMode > VIDEO_SIZE_MAX)
			mVideoMode = VIDEO_SIZE_MIN;

    	setScreenSize();
    }

	/**
	 * Hands playback to the popup player service: takes the live position if playing or the
	 * seek-bar value otherwise, shuts this player down, refreshes the path, and passes position,
	 * device, URIs, caption offset and window geometry. Portrait videos swap the mini window's
	 * width and height.
	 */
	@Override
    public void handleVideoAppInAppButton() {

        if (isPageSelected() && !UiUtils.tryActivePhoneCallToast(parent, true)) {
            int pos = 0;
            if (isPlaying()) {
                pos = mPlayer.getPosition();
            } else {
                pos = parent.getSeekBarProgress();
            }
            shutdownPlayer();
			prepForPlayback();
    	
            Cursor cursor = parent.getContentAdapter();
			if(cursor != null && cursor.moveToPosition(mCurrentIndex) && mPath != null)
			{
                Parcelable p = parent.createPIPPlayerReturnContext();

	            int miniModeWinWidth, miniModeWinHeight;
	            if (mVideoWidth >= mVideoHeight) {
	                miniModeWinWidth = MINIMODE_SCREEN_WIDTH;
	                miniModeWinHeight = MINIMODE_SCREEN_HEIGHT;
	            } else {
	                miniModeWinWidth = MINIMODE_SCREEN_HEIGHT;
	                miniModeWinHeight = MINIMODE_SCREEN_WIDTH;
	            }

				Log.i(TAG, String.format("Minimode pos:%d path:%s", pos, mPath));

				Intent service = new Intent(parent, ASPPopupPlayerService.class);
				service.setAction("com.samsung.action.MINI_MODE_SERVICE");
				service.putExtra("minimode.resume.pos", pos);
                service.putExtra("minimode.resume.device", mediaInfo.remoteDeviceId);
                service.putExtra("minimode.resume.sourcemediaid", mediaInfo.sourceMediaId);
				service.putExtra("minimode.uri", mPath);
                // The window is placed against the right edge: x = layout width − window width −
                // margin; a 1920 px layout, 750 px window and 9 px margin give 1161.
                service.putExtra("window.pos.x", mLayoutWidth - miniModeWinWidth - MINIMODE_RIGHT_MARGIN);
				service.putExtra("window.pos.y", MINIMODE_WINDOW_POS_Y);
				service.putExtra("minimode.window.width", miniModeWinWidth);
				service.putExtra("minimode.window.height", miniModeWinHeight);
				service.putExtra("minimode.screen.width", mLayoutWidth);
				service.putExtra("minimode.screen.height", mLayoutHeight);  
				service.putExtra("com.lorsavel.asp.player.miniplay.Vintent.captionPath", mPathCaption);
                service.putExtra("com.lorsavel.asp.player.miniplay.Vintent.captionIndexPath", mPathCaptionIndex);
                service.putExtra("com.lorsavel.asp.player.miniplay.Vintent.callerContext", p);
                service.putExtra("com.lorsavel.asp.player.miniplay.Vintent.captionSync", mCaptionSyncRate);
                
				parent.launchPIPPlayer(service);
			} else {
				DialogUtils.showDialog(parent, R.string.error_play_video_error_occurred);
			}
		}
    }

	@Override
    public int getType() {
		return 2;
	}
	
	@Override
    public boolean canHideControls() {
		// Controls stay up while paused or before a player exists.
		return mPlayer != null && mPlayer.isPlaying();
	}

    @Override
    public void onSmartPauseNeedToPause() {
        // Ignored while parent reports an HDMI connection, matching doPlayInner which does not
        // start smart pause then.
        if (parent.isConnectedHdmi() == false) {
            pauseOnListenerEvent(smartPauseManager);
        }
    }
	
    /**
     * Acts only while resumed and playing. The other source is stopped so it cannot resume a pause
     * it did not cause; any other source throws IllegalArgumentException.
     */
    private void pauseOnListenerEvent(final Object source) {
        if (isResumed() && isPlaying()) {
            // Stop listening for events once triggered.
            if (source == smartPauseManager) {
                phoneCallPauseListener.stop();
            } else if (source == phoneCallPauseListener) {
                smartPauseManager.stop();
            } else {
                throw new IllegalArgumentException("pauseOnListenerEvent called form unrecognized listener");
            }

            logger.debug("::pauseOnListenerEvent: pausing from {}", source.getClass().getSimpleName());
            pauseInner();
        }
    }
    
    /**
     * Counterpart of pauseOnListenerEvent: acts only while resumed and not playing, restarts the
     * other source's monitoring and resumes. Calls from the phone listener skip the active-call
     * check because the call has just gone idle.
     */
    private void resumeOnListenerEvent(final Object source, boolean doPhoneStateCheck) {
        if (isResumed() && !isPlaying()) {
            // Start listening for events when pausing.
            if (source == smartPauseManager) {
                phoneCallPauseListener.start();
            } else if (source == phoneCallPauseListener) {
                smartPauseManager.start();
            } else {
                throw new IllegalArgumentException("resumeOnListenerEvent called from unrecognized listener");
            }
            logger.debug("::resumeOnListenerEvent: resume from {}", source.getClass().getSimpleName());
            resume(doPhoneStateCheck);
        }
    }

    @Override
    public void onSmartPauseNeedToPlay() {
        if (parent.isConnectedHdmi() == false) {
            resumeOnListenerEvent(smartPauseManager, true);
        }
    }
    
    @Override
    public void onAudioBecomingNoisy() {
        pause();
    }
    
    @Override
    protected String getLoggingTag()
    {
        return TAG;
    }	
    
    private void setNavigationButtonEnabled(boolean enable) {
    	// Only remote devices toggle navigation; for local playback both the activity's buttons
    	// and mEnableNavigation stay as they are.
    	if (mDevice != null && !mDevice.isLocalDevice()) {
	        parent.setNavigationButtonEnabled(this, enable);
	        
	        mEnableNavigation = enable;
    	}
    }
    
    public boolean isEnableNavigation() {
    	return mEnableNavigation;
    }
    
    /**
     * The open only happens if initialize succeeds. On IOException afterActionRunnable never
     * runs; the player is shut down and an error is shown instead.
     */
    public void InitSCS(final Runnable afterActionRunnable)
    {
        // Initialization runs on a new thread; both the success Runnable and the failure cleanup
        // are posted to mHandler so player and view work happens on the handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                	LifecycleManagingNetworkTraversal.getInstance().initialize();
                	
                	if (afterActionRunnable != null) {
                		if (PlayerFragment.LOG_LEVEL.value() <= Log.DEBUG) {
                			Log.d(TAG, "InitSCS:: invoking afterActionRunnable");
                		}
                		mHandler.post(afterActionRunnable);
                	}
                }
                catch (IOException e)
                {
                    if (PlayerFragment.LOG_LEVEL.value() <= Log.ERROR) {
                        Log.e(TAG, "PlayerUtils::InitSCS", e);
                	}
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The cleanup is skipped when the player was already shut down or the
                            // view is gone.
                            if (mPlayer != null && getView() != null) {
                                shutdownPlayer();
                                showLoading(false, null);
                                setPlayButton(false);
                                setNavigationButtonEnabled(true);
                                DialogUtils.showDialog(getActivity(), R.string.error_play_video_error_occurred);
                            }
                        }
                    });
                }
            }
        }).start();
    }
    
    /**
     * Keeps captions above the bottom controls: when the surface reaches below the control bar's
     * top while controls show, the bottom margin stops at the bar minus the rotate button height
     * (counted only with auto-rotation off); otherwise at the surface bottom. Example: a 1080 px
     * layout, bar top 900 and a 60 px button give 120. Returns early before views are laid out.
     */
    private void updateCaptionLayout() {
		if (StringUtils.isEmpty(mIsCaption) || getActivity() == null || getResources() == null) {
			return;
		}
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	LinearLayout controlLayout = (LinearLayout) getActivity().findViewById(R.id.player_bottom_controls_layout);
    	SurfaceView surface = (SurfaceView) findViewById(R.id.SurfaceView);
    	float density = getResources().getDisplayMetrics().density;
        View view = getActivity().findViewById(R.id.video_rotate_button);
        int ratateButtonHeight = 0;
        if (view != null && Settings.System.getInt(getActivity().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
    		ratateButtonHeight = view.getHeight();
    	}
	
    	if (params == null || controlLayout == null || surface == null ) {
    		return;
    	}
    	
		if (surface.getBottom() <= 0 || controlLayout.getTop() <= 0) {
			return;
		}
		if (surface.getBottom() - controlLayout.getTop() > 0 && parent.isShowingControl()) {
			params.setMargins((int)(10 * density), 0, (int)(10 * density), mLayoutHeight - controlLayout.getTop() - ratateButtonHeight);
			mCaptionStringView.setLayoutParams(params);
		} else {
			params.setMargins((int)(10 * density), 0, (int)(10 * density), mLayoutHeight - surface.getBottom());
			mCaptionStringView.setLayoutParams(params);
		}
		mCaptionStringView.requestLayout();
    }

    /**
     * Logs one transport item (LOCAL, SLINK or WEB_STORAGE); web storage returns early, and other
     * devices also log one physical-type item, for a PC or for any other non-local device.
     */
    void logAnalyticsDataForPlayVideo(AnalyticsLogger.AnalyticsCategory analyticsCategory) {
        logger.trace("::logAnalyticsDataForPlayVideo() : analyticsCategory:{} device:{}", analyticsCategory, getDevice());

        if (getDevice() != null) {
            switch (getDevice().getDeviceTransportType()) {
                case LOCAL:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_VIDEO_CURRENT_DEVICE);
                    break;
                case SLINK:
                    AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_VIDEO_DEVICES_NOT_CURRENT_DEVICE);
                    break;
				case WEB_STORAGE:
					AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_VIDEO_STORAGE);
					return;
				default:
					break;
            }

            if (getDevice().getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_VIDEO_PC);
            } else if (!getDevice().isLocalDevice()) {
                AnalyticsLogger.log(getActivity(), analyticsCategory, AnalyticsLogger.AnalyticsItemCode.PLAY_VIDEO_NOT_CURRENT_NOT_PC);
            }
        }
    }

    /**
     * Immutable pair: queryString, with extension, player parameters and peer id, is appended to
     * the stream URI; playerString holds only the player parameters. EMPTY_QUERY_STRINGS leaves
     * URIs unchanged.
     */
    public static class VideoQueryStrings {

        public static final VideoQueryStrings EMPTY_QUERY_STRINGS = new VideoQueryStrings("", "");

        public final String queryString;
        public final String playerString;

        public VideoQueryStrings(String queryString, String playerString) {
            this.playerString = playerString;
            this.queryString = queryString;
        }
    }

    /**
     * Surface rectangle from the last setScreenSize; the poller reruns setScreenSize when the
     * holder frame size differs.
     */
    private final Rect mLastRect = new Rect();

    /**
     * Guards shutdownPlayer's teardown against the poller's background position reads.
     */
    private final Object mPlayerLock = new Object();

    private static final String PRESENTATION_FOCUS_CHANGED_KEY_APP_NAME = "app_name";
    /**
     * Buffering info codes reported through onMediaInfo.
     */
    private static final int BUFFERING_START = 701;
	private static final int BUFFERING_END = 702;
    private static final String TAG = "mfl_VideoPlayerFragment";

    /**
     * Failure count at which retryPlay stops retrying.
     */
    private static final int ERROR_RETRY_LIMIT = 10;

    private static final int CODEC_TYPE = 100;
    private static final int HW_CODEC = 101;
    private static final boolean USE_SW_CODEC = false;

    private final int largeImageSize = 512;

    private int mRetryCount = 0;

    /**
     * MIN equals BEST_FIT (0) and MAX equals ORIGINAL (2); the zoom button cycles through 0..2,
     * and setScreenSize's VIDEO_SIZE_MAX case is the original-size mode.
     */
    public static final int VIDEO_SIZE_MIN = 0;
    public static final int VIDEO_SIZE_BEST_FIT = 0;
    public static final int VIDEO_SIZE_FULL_SCREEN = 1;
    public static final int VIDEO_SIZE_ORIGINAL = 2;
    public static final int VIDEO_SIZE_MAX = 2;

    /**
     * Saved and restored under SAVE_STATE_VIDEO_MODE.
     */
    public int mVideoMode = VIDEO_SIZE_MIN;
    private static final String SAVE_STATE_VIDEO_MODE = "video_mode";

    /**
     * Default 4:3 size until the row or player reports one.
     */
    private int mVideoWidth = 720;
    private int mVideoHeight = 540;

    private int mInitialBufferingPercent = 0;

    /**
     * 33,554,432 bytes (32 MiB), the upper bound on the buffering threshold set in onPrepared.
     */
    private static final int MAX_BUFFER_SIZE = 0x2000000;

    private boolean mDegraded = false;

    private boolean mHWCodec = false;

    /**
     * Set by initContent; remote loads show the loading state and disable navigation until
     * preparation.
     */
    private boolean mIsRemote = false;

    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; load creates a player only while
     * it is set.
     */
    private SurfaceHolder mSurfaceHolder = null;

    /**
     * True once the resume question is settled for this selection; reset in onPageUnselected.
     */
    private boolean mPromptedResume = false;

    private boolean mPromptedDegraded = false;

    /**
     * Set by initContent's duplicate-device fallback; prepForPlayback uses it with remoteUri to
     * rebuild the path.
     */
    boolean needToPlayContentFromOtherDevice = false;

    String remoteUri = null;

    /**
     * Runs delayed retries, the poller and InitSCS results; message 0 hides the controls, and
     * onPageUnselected and onDestroy remove it.
     */
    private final Handler mHandler = new VideoPlayerFragmentHandler(this);

    private static class VideoPlayerFragmentHandler extends WeakReferencingHandler<VideoPlayerFragment> {
        public VideoPlayerFragmentHandler(final VideoPlayerFragment object) {
            super(object);
        }
        
        @Override
        public void handleMessage(final Message msg, final VideoPlayerFragment ref) {

            switch(msg.what) {
                case 0:
                    ref.hideControls();
                    break;
                default:
                    break;
            }
        }
    }
    
	private final static String EMPTY_CAPTION = "<STYLE TYPE=\"text/css\"> <!-- "
			+ "P { margin-left:2pt; margin-right:2pt; margin-bottom:1pt; "
			+ "margin-top:1pt; font-size:%dpt; text-align:center;"
			+ "font-family:serif; font-weight:bold; color:#%06x; "
			+ "-webkit-text-stroke-color: #%06x; "
			+ "-webkit-text-stroke-width: %1.1fpt;}"
			+ "--></STYLE>"
			+ "<table width='100%%' height='100%%' border='0' cellspacing='0' cellpadding='0'>" 
			+ "<tr><td valign='bottom'><P Class=KRCC>\r\n" 
			+ "<br/>\r\n" 
			+ "</td></tr></table>";
	
	/**
	 * Compared against the lower-cased end of the display name in initContent.
	 */
	private static final String UNSUPPORTED_FILE_TYPE = ".dcf";

    /**
     * Set when a call pauses playback; surfaceCreated skips one automatic load and clears it.
     */
    private boolean mPauseReasonCall = false;
    
    /**
     * An idle call state resumes without the active-call check; ringing or off-hook pauses and
     * marks mPauseReasonCall. Both go through the listener-event helpers, which act only while the
     * fragment is resumed.
     */
    private final PhoneStateListenerHelper phoneCallPauseListener = new PhoneStateListenerHelper(true, new PhoneStateListener() {
        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                logger.debug("::onCallStateChanged resuming due to call state");
                resumeOnListenerEvent(phoneCallPauseListener, false);
            } else { // off-hook or ringing
                logger.debug("::onCallStateChanged pausing due to call state");
                pauseOnListenerEvent(phoneCallPauseListener);
                mPauseReasonCall = true;
            }
        }
    });

	/**
	 * Toggles the controls on ACTION_DOWN and returns true, consuming the whole gesture on every
	 * view it is attached to.
	 */
	private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
	            if(parent.isShowingControl()) {
	                hideControls();
	            } else {
	               showControls();
	            }
			}
			return true;
		}
	};

    private SmartPauseManager smartPauseManager;
    
    /**
     * Retry target scheduled by retryPlay and removed on page unselect or a play press.
     */
    Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			doPlay();
		}
	};
	
	/**
	 * Every 500 ms on mHandler while started: fixes a surface size mismatch, sets the loading
	 * state (percentage, buffering or idle), refreshes debug data, and starts at most one
	 * background thread that reads position under mPlayerLock and posts updateSeekBarRunnable
	 * back.
	 */
	private class SeekBarUpdater {
		private boolean started = false;
		private int progress = 0;
		private int buffering = 0;
		private volatile boolean inUpdateProgress = false;
		private final Runnable runner = new Runnable() {
			@Override
			public void run() {
				if(started) {
					final Player player = mPlayer;
					if (player != null && !parent.isSeekbarPressed()) {
						
						SurfaceView surface = (SurfaceView) findViewById(R.id.SurfaceView);
						SurfaceHolder holder = surface.getHolder();
                        Rect rect = holder.getSurfaceFrame();
						if ((rect.width() != mLastRect.width()) || (rect.height() != mLastRect.height())) {
                            Log.d(TAG, "MISMATCH DETECTED holder rect: " + rect.width() + "x" + rect.height());
							setScreenSize();
						}
						
						// Shows the player's percentage, such as "42 %", until it reaches 100 or
						// onPrepared sets it.
						if (mInitialBufferingPercent < 100) {
							mInitialBufferingPercent = player.GetBufferingPercent();
                            showLoading(true, String.format("%d %%", mInitialBufferingPercent));

                            setNavigationButtonEnabled(false);
                        } else if (mBuffering) {
                            showLoading(true, null);
                            setNavigationButtonEnabled(false);
                        } else {
                            showLoading(false, null);
                            setNavigationButtonEnabled(true);
                        }
                        updateLogData(mDevice);

                        if(mPlayerPrepared && !inUpdateProgress) {
                            inUpdateProgress = true;
                            // Player position queries run off the UI thread.
                            new Thread (new Runnable(){
                                @Override
                                public void run() {
                                    synchronized (mPlayerLock) {
                                        // The captured player is compared with the current one
                                        // under the lock, so a player shut down or replaced
                                        // meanwhile is not queried.
                                        if (mPlayer == player) {
                                            progress = player.getPosition();
                                            buffering = player.GetCachedDuration();
                                            mHandler.removeCallbacks(updateSeekBarRunnable);
                                            mHandler.post(updateSeekBarRunnable);
                                        }
                                    }
                                    // Cleared even when no read happened, so the next tick can
                                    // start another read.
                                    inUpdateProgress = false;
                                }
                            }).start();
						}
					}
					
					// Reschedules itself only while started; stop() removes the pending run.
					mHandler.postDelayed(this, 500);
				}
			}
		};

		public void start() {
			started = true;
			// Clears the flag so a read left marked by an earlier run does not block updates.
			inUpdateProgress = false;
			mHandler.postDelayed(runner, 500);
		}
		
		public void stop() {
			started = false;
            // Both the loop and any posted seek-bar update are removed.
            mHandler.removeCallbacks(updateSeekBarRunnable);
			mHandler.removeCallbacks(runner);
		}
		
		private final Runnable updateSeekBarRunnable = new Runnable() {
            @Override
            public void run() {
                // Ignores a post that arrives after stop().
                if (!started) {
                    return;
                }
                // The buffered end is position plus cached duration, for example 30,000 plus 8,000
                // gives 38,000; -1 is passed as the duration argument.
                updateSeekBar(progress, progress + buffering, -1);             
            }
        };
	}
}
