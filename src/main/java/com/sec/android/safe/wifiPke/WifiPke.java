package com.sec.android.safe.wifiPke;

import android.util.Base64;
import android.util.Log;

import com.sec.android.safe.SecSecureFileTransferClientUnitJNI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import kkkkkk.nkkkkk;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiPke {
	
	private final String RESULT = nkkkkk.bьььььь("", '\u00d4');
	private final String PASSWORD = nkkkkk.bьььььь("", '=');
	private final String LOGINCOUNT = nkkkkk.bьььььь("", '\u009b');
	private final String ENCRYPTEDTOKEN = nkkkkk.bьььььь("", '\u00a3');
	private final String ACCOUNT = nkkkkk.bьььььь("", '\u008c');
	private final String SS_CLIENT_MSG_HELLO_FROM_SERVER = nkkkkk.bьььььь("", '\u001d');
	private final String SS_CLIENT_MSG_ENCRYPTION_ACK_FROM_SERVER = nkkkkk.bьььььь("", '\u0098');
	private final String SS_CLIENT_MSG_ACK_FROM_SERVER = nkkkkk.bьььььь("", 'O');
	private static String PASSWORD_VERIFICATION_FAILURE = nkkkkk.bьььььь("", '\u00bb');

	private final String VERIFY_DSA_PASSWORD = nkkkkk.bьььььь("", '\u00c8');
	private final String GENERATESECURETOKEN = nkkkkk.bьььььь("", 'U');
	
     private WifiPke() {
    }
	 
	 private static WifiPke mWifiPke = null;
	
	
	public static WifiPke getWifiPkeInstance() {
		if (mWifiPke == null) {
           mWifiPke = new WifiPke();
	    }
		return mWifiPke;
	}
	
	private String parseMsg(String param, String deviceId, int handle) {
		String sendMsg = null;
		String data = param.substring((3), (5));
		if (data.equals(nkkkkk.bьььььь("", '\u0003'))) {
			Log.e(nkkkkk.bьььььь("", '\u00c6'),nkkkkk.bьььььь("", '\u00fa'));
			byte[] Client_hello = Base64.decode(param.substring(6), Base64.DEFAULT);		
			int SPCret = SecSecureFileTransferClientUnitJNI.getInstance().SPCParseClientHello(handle, Client_hello, Client_hello.length, deviceId);
			byte[] Responses = null;
			
			if(SPCret == 0){
				Log.e(nkkkkk.bьььььь("", '\u00fd'),nkkkkk.bьььььь("", '\u00b0'));
				Responses = SecSecureFileTransferClientUnitJNI.getInstance().SPCGeneratorServerAck(handle,deviceId);
				if(Responses == null){
					Log.e(nkkkkk.bьььььь("", '|'),nkkkkk.bьььььь("", '\u00de') + Arrays.toString(Responses));
				} else {
					String Responses_base64 = Base64.encodeToString(Responses, Base64.DEFAULT);
					
					if (Responses_base64.length() != 0) {
		    			sendMsg = nkkkkk.bьььььь("", '\u00bf') + Responses_base64;	               
		            }
				}
			} else {
				Log.e(nkkkkk.bьььььь("", '\u00fb'),nkkkkk.bьььььь("", '\u00bb'));
				Responses = SecSecureFileTransferClientUnitJNI.getInstance().SPCGeneratorServerAck(handle,deviceId);
				if(Responses == null){
					Log.e(nkkkkk.bьььььь("", '\u0091'),nkkkkk.bьььььь("", '\u00d1') + Arrays.toString(Responses));
				} else {
					String Responses_base64 = Base64.encodeToString(Responses, Base64.DEFAULT);
					
					if (Responses_base64.length() != 0) {
		    			sendMsg = nkkkkk.bьььььь("", '\u0003') + Responses_base64;	               
		            }
				}
			}
			
		} else if (data.equals(nkkkkk.bьььььь("", '\u00d6'))) {		
			byte[] Client_response = Base64.decode(param.substring(6), Base64.DEFAULT);	
			SecSecureFileTransferClientUnitJNI.getInstance().SPCParseClientAck(handle, Client_response, Client_response.length, deviceId);
		} else if (data.equals(nkkkkk.bьььььь("", 'i'))) {
			
			byte[] Ack = Base64.decode(param.substring(6), Base64.DEFAULT);
			SecSecureFileTransferClientUnitJNI.getInstance().SPCParseAckMsg(Ack, Ack.length, deviceId);
			
		}
		 return sendMsg;
	}
	 
	 private JSONObject readByteArray(InputStream responseStream) { 
		 JSONObject receivedPacket = null;
				 
		 if (responseStream != null) {
			 BufferedReader reader = null;
			 try {			 
				 reader = new BufferedReader(new InputStreamReader(responseStream));
				 StringBuilder result = new StringBuilder();
				 String line = null;
				     
				 while ((line = reader.readLine()) != null) {
					 result.append(line);
				 }	
				 receivedPacket = new JSONObject(result.toString());
			 } catch (IOException e) {
				 e.printStackTrace();
			 } catch (JSONException e) {
				 e.printStackTrace();
			 } catch (RuntimeException e) {
				 e.printStackTrace();
			 } catch (OutOfMemoryError e) {
				 e.printStackTrace();
			 } catch (Exception e) {
				 e.printStackTrace();
			 } finally {
				 if (reader != null) {
					 try {
						 reader.close();
					 } catch (IOException e) {
						 e.printStackTrace();
					 }
				 }
			 }
			 return receivedPacket; 	 
		 } else { 
			 return receivedPacket;
		 }  
		} 


	public String SPCGeneratorTokenReq(String deviceId, String accessCode){	
		byte[] tokenReq = null;
		byte[] ID_Won = null;
		String TokenReqJson =null;
				
		ID_Won = deviceId.getBytes();			
		tokenReq  = SecSecureFileTransferClientUnitJNI.getInstance().SPCGeneratorTokenReq(ID_Won, ID_Won.length, accessCode);

		if (tokenReq != null) {			
			TokenReqJson = nkkkkk.bьььььь("", '\u001a')
                    + Base64.encodeToString(tokenReq, Base64.URL_SAFE | Base64.NO_WRAP);
		} else {
		Log.e(nkkkkk.bьььььь("", '@'),nkkkkk.bьььььь("", '\u00a0'));
		}	

		return TokenReqJson;
	}

	
	public int SPCStoreToken(InputStream responseStream, String accessCode) {
		
		byte[] byteToken  = null;
		JSONObject resultJson = null;
				
		resultJson = readByteArray(responseStream);
				
		try {
			if ((resultJson != null) && resultJson.has(nkkkkk.bьььььь("", 'I'))) {					
				String token = resultJson.getString(nkkkkk.bьььььь("", 'i'));
				byteToken = Base64.decode(token, Base64.URL_SAFE | Base64.NO_WRAP);
				
				return SecSecureFileTransferClientUnitJNI.getInstance().SPCStoreToken(byteToken, byteToken.length, accessCode);
			} 	
		}catch (JSONException e) {
			e.printStackTrace();
			}
		
		return -1;
	}
	
	public boolean SpcIsTokenExist (String accessCode){
		return SecSecureFileTransferClientUnitJNI.getInstance().SPCIsTokenExist(accessCode);
	}
	

	/** Parses the JSON response and returns the message to send back.
	 *
	 * @param responseStream  Json packet
	 * @param deviceId    Client Id
	 * @param session     session handle
	 * @return the reply message, or null
	 */
	public String processResponse(InputStream responseStream, String deviceId, int session) {

		String xmlPacket = null; 

		JSONObject resultPwdJson = null;

		resultPwdJson = readByteArray(responseStream);

		try {
			if ((resultPwdJson != null) && (resultPwdJson.has(nkkkkk.bьььььь("", '\u00fb')))) {
				String resultMsg = resultPwdJson.getString(nkkkkk.bьььььь("", '\u00e1'));

				if (resultMsg == null) {
					return null;
				}

				if ((nkkkkk.bьььььь("", '\u0005')).equalsIgnoreCase(resultMsg)) {
					xmlPacket = nkkkkk.bьььььь("", '\u00f0');
				} else if (resultMsg.substring(3, 5).equals(nkkkkk.bьььььь("", '-'))) {
					byte[] Client_response = Base64.decode(resultMsg.substring(6), Base64.DEFAULT);
					int SpcRet = SecSecureFileTransferClientUnitJNI.getInstance().SPCParseClientAck(session,Client_response, Client_response.length, deviceId);
					Log.e(nkkkkk.bьььььь("", 'F'),nkkkkk.bьььььь("", 'P') + resultMsg.substring(6) + nkkkkk.bьььььь("", ' ') + resultMsg.substring(6).length());
					if (SpcRet == 0) {
						xmlPacket = nkkkkk.bьььььь("", '^');
					} else {
						xmlPacket = nkkkkk.bьььььь("", '%');
					}
				} else {
					xmlPacket = parseMsg(resultMsg, deviceId, session);
					if (xmlPacket == null) {
						Log.e(nkkkkk.bьььььь("", '\u00b4'),nkkkkk.bьььььь("", '\u0005') + xmlPacket);
					}
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	return xmlPacket;
	}
	
	public String verifyDSAPassword(String deviceId,String pwd, String password, int handle, String mUserId){
		String session=nkkkkk.bьььььь("", '@');
		SecSecureFileTransferClientUnitJNI.getInstance().SPCCreateSecureSession(pwd, mUserId, 1);
		byte[]serverMsg=SecSecureFileTransferClientUnitJNI.getInstance().SPCGeneratorServerHello(handle, 3, 1, deviceId, mUserId);
		if(serverMsg==null){
		   return null;
		} 
		String encStr=Base64.encodeToString(serverMsg, Base64.DEFAULT);
		if(encStr.length() == 0)
		   return null;
		String requestStr =Base64.encodeToString((nkkkkk.bьььььь("", 'b') +encStr ).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		session=session+nkkkkk.bьььььь("", '\u009c')+requestStr;
		session=session+nkkkkk.bьььььь("", '\u00fc') +handle;
		return session;
		
	}
	
	/** Builds the password message for the given packet.
	 *
	 * @param jsonPacket  packet to encode
	 * @param jsonPassword  unused
	 * @param session  session handle
	 * @return the message, or null if jsonPacket is null
	 */
	public String parseDSAPassword(String jsonPacket,String jsonPassword,int session){
		if(jsonPacket == null){
			String tag = nkkkkk.bьььььь("", '\0');
			Log.e(tag, nkkkkk.bьььььь("", '\u008b')+jsonPacket);
			return null;
		}else{
			
		String password=nkkkkk.bьььььь("", '\u0002');
	    password = String.valueOf(password+nkkkkk.bьььььь("", '\u00f6')+Base64.encodeToString(jsonPacket.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		password = password+(nkkkkk.bьььььь("", '\u0090'))+session;
	    return password;
		
		}
		
	}
	

}
