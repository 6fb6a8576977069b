package com.bridatix.asp.ui;

import android.app.Activity;

import com.sec.pcw.hybrid.update.UpdateUtil;

/**
 * Takes the user to the store page of the storage service's own app (SugarSync for Android), from
 * the sign-up success dialog and the storage info screen.
 */
public class StorageServiceDownloadHelper {
	static final String STORAGE_APP_PACKAGE = "com.sugarsync.sugarsync";

	private final Activity mActivity;

	public StorageServiceDownloadHelper(Activity activity) {
		mActivity = activity;
	}

	public void startDownload() {
		linkToStorageDownloadPage();
	}

	public void linkToStorageDownloadPage() {
		UpdateUtil.sendIntentToAppStore(mActivity, STORAGE_APP_PACKAGE);
	}
}
