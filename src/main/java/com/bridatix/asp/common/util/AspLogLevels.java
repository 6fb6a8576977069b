/*
 * Holds process-wide logging switches and per-area LogLevel thresholds as mutable statics, and
 * moves them to and from a private SharedPreferences file named after the class. loadLogLevels
 * fills the statics from that file. When no general level is stored yet, it first seeds the file
 * from a same-named XML file on external storage, and it may also switch on StrictMode.
 * saveLogLevels writes the current statics back. Code holding a LogLevel reference sees later
 * loads, because loadLogLevels changes values in place rather than replacing the objects.
 */
package com.bridatix.asp.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StrictMode;

import com.sec.pcw.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class AspLogLevels {
	public static boolean BUGSENSE_LOGGING = false;
	/**
	 * Takes BUGSENSE_LOGGING's value once at class initialisation, so it starts false; after that
	 * the two flags change independently.
	 */
	public static boolean SAVE_LOG_ON_CRASH = BUGSENSE_LOGGING;
	public static boolean ASP_NATIVE_AGENT_LOG_ENABLE = true;
	/**
	 * -1 is below every accepted level, so canLog(d), which tests d >= -1, passes for any standard
	 * priority and everything logs until a stored level replaces it.
	 */
	public static LogLevel LOGLEVEL_GENERAL = new LogLevel(-1);
	/**
	 * The copy constructor takes GENERAL's value at class initialisation only, so a later setValue
	 * on LOGLEVEL_GENERAL leaves the other areas unchanged.
	 */
	public static LogLevel LOGLEVEL_VIEW = new LogLevel(LOGLEVEL_GENERAL);
	public static LogLevel LOGLEVEL_CACHE = new LogLevel(LOGLEVEL_GENERAL);
	public static LogLevel LOGLEVEL_TRANSPORT = new LogLevel(LOGLEVEL_GENERAL);
	public static LogLevel LOGLEVEL_BROADCAST = new LogLevel(LOGLEVEL_GENERAL);
	public static LogLevel LOGLEVEL_DWS = new LogLevel(LOGLEVEL_GENERAL);
	public static LogLevel LOGLEVEL_MEDIA_PROVIDER = new LogLevel(LOGLEVEL_GENERAL);
	public static LogLevel LOGLEVEL_SYNC = new LogLevel(LOGLEVEL_GENERAL);
	public static LogLevel LOGLEVEL_CLOUD = new LogLevel(LOGLEVEL_GENERAL);
	public static LogLevel LOGLEVEL_MEDIAPLAYER = new LogLevel(LOGLEVEL_GENERAL);
	public static LogLevel LOGLEVEL_DLNA = new LogLevel(LOGLEVEL_GENERAL);
	public static LogLevel LOGLEVEL_HTTPSERVER = new LogLevel(LOGLEVEL_GENERAL);
	public static LogLevel LOGLEVEL_HTTPINPUTSTREAM = new LogLevel(LOGLEVEL_GENERAL);
	public static LogLevel LOGLEVEL_NTS = new LogLevel(LOGLEVEL_GENERAL);
	public static LogLevel LOGLEVEL_VERSION = new LogLevel(LOGLEVEL_GENERAL);
	
	public static String LOG_FILENAME = AspLogLevels.class.getSimpleName();
	
	public static class LogLevel {
		private int level;
		public LogLevel(int level) {
			this.level = level;
		}
		public LogLevel(LogLevel copyFrom) {
			this.level = copyFrom.level;
		}
		public int value() {
			return level;
		}
		/**
		 * A message passes when its priority is at or above the threshold; with level 5, canLog(7)
		 * is true and canLog(2) is false.
		 */
		public boolean canLog(int desiredLogLevel) {
			return desiredLogLevel >= level;
		}
		// Only levels 2 (verbose) to 7 (assert) are accepted.
		public void setValue(int level) {
			// Out-of-range values are ignored, and loadLogLevels relies on this: the -1 default
			// for a missing key leaves the current level as it was.
			if (level >= Log.VERBOSE && level <= Log.ASSERT) {
				this.level = level;
			}
		}
	};
	
	
	private static final String TAG = "mfl_" + AspLogLevels.class.getSimpleName();
	
	/**
	 * Loads the log levels from the shared preferences. If no general log level is stored there,
	 * an external config file is copied into the shared preferences directory first, if present.
	 * @param context
	 */
	public static void loadLogLevels(Context context) {
		SharedPreferences settings = context.getSharedPreferences(LOG_FILENAME, Context.MODE_PRIVATE);
		// -1 means that no general level is stored; only then is the external file consulted.
		if (settings == null || settings.getInt("LOGLEVEL_GENERAL", -1) == -1) {
			File externalConfig = new File(Environment.getExternalStorageDirectory(), LOG_FILENAME + ".xml");
			if (externalConfig.exists()) {
				try {
					// shared_prefs is reached as a sibling of the cache directory, where the
					// framework keeps preference XML files; the copy overwrites any file of the
					// same name there.
					File prefDir = new File(context.getCacheDir(), "../shared_prefs");
					Log.d(TAG,"loadLogLevels: using external: " + externalConfig.getAbsolutePath());
					FileUtils.copyFileToDirectory(externalConfig, prefDir);
					// Reopened with MODE_MULTI_PROCESS so the framework checks the file on disk
					// again instead of reusing the copy it loaded before. If copying fails, the
					// IOException is swallowed and the original settings are read.
					settings = context.getSharedPreferences(LOG_FILENAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
				} catch (IOException e) {
				}
			}
			
			if (settings == null) {
				return;
			}
		} else {
			Log.d(TAG,"loadLogLevels: loading: " + LOG_FILENAME);
		}
		
		// Each key falls back to the current field value, so an absent key keeps what is already
		// set.
		BUGSENSE_LOGGING = settings.getBoolean("BUGSENSE_LOGGING", BUGSENSE_LOGGING);
		SAVE_LOG_ON_CRASH = settings.getBoolean("SAVE_LOG_ON_CRASH", SAVE_LOG_ON_CRASH);
		ASP_NATIVE_AGENT_LOG_ENABLE = settings.getBoolean("ASP_NATIVE_AGENT_LOG_ENABLE", ASP_NATIVE_AGENT_LOG_ENABLE);

		LOGLEVEL_GENERAL.setValue(settings.getInt("LOGLEVEL_GENERAL", -1));
		LOGLEVEL_VIEW.setValue(settings.getInt("LOGLEVEL_VIEW", -1));
		LOGLEVEL_CACHE.setValue(settings.getInt("LOGLEVEL_CACHE", -1));
		LOGLEVEL_TRANSPORT.setValue(settings.getInt("LOGLEVEL_TRANSPORT", -1));
		LOGLEVEL_BROADCAST.setValue(settings.getInt("LOGLEVEL_BROADCAST", -1));
		LOGLEVEL_DWS.setValue(settings.getInt("LOGLEVEL_DWS", -1));
		LOGLEVEL_MEDIA_PROVIDER.setValue(settings.getInt("LOGLEVEL_MEDIA_PROVIDER", -1));
		LOGLEVEL_SYNC.setValue(settings.getInt("LOGLEVEL_SYNC", -1));	
		LOGLEVEL_CLOUD.setValue(settings.getInt("LOGLEVEL_CLOUD", -1));
		LOGLEVEL_MEDIAPLAYER.setValue(settings.getInt("LOGLEVEL_MEDIAPLAYER", -1));
		LOGLEVEL_DLNA.setValue(settings.getInt("LOGLEVEL_DLNA", -1));
		LOGLEVEL_HTTPSERVER.setValue(settings.getInt("LOGLEVEL_HTTPSERVER", -1));
		LOGLEVEL_HTTPINPUTSTREAM.setValue(settings.getInt("LOGLEVEL_HTTPINPUTSTREAM", -1));
		LOGLEVEL_NTS.setValue(settings.getInt("LOGLEVEL_NTS", -1));
		boolean strictModeEnabled = settings.getBoolean("STRICT_MODE", false);
		// StrictMode is only ever switched on here; a false or missing key leaves any earlier
		// policy in place.
		if (strictModeEnabled) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskWrites().detectNetwork()
			 .penaltyLog().build());
			 StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
		}
	}

	public static void saveLogLevels(Context context) {
		SharedPreferences settings = context.getSharedPreferences(LOG_FILENAME, Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("BUGSENSE_LOGGING",BUGSENSE_LOGGING);
		editor.putBoolean("SAVE_LOG_ON_CRASH",SAVE_LOG_ON_CRASH);
		editor.putBoolean("ASP_NATIVE_AGENT_LOG_ENABLE",ASP_NATIVE_AGENT_LOG_ENABLE);
		// STRICT_MODE has no field, so its stored value is read back and rewritten unchanged.
		boolean strictModeEnabled = settings.getBoolean("STRICT_MODE", false);
		editor.putBoolean("STRICT_MODE", strictModeEnabled);
		
		editor.putInt("LOGLEVEL_GENERAL", LOGLEVEL_GENERAL.value());
		editor.putInt("LOGLEVEL_VIEW", LOGLEVEL_VIEW.value());
		editor.putInt("LOGLEVEL_CACHE", LOGLEVEL_CACHE.value());
		editor.putInt("LOGLEVEL_TRANSPORT", LOGLEVEL_TRANSPORT.value());
		editor.putInt("LOGLEVEL_BROADCAST", LOGLEVEL_BROADCAST.value());
		editor.putInt("LOGLEVEL_DWS", LOGLEVEL_DWS.value());
		editor.putInt("LOGLEVEL_MEDIA_PROVIDER", LOGLEVEL_MEDIA_PROVIDER.value());
		editor.putInt("LOGLEVEL_SYNC", LOGLEVEL_SYNC.value());	
		editor.putInt("LOGLEVEL_CLOUD", LOGLEVEL_CLOUD.value());
		editor.putInt("LOGLEVEL_MEDIAPLAYER", LOGLEVEL_MEDIAPLAYER.value());
		editor.putInt("LOGLEVEL_DLNA", LOGLEVEL_DLNA.value());
		editor.putInt("LOGLEVEL_HTTPSERVER", LOGLEVEL_HTTPSERVER.value());
		editor.putInt("LOGLEVEL_HTTPINPUTSTREAM", LOGLEVEL_HTTPINPUTSTREAM.value());
		editor.putInt("LOGLEVEL_NTS", LOGLEVEL_NTS.value());
		
		String[] CLOUD_LEVELS = { "SugarSyncLogLevel.LOGLEVEL", "NDriveLogLevel.LOGLEVEL", 
				"DROP_BOX_LogLevel.LOGLEVEL", "SKY_DRIVE_LogLevel.LOGLEVEL",
				"V_DISK_LogLevel.LOGLEVEL", "BAIDU_LogLevel.LOGLEVEL" };
		
		// Each per-service cloud key keeps its stored value; an absent key is created with
		// LOGLEVEL_CLOUD's current value.
		for (String cloudLevel : CLOUD_LEVELS) { 
			int level = settings.getInt(cloudLevel, LOGLEVEL_CLOUD.value());
			editor.putInt(cloudLevel, level);
		}
		// commit writes synchronously before returning; its boolean result is ignored.
		editor.commit();
	}
}
