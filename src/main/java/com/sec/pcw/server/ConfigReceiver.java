/*
 * Builds a temporary device identifier from the TEMPINFO entry in the private "config"
 * preferences, either reading it directly or deriving nine digits from the hash codes of the
 * entry's two parts.
 */
package com.sec.pcw.server;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class ConfigReceiver {

	public static final String PREF_NAME = "config";
	public static final String TYPE_TEMP_INFO = "TEMPINFO";
	
	public static String getTempIMEI (Context context) {
		SharedPreferences prefs =  context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		/**
		 * TEMPINFO: account:device index
		 */
		String [] account = prefs.getString(TYPE_TEMP_INFO, "").split(":");
		// Returns null unless the stored value splits into exactly two parts; a missing entry
		// counts as such a value.
		if (account.length != 2)
			return null;
		
		String exceptinal = account[0];
		String fake = account[1];
		
		String mfemeid = null;
		// A second part that begins with "#" holds the identifier itself, which is returned
		// without the "#".
		if (fake.startsWith("#"))
			mfemeid = fake.substring(1);
		else {
			// The int sum can overflow, and Java's % keeps the sign, so a remainder such as -5 is
			// shifted to 999999995 to stay in 0..999999999.
			int hash = (fake.hashCode() + exceptinal.hashCode()) % 1000000000;
			if (hash < 0)
				hash += 1000000000;

			// The value is zero-padded to nine digits, so 42 becomes "000000042", and is appended
			// to the fixed prefix.
			String s = String.format(Locale.ENGLISH, "%09d", hash);
			mfemeid = "452060" + s;
		}
		
		return mfemeid;
	}
}
