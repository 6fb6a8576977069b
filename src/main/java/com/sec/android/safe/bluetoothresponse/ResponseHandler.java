package com.sec.android.safe.bluetoothresponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one response message from the device over Bluetooth: a JSON object with the request type
 * it answers, the response type (0 = success) and the device id.
 */
public class ResponseHandler {

	private int reqType = -1;
	private int responseType = -1;
	private String deviceId;

	public ResponseHandler() {
	}

	/**
	 * @return false when the message is not a response object
	 */
	public boolean parse(String message) {
		if (message == null) {
			return false;
		}
		try {
			JSONObject json = new JSONObject(message);
			reqType = json.getInt("reqType");
			responseType = json.getInt("responseType");
			deviceId = json.optString("deviceId", null);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public int getReqType() {
		return reqType;
	}

	public int getResponseType() {
		return responseType;
	}

	public String getDeviceId() {
		return deviceId;
	}
}
