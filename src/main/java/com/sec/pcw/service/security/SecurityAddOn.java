/*
 * Static bridge functions that fetch and package account tokens, build signed request headers and
 * signatures through ErrorResponder and ItemListFormatter, and AES-encrypt or decrypt strings with
 * a content key derived from the NodeServerService context. Results come back as JSON text or
 * plain strings, and byte-array inputs are turned into strings with the platform default charset.
 * Signing and JSON failures become RuntimeExceptions, while AES failures yield an empty string.
 */
package com.sec.pcw.service.security;

import android.content.Context;

import com.sec.pcw.common.Logger;
import com.sec.pcw.server.NodeServerService;
import com.sec.pcw.service.account.AESCrypto;
import com.sec.pcw.sg.model.AuthInfo;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityAddOn {
    private static final String TAG = "SecurityAddOn";
    
    public static int requestAccessToken(){
		AccountAppManager accountAppMgr = new AccountAppManager(NodeServerService.getInstance());
		
		// Ask request for accesstoken
		accountAppMgr.requestAuthInfo();
		// Get saved accesstoken after receive response.
		AccountAppManager.loadAccessToken(NodeServerService.getInstance());
		// Always 0, whatever the request or the load produced.
		return 0;
	}
    
    public static String getSavedAccessToken(){
		AccountAppManager accountAppMgr = new AccountAppManager(NodeServerService.getInstance());
		AuthInfo ai = accountAppMgr.getSavedAuthInfo();
		
		// "ERROR" is returned when no saved auth info exists or it is empty; otherwise the JSON
		// holds the keys token, tokenSecret and userID.
		String result = "ERROR";
		
		if (ai == null || ai.isEmpty()) {
			//Nothing to do..
		}else{ // auth info pass
			try{
				JSONObject json = new JSONObject();
				
				json.put("token", ai.token);
				json.put("tokenSecret", ai.tokenSecret);
				json.put("userID", ai.userId);
				
				result = json.toString();
				return  result;
				
			}catch(JSONException je){
				Logger.error(TAG, "getSavedAccessToken - JSONException: " + je.getMessage());
				throw new RuntimeException(je.getMessage());
			}
		}

		// If you reach here, it means it had error	
		return result;
	}
    
    public static String getSecurityHeader(String method, String baseurl, String query, String boundary, String token,
			String tokenSecret, String userId){
				
		AuthInfo ai = new AuthInfo();
		ai.token = token;
		ai.tokenSecret = tokenSecret;
		ai.userId = userId;
		
		try{
				JSONObject json = new JSONObject();
				String io = null;
				
				// A null map means header generation failed, and the caller then receives "{}"
				// rather than an exception.
				Map<String, String> map = ErrorResponder.generateHeader(method, baseurl, query, boundary, ai);
				
				if(map == null)
					//Header generation has some error
					return json.toString();
					
				// Each header name becomes a JSON string property holding its value; property
				// order follows the map's key order.
				Iterator<String> iterator = map.keySet().iterator();  
				while (iterator.hasNext()) {
				   String key = iterator.next();
				   io = (String)map.get(key);
				
				   json.put(key, io);
				   Logger.debug("HeaderGenerator", "getSecurityHeaderJson- json: " + key + ", " + io );
				}

				return json.toString();
			}catch(JSONException je){
				Logger.error(TAG, "getSecurityHeader - JSONException: " + je.getMessage());
				throw new RuntimeException(je.getMessage());
		}
	}
    
    public static String getSignature(byte[] method,
			final byte[] url,
			final byte[] token,
			final byte[] boundary,
			final byte[] body,
			final byte[] tokenSecret) {
		String signature = null;
		Logger.info("SF", "getSignature2 secret start");
		Logger.info("SF", "method:" + new String(method));
		Logger.info("SF", "url:" + new String(url));
		Logger.info("SF", "query:" + "***");
		Logger.info("SF", "auth:" + new String(boundary));
		Logger.info("SF", "body:" + new String(body));
		Logger.info("SF", "tokenSecret: ***");
		try {
			// The query slot is passed as null and boundary fills the following slot; the base
			// string is then signed with tokenSecret as the key.
			String baseString = ItemListFormatter.buildBaseString(new String(method), new String(url), null, new String(boundary), new String(body));
			signature = ItemListFormatter.sign(new String(tokenSecret), baseString);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
		Logger.info(TAG, "getSignature2 result:" + signature);
		return signature;
	}
    
    /**
     * Despite its name this returns the signature, not the base string: the base string is built
     * as in getSignature and then signed with the token bytes as the key.
     */
    static String buildBaseString(byte[] method,
									final byte[] url,
									final byte[] token,
									final byte[] boundary,
									final byte[] body)
	{
		Logger.info(TAG, "method:" + new String(method) + "  url:" + new String(url) + "  query:" + "***" + "  auth:" + new String(boundary) + "  body:" + new String(body));

	  String result = null;
	  String fi = null;
	  try {
			result = ItemListFormatter.buildBaseString(new String(method), new String(url), null, new String(boundary), new String(body));
			Logger.info(TAG, "result : " + result);
			fi = ItemListFormatter.sign(new String(token), result);
			Logger.info(TAG, "fi : " + fi);
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
		Logger.info(TAG, "result end : " + result);
		Logger.info(TAG, "fi end : " + fi);

	  return fi;
	}
    
    public static String encryptAES(byte[] plain){
    	String result = "";
    	try{
    		Context c = NodeServerService.getInstance();
    		// The key is regenerated on every call; any exception, including one from key
    		// generation, leaves the result as the empty string.
    		String key1 = AESCrypto.generateContentKey(c);
    		
    		result = AESCrypto.encryptAES(key1, new String(plain));
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return result;
    }
    
    public static String decryptAES(byte[] encrypted){
    	String result = "";
    	try{
    		Context c = NodeServerService.getInstance();
    		String key1 = AESCrypto.generateContentKey(c);
    		
    		// Input bytes are read with the default charset before decryption; a failure returns
    		// "".
    		result = AESCrypto.decryptAES(key1, new String(encrypted));
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return result;
    }
}
