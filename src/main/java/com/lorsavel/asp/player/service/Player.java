/*
 * Wraps one PlayerControl and forwards playback, display, caption and bitrate calls to it. init
 * must run before anything else: it loads the library, registers whichever listener interfaces the
 * owner implements, initializes the control and sets a model id from the device model. play,
 * pause, stop, seek and release run their control call right away on the caller's thread when no
 * follow-up action is given. Otherwise they queue it on one shared single-thread executor, so
 * queued commands run one at a time in the order submitted, and then run or post the follow-up.
 */
package com.lorsavel.asp.player.service;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Log;
import com.lorsavel.asp.player.PlayerControl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Player {
	private static final String TAG = "mfl_Player";
	
	/**
	 * Debug logging in the playback commands happens only when this level's value is at or below
	 * Log.DEBUG, so the log strings are not built otherwise.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIAPLAYER;
	/**
	 * Passed to SetModelId when Build.MODEL matches none of the prefixes checked in init.
	 */
	private static final int MODEL_ALL = 0;
	/**
	 * Passed to SetModelId when Build.MODEL starts with one of the five prefixes checked in init.
	 */
	private static final int MODEL_GALAXY_S3 = 1;

	/**
	 * Holds the owner given to init; it is kept only to test and cast it to the listener
	 * interfaces.
	 */
	private Object mContext = null;
	
	/**
	 * Created with the Looper of the thread that constructs this Player, so posted follow-ups run
	 * on that thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Shared by every command that has a follow-up action; release shuts it down, and after that
	 * the executor rejects any further queued command.
	 */
	private final ExecutorService singleThreadExecutorService = Executors.newSingleThreadExecutor();
	
	public PlayerControl mPlayerControl = new PlayerControl();

	public void init(Object owner)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
		}
		mContext = owner;

		mPlayerControl.load();	//library loader.

		// Each interface is tested on its own, so the owner may implement any subset; for a
		// missing one only an error is logged and no listener of that kind is registered here.
		if(mContext instanceof PlayerControl.OnVideoSizeChangedListener) {
			mPlayerControl.setOnVideoSizeChangedListener((PlayerControl.OnVideoSizeChangedListener)mContext);
		} else {
			Log.e(TAG, "OnVideoSizeChangedListener not instance");
		}
		if(mContext instanceof PlayerControl.OnCompletionListener) {
			mPlayerControl.setOnCompletionListener((PlayerControl.OnCompletionListener)mContext);
		} else {
			Log.e(TAG, "OnCompletionListener not instance");
		}
		if(mContext instanceof PlayerControl.OnDrawCaptionImageListener) {
			mPlayerControl.setOnDrawCaptionImageListener((PlayerControl.OnDrawCaptionImageListener)mContext);
		} else {
			Log.e(TAG, "OnDrawCaptionImageListener not instance");
		}
		if(mContext instanceof PlayerControl.OnDrawCaptionStringListener) {
			mPlayerControl.setOnDrawCaptionStringListener((PlayerControl.OnDrawCaptionStringListener)mContext);
		} else {
			Log.e(TAG, "OnDrawCaptionStringListener not instance");
		}
		if(mContext instanceof PlayerControl.OnTooLateListener) {
			mPlayerControl.setOnTooLateListener((PlayerControl.OnTooLateListener)mContext);
		} else {
			Log.e(TAG, "OnTooLateListener not instance");
		}
		if(mContext instanceof PlayerControl.OnPreparedListener) {
			mPlayerControl.setOnPreparedListener((PlayerControl.OnPreparedListener)mContext);
		} else {
			Log.e(TAG, "OnPreparedListener not instance");
		}
		if(mContext instanceof PlayerControl.OnErrorListener) {
			mPlayerControl.setOnErrorListener((PlayerControl.OnErrorListener)mContext);
		} else {
			Log.e(TAG, "OnErrorListener not instance");
		}
		if(mContext instanceof PlayerControl.OnMediaInfoListener) {
			mPlayerControl.setOnMediaInfoListener((PlayerControl.OnMediaInfoListener)mContext);
		} else {
			Log.e(TAG, "OnMediaInfoListener not instance");
		}
		if(mContext instanceof PlayerControl.OnSeekCompleteListener) {
			mPlayerControl.setOnSeekCompleteListener((PlayerControl.OnSeekCompleteListener)mContext);
		} else {
			Log.e(TAG, "OnSeekCompleteListener not instance");
		}
		
		
		// The first two arguments evaluate to 204800 and 1048576; the third is null.
		mPlayerControl.Initialize(200 * 1024, 1024 * 1024, null);
		mPlayerControl.SetIBT(2000);


		//NTSC Stream & Gallaxy S3 명시적으로 설정
		Log.d(TAG, "before NTSC Init");
		// Matching is by prefix, so for example "GT-I9300X" starts with "GT-I9300" and selects
		// model id 1, while any other model selects 0.
		String model = Build.MODEL;
		if ( model.startsWith("SHW-M440") ||  model.startsWith("SHV-E210") || model.startsWith("GT-I9300") || model.startsWith("SHV-E250") ||model.startsWith("GT-N7100")) {
			mPlayerControl.SetModelId(MODEL_GALAXY_S3);
		} else {
			mPlayerControl.SetModelId(MODEL_ALL);
		}
	}

	/**
	 * Returns PlayerControl's int result unchanged.
	 */
	public int open(String path, boolean swCodec, boolean tcpInterleaved, String groupID, String appID) {
		return mPlayerControl.Open(path, swCodec, tcpInterleaved, groupID, appID);
	}

	public void setDispDemension(int width, int height) {
		mPlayerControl.SetDispDemension(width, height);
	}

	/**
	 * The holder is attached before InitSurface, so the surface is initialized against the new
	 * display.
	 */
	public void setDisplay(SurfaceHolder sh) {
		mPlayerControl.setDisplay(sh);
		mPlayerControl.InitSurface();
	}

	/**
	 * Uses the view's SurfaceHolder and then follows the same order as the SurfaceHolder overload.
	 */
	public void setDisplay(GLSurfaceView view) {
		mPlayerControl.setDisplay(view.getHolder());
		mPlayerControl.InitSurface();
	}

	/**
	 * Play media
	 */
	public void play(){
		play(null, null);
	}

	/**
	 * Play media with
	 * @param afterAction after finish playing media - null for do nothing after finish playing
	 * @param executeOnMainThread true when afterAction will execute on mainThread
	 */
	public void play(final Runnable afterAction, final Boolean executeOnMainThread) {
		if(LOG_LEVEL.value() <= Log.DEBUG)  Log.d(TAG, "::play: with afterAction : " + (afterAction != null));
		
		// Wraps the control call with timing so that the same work can run either inline or on the
		// executor.
		Runnable action = new Runnable() {

			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				mPlayerControl.Play();
				if(LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::play:" + "Play took " + (System.currentTimeMillis() - startTime));
			}
			
		};
		
		// With no follow-up, Play runs synchronously on the caller's thread and
		// executeOnMainThread is ignored.
		if(afterAction == null) {
			action.run();
		} else {
			// The method returns at once; Play and then the follow-up run later on the single
			// worker thread, after any commands queued before.
			singleThreadExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					action.run();
					// Only a true value posts to mHandler; null or false runs the follow-up on the
					// worker thread right after Play returns.
					if(executeOnMainThread != null && executeOnMainThread.equals(true)) {
						mHandler.post(afterAction);
					} else {
						afterAction.run();
					}
				}
			});
		}
	}

	/**
	 * Pause media
	 */
	public void pause(){
		pause(null, null);
	}

	/**
	 * Pause media with
	 * @param executeOnMainThread true when afterAction will execute on mainThread
	 */
	public void pause(final Runnable afterAction, final Boolean executeOnMainThread) {
		if(LOG_LEVEL.value() <= Log.DEBUG)  Log.d(TAG, "::pause: with afterAction : " + (afterAction != null));
		
		Runnable action = new Runnable() {

			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				mPlayerControl.Pause();
				if(LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::pause:" + "Pause took " + (System.currentTimeMillis() - startTime));
			}
			
		};
		
		// Same dispatch as play: inline when afterAction is null, otherwise queued behind earlier
		// commands.
		if(afterAction == null) {
			action.run();
		} else {
			singleThreadExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					action.run();
					if(executeOnMainThread != null && executeOnMainThread.equals(true)) {
						mHandler.post(afterAction);
					} else {
						afterAction.run();
					}
				}
			});
		}
	}

	/**
	 * Stop media
	 */
	public void stop(){
		stop(null, null);
	}

	/**
	 * Stop media with
	 * @param afterAction after finish stopping media - null for do nothing after finish stopping
	 * @param executeOnMainThread true when afterAction will execute on mainThread
	 */
	public void stop(final Runnable afterAction, final Boolean executeOnMainThread){
		if(LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::Stop: with afterAction : " + (afterAction != null));
		
		Runnable action = new Runnable() {

			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				mPlayerControl.Stop();
				if(LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::Stop:" + "Stop took " + (System.currentTimeMillis() - startTime));
			}
			
		};
		
		// Same dispatch as play; with a follow-up, Stop waits for any queued play, pause or seek
		// to finish first.
		if(afterAction == null) {
			action.run();
		} else {
			singleThreadExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					action.run();
					if(executeOnMainThread != null && executeOnMainThread.equals(true)) {
						mHandler.post(afterAction);
					} else {
						afterAction.run();
					}
				}
			});
		}
	}

	/**
	 * Release all stuff related with media(also stop media)
	 * @param afterAction after finish release media - null for do nothing after finish stopping
	 * @param executeOnMainThread true when afterAction will execute on mainThread
	 */
	public void release(final Runnable afterAction, final Boolean executeOnMainThread){
		if(LOG_LEVEL.value() <= Log.DEBUG)  Log.d(TAG, "::Release: with afterAction : " + (afterAction != null));
		
		
		Runnable action = new Runnable() {

			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				// Finalize runs before the executor is shut down, so it happens first on whichever
				// thread runs this action.
				mPlayerControl.Finalize();
				// shutdown stops new submissions but lets tasks already queued finish, including
				// the current one, so the follow-up below still runs.
				singleThreadExecutorService.shutdown();
				if(LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::Release:" + "Release took " + (System.currentTimeMillis() - startTime));
			}
			
		};
		
		// Without a follow-up, Finalize and shutdown run on the caller's thread, even if earlier
		// queued commands are still pending on the executor.
		if(afterAction == null) {
			action.run();
		} else {
			singleThreadExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					action.run();
					if(executeOnMainThread != null && executeOnMainThread.equals(true)) {
						mHandler.post(afterAction);
					} else {
						afterAction.run();
					}
				}
			});
		}
	}
	
	/**
	 * Releases only the surface and turns rendering off; it leaves the control initialized and the
	 * executor running.
	 */
	public void close() {		
		mPlayerControl.ReleaseSurface();
		mPlayerControl.SetVideoRender(false);
	}

	/**
	 * Release all stuff related with media(also stop media)
	 */
	public void release(){
		release(null, null);
	}

	/**
	 * Seek media to specific position(in msec) 
	 * @param pos position to seek(in msec)
	 */
	public void seek(int pos){
		seek(pos, null, null);
	}

	/**
	 * Seek media to specific position(in msec) with
	 * @param pos position to seek(in msec)
	 * @param afterAction after finish seeking media - null for do nothing after finish seeking
	 * @param executeOnMainThread true when afterAction will execute on mainThread
	 */
	public void seek(final int pos, final Runnable afterAction, final Boolean executeOnMainThread){
		if(LOG_LEVEL.value() <= Log.DEBUG)  Log.d(TAG, "::seek: with afterAction : " + (afterAction != null));
		
		Runnable action = new Runnable() {

			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				// pos is in milliseconds; it is captured as final so the queued action sees the
				// value from the call.
				mPlayerControl.Seek(pos);
				if(LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "::seek:" + "Pause took " + (System.currentTimeMillis() - startTime));
			}
			
		};
		
		// Same dispatch as play, so a seek with a follow-up is ordered after earlier queued
		// commands.
		if(afterAction == null) {
			action.run();
		} else {
			singleThreadExecutorService.execute(new Runnable() {
				
				@Override
				public void run() {
					action.run();
					if(executeOnMainThread != null && executeOnMainThread.equals(true)) {
						mHandler.post(afterAction);
					} else {
						afterAction.run();
					}
				}
			});
		}
		
		
	}

	/**
	 * Get Current position of the media
	 * @return current position(in msec)
	 */
	public int getPosition() {
		// Read directly from the control on the caller's thread, so it does not wait for commands
		// still queued on the executor.
		return mPlayerControl.GetPosition();
	}

	/**
	 * Get Duration of the media
	 * @return duration of the media(in msec)
	 */
	public int getDuration() {
		return mPlayerControl.GetDuration();
	}

	/**
	 * Check if player is playing
	 * @return true if player is playing, false otherwise
	 */
	public boolean isPlaying() {
		return mPlayerControl.IsPlaying();
	}

	public boolean isPausing() {
		return mPlayerControl.IsPausing();
	}


	public boolean setSubTitle(String captionPath1, String captionPath2) {
		return mPlayerControl.SetSubTitle(captionPath1, captionPath2);
	}

	public int getLanguageCount() {
		return mPlayerControl.GetLanguageCount();
	}

	public String getLanguageName(int id) {
		return mPlayerControl.GetLanguageName(id);
	}

	public int GetContentsBitrate() {
		return mPlayerControl.GetContentsBitrate();
	}

	public int GetDownloadBitrate() {
		return mPlayerControl.GetDownloadBitrate();
	}

	public void setVerticalReverse(boolean en) {
		mPlayerControl.SetVerticalReverse(en);
	}

	public void setHorizontalReverse(boolean en) {
		mPlayerControl.SetHorizontalReverse(en);
	}

	public void setDispRotate(int degree) {
		mPlayerControl.SetDispRotate(degree);
	}
	public void setVideoRender(boolean en) {
		mPlayerControl.SetVideoRender(en);
	}

	public void setThresholdRange(int min, int max) {
		mPlayerControl.SetThresholdRange(min, max);
	}
	public int GetCachedDuration() {
		return mPlayerControl.GetCachedDuration();
	}

	public int GetBufferingPercent() {
		return mPlayerControl.GetBufferingPercent();
	}

}
