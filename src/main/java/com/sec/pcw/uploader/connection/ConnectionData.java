package com.sec.pcw.uploader.connection;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.sec.pcw.common.log.Logger2;
import com.sec.pcw.util.ConnectionDataUtil;

/**
 * How the uploader reaches its target, as the agent hands it on (UploaderService command 7, extra
 * "connectionData"): JSON {"url": the target agent's address, "headers": {name: value}} or
 * "url=...&amp;..." (read as ConnectionDataUtil reads the server's). The last one is kept in the
 * UploaderSetting preferences until the next one comes.
 */
public class ConnectionData {
	private static final String TAG = "mfl_" + ConnectionData.class.getSimpleName();
	private static final String KEY = "connection";

	public static void handle(String data) {
		String connection = ConnectionDataUtil.toRequestBody(data);
		if (connection == null) {
			Logger2.warn(TAG, "unreadable connection data");
			return;
		}
		prefs().edit().putString(KEY, connection).commit();
	}

	/** The target's connection as JSON; null before the first one came. */
	public static String get() {
		return prefs().getString(KEY, null);
	}

	private static SharedPreferences prefs() {
		return ServiceLocator.get(ASPApplication.class).getSharedPreferences("UploaderSetting", Context.MODE_MULTI_PROCESS);
	}
}
