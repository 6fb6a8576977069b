package com.sec.pcw.uploader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.sec.pcw.common.log.Logger2;
import com.sec.pcw.service.transfer.HeaderParser;
import com.sec.pcw.service.transfer.TransferClient;
import com.sec.pcw.service.transfer.TransferRequest;
import com.sec.pcw.uploader.connection.ConnectionData;

import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Uploads the camera cache, oldest media first, on its own thread: each file goes as the body of
 * PUT &lt;target&gt;/api/pCloud/transfer/autoUpload?fileName=&lt;name&gt;&amp;path=&lt;yyyy-MM-dd of the
 * file&gt; to the target the connection data names (with its headers), and leaves the cache once
 * the target took it. Uploads run while upload is ON over the allowed network, and end (onStopUpload)
 * when the cache is empty (true), or on a stop, pause, failure or no network/target (false; the
 * file stays for the next start).
 */
public class UploadWorker {
	private static final String TAG = "mfl_" + UploadWorker.class.getSimpleName();

	private final Context context;
	private final UploadCallbacks callbacks;
	private static HandlerThread thread;
	private final Handler handler;
	private volatile boolean stopped;
	private volatile boolean paused;
	private volatile TransferClient current;

	private final Runnable uploads = new Runnable() {
		@Override
		public void run() {
			callbacks.onStopUpload(uploadAll());
		}
	};

	public UploadWorker(Context context, UploadCallbacks callbacks) {
		this.context = context;
		this.callbacks = callbacks;
		handler = new Handler(thread().getLooper());
	}

	/** One upload thread for the process, whichever service instance runs. */
	private static synchronized HandlerThread thread() {
		if (thread == null) {
			thread = new HandlerThread(TAG);
			thread.start();
		}
		return thread;
	}

	public void start() {
		stopped = false;
		handler.removeCallbacks(uploads);
		handler.post(uploads);
	}

	public void stop() {
		stopped = true;
		cancelCurrent();
	}

	public void pause() {
		paused = true;
		cancelCurrent();
	}

	public void resume() {
		paused = false;
		start();
	}

	/** Ends the running upload; its file stays in the cache. */
	public void cancelCurrent() {
		TransferClient client = current;
		if (client != null) {
			client.stop();
		}
	}

	/** Drops a pass not begun yet; the next start() takes the cache as it is then. */
	public void reschedule() {
		handler.removeCallbacks(uploads);
	}

	private boolean uploadAll() {
		while (true) {
			UploaderSetting setting = UploaderSetting.getInstance();
			File[] files = UploaderSetting.cameraCacheDir.listFiles();
			File next = null;
			if (files != null) {
				for (File file : files) {
					long id = NotificationHelper.mediaId(file.getName());
					if (id > 0 && (next == null || id < NotificationHelper.mediaId(next.getName()))) {
						next = file;
					}
				}
			}
			if (next == null) {
				return true;
			}
			if (setting == null || stopped || paused || !setting.canUploadNow()) {
				return false;
			}
			String connection = ConnectionData.get();
			if (connection == null) {
				Logger2.warn(TAG, "no target connection");
				return false;
			}
			String name = NotificationHelper.displayName(next.getName());
			try {
				JSONObject target = new JSONObject(connection);
				target.put("method", "PUT");
				target.put("url", target.getString("url") + "/api/pCloud/transfer/autoUpload?fileName="
						+ URLEncoder.encode(name, "UTF-8") + "&path="
						+ new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(next.lastModified())));
				TransferRequest request = HeaderParser.parse(target.toString());
				request.getFileInfo().setFilePath(next.getPath());
				TransferClient client = new TransferClient();
				current = client;
				JSONObject result = new JSONObject(client.transfer(request).toString());
				if (result.getBoolean("error")) {
					DebugLog.log(context, "DEBUG", "FAIL " + name + " " + result.optString("errorType"));
					return false;
				}
			} catch (Exception e) {
				DebugLog.log(context, "DEBUG", "FAIL " + name + " " + e);
				return false;
			} finally {
				current = null;
			}
			next.delete();
			DebugLog.log(context, "DEBUG", "UPLOAD " + name);
		}
	}
}
