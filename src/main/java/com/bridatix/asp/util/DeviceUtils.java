/*
 * Reports whether the device is busy with a call by reading the audio manager's current mode.
 */
package com.bridatix.asp.util;

import android.content.Context;
import android.media.AudioManager;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Log;

public class DeviceUtils {

    private static final String TAG = "mfl_DeviceUtils";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * check is Phone is active (vo/video call, voip)
	 */
	public static boolean isPhoneActive(Context context) {
		try {
			AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int audio_mode = mAudioManager.getMode();
			if( LOG_LEVEL.canLog(android.util.Log.DEBUG)) {
				Log.d(TAG,
						"::isPhoneActive: audiomode = " + audio_mode );
			}
			// Ringtone mode also counts, so a still-ringing incoming call reports active; normal
			// and any other modes fall through to false.
			if( audio_mode == AudioManager.MODE_IN_CALL ||
					audio_mode == AudioManager.MODE_IN_COMMUNICATION ||
					audio_mode == AudioManager.MODE_RINGTONE) {
				if( LOG_LEVEL.canLog(android.util.Log.DEBUG)) {
					Log.d(TAG,
							"::isPhoneActive: An audio/video chat or VoIP call is established.");
				}
				return true;
			}
		} catch (Exception e){
			Log.e (TAG, "isPhoneActive() - Fail to get an AUDIO_SERVICE !!!");
		}
		return false;
	}
}
