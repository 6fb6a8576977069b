/*
 * Detects whether any installed activity handles the AllShare presenter send action, and holds the
 * action and tag type strings used with it.
 */
package com.sec.pcw.service.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class TagConnection {
	
	public static final String TAG_ACTION_SEND = "com.samsung.allshare.presenter.action.SEND";
	public static final String TAG_ACTION_SEND_MULTIPLE = "com.samsung.allshare.presenter.action.SEND_MULTIPLE";
	public static final String TAG = "TAG";
    public static final String TAG_TYPE_SECURE = "TAG_SECURE";
    public static final String TAG_TYPE_NORMAL = "TAG";
	
	public static boolean hasTagApp(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(TAG_ACTION_SEND);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("*/*");
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

		// A null or empty list gives false; one or more matching activities gives true.
		return list != null && !list.isEmpty();
	}
}
