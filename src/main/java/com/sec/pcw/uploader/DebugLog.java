/*
 * Formats a timestamped line, appends it to the in-memory UploaderLog buffer and also passes the
 * message to Logger2. The context argument is not used.
 */
package com.sec.pcw.uploader;

import android.content.Context;

import com.sec.pcw.common.log.Logger2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The uploader's debug trace: "time [level] message" lines kept in UploaderLog.
 */
public class DebugLog {
	private static final String TAG = "mfl_" + DebugLog.class.getSimpleName();

	public static void log(Context context, String level, String message) {
		String time = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
		UploaderLog.add(time + " [" + level + "] " + message);
		Logger2.debug(TAG, message);
	}
}
