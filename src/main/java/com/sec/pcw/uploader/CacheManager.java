package com.sec.pcw.uploader;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Finds the camera photos (and videos when allowed) the upload is to take: media store rows in a
 * DCIM folder newer than the mark kept under "cache_mark", and from the archive option's start
 * (0 from now, 1 all contents, 2 from the date auto_archive_start_year/month/day). While upload is
 * ON, each new one is handed to the callbacks (updateMediaStore) to be cached; the media store is
 * watched for new ones from init on.
 */
public class CacheManager {
	private static final Uri FILES = MediaStore.Files.getContentUri("external");
	private static final String MARK = "cache_mark";

	private Context context;
	private UploadCallbacks callbacks;
	private ContentObserver observer;

	public void setCallbacks(UploadCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
		UploaderSetting.cameraCacheDir.mkdirs();
		if (observer == null) {
			observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
				@Override
				public void onChange(boolean selfChange) {
					scan();
				}
			};
			this.context.getContentResolver().registerContentObserver(FILES, true, observer);
		}
		if (!prefs().contains(MARK)) {
			resetMark();
		}
		scan();
	}

	/**
	 * Deletes the cached files not uploaded yet; the mark goes back before them, so that the next
	 * scan finds them again.
	 */
	public void clearCache() {
		File[] files = UploaderSetting.cameraCacheDir.listFiles();
		if (files == null) {
			return;
		}
		long mark = context != null ? prefs().getLong(MARK, 0) : -1;
		for (File file : files) {
			long id = NotificationHelper.mediaId(file.getName());
			if (id > 0 && id - 1 < mark) {
				mark = id - 1;
			}
			file.delete();
		}
		if (context != null) {
			prefs().edit().putLong(MARK, mark).commit();
		}
	}

	/** The cache folder is there again (empty). */
	public void restoreCache() {
		UploaderSetting.cameraCacheDir.mkdirs();
	}

	/** Reason 1 (what to upload changed): the archive option's start applies again. */
	public void applyChange(Context context, int reason) {
		if (this.context == null) {
			init(context);
		}
		if (reason == 1) {
			resetMark();
		}
		scan();
	}

	private void resetMark() {
		long mark = 0;
		UploaderSetting setting = setting();
		if (setting != null && setting.getArchiveOption() == 0) {
			Cursor c = context.getContentResolver().query(FILES, new String[] { "MAX(_id)" }, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					mark = c.getLong(0);
				}
				c.close();
			}
		}
		prefs().edit().putLong(MARK, mark).commit();
	}

	private void scan() {
		UploaderSetting setting = setting();
		if (context == null || callbacks == null || setting == null || !setting.isUploadOn()) {
			return;
		}
		List<String> types = new ArrayList<String>();
		if (setting.getContentType() != 3) {
			types.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
		}
		if (setting.isVideoAllowed()) {
			types.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
		}
		if (types.isEmpty()) {
			return;
		}
		long mark = prefs().getLong(MARK, 0);
		StringBuilder selection = new StringBuilder("_id>? AND _data LIKE '%/DCIM/%' AND media_type IN (?");
		for (int i = 1; i < types.size(); i++) {
			selection.append(",?");
		}
		selection.append(')');
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(mark));
		args.addAll(types);
		if (setting.getArchiveOption() == 2) {
			selection.append(" AND datetaken>=?");
			args.add(String.valueOf(startDate()));
		}
		Cursor c = context.getContentResolver().query(FILES, new String[] { "_id", "_data" }, selection.toString(),
				args.toArray(new String[args.size()]), "_id");
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				callbacks.updateMediaStore(c.getString(1));
				mark = c.getLong(0);
			}
		} finally {
			c.close();
		}
		prefs().edit().putLong(MARK, mark).commit();
	}

	private long startDate() {
		SharedPreferences prefs = prefs();
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(prefs.getInt("auto_archive_start_year", 1970), prefs.getInt("auto_archive_start_month", 0),
				prefs.getInt("auto_archive_start_day", 1));
		return day.getTimeInMillis();
	}

	private static UploaderSetting setting() {
		return UploaderSetting.getInstance();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("UploaderSetting", Context.MODE_MULTI_PROCESS);
	}
}
