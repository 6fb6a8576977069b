/*
 * Encrypts and decrypts strings with AES in CBC mode, using Base64 text for the ciphertext. Keys
 * come from device identifiers supplied by DeviceIDProvider: a fixed seed plus the identifier,
 * hashed with MD5 and Base64-encoded. The Context overloads derive a content key and a candidate
 * key. They pass both keys to the three-argument overloads, which try the content key first and,
 * after any exception, retry with the candidate key through the two-argument overloads. Failures
 * are logged when the log level allows and are then rethrown.
 */
package com.sec.pcw.service.account;

import android.content.Context;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.hybrid.securityframework.Base64;
import com.sec.pcw.util.Log;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypto {
	
	private static final String TAG = "mfl_AESCrypto";

    /**
     * The log level gates every error log in this class; logging happens only when its value() is
     * 6 or below.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
	
	private static final String algorithm = "AES/CBC/PKCS5Padding";
	/**
	 * The IV is 16 bytes, the AES block size that CBC needs, and every call uses the same one, so
	 * decryption only works on ciphertext made with this same IV.
	 */
	private static final byte[] iv = new byte[] {0x3e, (byte) 0xb5, 0x01, 0x45, (byte) 0xe4, (byte) 0xf8, 0x75, 0x3f,
		0x08, (byte) 0x9d, (byte) 0x9f, 0x57, 0x3b, 0x63, (byte) 0xef, 0x4b };

	/**
	 * Both keys are derived before any decryption. If both keys fail, the exception from the
	 * candidate-key attempt passes up through the three-argument overload and is logged again
	 * here.
	 */
	public static String decryptAES(Context context, String source) throws Exception {

		String contentKey = null;
		String candidateKey = null;

		try {
		    contentKey = generateContentKey(context);
	        candidateKey = generateCandidateKey(context);
	
			return decryptAES( contentKey, candidateKey, source );
		    
		} catch (Exception ex) {
            if (LOG_LEVEL.value() <= 6) {
                Log.e(TAG, "::decryptAES:", ex);
            }
            throw ex;
		}
	}
	
	/**
	 * Decodes the Base64 text, decrypts it and reads the bytes as UTF-8. A wrong key usually shows
	 * up as a padding exception from doFinal, which is logged and rethrown.
	 */
	public static String decryptAES( String contentKey, String source ) throws Exception {
		
		try {
            byte[] input = Base64.decode(source.getBytes("UTF-8"));
			SecretKeySpec keySpec = new SecretKeySpec(contentKey.getBytes("UTF-8"), algorithm);
			IvParameterSpec params = new IvParameterSpec(iv);
			
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, params);
			
			byte[] result = cipher.doFinal(input);
			
			return new String(result, "UTF-8");
						
		} catch (Exception ex) {
            if (LOG_LEVEL.value() <= 6) {
                Log.e(TAG, "::decryptAES:", ex);
            }
            throw ex;
		}
	}
		
	/**
	 * Any exception falls through to the candidate key, including a bad Base64 input or a null
	 * source, so malformed input is tried with both keys.
	 */
	public static String decryptAES( String contentKey, String candidateKey, String source ) throws Exception {
		
		try {
            byte[] input = Base64.decode(source.getBytes("UTF-8"));
			SecretKeySpec keySpec = new SecretKeySpec(contentKey.getBytes("UTF-8"), algorithm);
			IvParameterSpec params = new IvParameterSpec(iv);
			
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, params);
			
			byte[] result = cipher.doFinal(input);
			
			return new String(result, "UTF-8");
						
		} catch (Exception ex) {
            if (LOG_LEVEL.value() <= 6) {
                Log.e(TAG, "::decryptAES:", ex);
            }
		
            // A second failure is not caught here, so the caller receives the exception from the
            // candidate-key attempt.
            return decryptAES( candidateKey, source );
		}
	}
		
	/**
	 * Derives both keys on every call, so a change to the stored or live device identifiers
	 * changes the key used for the next encryption.
	 */
	public static String encryptAES(Context context, String source) throws Exception {

		String contentKey = null;
		String candidateKey = null;

		try {
		    contentKey = generateContentKey(context);
	        candidateKey = generateCandidateKey(context);
	
			return encryptAES( contentKey, candidateKey, source );
		    
		} catch (Exception ex) {
            if (LOG_LEVEL.value() <= 6) {
                Log.e(TAG, "::encryptAES:", ex);
            }
            throw ex;
		}
	}
	
	public static String encryptAES(String contentKey, String source) throws Exception {
		String ret = null;
		
		try {
			SecretKeySpec keySpec = new SecretKeySpec(contentKey.getBytes("UTF-8"), algorithm);
			IvParameterSpec params = new IvParameterSpec(iv);
			
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, params);
			
			byte[] data = source.getBytes("UTF-8");
			
			byte[] result = cipher.doFinal(data);
            // Base64 turns the binary ciphertext into text, which the decrypt overloads decode
            // again.
            result = Base64.encode(result);
			result = (result == null) ? null : new String(result, "UTF-8").getBytes("UTF-8");
			ret = (result == null) ? null : new String(result, "UTF-8");
			return ret;
						
		} catch (Exception ex) {
            if (LOG_LEVEL.value() <= 6) {
                Log.e(TAG, "::encryptAES:", ex);
            }
            throw ex;
		}
	}
		
	/**
	 * Callers cannot tell which key produced the result. decryptAES tries the keys in the same
	 * order, so output from either path can be read back.
	 */
	public static String encryptAES(String contentKey, String candidateKey, String source) throws Exception {
		String ret = null;
		
		try {
			SecretKeySpec keySpec = new SecretKeySpec(contentKey.getBytes("UTF-8"), algorithm);
			IvParameterSpec params = new IvParameterSpec(iv);
			
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, params);
			
			byte[] data = source.getBytes("UTF-8");
			
			byte[] result = cipher.doFinal(data);
            result = Base64.encode(result);
			result = (result == null) ? null : new String(result, "UTF-8").getBytes("UTF-8");
			ret = (result == null) ? null : new String(result, "UTF-8");
			return ret;
						
		} catch (Exception ex) {
            if (LOG_LEVEL.value() <= 6) {
                Log.e(TAG, "::encryptAES:", ex);
            }
		
            // A null or invalid candidate key makes this call throw, and that exception reaches
            // the caller.
            return encryptAES( candidateKey, source );
		}
	}
		
	/**
	 * The MD5 digest is 16 bytes, but the key is the UTF-8 bytes of its Base64 text, so that
	 * text's length sets the AES key size. A null identifier is appended as the text "null" and
	 * still yields a key.
	 */
	public static String generateContentKey(Context context) throws Exception {
		String ret = null;
		
		try {
			String seed = "CONTENT_ENCRYPT_KEY_SEED_TEXT";
			String imei = DeviceIDProvider.getContentKey(context);
			String key = seed + imei;
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(key.getBytes("UTF-8"));
			byte[] result = digest.digest();
            result = Base64.encode(result);
			ret = (result == null) ? null : new String(result, "UTF-8");
			return ret;
			
		} catch (Exception ex) {
            if (LOG_LEVEL.value() <= 6) {
                Log.e(TAG, "::generateContentKey:", ex);
            }
            throw ex;
		}
	}
	
	/**
	 * Differs from generateContentKey only in the identifier appended to the seed, so equal
	 * identifiers give equal keys.
	 */
	public static String generateCandidateKey(Context context) throws Exception {
		String ret = null;
		
		try {
			String seed = "CONTENT_ENCRYPT_KEY_SEED_TEXT";
			String imei = DeviceIDProvider.getCandidateKey(context);
			String key = seed + imei;
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(key.getBytes("UTF-8"));
			byte[] result = digest.digest();
			result = Base64.encode(result);
			ret = (result == null) ? null : new String(result, "UTF-8");
			return ret;
			
		} catch (Exception ex) {
            if (LOG_LEVEL.value() <= 6) {
                Log.e(TAG, "::generateCandidateKey:", ex);
            }
			throw ex;
		}
	}
	
}
