/*
 * Supplies three device identifiers: the content key, the candidate key and the register ID. Each
 * getter first reads the value cached in a shared preference file, where it is stored in native
 * URL-encrypted form, and otherwise falls back to the live value from DeviceUtil. The save methods
 * encrypt the current live value and commit it. The clear methods remove the entry, so the next
 * read falls back to the live value. AESCrypto builds its cipher keys from the content and
 * candidate keys, so saving or clearing them changes which data can be decrypted.
 */
package com.sec.pcw.service.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.sec.pcw.server.NativeCall;
import com.sec.pcw.util.DeviceUtil;

public class DeviceIDProvider {

	private static final String	NAME	    = "pcw_preferece";
	/**
	 * With multi-process mode, getSharedPreferences reloads the file when another process has
	 * changed it, so every process sees the latest cached identifiers.
	 */
	private static final int	MODE	= Context.MODE_MULTI_PROCESS;

	private static final String CONTENTKEY = "contentKey";
	private static final String CANDIDATEKEY = "candidateKey";
	private static final String REGISTERID = "registerID";

	/**
	 * The live value is used only when no cached entry exists. If the native library is missing,
	 * the cached path returns "ERROR", which is non-null and is returned as the key.
	 */
	public static String getContentKey(Context context) {
		String ret = null;

        ret = getCachedContentKey(context);
        if (ret == null)
            ret = getCurrentContentKey(context);

        return ret;
	}
		
	public static String getCandidateKey(Context context) {
		String ret = null;

        ret = getCachedCandidateKey(context);
        if (ret == null)
            ret = getCurrentCandidateKey(context);

        return ret;
	}
		
	public static String getRegisterID(Context context) {
		String ret = null;

        ret = getCachedRegisterID(context);
        if (ret == null)
            ret = getCurrentRegisterID(context);

        return ret;
	}
		
	private static String getCurrentContentKey(Context context) {
		String ret = null;

        ret = DeviceUtil.getTelephonyDeviceID(context);

        return ret;
	}

    private static String getCurrentCandidateKey(Context context) {
        String ret = null;
		
        ret = DeviceUtil.getExceptionalID(context);

        return ret;
    }

    private static String getCurrentRegisterID(Context context) {
		String ret = null;

        ret = DeviceUtil.getDeviceID(context);

	    return ret;
    }

	
	/**
	 * Reads the stored URL-encrypted form and decrypts it through NativeCall, so the caller gets
	 * the plain identifier.
	 */
	private static String getCachedContentKey(Context context) {
		String ret = null;
		
		SharedPreferences mSharedPreferences = 	context.getSharedPreferences(NAME, MODE);
		ret = mSharedPreferences.getString(CONTENTKEY, null);
		if (ret != null) {
		    ret = NativeCall.decryptNativeAESUrl(ret);
		}

        return ret;
	}

	public static String getCachedCandidateKey(Context context) {
	    String ret = null;
	    
	    SharedPreferences mSharedPreferences =  context.getSharedPreferences(NAME, MODE);
	    ret = mSharedPreferences.getString(CANDIDATEKEY, null);
	    if (ret != null) {
	        ret = NativeCall.decryptNativeAESUrl(ret);
	    }
	    
	    return ret;
	}
	
	private static String getCachedRegisterID(Context context) {
		String ret = null;
		
		SharedPreferences mSharedPreferences = 	context.getSharedPreferences(NAME, MODE);
		ret = mSharedPreferences.getString(REGISTERID, null);
		if (ret != null) {
		    ret = NativeCall.decryptNativeAESUrl(ret);
		}

        return ret;
	}
	
	/**
	 * When the live value is null, the wrapper returns null, and putString with null removes the
	 * entry instead of storing it.
	 */
	public static boolean saveCurrentContentKey(Context context) {
	    String key = getCurrentContentKey(context);
	    key = NativeCall.encryptNativeAESUrl(key);
            
        SharedPreferences mSharedPreferences = 	context.getSharedPreferences(NAME, MODE);
        SharedPreferences.Editor editor =  mSharedPreferences.edit();
        editor.putString(CONTENTKEY, key);
        
        // commit writes synchronously and returns false when the write fails, so the caller learns
        // whether the value was persisted.
        boolean result = editor.commit();
		return result;
	}

	public static boolean saveCurrentCandidateKey(Context context) {
	    String key = getCurrentCandidateKey(context);
	    key = NativeCall.encryptNativeAESUrl(key);

	    SharedPreferences mSharedPreferences = 	context.getSharedPreferences(NAME, MODE);
        SharedPreferences.Editor editor =  mSharedPreferences.edit();
        editor.putString(CANDIDATEKEY, key);
        
        boolean result = editor.commit();
        return result;
	}

    public static boolean saveCurrentRegisterID(Context context) {
        String registerId = getCurrentRegisterID(context);
        registerId = NativeCall.encryptNativeAESUrl(registerId);

        SharedPreferences mSharedPreferences = context.getSharedPreferences(NAME, MODE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(REGISTERID, registerId);

        boolean result = editor.commit();
        return result;
    }

	/**
	 * After removal, getContentKey falls back to the live telephony device ID.
	 */
	public static boolean clearCachedContentKey(Context context) {
		SharedPreferences mSharedPreferences = 	context.getSharedPreferences(NAME, MODE);
		SharedPreferences.Editor editor =  mSharedPreferences.edit();
		editor.remove(CONTENTKEY);
		
		return editor.commit();
	}
	
	public static boolean clearCachedCandidateKey(Context context) {
	    SharedPreferences mSharedPreferences = 	context.getSharedPreferences(NAME, MODE);
	    SharedPreferences.Editor editor =  mSharedPreferences.edit();
	    editor.remove(CANDIDATEKEY);
	    
	    return editor.commit();
	}
	
    public static boolean clearCachedRegisterID(Context context) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(NAME, MODE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(REGISTERID);

        return editor.commit();
    }

	/**
	 * Keeps the text before the first ":" in plain form and encrypts only the next part, so "a:b"
	 * becomes "a:" plus the encrypted "b". An ID without a colon yields "ERROR".
	 */
	public static String getEncryptedRegisterID(Context context) {
        String registerID = getRegisterID(context);
        String encryptedRegisterID = "";
        if( registerID.contains(":") ) {
            String[] splitRegisterID = registerID.split(":");
            encryptedRegisterID = splitRegisterID[0];
            encryptedRegisterID += ":";
            encryptedRegisterID += NativeCall.encryptNativeAESUrl(splitRegisterID[1]);
        } else {
            encryptedRegisterID = "ERROR";
        }

	    return encryptedRegisterID;
	}

}
