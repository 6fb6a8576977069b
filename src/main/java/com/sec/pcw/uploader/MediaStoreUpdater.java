package com.sec.pcw.uploader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.sec.pcw.common.log.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Brings camera files of the media store into the camera cache, one after the other on its own
 * thread: the copy is named after the file's media store row ("&lt;id&gt;_&lt;display name&gt;",
 * see NotificationHelper) and keeps its date; the callbacks then hear of the cached file. After
 * release() no more files are copied.
 */
public class MediaStoreUpdater {
	private static final String TAG = "mfl_" + MediaStoreUpdater.class.getSimpleName();

	private final Context context;
	private final ExecutorService copier = Executors.newSingleThreadExecutor();
	private volatile UploadCallbacks callbacks;

	public MediaStoreUpdater(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setCallbacks(UploadCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public UploadCallbacks getCallbacks() {
		return callbacks;
	}

	public void release() {
		copier.shutdownNow();
	}

	public void update(final String file) {
		try {
			copier.execute(new Runnable() {
				@Override
				public void run() {
					String cached = copyToCache(file);
					UploadCallbacks cb = callbacks;
					if (cached != null && cb != null) {
						cb.updateCacheDir(cached);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			Logger2.debug(TAG, "released, not copied: " + file);
		}
	}

	private String copyToCache(String path) {
		Cursor c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
				new String[] { "_id", "_display_name" }, "_data=?", new String[] { path }, null);
		if (c == null) {
			return null;
		}
		File source = new File(path);
		File cached;
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			String name = c.getString(1) != null ? c.getString(1) : source.getName();
			cached = new File(UploaderSetting.cameraCacheDir, NotificationHelper.cacheFileName(c.getLong(0), name));
		} finally {
			c.close();
		}
		// copied under a temporary name, so that the worker only sees whole files
		File part = new File(UploaderSetting.cameraCacheDir, "." + cached.getName());
		try {
			InputStream in = new FileInputStream(source);
			try {
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[64 * 1024];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			part.setLastModified(source.lastModified());
			if (!part.renameTo(cached)) {
				throw new IOException("rename to " + cached);
			}
			return cached.getPath();
		} catch (IOException e) {
			Logger2.warn(TAG, "not cached: " + path + " " + e);
			part.delete();
			return null;
		}
	}
}
