/*
 * A SurfaceView that plays one video stream for the popup player service. It creates a Player only
 * once both a URI and a live surface holder exist. It then receives the player's callbacks:
 * prepared, media info, error, caption, completion and size change. It tracks progress in
 * mCurrentState and mTargetState, and start, pause, seek and the queries reach the player only in
 * a playable state. The context must be an ASPPopupPlayerService, whose empty, exit and loading
 * views this class toggles and to which it hands touch scaling. openVideo is tried from
 * setVideoURI, surfaceCreated and resume, and the call that finds both preconditions met opens the
 * stream; surfaceDestroyed releases the player.
 */
package com.lorsavel.asp.player.miniplay;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.sec.pcw.R;
import com.sec.pcw.util.Log;
import com.lorsavel.asp.player.PlayerControl;
import com.lorsavel.asp.player.service.Player;

import java.lang.ref.WeakReference;

import pcloud.net.nat.NetworkTraversal;

/**
 * Passed to Player.init as the listener for every callback it implements; the caption and
 * completion callbacks are forwarded to the optional listeners set through the setters below, and
 * dropped when none is set.
 */
public class ASPMiniVideoSurface extends SurfaceView 
								implements PlayerControl.OnVideoSizeChangedListener
										   ,PlayerControl.OnTooLateListener
										   ,PlayerControl.OnCompletionListener
										   ,PlayerControl.OnDrawCaptionImageListener
										   ,PlayerControl.OnDrawCaptionStringListener
										   ,PlayerControl.OnPreparedListener
										   ,PlayerControl.OnMediaInfoListener
										   ,PlayerControl.OnErrorListener
{
	private final String TAG="MiniVideoSurface";
	
	/**
	 * Values of onMediaInfo's what argument that this class compares against; BUFFERING_START
	 * cancels a pending loading-dialog hide and BUFFERING_END hides the dialog at once.
	 */
	private static final int BUFFERING_START = 701;
	private static final int BUFFERING_END = 702;
	private static final int CODEC_TYPE = 100;
	private static final int HW_CODEC = 101;
	
	/**
	 * Message codes for mHandlerExtension; onPrepared posts HIDE_LOADING_DIALOG 100 ms ahead, and
	 * hideLoadingDialog removes all three from the queue.
	 */
	private static final int DOUBLE_CHECK_AUDIO_ONLY_FILE = 1;
	private static final int HIDE_LOADING_DIALOG = 2;
	private static final int HIDE_LOADING_DIALOG_100_PERCENT = 3;
	
	/**
	 * isInPlaybackState counts any state other than ERROR, IDLE and PREPARING as playable, which
	 * in practice means PLAYING or PAUSED.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	
	/**
	 * note.
	 * - mIsPauseEnable selects how the controller pauses (pause <-> stop)
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Cached duration in ms; -1 means unknown and makes getDuration ask the player again, and
	 * openVideo resets it for each new stream.
	 */
	private int mDuration;
	/**
	 * mCurrentState is what the player has actually reached; mTargetState is what callers last
	 * asked for, so onPrepared can honour a pause requested while the stream was still preparing.
	 */
	private int mCurrentState = STATE_IDLE;
	private int mTargetState = STATE_IDLE;
	
	private SurfaceHolder mSurfaceHolder = null;
	public ASPPopupPlayerService miniService = null;
		
	/**
	 * When false, pause tears the player down through stopPlayback instead of pausing, and
	 * stopPlayback then shows the service's empty and exit views.
	 */
	private boolean mIsPauseEnable = true;
	/**
	 * When true, start leaves the service's empty view visible instead of hiding it.
	 */
	private boolean mIsAudioOnlyClip = false;
	
	private Uri mUri;
	/**
	 * Position in ms that onPrepared seeks to before playing; zero or less means no seek. It is
	 * not cleared after use, so each later open seeks to it again.
	 */
	private int mResumePosition;
	private Player mPlayer = null;
	
	private String mCaptionPath;
	private String mCaptionIndexPath;
	
	public static final int MAX_MULTI_SUBTITLE = 50;  

	/**
	 * Fixed options passed to Player.open on every openVideo.
	 */
	private final boolean mPreferSWCodec = false;
	private final boolean mTcpInterleaved = true;
		
	public ASPMiniVideoSurface(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// The cast requires the context to be an ASPPopupPlayerService; building this view from
		// any other context throws ClassCastException.
		miniService = (ASPPopupPlayerService)context;
		initVideoView();
	}
	
	public ASPMiniVideoSurface(Context context)
	{
		this(context, null);
	}
	
	public ASPMiniVideoSurface(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int videoWidth = 0;
		int videoHeight = 0;
		int width = 1; 
		int height = 1;
		
		// Without a player the view measures 1x1, so nothing visible is laid out until a stream is
		// open.
		if(mPlayer != null) {
			videoWidth = this.mVideoWidth;
			videoHeight = this.mVideoHeight;
			
			width = resolveAdjustedSize(videoWidth, widthMeasureSpec);
			height = resolveAdjustedSize(videoHeight, heightMeasureSpec);
			if ((videoWidth > 0) && (videoHeight > 0)) {
				// In large mode the video is fitted inside the space while keeping its aspect
				// ratio. Example: a 1920x1080 video in an EXACTLY 800x800 spec gives 1920*800 >=
				// 1080*800, so height = 800*1080/1920 = 450, for 800x450. Otherwise getDefaultSize
				// takes the spec size under AT_MOST or EXACTLY, so the window decides and the
				// video may be stretched.
				if(ASPPopupPlayerService.mLarge) {
					if (videoWidth * height >= videoHeight * width ) {
						height = width * videoHeight / videoWidth;
					} else { 
						width = height * videoWidth / videoHeight;
					}
				} else {
					width = getDefaultSize(this.mVideoWidth, widthMeasureSpec);
					height = getDefaultSize(this.mVideoHeight, heightMeasureSpec);
				}
			} else if ((videoWidth == 0) && (videoHeight == 0)) {
				width = 1;
				height = 1;
			}
		}
		Log.i(TAG, "setting size: " + width + "x" + height);
		super.setMeasuredDimension(width, height);
	}
	
	/**
	 * Clamps the wanted size to the parent's spec. Example: a desired size of 1280 gives 1280
	 * under UNSPECIFIED, 720 under AT_MOST 720, and 720 under EXACTLY 720. Any other mode returns
	 * the desired size unchanged.
	 */
	public int resolveAdjustedSize(int desiredSize, int measureSpec){
	    int result = desiredSize;
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize =  MeasureSpec.getSize(measureSpec);
	    switch (specMode) {
	    	case MeasureSpec.UNSPECIFIED:
		        /*
		        * Parent says we can be as big as we want. Just don't be larger than max size imposed on ourselves.
		        */
	    		result = desiredSize;
	    		break;
	    	case MeasureSpec.AT_MOST:
	    		/*
	    		* Parent says we can be as big as we want, up to specSize. Don't be larger than specSize, and don't be
	    		* larger than the max size imposed on ourselves.
	    		*/
	    		result = Math.min(desiredSize, specSize);
	    		break;
	    	case MeasureSpec.EXACTLY:
	        // No choice. Do what we are told.    
	    		result = specSize;
	    		break;
	    	default:
	    }
	    return result;
	} 
	
	private void initVideoView()
	{
		mIsAudioOnlyClip = false;
		mVideoWidth = 0;
		mVideoHeight = 0;
		// Registering mSHCallback here is what later supplies mSurfaceHolder and lets
		// surfaceCreated call openVideo.
		getHolder().addCallback(mSHCallback);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;

				
	}	

	/**
	 * If the surface already exists, the stream opens now; otherwise openVideo returns early and
	 * surfaceCreated opens it later. setCaptionSync has no effect until a player exists, so
	 * surfaceCreated applies it again.
	 */
	public void setVideoURI(Uri uri, String captionPath, String captionIndexPath) {
		mUri = uri;
		mCaptionPath = captionPath;
		mCaptionIndexPath = captionIndexPath;
		openVideo();
		setCaptionSync(miniService.capSync); 
		requestLayout();
		invalidate();
	}
	
	/**
	 * stop is sent only in a playable state, while close and release always follow; afterwards
	 * isInPlaybackState stays false until a new open.
	 */
	public void stopPlayback() {
		if (mPlayer != null) {
			if (isInPlaybackState()) {
				mPlayer.stop();
			}
			mPlayer.close();
			mPlayer.release();
			mPlayer = null;
			mIsAudioOnlyClip = false;
			if(mIsPauseEnable == false)
			{
				if(miniService != null)
				{
					miniService.setVisibleEmptyView(View.VISIBLE);
					miniService.setVisibleExitLayout(View.VISIBLE);
				}
			}
			mCurrentState = STATE_IDLE;
			mTargetState = STATE_IDLE;
			setKeepScreenOn(false);
		}
	}
	
	public void setSeekPosition(int pos) {
		mResumePosition = pos;
	}
	
	private void openVideo() {
		Log.d(TAG, "mini openVideo() start");
		
		if (mUri == null) {
			Log.d(TAG, "openVideo() uri null");
			return;
		}

		// not ready for playback just yet, will try again later
		if (mSurfaceHolder == null) {
			Log.d(TAG, "openVideo() surfaceholder null");
			return;
		}
		// An existing player is torn down first, which also resets both states to IDLE, so each
		// open starts from a fresh Player.
		if (mPlayer != null) {
			stopPlayback();
		}
		
		
		String tmpUri = mUri.toString();
		release(false);
		
		// The player is bound to this view as its listener and given the view size and holder
		// before open, so its callbacks arrive here.
		mPlayer = new Player();
		mPlayer.init(this);
		mPlayer.setDispDemension(getWidth(), getHeight());
		mPlayer.setDisplay(mSurfaceHolder);
		mDuration = -1;
		
		mPlayer.open(tmpUri, mPreferSWCodec, mTcpInterleaved, pcloud.net.nat.NetworkTraversal.getInstance().getNtsGroupId(), "c7hc8m4900");

		// The state stays PREPARING until onPrepared decides whether to seek, play or hold at
		// PAUSED.
		mCurrentState = STATE_PREPARING;
	}
	
	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
		
	    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			Log.d(TAG, ">>>>>>> mini surfaceChanged <<<<<<<");
			// Only re-enables rendering on the existing player; a size change does not reopen the
			// stream.
			if(mPlayer!=null)
				mPlayer.setVideoRender(true);
		}
		
	    public void surfaceCreated(SurfaceHolder holder) 
	    {
			Log.d(TAG, ">>>>>>> mini surfaceCreated <<<<<<<");
			mSurfaceHolder = holder;
			openVideo();
			setCaptionSync(miniService.capSync);
		}
		
	    public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, ">>>>>>> mini surfaceDestroyed <<<<<<<");
			// after we return from this we can't use the surface any more
			mSurfaceHolder = null;
			release(true);
		}
	};
	
	/**
	 * Unlike stopPlayback, it skips stop, leaves keep-screen-on and the service views alone, and
	 * keeps mTargetState unless told to clear it.
	 */
	private void release(boolean cleartargetstate) {
		Log.d(TAG, "mini release() start");
		if (mPlayer != null) {
			mPlayer.close();
			mPlayer.release();
			mPlayer = null;
			mCurrentState = STATE_IDLE;
			if (cleartargetstate) {
				mTargetState = STATE_IDLE;
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		Log.d(TAG, "onTouchEvent");

		return false;
	}
	
	public void start()
	{
		PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
		boolean screenOn = pm.isScreenOn();
		// With the screen off nothing plays and mTargetState is left as it was; only the exit
		// layout is shown.
		if (!screenOn) {
			miniService.setVisibleExitLayout(View.VISIBLE);
		} else {
			// Before preparation completes, only the target is set, and onPrepared starts playback
			// when it arrives.
			if (isInPlaybackState()) {
				Log.d(TAG, "mini VideoView start() before");
				if(miniService != null)
				{
					if(mIsAudioOnlyClip == false)
						miniService.setVisibleEmptyView(View.GONE);
				}
	
				doPlay();
						
				if(miniService != null)
					miniService.setVisibleExitLayout(View.GONE);
				mCurrentState = STATE_PLAYING;
				setKeepScreenOn(true);
			}
			mTargetState = STATE_PLAYING;
		}
	}
	
	public void pause()
	{	
		if (isInPlaybackState()) {
			if(mPlayer.isPlaying())
			{
				// This early return skips the target and keep-screen-on updates below, but
				// stopPlayback has already reset both states and turned keep-screen-on off.
				if(mIsPauseEnable == false)
				{
					stopPlayback();
					return;
				}
				else
				{
					mPlayer.pause();
					if(miniService != null) {
						miniService.setVisibleExitLayout(View.VISIBLE);
					}
					mCurrentState = STATE_PAUSED;
				}		
			}
		}
		// The target becomes PAUSED even when nothing is playing yet, so a pause during
		// preparation makes onPrepared hold instead of playing.
		mTargetState = STATE_PAUSED;
		setKeepScreenOn(false);
	}
	
	/*
	 * Forces playback to suspend by releasing the player.
	 */
	public void suspend() {
		release(false);
	}
	
	public void resume() {
		// PAUSED restarts through start and PLAYING does nothing; IDLE, PREPARING or ERROR reopen
		// the stream, and for PREPARING this discards the open already in progress.
		if((mCurrentState == STATE_PAUSED))
			start();
		else if(mCurrentState != STATE_PLAYING) {
			openVideo();
			setCaptionSync(miniService.capSync); 
		}		
	}
	
	public int getDuration() {
		// The duration is asked for once and cached while positive; outside a playable state the
		// cache is reset and -1 returned.
		if (isInPlaybackState()) {
			if (mDuration > 0)
				return mDuration;
			mDuration = mPlayer.getDuration();
			return mDuration;
		}
		mDuration = -1;
		return mDuration;
	}
	
	public int getCurrentPosition() {
		
		if (isInPlaybackState()) {
			return mPlayer.getPosition();
		}
		return 0;
	}
	
	/**
	 * A seek before preparation is dropped, not queued; setSeekPosition is the way to start at an
	 * offset.
	 */
	public void seekTo(int msec) {
		if (isInPlaybackState())
		{
			mPlayer.seek(msec);
		}
	}
		
	public boolean isPlaying()
	{
		boolean result = false;
		
		if(mPlayer != null) {
			boolean isplaying = false;
			
			// An IllegalStateException from the player counts as not playing.
			try {
				isplaying = mPlayer.isPlaying();				
			} catch(IllegalStateException e) {}
			
			// correct the state when the player plays but the state does not say so
			if(isplaying && !isInPlaybackState()) 
			{
				Log.w(TAG, "isPlaying() - mCurrentState is mass up : " + mCurrentState + " / " + mTargetState);
				mCurrentState = STATE_PLAYING;
			}
			
			result = (isInPlaybackState() && isplaying);
		}
		
		return result;
	}
		
	public boolean isPreparing() {
		return (mCurrentState == STATE_PREPARING);
	}
	
	public boolean isInPlaybackState() {
		return (mPlayer != null &&
		mCurrentState != STATE_ERROR &&
		mCurrentState != STATE_IDLE &&
		mCurrentState != STATE_PREPARING);
	}
	
	public boolean IsPauseEnable() { 
		return mIsPauseEnable; 
	} 
	
	public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }
	
	/**
	 * A square or unknown (0x0) size counts as not wide.
	 */
	public boolean isWideClip() {
        return mVideoWidth > mVideoHeight;
    }
	
	/**
	 * Each event first records the window position and feeds the service's scale detector; DOWN
	 * and UP reset the scaling state. While the service reports scaling, the event is consumed
	 * here and never reaches the view's own handlers.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		setXY();
		if (miniService!= null && miniService.mScaleDetector != null) {
			miniService.mScaleDetector.onTouchEvent(event);
		}
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:		
			initScreenScaling();
			break;
		case MotionEvent.ACTION_UP:
			initScreenScaling();
			break;
		}
		
		if (isScreenScaling()) {
			return true;
		}
		
		return super.dispatchTouchEvent(event);
	}
	
	private void initScreenScaling() {
		if (miniService != null) {
			miniService.initScreenScaling();
		}
	}
	
	private boolean isScreenScaling() {
		return  (miniService == null)? false : miniService.isScreenScaling();
	}
	
	private void setXY() {
		if (miniService != null) {
			miniService.setXY(miniService.getWindowParams().x, miniService.getWindowParams().y);
		}
	}
	
	public boolean isAudioOnlyClip() {
		return mIsAudioOnlyClip;
	} 
	
	private void hideLoadingDialog() {
		Log.i(TAG,"hideLodingDialog!!");
		// Removing every queued message first stops a delayed HIDE_LOADING_DIALOG from firing
		// after BUFFERING_END has already hidden the dialog.
		mHandlerExtension.removeMessages(HIDE_LOADING_DIALOG);
		mHandlerExtension.removeMessages(HIDE_LOADING_DIALOG_100_PERCENT);
		mHandlerExtension.removeMessages(DOUBLE_CHECK_AUDIO_ONLY_FILE);
		
		miniService.setVisibilityLoadingDialog(View.INVISIBLE);
	}
	
	/**
	 * Holds the view through a WeakReference, so a queued message does not keep the view alive; a
	 * message that arrives after the view is collected is dropped.
	 */
	private final Handler mHandlerExtension = new HandlerExtension(this);
	private static final class HandlerExtension extends Handler {
		WeakReference<ASPMiniVideoSurface> owner;

		public HandlerExtension(ASPMiniVideoSurface owner) {
			this.owner = new WeakReference<ASPMiniVideoSurface>(owner);
		}

		public void handleMessage(Message msg) {
			ASPMiniVideoSurface surface = owner.get();
			if (surface == null) {
				return;
			}
			Log.v("MiniVideoSurface","mHandlerExtension : "+msg.what);
			switch (msg.what) {
			case HIDE_LOADING_DIALOG: {
				surface.hideLoadingDialog();
				break;
			}
			case HIDE_LOADING_DIALOG_100_PERCENT: {
				surface.mHandlerExtension.removeMessages(HIDE_LOADING_DIALOG_100_PERCENT);
				break;
			}
			case DOUBLE_CHECK_AUDIO_ONLY_FILE: {
				surface.mHandlerExtension.removeMessages(DOUBLE_CHECK_AUDIO_ONLY_FILE);
				break;
			}
			}
		}
	}
	/*
	 * Called when the media file cannot be played.
	 */
	public boolean onError(PlayerControl pc, int what, int extra) {
		Log.e(TAG, "onError--->   what:"+what+"    extra:"+extra);
		
		// Every error shows the same message whatever the what and extra values; returning true
		// reports the error as handled.
		int errorMsgId = R.string.error_play_video_error_occurred;

		miniService.showErrorText(getResources().getString(errorMsgId));
		return true;
	}

	public void onMediaInfo(PlayerControl pc, int what, int extra) {
		switch(what) {
		case CODEC_TYPE : 
			break;
		case BUFFERING_START : 
			{
				Log.d(TAG, "BUFFERING_START");
				// Cancels onPrepared's pending hide so the loading dialog stays up while
				// buffering; BUFFERING_END hides it.
				mHandlerExtension.removeMessages(HIDE_LOADING_DIALOG);
			}
			break;
		case BUFFERING_END : 
			{
				Log.d(TAG,"BUFFERING_END");
				hideLoadingDialog();
			}
			break;
		}
		
	}

	public void onTooLate(PlayerControl pc, int lateMs)
	{
	}
	
	public void onPrepared(PlayerControl pc)
	{
		Log.d(TAG, "onPrepared start()");
		// The dialog is hidden 100 ms after preparation unless BUFFERING_START arrives first and
		// cancels it.
		Message msg  = mHandlerExtension.obtainMessage(HIDE_LOADING_DIALOG);
		if(mHandlerExtension != null)
			mHandlerExtension.sendMessageDelayed(msg, 100);

		if (mPlayer != null)
		{
			{
				// start player
				if (mResumePosition > 0)
				{
					mPlayer.seek(mResumePosition);
				}
				// A pause requested during preparation holds the stream at PAUSED without calling
				// play.
				if (mTargetState == STATE_PAUSED)
				{
					mCurrentState = STATE_PAUSED;
				}
				else
				{
					doPlay();
					mCurrentState = STATE_PLAYING;
					
					PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
					boolean screenOn = pm.isScreenOn();
					// If the screen turned off during preparation, playback is started and then
					// paused through ensurePause.
					if (!screenOn) 
					{
						ensurePause();
					}
				}
			}
			
			// Subtitles are attached after the play or pause decision, and only when a caption
			// path was given.
			if (mCaptionPath != null) {
				{
					mPlayer.setSubTitle(mCaptionPath, mCaptionIndexPath);
				}
			}
			Log.d(TAG, "onPrepared end()");
		}
	}

	private void doPlay()
	{
		// Audio focus is requested before every play, from both start and onPrepared.
		miniService.requestAudioFocus();
		mPlayer.play();
	}

	public void ensurePause() {
		// Posts to the calling thread's looper, so mDelayedPause runs after the current callback
		// returns.
		new Handler().post(mDelayedPause);
	}
	
	/**
	 * Re-posts itself every 100 ms and calls pause each time until the player reports it is
	 * pausing; it stops once the player is null or pausing.
	 */
	Runnable mDelayedPause = new Runnable() {
		public void run() {
			if(mPlayer != null) {
				if(mPlayer.isPausing() != true) {
					new Handler().postDelayed(this,100);
					pause();
				}
			}
		}
	};
	
	PlayerControl.OnDrawCaptionStringListener mDrawCaptionStringListener = null;
	
	public void onDrawCaption(PlayerControl pc, String caption) {
		if ( mDrawCaptionStringListener != null )
			mDrawCaptionStringListener.onDrawCaption(pc, caption);
	}
	
	public void setCaptionSync(int ms) {
		if (mPlayer != null && mPlayer.mPlayerControl != null) {
			// The offset is negated before it reaches the player; for example, a capSync of 500 is
			// sent as -500.
			mPlayer.mPlayerControl.SetCapSync(-ms);
		}	
	}

	public void setOnDrawCaptionStringListener(PlayerControl.OnDrawCaptionStringListener onDrawCaptionStringListener) {
		mDrawCaptionStringListener = onDrawCaptionStringListener;
	}		
	
	PlayerControl.OnDrawCaptionImageListener mDrawCaptionImageListener = null;

	public void onDrawCaption(PlayerControl pc, byte[] image, int width, int height) {
		if ( mDrawCaptionImageListener != null )
			mDrawCaptionImageListener.onDrawCaption(pc, image, width, height);
	}
	
	public void setOnDrawCaptionImageListener(PlayerControl.OnDrawCaptionImageListener onDrawCaptionImageListener) {
		mDrawCaptionImageListener = onDrawCaptionImageListener;
	}
	
	PlayerControl.OnCompletionListener mCompletionListener = null;
	
	public void onCompletion(PlayerControl pc, int demo) {
		if ( mCompletionListener != null )
			mCompletionListener.onCompletion(pc, demo);
	}
	
	public void setOnCompletionListener(PlayerControl.OnCompletionListener onCompletionListener) {
		mCompletionListener = onCompletionListener;
	}	

	
	public void onVideoSizeChanged(PlayerControl pc, int width, int height)
	{
		// Rendering is re-enabled only when the reported size equals the stored one; a new size is
		// just stored, and onMeasure picks it up on the next layout pass, since no layout is
		// requested here.
		if (mVideoWidth == width && mVideoHeight == height)
		{ 
			if(mPlayer != null)
				mPlayer.setVideoRender(true);
		}
		
		mVideoWidth = width;
		mVideoHeight = height;
	}
	
}
