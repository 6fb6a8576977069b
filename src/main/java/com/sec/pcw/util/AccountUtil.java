package com.sec.pcw.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Static helpers that query accounts registered through AccountManager and the installed version
 * of the package named by SAMSUNG_ACCOUNT_TYPE.
 */
public class AccountUtil {
	private static final String TAG = "mfl_AccountUtil";

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	private static final String SAMSUNG_ACCOUNT_TYPE = "com.osp.app.signin";

	public static boolean hasGoogleAccount(Context context) {
		Account[] accounts = getAccountsByType(context, GOOGLE_ACCOUNT_TYPE);
		boolean hasGoogleAccount = false;
		if (accounts != null && accounts.length > 0) {
			hasGoogleAccount = true;
			Log.d(TAG, "[hasGoogleAccount] - Google Account exist");
		} else {
			Log.w(TAG, "[hasGoogleAccount] - No Google Account");
		}
		return hasGoogleAccount;
	}

	/**
	 * Checks device is registered with Samsung account
	 * 
	 * @param context
	 * @return boolean : true if a Samsung account exists, false otherwise
	 */
	public static boolean hasSamungAccount(Context context) {
		Account[] accounts = getAccountsByType(context, SAMSUNG_ACCOUNT_TYPE);
		boolean hasSamsunsAccount = false;
		if (accounts != null && accounts.length > 0) {
			hasSamsunsAccount = true;
			Log.d(TAG, "[hasSamungAccount] - Samsung Account exist");
		} else {
			Log.w(TAG, "[hasSamungAccount] - No Samsung Account");
		}
		return hasSamsunsAccount;
	}

	/**
	 * Gets registered Google Account Id.
	 * 
	 * @param context
	 * @return String : Google Account Id.
	 */
	public static String getRegisteredGoogleAccount(Context context) {
		Account[] accounts = getAccountsByType(context, GOOGLE_ACCOUNT_TYPE);
		// The accounts are queried twice, once here and once inside hasGoogleAccount. Only the
		// first account's name is returned, or "" when there is none.
		return (hasGoogleAccount(context)) ? accounts[0].name : "";
	}

	/**
	 * Checks whether the given Google account is no longer registered on the device.
	 * 
	 * @param context
	 * @param account
	 * @return boolean : true if the account is not registered, false if it still exists
	 */
	public static boolean isGoogleAccountDeleted(Context context, String account) {
		Account[] accounts = getAccountsByType(context, GOOGLE_ACCOUNT_TYPE);
		String googleAccount = "";
		if (hasGoogleAccount(context)) {
			for (int i = 0; i < accounts.length; i++) {
				googleAccount = accounts[i].name;
				if (googleAccount.equals(account)) {
					Log.d(TAG, "Google Account exist");
					return false;
				}
			}
		}
		// This also returns true when the device has no Google account at all, or when account is
		// null.
		return true;
	}

	/**
	 * Gets registered Samsung Account Id.
	 * 
	 * @param context
	 * @return String : Samsung Account Id.
	 */
	public static String getRegisteredSamsungAccount(Context context) {
		Account[] accounts = getAccountsByType(context, SAMSUNG_ACCOUNT_TYPE);
		return (hasSamungAccount(context)) ? accounts[0].name : "";
	}

	/**
	 * Gets accounts by type.
	 * 
	 * @param context
	 * @param type
	 * @return Valid accounts.
	 */
	private static Account[] getAccountsByType(Context context, String type) {
		AccountManager manager = AccountManager.get(context);
		return manager.getAccountsByType(type);
	}

	/**
	 * Checks SA version is higher than or equal to the required version. Required Version
	 * format : x.x.xxxxx e.g..3.2.00002 requireVersion = "3.2.00002";
	 * 
	 * @param context
	 * @param requireVersion
	 * @return boolean : true if higher or equal, false otherwise or on error
	 */
	public static boolean isSAVersionHigherThanOrEqual(Context context, String requireVersion) {
		Log.i(TAG, "[isSAVersionHigherThanOrEqual]");
		String currentVersion = null;
		boolean isHigherThanOrEqual = false;
		String[] requireVersions = null;

		if (!TextUtils.isEmpty(requireVersion)) {
			try {
				// The account type string is used as the package name. If that package is absent,
				// getPackageInfo throws and the method returns false.
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(SAMSUNG_ACCOUNT_TYPE,
						PackageManager.GET_META_DATA);

				currentVersion = packageInfo.versionName;
				if (!TextUtils.isEmpty(currentVersion)) {
					requireVersions = requireVersion.split("\\.");
					String[] currentVersions = currentVersion.split("\\.");

					Log.d(TAG, "\trequireVersion : " + requireVersion);
					Log.d(TAG, "\tcurrentVersion : " + currentVersion);

					// Equal versions count as higher-or-equal
					isHigherThanOrEqual = true;

					// Only the first three dot-separated parts are compared, as numbers, and a
					// missing part is read as 0. For example, required "3.2.00002" against
					// installed "3.2.00010" compares 2 with 10 and returns true, and "3.2" equals
					// "3.2.0". A non-numeric part throws and yields false.
					for (int i = 0; i < 3; i++) {
						int rMajor = 0;
						int cMajor = 0;

						if (requireVersions.length > i) {
							rMajor = Integer.parseInt(requireVersions[i]);
						}

						if (currentVersions.length > i) {
							cMajor = Integer.parseInt(currentVersions[i]);
						}

						if (rMajor < cMajor) {
							isHigherThanOrEqual = true;
							break;
						} else if (rMajor > cMajor) {
							isHigherThanOrEqual = false;
							break;
						}
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "\tError : " + e.getMessage());
				isHigherThanOrEqual = false;
			}
		}
		return isHigherThanOrEqual;
	}
}
