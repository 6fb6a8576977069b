/*
 * Loads a native security library once, when the class initializes, and declares its AES string
 * routines. Two wrappers put the URL-form encrypt and decrypt calls behind a shared lock and turn
 * a missing library into the string "ERROR".
 */
package com.sec.pcw.server;

import com.sec.pcw.util.Log;

public class NativeCall {
	/**
	 * Both wrappers lock this object, so only one URL-form native call runs at a time.
	 */
	private static final Object MONITOR;
	public static final String TAG = "mfl_NativeCall";
	static {
		// A failed load is only logged and the class still initializes; the native methods then
		// throw UnsatisfiedLinkError, which the wrappers catch.
		try {
			System.loadLibrary("ASP20_Security");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "::could not load Security library: " + e.getMessage(), e);
		}
		MONITOR = new Object();
	}
	public static native String encryptAESUrl(String plainText);

	public static native String decryptAESUrl(String input);

	public static native String encryptAES(String plainText);

	public static native String decryptAES(String input);

	/** The stored form of a device key: what decryptAESUrl turns back into the input (null for null). */
	public static native String deriveKey(String input);
	
    /**
     * Returns null for null input and returns "ERROR" when the native code cannot be linked.
     */
    public static String encryptNativeAESUrl(String plainText) {
        try {
            synchronized (MONITOR) {
                if (plainText != null) {
                    return NativeCall.encryptAESUrl(plainText);
                }
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return "ERROR";
        }
        return null;
    }
	/**
	 * Has the same null and "ERROR" results as the encrypt wrapper, in the other direction.
	 */
	public static String decryptNativeAESUrl(String cipherText) {
        try {
            synchronized (MONITOR) {
                if (cipherText != null) {
                    return NativeCall.decryptAESUrl(cipherText);
                }
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return "ERROR";

        }
        return null;
    }
}
