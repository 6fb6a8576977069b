package com.sec.android.safe.manager;

/**
 * Names the requests sent to the device over Bluetooth, by the request type a response carries.
 */
public class BluetoothManager {

	private static final String[] REQUEST_TYPES = { "INIT_PASSWORD", "CHANGE_PASSWORD", "DEVICE_CHANGED", "RECOVERY_PASSWORD" };

	/**
	 * @return the request's name, or "UNKNOWN" for a type no request has
	 */
	public String getReqType(int reqType) {
		if (reqType < 0 || reqType >= REQUEST_TYPES.length) {
			return "UNKNOWN";
		}
		return REQUEST_TYPES[reqType];
	}
}
