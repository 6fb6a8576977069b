/*
 * Holds the string constants that the popup player uses as intent actions and extra keys: the
 * stream URI, resume position, bookmark ids, screen and window sizes, caption paths and sync
 * offset, stop source, and resume-position request and reply.
 */
package com.lorsavel.asp.player.miniplay;

public class ASPVintent 
{ 
	public static final String MINOMODE_ACTION = "com.samsung.action.MINI_MODE_SERVICE";
	public static final String INTENT_STOP_APP_IN_APP = "intent.stop.app-in-app";
	public static final String INTENT_FINISH_APP_IN_APP = "intent.finished.app-in-app";
	
	public static final String MINIMODE_URI = "minimode.uri";
	public static final String MINIMODE_RESUME_POS = "minimode.resume.pos";
	/**
	 * The value of this key reads minimode.resume.device rather than a bookmark name, so match on
	 * the constant, not the literal text.
	 */
	public static final String MINIMODE_UPDATE_BOOKMARK_DEVICE_ID = "minimode.resume.device";
	public static final String MINIMODE_UPDATE_BOOKMARK_SOURCE_MEDIA_ID = "minimode.resume.sourcemediaid";
	public static final String MINIMODE_SCREEN_WIDTH = "minimode.screen.width";
	public static final String MINIMODE_SCREEN_HEIGHT = "minimode.screen.height";
	public static final String MINIMODE_WINDOW_WIDTH = "minimode.window.width";
	public static final String MINIMODE_WINDOW_HEIGHT = "minimode.window.height";
	/**
	 * These constants are spelled MINOMODE, not MINIMODE, so search for that spelling when tracing
	 * their use.
	 */
	public static final String MINOMODE_STOP_FROM = "minimode.stop.from";
	public static final String MINOMODE_STOP_FROM_INTERNAL = "minimode.stop.from.internal";
	public static final String MINIMODE_CAPTION_PATH = "com.lorsavel.asp.player.miniplay.Vintent.captionPath"; 
	public static final String MINIMODE_CAPTION_INDEX_PATH = "com.lorsavel.asp.player.miniplay.Vintent.captionIndexPath"; 
	public static final String CALLER_CONTEXT = "com.lorsavel.asp.player.miniplay.Vintent.callerContext";
	public static final String MINIMODE_CAPTION_SYNC = "com.lorsavel.asp.player.miniplay.Vintent.captionSync";
	
	public static final String APP_IN_APP_RESUME_POS_REQUEST = "AppInAppResumePositionRequest"; 
	public static final String APP_IN_APP_RESUME_POS_REPLY = "AppInAppResumePositionReply";
	public static final String IMEDIA_PLAYER_VIDEO_EXIST = "android.media.IMediaPlayer.videoexist";
	
}
