package com.lorsavel.asp.player;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.util.WeakReferencingHandler;
import com.sec.pcw.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * Java side of the native player. The Notify* callbacks post to mHandler, so listeners run later
 * on the handler's thread rather than on the calling thread.
 */
public class PlayerControl {

	private static final String TAG = "mfl_JNI_JAVA_PlayerControl";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIAPLAYER;

    /**
     * Values for SetPlayerLogLevel; load() passes only LOGLEVEL_VERSOSE or LOGLEVEL_ERROR.
     */
    public static final int LOGLEVEL_VERSOSE = 0;
    public static final int LOGLEVEL_DEBUG   = 1;
    public static final int LOGLEVEL_INFO    = 2;
    public static final int LOGLEVEL_WARNING = 3;
    public static final int LOGLEVEL_ERROR   = 4;
    public static final int LOGLEVEL_NOT_PRINT = 5;

	/**
	 * Byte defaults are whole KiB counts: 307200 = 300 * 1024 and 716800 = 700 * 1024.
	 */
	public static final int DefaultLowThresholdMs = 200;
	public static final int DefaultLowThresholdBytes = 307200;
	public static final int DefaultHighThresholdMs = 2000;
	public static final int DefaultHighThresholdBytes = 716800;

    private Surface mSurface	= null;
    private SurfaceHolder mSurfaceHolder = null;

    /**
     * Loads the native libraries and must run before any native method is called. The order is
     * player library, then its dep library, then ffmpeg, then the log level.
     */
    public void load() {

    	Log.d(TAG, "ID:" + android.os.Build.ID);
    	Log.d(TAG, "DISPLAY:" + android.os.Build.DISPLAY);
    	Log.d(TAG, "PRODUCT:" + android.os.Build.PRODUCT);
	    Log.d(TAG, "DEVICE:" + android.os.Build.DEVICE);
	    Log.d(TAG, "BOARD:" + android.os.Build.BOARD);
	    Log.d(TAG, "CPU_ABI:" + android.os.Build.CPU_ABI);
        Log.d(TAG, "CPU_ABI2:" + android.os.Build.CPU_ABI2);
	    Log.d(TAG, "MANUFACTURER:" + android.os.Build.MANUFACTURER);
	    Log.d(TAG, "BRAND:" + android.os.Build.BRAND);
	    Log.d(TAG, "MODEL:" + android.os.Build.MODEL);
	    Log.d(TAG, "BOOTLOADER:" + android.os.Build.BOOTLOADER);
	    Log.d(TAG, "RADIO:" + android.os.Build.getRadioVersion());
	    Log.d(TAG, "HARDWARE:" + android.os.Build.HARDWARE);
	    Log.d(TAG, "TYPE:" + android.os.Build.TYPE);
	    Log.d(TAG, "TAGS:" + android.os.Build.TAGS);
	    Log.d(TAG, "FINGERPRINT:" + android.os.Build.FINGERPRINT);
	    Log.d(TAG, "TIME:" + android.os.Build.TIME);
	    Log.d(TAG, "USER:" + android.os.Build.USER);
	    Log.d(TAG, "HOST:" + android.os.Build.HOST);

	    Log.d(TAG, "INCREMENTAL:" + android.os.Build.VERSION.INCREMENTAL);
	    Log.d(TAG, "RELEASE:" + android.os.Build.VERSION.RELEASE);
	    Log.d(TAG, "SDK:" + android.os.Build.VERSION.SDK_INT);
	    Log.d(TAG, "SDK_INT:" + android.os.Build.VERSION.SDK_INT);
	    Log.d(TAG, "CODENAME:" + android.os.Build.VERSION.CODENAME);

    	Log.d(TAG, "player load >>>>>");
        try
        {
			// SDK 18 maps to jb2, 19 to kk, 20 and above to lp, and anything below 18 to ics.
			if( Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2 ){
				System.loadLibrary("SL20_TMI_Player_jb2");
			}else if( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ){
				System.loadLibrary("SL20_TMI_Player_kk");
			}else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ){
				System.loadLibrary("SL20_TMI_Player_lp");
			}else{
				System.loadLibrary("SL20_TMI_Player_ics");
			}
			
			// Uses the same SDK split as the chain above, so both libraries always come from the
			// same build level.
			if( Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2 ){
				Log.d(TAG, "player load >>>>> SL20_TMI_Player_dep_jb2");
				System.loadLibrary("SL20_TMI_Player_dep_jb2");
			}else if( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ){
				Log.d(TAG, "player load >>>>> SL20_TMI_Player_dep_kk");
				System.loadLibrary("SL20_TMI_Player_dep_kk");
			}else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ){
				Log.d(TAG, "player load >>>>> SL20_TMI_Player_dep_lp");
				System.loadLibrary("SL20_TMI_Player_dep_lp");
			}else{
				Log.d(TAG, "player load >>>>> SL20_TMI_Player_ics");
				System.loadLibrary("SL20_TMI_Player_dep_ics");
			}
			
			// Only an exact "x86" match gets the x86 build. Every other ABI, including x86_64,
			// loads the neon build.
			if( Build.CPU_ABI.contentEquals("x86") ){
				System.loadLibrary("SL20_ffmpeg_x86");
			}else{
				System.loadLibrary("SL20_ffmpeg_neon");
			}
			
  			Log.i(TAG,"LogLevel"+(Log.isLoggable() ? PlayerControl.LOGLEVEL_VERSOSE : PlayerControl.LOGLEVEL_ERROR));
			// SetPlayerLogLevel is native, so it has to follow the loads. Full verbosity is used
			// when Log.isLoggable(), otherwise errors only.
			this.SetPlayerLogLevel(Log.isLoggable() ? PlayerControl.LOGLEVEL_VERSOSE : PlayerControl.LOGLEVEL_ERROR);

		}
        catch (UnsatisfiedLinkError e)
        {
  			// A failure is only logged and load() returns normally. Libraries loaded before the
  			// failure stay loaded, the log level is not set, and native calls into unloaded code
  			// throw UnsatisfiedLinkError.
  			Log.e(TAG, "::could not load TMI library: " + e.getMessage(), e);
        }
    }

    public native void SetReceiveTimeout(int msec);
    public native void SetVerticalReverse(boolean enable);
    public native void SetHorizontalReverse(boolean enable);
    public native void Initialize(int w, int h, String ipc_key);
    public native void Play();
    public native void Pause();
    public native void Stop();
    public native void Seek(int msec);
    public native int  GetCachedDuration();
    public native int  GetBufferingPercent();
    public native int  GetDuration();
    public native int  GetPosition();
    public native int  GetDownloadBitrate();
    public native int  GetContentsBitrate();
    public native boolean SetMute(boolean mode);
    public native void SetThresholdRange(int low, int high);
    public native void SetIBT(int ibt_value);
    public native void SetVideoRender(boolean enable);
    public native int  SetSndSync(int offset);
    public native int  SetCapSync(int offset);
    public native void SetDispDemension(int x, int y);
    public native void SetDispRotate(int x);
    public native void SetPlayerLogLevel(int pktDumpLevel);
    public native String GetAudioInfo();
    public native String GetVideoInfo();
    public native void SetModelId(int model);
    public native String  GetMediaErrorString(int status);

    public native int  InitializeNTS(String bsscid, String addressUrl, String userName,
    		String pwd, String userId, int cport, int vBt, int vSt, int aBt, int aSt,
    		int audioCodec, int videoCodec, int renderingMode, String ip, int vPid,
    		int aPid, String queryUserName, String queryUserId, String pf_device_id,
    		String model_code, String pf_device_model);
    public native int  FinalizeNTS();
    public native int  Open(String fullpath, boolean restart, boolean use_seek_thread, String username, String password);
    public native int  GetLanguageCount();
    public native String  GetLanguageName(int index);
    public native boolean SetLanguage(int index);
	public native boolean SetSubTitle(String filename, String encoding);
	public native void InitSurface();
	public native boolean IsPlaying();
	public native boolean IsPausing();
	public native void Finalize();
	public native void ReleaseSurface();

    /**
     * A null holder clears mSurfaceHolder but leaves the previous mSurface in place. A non-null
     * holder also keeps the screen on.
     */
    public void setDisplay(SurfaceHolder sh) {
    	mSurfaceHolder = sh;

    	if (mSurfaceHolder != null) {
    		mSurface = mSurfaceHolder.getSurface();
    		    mSurfaceHolder.setKeepScreenOn(true);
    	}
    }

    /**
     * what selects the MEDIA_* case in PlayerControlHandler, and arg1 and arg2 reach the listener
     * unchanged.
     */
    public void NotifyFromNative(int what, int arg1, int arg2) {

    	Log.d(TAG, String.format("NotifyFromNative(%d %d %d)", what, arg1, arg2));

        Message m = mHandler.obtainMessage(what, arg1, arg2);
	    mHandler.sendMessage(m);
    }

	/**
	 * The array is stored by reference, not copied, and the listener reads these fields only when
	 * the message is handled. If a second caption arrives before delivery, both messages show the
	 * newer one.
	 */
	public void NotifyImageCaption(byte[] data, int width, int height) {
		mCaptionImage = data;
		mCaptionImageWidth = width;
		mCaptionImageHeight = height;

		mHandler.sendEmptyMessage(MEDIA_DRAW_IMAGE_CAPTION);
	}

	/**
	 * The bytes are decoded with the charset named by encode. An unknown name logs the error and
	 * posts no message, so that caption is dropped.
	 */
	public void NotifyTextCaption(byte[] caption, String encode) {
		try {
			mCaptionString = new String(caption, encode);
			mHandler.sendEmptyMessage(MEDIA_DRAW_TEXT_CAPTION);
		} catch (UnsupportedEncodingException e) {
			if (PlayerControl.LOG_LEVEL.value() <= Log.ERROR) Log.e(TAG, "::NotifyTextCaption:", e);
		}
	}

    /**
     * Register a callback to be invoked when the media source is ready
     * for playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnPreparedListener(OnPreparedListener listener)
    {
       mOnPreparedListener = listener;
    }

    /**
     * Register a callback to be invoked when the end of a media source
     * has been reached during playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnCompletionListener(OnCompletionListener listener)
    {
        mOnCompletionListener = listener;
    }

    /**
     * Register a callback to be invoked when the status of a network
     * stream's buffer has changed.
     *
     * @param listener the callback that will be run.
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
    {
        mOnBufferingUpdateListener = listener;
    }

    /**
     * Register a callback to be invoked when a seek operation has been
     * completed.
     *
     * @param listener the callback that will be run
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
    {
        mOnSeekCompleteListener = listener;
    }

    /**
     * Register a callback to be invoked when the video size is
     * known or updated.
     *
     * @param listener the callback that will be run
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
    {
        mOnVideoSizeChangedListener = listener;
    }

    /**
     * The listener receives arg1 of MEDIA_TOO_LATE as pos.
     */
    public void setOnTooLateListener(OnTooLateListener listener)
    {
    	mOnTooLateListener = listener;
    }

    /**
     * Register a callback to be invoked when an error has happened
     * during an asynchronous operation.
     *
     * @param listener the callback that will be run
     */
    public void setOnErrorListener(OnErrorListener listener)
    {
        mOnErrorListener = listener;
    }
    /**
     * If no listener is set, each MEDIA_INFO event is logged as an error.
     */
    public void setOnMediaInfoListener(OnMediaInfoListener listener)
    {
    	mOnMediaInfoListener = listener;
    }
    public void setOnDrawCaptionImageListener(OnDrawCaptionImageListener listener) {
        mOnDrawCaptionImageListener = listener;
    }
	public void setOnDrawCaptionStringListener(OnDrawCaptionStringListener listener) {
        mOnDrawCaptionStringListener = listener;
    }

    /**
     * Each event kind holds one listener. Setting a new one replaces the old, and null disables
     * the event.
     */
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnTooLateListener mOnTooLateListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnMediaInfoListener mOnMediaInfoListener;
    private OnDrawCaptionImageListener mOnDrawCaptionImageListener;
	private OnDrawCaptionStringListener mOnDrawCaptionStringListener;

    public interface OnPreparedListener
    {
        /**
         * Called when the media file is ready for playback.
         *
         * @param pc the PlayControl that is ready for playback
         */
        void onPrepared(PlayerControl pc);
    }

    public interface OnCompletionListener
    {
        /**
         * Called when the end of a media source has been reached
         * during playback.
         *
         * @param pc the PlayerControl that reached the end of the file
         */
        void onCompletion(PlayerControl pc, int timeMsec);
    }

    public interface OnBufferingUpdateListener
    {
        /**
         * Called to update status in buffering a media stream.
         *
         * @param pc      the PlayerControl whose buffering status is changed
         * @param percent the buffering percentage
         */
    	void onBufferingUpdate(PlayerControl pc, int percent);
    }

    public interface OnSeekCompleteListener
    {
        /**
         * Called to indicate the completion of a seek operation.
         *
         * @param pc the PlayerControl that issued the seek operation
         */
        public void onSeekComplete(PlayerControl pc);
    }

    public interface OnTooLateListener
    {
        /**
         * Called when the player reports a too-late event.
         *
         * @param pc the PlayerControl associated with this callback
         */
        public void onTooLate(PlayerControl pc, int pos);
    }

    public interface OnVideoSizeChangedListener
    {
        /**
         * Called to indicate the video size
         *
         * @param pc the PlayerControl associated with this callback
         * @param width the width of the video
         * @param height the height of the video
         */
        public void onVideoSizeChanged(PlayerControl pc, int width, int height);
    }

    /**
     * Interface definition of a callback to be invoked when there
     * has been an error during an asynchronous operation.
     *
     */
    public interface OnErrorListener
    {
        /**
         * Called to indicate an error.
         *
         * @param pc    the PlayerControl that encountered the error
         * @param what  the type of error that has occurred
         * @param extra an extra code, specific to the error.
         * @return True if the method handled the error, false if it didn't.
         * Returning false, or not having an OnErrorListener at all, will
         * cause the OnCompletionListener to be called.
         */
        boolean onError(PlayerControl pc, int what, int extra);
    }

    /**
     * Interface definition of a callback to be invoked to inform
     * information.
     */
    public interface OnMediaInfoListener
    {
        public void onMediaInfo(PlayerControl pc, int what, int extra);
    }

	public interface OnDrawCaptionImageListener {
		void onDrawCaption(PlayerControl pc, byte[] data, int width, int height);
	}

	public interface OnDrawCaptionStringListener {
		void onDrawCaption(PlayerControl pc, String caption);
	}

    /**
     * Message codes carried in what; native calls to NotifyFromNative must use these values. Codes
     * 400 and 401 are posted by NotifyImageCaption and NotifyTextCaption.
     */
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final int MEDIA_TOO_LATE = 6;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;
    private static final int MEDIA_DRAW_IMAGE_CAPTION = 400;
	private static final int MEDIA_DRAW_TEXT_CAPTION = 401;

    private byte[] mCaptionImage;
	private int mCaptionImageWidth;
	private int mCaptionImageHeight;
	private String mCaptionString;

	private final Handler mHandler = new PlayerControlHandler(this);

	/**
	 * Routes each MEDIA_* code to its listener. With no listener the event is dropped, except that
	 * MEDIA_INFO logs an error.
	 */
	private static class PlayerControlHandler extends WeakReferencingHandler<PlayerControl> {
		public PlayerControlHandler(PlayerControl object) {
			super(object);
		}

		@Override
		public void handleMessage(Message msg, PlayerControl ref) {

		    switch(msg.what) {
		        case MEDIA_PREPARED:
                    if (ref.mOnPreparedListener != null) ref.mOnPreparedListener.onPrepared(ref);
		            break;
		        case MEDIA_PLAYBACK_COMPLETE:
		        	// arg1 becomes timeMsec. A completion that follows an unhandled error passes 0
		        	// instead.
		        	if (ref.mOnCompletionListener != null) ref.mOnCompletionListener.onCompletion(ref, msg.arg1);
		            break;
		        case MEDIA_BUFFERING_UPDATE:
		        	if (ref.mOnBufferingUpdateListener != null) ref.mOnBufferingUpdateListener.onBufferingUpdate(ref, msg.arg1);
		            break;
		        case MEDIA_SEEK_COMPLETE:
		        	if (ref.mOnSeekCompleteListener != null) ref.mOnSeekCompleteListener.onSeekComplete(ref);
		            break;
		        case MEDIA_SET_VIDEO_SIZE:
		        	if (ref.mOnVideoSizeChangedListener != null) ref.mOnVideoSizeChangedListener.onVideoSizeChanged(ref, msg.arg1, msg.arg2);
		            break;
                case MEDIA_TOO_LATE:
                    if( ref.mOnTooLateListener != null ) ref.mOnTooLateListener.onTooLate( ref, msg.arg1 );
                    break;

		        // onError returning true suppresses completion. A false return, or no error
		        // listener at all, calls onCompletion with 0.
		        case MEDIA_ERROR:
		            Log.e(TAG, "Error ("+msg.arg1+","+msg.arg2+")");
		            boolean error_was_handled = false;
		            if (ref.mOnErrorListener != null) error_was_handled = ref.mOnErrorListener.onError(ref, msg.arg1, msg.arg2);
		            if (ref.mOnCompletionListener != null && ! error_was_handled) {
		            	ref.mOnCompletionListener.onCompletion(ref, 0);
		            }
		            break;
		        case MEDIA_INFO:
		        	Log.d(TAG, "MEDIA_INFO ("+msg.arg1+","+msg.arg2+")");
		        	if (ref.mOnMediaInfoListener != null) {
		        		ref.mOnMediaInfoListener.onMediaInfo(ref, msg.arg1, msg.arg2);
		        	} else Log.e(TAG, "MediaInfoListener is null");
		            break;
		        case MEDIA_DRAW_IMAGE_CAPTION:
		        	if (ref.mOnDrawCaptionImageListener != null) {
		        		ref.mOnDrawCaptionImageListener.onDrawCaption(ref, ref.mCaptionImage, ref.mCaptionImageWidth, ref.mCaptionImageHeight);
		        	}
		        	break;
		        case MEDIA_DRAW_TEXT_CAPTION:
		        	if (ref.mOnDrawCaptionStringListener != null) {
		        		ref.mOnDrawCaptionStringListener.onDrawCaption(ref, ref.mCaptionString);
		        	}
		        	break;
		        // Codes that are not listed here fall through to the base handleMessage.
		        default:
		            super.handleMessage(msg);
		            return;
		        }
		    }

	}

}
