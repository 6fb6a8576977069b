package com.sec.pcw.uploader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.sec.pcw.R;

/**
 * The uploader's notification, and the names of its cache files ("&lt;media id&gt;_&lt;display name&gt;").
 */
public class NotificationHelper {
	static final int NOTIFICATION_ID = 4100;

	/** Shows text under the title (the app's name when null); a tap sends intent. */
	public static void show(Context context, String text, String title, int icon, PendingIntent intent) {
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(title != null ? title : context.getString(R.string.app_name))
				.setContentText(text)
				.setTicker(text)
				.setContentIntent(intent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification);
	}

	/** The display name a cache file carries; null for a name that is not a cache file's. */
	public static String displayName(String cacheFileName) {
		int cut = cacheFileName.indexOf('_');
		if (cut <= 0 || !cacheFileName.substring(0, cut).matches("[0-9]+")) {
			return null;
		}
		return cacheFileName.substring(cut + 1);
	}

	static String cacheFileName(long mediaId, String displayName) {
		return mediaId + "_" + displayName;
	}

	static long mediaId(String cacheFileName) {
		return displayName(cacheFileName) == null ? -1 : Long.parseLong(cacheFileName.substring(0, cacheFileName.indexOf('_')));
	}
}
