package com.bridatix.asp.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.samsung.utility.MFLStorageManager;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Change display" for content a renderer can't fetch itself (a web storage's videos, files of a
 * device that is not on this network, a video's caption): the content is first copied to this
 * device through the platform's file transfer, then the listener gets the local copies.
 */
public class ChangeDisplayUtils {
	private static final Logger logger = LoggerFactory.getLogger(ChangeDisplayUtils.class);

	private static final long CHECK_INTERVAL_MS = 1000;
	private static final long TRANSFER_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);

	public interface ChangeDisplayUtilsListener {
		void onError();

		void onCanceled();

		/** The copies are on this device; adapter lists them (null for a caption). */
		void onDownloadComplete(SingleMediaTypeContentAdapter adapter);
	}

	/** Tells when a transfer has arrived: the local copies, or null while it hasn't. */
	private interface Arrival {
		Object check();
	}

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static ChangeDisplayUtilsListener listener;
	private static Runnable pendingCheck;

	public static synchronized void setChangeDisplayUtilsListener(ChangeDisplayUtilsListener changeDisplayUtilsListener) {
		listener = changeDisplayUtilsListener;
	}

	/**
	 * True when a row to be handed on (the selected ones while editing, else all) has a format no
	 * renderer is given a MIME type for (RealMedia).
	 */
	public static boolean hasContainUnsupportedContents(ContentAdapter<?> adapter) {
		if (adapter == null) {
			return false;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.moveToPosition(i) && (!adapter.isEditing() || adapter.isRowMultiSelected(i))
					&& AudioPlaylist.getMimeFromFilename(CursorUtils.getString(adapter, "_display_name")) == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the caption of a video (the file of the same base name and the caption type's
	 * extension on the source device) into options.targetDirectory.
	 */
	public static void transferCaptionFiles(IDevice sourceDevice, String baseName, String captionType, int sourceId,
			SlinkFileTransferUtils.TransferOptions options) {
		final Context context = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
		final String extension = Common.convertCaptionTypeToExention(captionType);
		long captionId = -1;
		if (sourceDevice != null && extension != null) {
			final Cursor cursor = context.getContentResolver().query(ASPMediaStore.Files.getContentUriForDevice(sourceDevice.getId()),
					new String[] { "_id" }, "_display_name=?", new String[] { baseName + extension }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					captionId = cursor.getLong(0);
				}
				cursor.close();
			}
		}
		if (captionId < 0) {
			logger.warn("transferCaptionFiles: no {} caption of video {} on {}", captionType, sourceId, sourceDevice);
			finish(null, true);
			return;
		}
		final File caption = new File(options.targetDirectory, baseName + extension);
		transfer(context, SlinkMediaSet.createFromSlinkMediaStoreIds(new long[] { captionId }), options, new Arrival() {
			@Override
			public Object check() {
				return caption.isFile() ? caption : null;
			}
		}, null);
	}

	/** Copies the adapter's row to this device. */
	public static void transferFiles(Activity activity, IDevice sourceDevice, ContentAdapter<?> adapter, int row) {
		if (adapter == null || !adapter.moveToPosition(row)) {
			finish(null, true);
			return;
		}
		final long id = CursorUtils.getLong(adapter, "_id");
		transferFiles(activity, sourceDevice, SlinkMediaSet.createFromSlinkMediaStoreIds(new long[] { id }), null);
	}

	/**
	 * Copies the set to this device's video folder; the listener gets the videos of that folder
	 * once the transfer is done and they are in the media store.
	 */
	public static void transferFiles(Activity activity, IDevice sourceDevice, SlinkMediaSet mediaSet, final String sortOrder) {
		final Context context = activity.getApplicationContext();
		final SlinkFileTransferUtils.TransferOptions options = new SlinkFileTransferUtils.TransferOptions();
		options.targetDirectory = MFLStorageManager.getStorageVideosDirectory();
		options.skipIfDuplicate = true;
		final int localId = DataModel.getInstance().getLocalDevice().getId();
		final String folder = options.targetDirectory.getAbsolutePath() + File.separator;
		transfer(context, mediaSet, options, new Arrival() {
			@Override
			public Object check() {
				if (SlinkFileTransferUtils.getInstance(context).isTransferInProgressForDevice(localId)) {
					return null;
				}
				final SingleMediaTypeContentAdapter adapter = new SingleMediaTypeContentAdapter();
				adapter.setQueryParams(ASPMediaStore.Video.Media.getContentUriForDevice(localId), null, "_data LIKE ?",
						new String[] { folder + "%" }, sortOrder);
				adapter.initContext(context);
				adapter.loadDataSynchronously();
				return adapter.getCount() > 0 ? adapter : null;
			}
		}, localId);
	}

	private static void transfer(Context context, SlinkMediaSet mediaSet, SlinkFileTransferUtils.TransferOptions options,
			final Arrival arrival, Integer targetDeviceId) {
		final SlinkFileTransferUtils transferUtils = SlinkFileTransferUtils.getInstance(context);
		if (transferUtils == null) {
			finish(null, true);
			return;
		}
		options.targetDirectory.mkdirs();
		final int target = targetDeviceId != null ? targetDeviceId : DataModel.getInstance().getLocalDevice().getId();
		transferUtils.transferFiles(mediaSet, target, options);

		final long deadline = System.currentTimeMillis() + TRANSFER_TIMEOUT_MS;
		synchronized (ChangeDisplayUtils.class) {
			if (pendingCheck != null) {
				// a new transfer replaces the one still waited for
				handler.removeCallbacks(pendingCheck);
				final ChangeDisplayUtilsListener l = listener;
				if (l != null) {
					l.onCanceled();
				}
			}
			pendingCheck = new Runnable() {
				@Override
				public void run() {
					final Object arrived = arrival.check();
					if (arrived != null) {
						finish(arrived instanceof SingleMediaTypeContentAdapter ? (SingleMediaTypeContentAdapter) arrived : null, false);
					} else if (System.currentTimeMillis() > deadline) {
						logger.warn("transfer: timed out");
						finish(null, true);
					} else {
						handler.postDelayed(this, CHECK_INTERVAL_MS);
					}
				}
			};
			handler.postDelayed(pendingCheck, CHECK_INTERVAL_MS);
		}
	}

	private static void finish(SingleMediaTypeContentAdapter adapter, boolean failed) {
		final ChangeDisplayUtilsListener l;
		synchronized (ChangeDisplayUtils.class) {
			pendingCheck = null;
			l = listener;
		}
		if (l == null) {
			return;
		}
		if (failed) {
			l.onError();
		} else {
			l.onDownloadComplete(adapter);
		}
	}
}
