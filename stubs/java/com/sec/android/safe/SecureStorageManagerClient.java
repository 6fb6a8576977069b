/*
 * Stand-in for the secure-storage SDK's com.sec.android.safe.SecureStorageManagerClient, which sets,
 * changes and recovers the HomeSync vault password with the HomeSync device over Bluetooth. No such
 * device is here to answer, so every request ends with the Bluetooth error the caller handles
 * (Handler what 7); it never reports a password as set or verified.
 */
package com.sec.android.safe;

import android.content.Context;
import android.os.Handler;

public class SecureStorageManagerClient {

	private static final int RESULT_BLUETOOTH_ERROR = 7;

	private Handler handler;

	public SecureStorageManagerClient(Context context) {
	}

	public void initValues(String account, Handler handler, int maxTries, String btAddress, String accessToken) {
		this.handler = handler;
	}

	public void initPasswd(String password) {
		request();
	}

	public void changePasswd(String newPassword, String oldPassword) {
		request();
	}

	public void deviceChanged(String password) {
		request();
	}

	public void recoveryPasswd() {
		request();
	}

	private void request() {
		if (handler != null) {
			handler.sendEmptyMessage(RESULT_BLUETOOTH_ERROR);
		}
	}
}
