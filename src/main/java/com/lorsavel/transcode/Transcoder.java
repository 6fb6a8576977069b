/*
 * Declares native transcoding calls and loads their JNI library. load returns -1 when the client
 * library file is absent from a fixed system path, and 0 otherwise, even when loading fails and is
 * only logged.
 */
package com.lorsavel.transcode;

import android.os.Build;

import com.sec.pcw.util.Log;

import java.io.File;

public class Transcoder {
	private static final String TAG = "Transcoder";
	public native int setParam(int key, int value, int value2, int value3, String key_str, String value_str);
	public native int start();
	public native int stop();
	public native int seek(int pos, int mode);
	public native int getTranscodingPercent();
	public native int getTranscodingBlockSize();
	public native int getTranscodingTotalSize();
	public native int getTranscodingCurOffset();
	public native int create();
	public native int release();

	/**
	 * A null path returns false without touching the file system.
	 */
	private boolean checkIfFileExists(String path){
		boolean result = false;
		if(path != null) {
			File file = new File(path);
			result = file.exists();		
		}	
		return result;
	}	
	
	public int load() {
		int result = 0;
		String libFile = "/system/lib/libtranscoder_client.so";
		
		if(checkIfFileExists(libFile) == true) {
			Log.d(TAG, ">>>>>>Transcoder Found! Now trying to load...");
			try {
	            // The library variant depends on the API level: 18 exactly loads the jb2 library,
	            // 19 or higher the kk library, and lower levels the plain one.
	            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
	                System.loadLibrary("ASP18_transcoder_jni_jb2");
	            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	                System.loadLibrary("ASP18_transcoder_jni_kk");
	            } else {
	                System.loadLibrary("ASP18_transcoder_jni");
	            }
				// Runs only if the JNI library loaded, because a failure above jumps straight to
				// the catch.
				System.loadLibrary("transcoder_client");
			} catch(UnsatisfiedLinkError e){
				Log.e(TAG, "::could not load Transcoder library: " + e.getMessage(), e);
			}
		}else {
			Log.e(TAG, ">>>>>>Transcoder NOT Found!");
			result = -1;
		}
		return result;
	}
}
