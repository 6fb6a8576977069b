/*
 * Starts sharing or opening of selected files, whether they come from a media cursor, a file
 * browser, or a remote device. Each kind of selection is wrapped in a ShareSource, and
 * performShare picks the path from there. Files on the local device go straight to a view intent
 * or a share chooser. Remote files are downloaded through one shared FileTransferManager2 while a
 * progress dialog shows; DownloadCallback then waits for the media scanner before passing the
 * files to startShareIntent or openFile. Static fields hold the last ShareInfo, the current device
 * and the last request time, which logShareAnalytics and cleanupSharedFiles read after a share
 * returns.
 */
package com.bridatix.asp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;
import com.bridatix.asp.filetransfer.FileTransferManager2;
import com.bridatix.asp.filetransfer.TransferListener;
import com.bridatix.asp.filetransfer.TransferStatus;
import com.bridatix.asp.ui.ContentsActivity;
import com.bridatix.asp.ui.CursorBasedContentListFragment;
import com.bridatix.asp.ui.FileListFragment;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.ui.dialog.DialogHelper;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static, so one flow of share state at a time lives in the static fields below.
 */
@SuppressLint("StringFormatMatches")
public class ShareViaUtils {
	private static final String TAG = "mfl_" + ShareViaUtils.class.getSimpleName();
	/**
	 * Gates the output of both logDebug overloads at debug level.
	 */
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * cleanupSharedFiles schedules this file for deletion when it is set, then clears it, whatever
	 * deleteAfter says.
	 */
	private static File pendingFile = null;
	/**
	 * The ShareInfo last handed to startShareIntent; logShareAnalytics reads it, and
	 * cleanupSharedFiles deletes its files when flagged and then sets it back to null.
	 */
	private static ShareInfo shareInfo = null;
	/**
	 * A single-thread scheduler, so delayed deletions run one after another and never on the
	 * caller's thread.
	 */
	private static final ScheduledExecutorService deleteExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Time in milliseconds of the last accepted request; 0 means none yet, which turns off the
	 * one-second duplicate check.
	 */
	private static long lastRequestTime;
	/**
	 * Set by performShare and copied into ShareInfo.device by startShareIntent, where analytics
	 * later reads the transport type.
	 */
	private static Device currentDevice = null;
	/**
	 * Name of a transfer that reported a status after cancel or cleanup; a later failure with the
	 * same name, ignoring case, shows no toast. Being static, it carries over to later downloads.
	 */
	private static String failedName = null;

	/**
	 * Created on the first performShare and reused after that; while it reports running, new
	 * requests are rejected.
	 */
	private static FileTransferManager2 fileTransfer;

	/**
	 * Scans files the media store does not yet know and moves each one into shareInfo as its URI
	 * arrives, starting the share once the last path is reported. The activity is held weakly; if
	 * it is gone, results are dropped and no share starts.
	 */
	public static final class MediaScanTask implements MediaScannerConnection.OnScanCompletedListener {
		private final WeakReference<Activity> activityRef;
		private final List<File> pendingFiles;
		private final ShareInfo shareInfo;
		private final int requestCode;

		public MediaScanTask(Activity activity, List<File> pendingFiles, ShareInfo shareInfo, int requestCode) {
			activityRef = new WeakReference<Activity>(activity);
			this.pendingFiles = pendingFiles;
			this.shareInfo = shareInfo;
			this.requestCode = requestCode;
		}

		/**
		 * All paths go in one scanner call with null MIME types, and onScanCompleted fires once
		 * per path.
		 */
		public final void scan() {
			Context appContext = ServiceLocator.get(ASPApplication.class);
			String[] filePaths = new String[pendingFiles.size()];
			for (int i = 0; i < filePaths.length; i++) {
				filePaths[i] = pendingFiles.get(i).getAbsolutePath();
			}
			MediaScannerConnection.scanFile(appContext, filePaths, null, this);
		}

		@Override
		public final void onScanCompleted(String path, Uri uri) {
			Activity activity = activityRef.get();
			logDebug("onScanCompleted: " + path + ", uri: " + uri + ", activity: " + activity);
			if (null == activity) {
				return;
			}

			// Matches by absolute path and removes the match, so an empty list means every file
			// has been reported. Example: with two pending files, the first callback leaves one
			// and the second empties the list and starts the share. A path not in the list changes
			// nothing.
			for (int i = 0; i < pendingFiles.size(); i++) {
				if (path.equals(pendingFiles.get(i).getAbsolutePath())) {
					File file = pendingFiles.remove(i);
					shareInfo.files.add(file);
					shareInfo.uris.add(uri);
					break;
				}
			}

			if (pendingFiles.size() == 0) {
				// shareInfo may already hold URIs that buildShareInfo found in the media store, so
				// the intent carries both those and the scanned ones.
				startShareIntent(activity, shareInfo, requestCode);
			}
		}
	}

	/**
	 * Ties one remote download to its progress dialog. Transfer statuses, scanner results and
	 * dialog cancel each arrive here; the lock and condition let the thread that delivers the
	 * final status wait until the scanner has reported every downloaded file.
	 */
	static final class DownloadCallback implements DialogInterface.OnCancelListener, MediaScannerConnection.OnScanCompletedListener, TransferListener {
		/**
		 * Keyed by a File built from the scanner's path; finishDownload looks up each downloaded
		 * File here, so the two paths must be equal.
		 */
		private final Map<File, Uri> scannedUris = new HashMap<File, Uri>();
		private final Lock lock = new ReentrantLock();
		private final Condition scanned = lock.newCondition();

		/**
		 * True opens the share chooser with every downloaded file; false opens only the first one.
		 */
		boolean isShare;
		/**
		 * Set false in the constructor; while false, the DONE branch waits for scans and
		 * finishDownload takes URIs from scannedUris.
		 */
		boolean local;
		/**
		 * Incremented under the lock once per scan result and compared with the downloaded count.
		 */
		private int scanCount;
		FileTransferManager2 fileTransfer;
		Dialog dialog;
		/**
		 * Makes the switch from loading text to the progress bar happen only once.
		 */
		boolean progressShown;
		private String name = null;
		/**
		 * Set by onCancel; the transfer thread checks it after waking from the scan wait.
		 */
		boolean cancelled;
		private final int requestCode;
		private final Context context;

		/**
		 * Registers with the transfer manager and as the dialog's cancel listener at construction
		 * time; performShare builds this object before starting the download.
		 */
		public DownloadCallback(FileTransferManager2 fileTransfer, Dialog dialog, boolean isShare, int requestCode) {
			this.fileTransfer = fileTransfer;
			this.dialog = dialog;
			this.isShare = isShare;
			local = false;
			this.requestCode = requestCode;
			// Uses the application context for strings, so the callback holds no activity.
			context = ServiceLocator.get(ASPApplication.class).getApplicationContext();
			this.fileTransfer.addCallback(this);
			dialog.setOnCancelListener(this);
		}

		/**
		 * Nulling dialog makes a repeated call only unregister and log, and tells
		 * onTransferStateChanged and the delayed finisher that the download is over.
		 */
		private void cleanup() {
			fileTransfer.removeCallback(this);
			if (null != dialog) {
				ServiceLocator.get(ASPApplication.class).dismissDialog(dialog);
				dialog = null;
			} else {
				logDebug();
			}
		}

		@Override
		public final void onTransferStateChanged(final TransferStatus status) {
			// Reads the field once, so the null test and the rest of the branch use a single
			// snapshot.
			final Dialog dialog = this.dialog;
			name = status.getName();
			// After cancel or cleanup, any further status only records its name and cleans up
			// again.
			if (dialog == null || cancelled) {
				logDebug("transferStateChanged: cancelled: " + cancelled + ", " + status);
				failedName = status.getName();
				cleanup();
				return;
			}
			// Taken from the application at event time and may be null; progress updates are then
			// skipped and toasts get a null activity.
			final Activity activity = ServiceLocator.get(ASPApplication.class).getCurrentActivity();
			if (status.isFailed()) {
				// When this name matches the one recorded after a cancel, no toast is shown.
				cleanup();
				// A toast shows unless failedName equals this name ignoring case. Example: a
				// cancel records "a.jpg", and a later failure of "A.JPG" shows nothing.
				if (null == failedName || (null != failedName && !name.equalsIgnoreCase(failedName))) {
					if (status.isStorageFull()) {
						UiUtils.showToast(activity, R.string.sva_receive_fail_full);
					} else {
						UiUtils.showToast(activity, R.string.download_error);
					}
				}
			} else if (status.isInProgress()) {
				if (null != activity) {
					// Dialog views are changed on the UI thread, and the dialog is checked again
					// inside the runnable because it may have been dismissed by then.
					activity.runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							if (null != DownloadCallback.this.dialog && DownloadCallback.this.dialog.isShowing()) {
								// The first transferring status swaps the loading text for the
								// share or open prompt and shows the progress views.
								if (status.isTransferring() && !progressShown) {
									((TextView) DownloadCallback.this.dialog.findViewById(R.id.transfer_text))
										.setText(isShare ? R.string.filebrowser_share_prompt : R.string.filebrowser_open_prompt);
									DownloadCallback.this.dialog.findViewById(R.id.transfer_progress).setVisibility(View.VISIBLE);
									DownloadCallback.this.dialog.findViewById(R.id.transfer_progress_text).setVisibility(View.VISIBLE);
									progressShown = true;
								}

								ProgressBar pb = (ProgressBar) DownloadCallback.this.dialog.findViewById(R.id.transfer_progress);
								final int progress = status.getProgress();
								if (null != pb) {
									pb.setProgress(progress);
								}
								TextView tv = (TextView) DownloadCallback.this.dialog.findViewById(R.id.transfer_progress_text);
								if (null != tv) {
									// Example: progress 42 shows as "42%".
									tv.setText(String.format("%d", progress) + "%");
								}
							}
						}
					});
				}
			} else {
				final List<File> downloaded = status.getDownloadedFiles();
				logDebug("transferStateChanged: DONE, downloaded: " + downloaded + ", transfer: " + status.isTransferring());

				if (!local) {
					// await releases the lock so onScanCompleted can count and signal. The loop
					// checks again after each wake-up because each scan sends one signal; with
					// three downloaded files it wakes until scanCount reaches three. The status
					// thread stays blocked all that time.
					lock.lock();
					try {
						// wait until every downloaded file has been reported by the media scanner
						while (downloaded.size() > scanCount) {
							final String scanningMessage = context.getString(R.string.download_scanning);
							if (null != activity) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public final void run() {
										Dialog currentDialog = DownloadCallback.this.dialog;
										if (null != currentDialog && currentDialog.isShowing()) {
											currentDialog.findViewById(R.id.transfer_progress).setVisibility(View.GONE);
											currentDialog.findViewById(R.id.transfer_progress_text).setVisibility(View.GONE);
											TextView tv = (TextView) currentDialog.findViewById(R.id.transfer_text);
											if (null != tv) {
												tv.setText(scanningMessage);
											}
										}
									}
								});
							}
							try {
								// No timeout: if the scanner never reports a file, this thread
								// waits until it is interrupted.
								scanned.await();
							} catch (InterruptedException e) {
								// Interruption ends the download without sharing or opening
								// anything.
								logDebug();
								cleanup();
								return;
							}
						}
					} finally {
						lock.unlock();
					}
				}
				// A cancel may have arrived while the thread waited for scans.
				if (cancelled) {
					cleanup();
					return;
				}
				// Unregisters before finishing, so this callback stops receiving statuses while
				// the share or open starts.
				fileTransfer.removeCallback(this);
				// When the final status reports no transfer in progress, finishing is put off by
				// 500 ms on a new thread and uses whatever activity is current then. If the dialog
				// was cleared meanwhile, it only cleans up.
				if (!status.isTransferring()) {
					logDebug("transferStateChanged: duplicate media - waiting. " + status);
					new Thread(new Runnable() {
						@Override
						public final void run() {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								// ignore
							}
							if (DownloadCallback.this.dialog != null) {
								finishDownload(ServiceLocator.get(ASPApplication.class).getCurrentActivity(), downloaded);
							} else {
								logDebug();
								cleanup();
							}
						}
					}).start();
				} else {
					finishDownload(activity, downloaded);
				}
			}
		}

		/**
		 * cleanup runs first, so the dialog closes before the chooser or viewer starts; an empty
		 * download list only shows the error toast.
		 */
		private void finishDownload(Activity activity, List<File> downloaded) {
			cleanup();
			if (downloaded.size() > 0) {
				if (isShare) {
					ShareInfo info;
					if (!local) {
						info = new ShareInfo();
						for (File file : downloaded) {
							// A null MIME becomes "", so mergeMimeType turns it into
							// application/octet-stream for the first file and getMediaType
							// receives "".
							String mime = StringUtils.defaultString(UiUtils.getFileMimeType(file));
							Uri uri = scannedUris.get(file);
							// A single file with no scan result stops the whole share with an
							// error toast, even if other files were scanned.
							if (uri != null) {
								int mediaType = UiUtils.getMediaType(mime);
								logDebug("transferStateChanged: mediaType: " + mediaType);
								if (mediaType == 0) {
									uri = Uri.parse("file://" + file.getAbsolutePath());
								}
								info.uris.add(uri);
								info.files.add(file);
								mergeMimeType(info, mime);
								logDebug("transferStateChanged: File (local): " + uri + ", path: " + file.getAbsolutePath());
							} else {
								UiUtils.showToast(activity, R.string.download_error);
								return;
							}
						}
					} else {
						// copyAfter is false, so the info is marked deleteAfter when no scan is
						// needed. If a scan is needed, buildShareInfo returns null,
						// startShareIntent rejects it, and MediaScanTask starts the share later.
						info = buildShareInfo(activity, downloaded, false, requestCode);
					}
					startShareIntent(activity, info, requestCode);
				} else {
					// Open mode uses only the first downloaded file.
					openFile(activity, downloaded.get(0));
				}
			} else {
				UiUtils.showToast(activity, R.string.download_error);
			}
		}

		@Override
		public final void onCancel(DialogInterface dialogInterface) {
			logDebug("onCancel: " + dialogInterface);
			cancelled = true;
			fileTransfer.stopAll();
			cleanup();
		}

		@Override
		public final void onScanCompleted(String path, Uri uri) {
			// Runs on the scanner's thread and wakes the waiting transfer thread once per scanned
			// file.
			lock.lock();
			try {
				scannedUris.put(new File(path), uri);
				scanCount++;
				scanned.signal();
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Thrown by getLocalFile when no local file backs the selection; performShare ignores it on
	 * the open path.
	 */
	static class NoLocalFileException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Wraps one kind of selection for performShare, which always calls getDevice first. The remote
	 * path uses getFileNames, getActivity and doRemoteDownload; the local path uses getLocalFile
	 * to open or getShareInfo to share.
	 */
	interface ShareSource {
		public List<String> getFileNames();

		public ShareInfo getShareInfo();

		public File getLocalFile() throws NoLocalFileException;

		public Device getDevice();

		public Activity getActivity();

		/**
		 * Only the cursor source passes the callback on. The others rely on the callback having
		 * registered itself with the transfer manager in its constructor.
		 */
		public void doRemoteDownload(FileTransferManager2 fileTransfer, Device currentDevice, DownloadCallback callback) throws InterruptedException, IOException;
	}

	/**
	 * URIs and files are added in pairs by buildShareInfo and finishDownload, but getSelectedUris
	 * fills only uris. mimeType is merged across items, deleteAfter marks the files as temporary,
	 * and device is set by startShareIntent.
	 */
	public static final class ShareInfo {
		public ArrayList<Uri> uris = new ArrayList<Uri>();
		public String mimeType = null;
		public ArrayList<File> files = new ArrayList<File>();
		public boolean deleteAfter = false;
		public Device device = null;

		@Override
		public final String toString() {
			// Prints the single URI, or for more than one only the count, so the log line stays
			// short.
			if (uris.size() == 1) {
				return "ShaveViaInfo: uriList: " + uris + ", mime: " + mimeType + ", del: " + deleteAfter + ", dev: " + device;
			} else {
				return "ShaveViaInfo: uriList(#): " + uris.size() + ", mime: " + mimeType + ", del: " + deleteAfter + ", dev: " + device;
			}
		}
	}

	/**
	 * Returns the display names of the selected rows, or null after a toast when there are more
	 * than 100 names or more than 2000 MiB in total. The row count is taken from
	 * adapter.getAllSelectedRows. A row with no display name adds nothing to the count but still
	 * adds to the size.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static List getContentDisplayNames(ContentAdapter<?> adapter) {
		List displayNames = new ArrayList();
		long totalFileSize = 0;
		int[] selectedPositions = adapter.getAllSelectedRows();
		for (int i = 0; i < selectedPositions.length; i++) {
			// Stops at the first position the cursor cannot reach and returns the names gathered
			// so far.
			if (!adapter.moveToPosition(selectedPositions[i])) {
				break;
			}
			String displayName = CursorUtils.getString(adapter, "_display_name");
			if (displayName != null) {
				displayNames.add(displayName);
				// Checked after adding, so the 101st name triggers the toast and the null result.
				if (displayNames.size() > 100) {
					UiUtils.showToastText(null, UiUtils.getMaxFilesMessage(new String[] {"100"}));
					return null;
				}
			}
			long fileSize = CursorUtils.getLong(adapter, "_size");
			totalFileSize += fileSize;

			// 2000 MiB is 2,097,152,000 bytes; the L suffix keeps the product in long arithmetic.
			if (totalFileSize > 2000L * 1024 * 1024) {
				UiUtils.showToast(null, R.string.error_share_via_filesize);
				displayNames = null;
				break;
			}
		}
		return displayNames;
	}

	/**
	 * An empty message only marks that this branch was reached.
	 */
	private static void logDebug() {
		if (logLevel.canLog(Log.DEBUG)) {
			Log.d(TAG, "");
		}
	}

	private static void logDebug(final String message) {
		if (logLevel.canLog(Log.DEBUG)) {
			Log.d(TAG, message);
		}
	}

	/**
	 * Shares the cursor fragment's selected rows with startActivity true and request code 2.
	 * getLocalFile always throws, and the remote download sends the selection cursor with a scan
	 * and passes the callback.
	 */
	public static boolean shareCursorFragment(final CursorBasedContentListFragment fragment) {
		return performShare(new ShareSource() {
			// The adapter and device are captured when the source is built, before performShare
			// runs.
			ContentAdapter<?> adapter = fragment.getContentAdapter();
			Device device = (Device) fragment.getDevice();

			@Override
			public final List<String> getFileNames() {
				return getContentDisplayNames(adapter);
			}

			@Override
			public final ShareInfo getShareInfo() {
				return getSelectedUris(adapter);
			}

			@Override
			public final File getLocalFile() throws NoLocalFileException {
				throw new NoLocalFileException();
			}

			@Override
			public final Device getDevice() {
				return device;
			}

			@Override
			public final Activity getActivity() {
				return fragment.getActivity();
			}

			@Override
			public final void doRemoteDownload(FileTransferManager2 fileTransfer, Device currentDevice, DownloadCallback callback) throws InterruptedException, IOException {
				fileTransfer.startTransferFromCursorWithScan(adapter.getSelectionCursor(), currentDevice, (Device) DataModel.getInstance().getLocalDevice(), callback);
			}
		}, true, true, 2);
	}

	/**
	 * Shares the row at position with request code 1.
	 */
	public static void shareContentAt(Activity activity, final ContentAdapter<?> adapter, final int position) {
		shareContentItem(activity, adapter, position, true, 1);
	}

	/**
	 * Does nothing if position cannot be reached. Only the device and path come from that row;
	 * getFileNames and getShareInfo still walk every selected row.
	 */
	public static void shareContentItem(final Activity activity, final ContentAdapter<?> adapter, final int position, boolean pickOrShare, final int requestCode) {
		if (adapter.moveToPosition(position)) {
			// Throws if the row has no device_id column.
			int deviceID = CursorUtils.getIntOrThrow(adapter, "device_id");
			final Device sourceDevice = (Device) DataModel.getInstance().getDeviceById(deviceID);
			final boolean isRemote = !sourceDevice.isLocalDevice();

			logDebug("shareVia - contentAdapter : " + adapter);
			String filepath = CursorUtils.getStringOrThrow(adapter, "_data");
			logDebug("shareVia - filepath : " + filepath);

			// Remote rows get no local File, so getLocalFile throws for them.
			final File localFile = isRemote ? null : new File(filepath);
			performShare(new ShareSource() {
				@Override
				public final List<String> getFileNames() {
					return getContentDisplayNames(adapter);
				}

				@Override
				public final ShareInfo getShareInfo() {
					return getSelectedUris(adapter);
				}

				@Override
				public final File getLocalFile() throws NoLocalFileException {
					if (isRemote) {
						throw new NoLocalFileException();
					}
					return localFile;
				}

				@Override
				public final Device getDevice() {
					return sourceDevice;
				}

				@Override
				public final Activity getActivity() {
					return activity;
				}

				@Override
				public final void doRemoteDownload(FileTransferManager2 fileTransfer, Device currentDevice, DownloadCallback callback) throws InterruptedException,
						IOException {
					if (!isRemote) {
						throw new IllegalStateException("Shouldn't call doRemoteDownload if the target content is not remote");
					}
					// Moves back to the row, because getFileNames walked the cursor through the
					// selected rows before this call.
					adapter.moveToPosition(position);
					// This download takes one file by its path and media type and passes no
					// callback.
					fileTransfer.startTransferFile(new File(CursorUtils.getString(adapter, "_data")), CursorUtils.getInt(adapter, "media_type"), currentDevice,
							(Device) DataModel.getInstance().getLocalDevice(), false);
				}
			}, pickOrShare, true, requestCode);
		}
	}

	/**
	 * Shares or opens the send-to file browser's selection with request code 2; the dialog path
	 * shows the share title when isShare is true.
	 */
	public static boolean shareFileListSelection(final FileListFragment fragment, boolean isShare, final boolean actionRequested) {
		final int requestCode = 2;
		return performShare(new ShareSource() {
			// The browser is fetched once, when the source is built.
			ASPFileBrowser<ASPFile> browser = DataModel.getInstance().getSendToFileBrowser();

			@Override
			public final List<String> getFileNames() {
				return getSelectedFileNames(browser);
			}

			@Override
			public final ShareInfo getShareInfo() {
				return buildFileShareInfo(fragment.getActivity(), browser, requestCode);
			}

			@Override
			public final File getLocalFile() throws NoLocalFileException {
				// Only the first selected index is tried; a non-local file or any error falls
				// through to the exception.
				Iterator<Integer> iter = browser.getSelectedFileIndexes();
				if (iter.hasNext()) {
					try {
						ASPFile file = browser.getFile(iter.next());
						if (file instanceof LocalASPFile) {
							return ((LocalASPFile) file).getFile();
						}
					} catch (Exception e) {
						// ignore
					}
				}
				throw new NoLocalFileException();
			}

			@Override
			public final Device getDevice() {
				return (Device) fragment.getDevice();
			}

			@Override
			public final Activity getActivity() {
				return fragment.getActivity();
			}

			@Override
			public final void doRemoteDownload(FileTransferManager2 fileTransfer, Device currentDevice, DownloadCallback callback) throws InterruptedException, IOException {
				fileTransfer.startTransferFromBrowser(browser, currentDevice, (Device) DataModel.getInstance().getLocalDevice(), currentDevice, false, false, false);
			}
		}, isShare, !isShare, requestCode);
	}

	/**
	 * Rejects a request while a transfer is running or within one second of the last accepted
	 * request. Otherwise it shows a download dialog for a remote device, or opens or shares
	 * locally. It returns true once a share, open or download dialog has started, and false when a
	 * local share waits on a media scan.
	 */
	private static boolean performShare(ShareSource source, boolean isShare, boolean startActivity, int requestCode) {
		boolean success = false;
		boolean doRequest = true;

		// Created on first use, so the first call can never see a running transfer.
		if (null == fileTransfer) {
			Context appContext = ServiceLocator.get(ASPApplication.class);
			fileTransfer = new FileTransferManager2(appContext, false);
		} else if (fileTransfer.isRunning()) {
			logDebug();
			doRequest = false;
		}
		if (doRequest) {
			// ignore requests that arrive within a second of the previous one
			long curTime = System.currentTimeMillis();
			long diff = curTime - lastRequestTime;
			// Example: last accepted at 10,000 ms, a request at 10,600 gives diff 600 and is
			// rejected. lastRequestTime stays 10,000, so a request at 11,050 is accepted.
			if (lastRequestTime > 0 && diff < 1000) {
				logDebug("shareVia: duplicate request! cur: " + curTime + ", last: " + lastRequestTime);
				doRequest = false;
			} else {
				lastRequestTime = curTime;
			}
		}
		if (doRequest) {

			final Device device = source.getDevice();
			// Recorded before any further check, so even a request that stops early below changes
			// it.
			currentDevice = device;
			if (!device.isLocalDevice()) {
				// A null list means a count or size limit was hit and already toasted; an empty
				// one means nothing was selected.
				final List<String> filenames = source.getFileNames();
				if (filenames == null || filenames.size() == 0) {
					return success;
				}

				logDebug("shareVia - device getWebStorageType: " + device.getWebStorageType());

				logDebug("shareVia: " + filenames + ", isShare: " + isShare);
				// Sharing audio, judged by file extension, from a web storage device is refused
				// with a dialog.
				if (isShare && device.getWebStorageType() != null && containsAudioFile(filenames)) {
					DialogHelper.showDialog(source.getActivity().getFragmentManager(), R.string.music_file_share_error);
					return success;
				}

				// Without an activity no dialog can be shown, so nothing happens and success stays
				// false.
				if (null != source && null != source.getActivity()) {

					SlinkNetworkMode networkState = DataModel.getInstance().getLocalDevice().getDeviceNetworkMode();

					if (networkState == SlinkNetworkMode.OFF) {
						DialogHelper.showDialog(source.getActivity().getFragmentManager(), R.string.common_no_network);
						return success;
					}

					if (!device.isPresence()) {
						DialogHelper.showDialog(source.getActivity().getFragmentManager(), R.string.send_connect_detail);
						return success;
					}

					final Activity activity = source.getActivity();
					// Set as soon as the dialog path starts, even if the download later fails.
					success = true;
					// The share title is used only when startActivity is false and the activity is
					// not in pick mode.
					boolean showDialog = !startActivity;

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					LayoutInflater inflater = activity.getLayoutInflater();
					View view = inflater.inflate(R.layout.download_dialog, null);
					builder.setView(view);
					((TextView) view.findViewById(R.id.transfer_text)).setText(R.string.setting_info_loading);
					view.findViewById(R.id.transfer_progress).setVisibility(View.GONE);
					view.findViewById(R.id.transfer_progress_text).setVisibility(View.GONE);
					if (showDialog && !isPickMode(activity)) {
						builder.setTitle(R.string.option_sharevia_button);
					} else {
						builder.setTitle(R.string.option_download_button);
					}
					builder.setCancelable(true);
					builder.setNegativeButton(R.string.common_popup_cancel, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Broadcasts the cancel action before cancelling; dialog.cancel()
							// reaches DownloadCallback.onCancel through the listener set in its
							// constructor.
							final Intent dialogCancelIntent = new Intent("DIALOG_CANCEL_FROM_GLOBAL_SEARCH");
							activity.sendBroadcast(dialogCancelIntent);
							dialog.cancel();
						}
					});

					Dialog dialog = builder.create();
					// The dialog is shown through the application before the callback exists; the
					// callback's constructor then attaches itself as cancel listener.
					ServiceLocator.get(ASPApplication.class).showDialog(dialog);
					DownloadCallback callback = new DownloadCallback(fileTransfer, dialog, isShare, requestCode);

					try {
						source.doRemoteDownload(fileTransfer, device, callback);
					} catch (Exception e) {
						logDebug("downloadFiles: Exception: " + e.getMessage());
						callback.cleanup();
					}

				}
			} else {
				// Open path: any exception, including NoLocalFileException, is ignored and success
				// is still true.
				if (!isShare) {
					try {
						final File file = source.getLocalFile();
						openFile(source.getActivity(), file);
					} catch (Exception e) {
						// ignore
					}
					success = true;
				} else {
					// False when getShareInfo returns null after a limit toast or while a media
					// scan is pending.
					final ShareInfo info = source.getShareInfo();
					success = startShareIntent(source.getActivity(), info, requestCode);
				}
			}
		}

		return success;
	}

	/**
	 * Builds a SEND or SEND_MULTIPLE intent, or a pick result in pick mode, from info. Null or
	 * URI-less input returns false without changing shareInfo.
	 */
	private static boolean startShareIntent(Activity activity, ShareInfo info, int requestCode) {
		boolean success = false;
		if (null == activity || null == info || null == info.uris || info.uris.size() == 0) {
			logDebug("shareVia: invalid info: " + activity + ", shareinfo: " + info);
			return success;
		}

		// Recorded so that logShareAnalytics and cleanupSharedFiles can act on this share after
		// the chooser returns.
		info.device = currentDevice;
		shareInfo = info;
		Intent shareIntent = new Intent();
		// More than one URI goes in an ArrayList extra under SEND_MULTIPLE; one URI goes as a
		// single stream.
		if (info.uris.size() > 1) {
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, info.uris);
		} else {
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, info.uris.get(0));
		}
		logDebug("shareVia: " + info);
		shareIntent.setType(info.mimeType);
		// Lets the receiving app read content URIs carried by the intent.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		if (info.deleteAfter) {
			info.device = currentDevice;
			shareInfo = info;
		}

		// In pick mode there is no chooser: the intent becomes ACTION_GET_CONTENT, is returned as
		// the activity result, and the activity finishes. Mode 2 sends the whole URI list; any
		// other mode sends only the first URI.
		if (isPickMode(activity)) {
			// return the selection to the activity that asked for content
			shareIntent.setAction(Intent.ACTION_GET_CONTENT);
			if (getPickMode(activity) == 2) {
				shareIntent.putExtra(Intent.EXTRA_UID, info.uris);
				shareIntent.putExtra(Intent.EXTRA_STREAM, info.uris);
			} else {
				shareIntent.putExtra(Intent.EXTRA_UID, info.uris.get(0));
				shareIntent.setData(info.uris.get(0));
			}

			logDebug("shareVia: attachment(s): " + shareIntent + ", activity: " + activity);

			activity.setResult(android.app.Activity.RESULT_OK, shareIntent);
			activity.finish();
			success = true;
		} else {
			try {
				Intent chooserIntent = Intent.createChooser(shareIntent, activity.getResources().getText(R.string.option_sharevia));
				// The chooser's action is replaced with a custom string before launch.
				chooserIntent.setAction("android.intent.action.CUSTOM_CHOOSER");

				// requestCode comes back in the activity's onActivityResult.
				activity.startActivityForResult(chooserIntent, requestCode);
				success = true;
			} catch (android.content.ActivityNotFoundException ex) {
				logDebug("shareVia: ActivityNotFoundException: " + ex.getMessage());
				DialogHelper.showDialog(activity.getFragmentManager(), R.string.filebrowser_unknown_viewers);
				// shareInfo was just set to info, so cleanupSharedFiles schedules deletion of
				// these temporary files.
				if (info.deleteAfter) {
					cleanupSharedFiles();
				}
			} catch (Exception e) {
				logDebug("shareVia: Exception: " + e.getMessage());
				// Any other launch failure shows the storage-full message.
				DialogHelper.showDialog(activity.getFragmentManager(), R.string.sva_receive_fail_full);
				if (info.deleteAfter) {
					cleanupSharedFiles();
				}
			}
		}
		return success;
	}

	private static boolean isPickMode(final Activity activity) {
		return getPickMode(activity) != 0;
	}

	/**
	 * Only ContentsActivity supplies a mode, its attachment mode; any other activity gives 0,
	 * meaning no pick mode.
	 */
	private static int getPickMode(final Activity activity) {
		return activity instanceof ContentsActivity ? ((ContentsActivity) activity).getAttachmentMode() : 0;
	}

	/**
	 * Builds media store content URIs for the selected rows from their source_media_id, with the
	 * MIME guessed from the display name. More than 100 items or 2000 MiB gives a toast and null.
	 * Only uris are filled, so files stays empty and cleanup deletes nothing.
	 */
	public static ShareInfo getSelectedUris(ContentAdapter<?> adapter) {
		ShareInfo info = new ShareInfo();
		long totalFileSize = 0;
		int[] selectedPositions = adapter.getAllSelectedRows();
		for (int i = 0; i < selectedPositions.length; i++) {
			if (!adapter.moveToPosition(selectedPositions[i])) {
				break;
			}
			Uri mediaUrl = null;
			// A row whose media type matches no case below adds no URI and does not count toward
			// the limits.
			int mediaType = CursorUtils.getInt(adapter, "media_type");
			String id = CursorUtils.getString(adapter, "source_media_id");
			String displayname = CursorUtils.getString(adapter, "_display_name");
			String mime = FileTypeHelper.getMimeTypeForFile(displayname, null);

			switch (mediaType) {
			case FileColumns.MEDIA_TYPE_IMAGE:
				mediaUrl = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
			case FileColumns.MEDIA_TYPE_AUDIO:
				mediaUrl = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;
			case FileColumns.MEDIA_TYPE_VIDEO:
				mediaUrl = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			// Type 15 uses the general external Files collection and is then resolved to a file
			// path below.
			case 15:
				mediaUrl = MediaStore.Files.getContentUri("external");
				break;
			}

			if (mediaUrl != null) {
				// Example: image id "57" gives the images collection URI with "/57" appended.
				Uri media = Uri.withAppendedPath(mediaUrl, id);
				logDebug("getSelectedUris: media URL: " + media);
				if (15 == mediaType) {

					Context appContext = ServiceLocator.get(ASPApplication.class);
					ContentResolver cr = appContext.getContentResolver();
					Uri uri = MediaStore.Files.getContentUri("external"); // "external" - implicit volume
					String[] projection = {"_data"};
					String where = "_id=?";
					// Looks up the _data path of the row whose _id equals the media id.
					Cursor cur = cr.query(uri, projection, where, new String[] {id}, null);

					// path of file: [_data]
					cur.moveToNext();
					int column_index = cur.getColumnIndexOrThrow(projection[0]);
					String filePath = null;

					if (cur.moveToFirst()) {
						filePath = cur.getString(column_index);
					}

					logDebug("getFilePathFromContentUri: filePath : " + filePath);
					cur.close();

					if (filePath == null) {
						logDebug("getSelectedUris: getFilePathFromContentUri null! srcId: " + id);
						// This break leaves the whole loop, so the rows gathered so far are
						// returned.
						break;
					}

					Uri uriFromPath = Uri.parse("file://" + filePath);
					info.uris.add(uriFromPath);
				} else {
					info.uris.add(media);
				}

				// Checked after adding, so the 101st URI gives the toast and a null result.
				if (info.uris.size() > 100) {
					UiUtils.showToastText(null, UiUtils.getMaxFilesMessage(new String[] {"100"}));
					info = null;
					break;
				}
				long fileSize = CursorUtils.getLong(adapter, "_size");
				totalFileSize += fileSize;

				if (totalFileSize > 2000L * 1024 * 1024) {
					UiUtils.showToast(null, R.string.error_share_via_filesize);
					info = null;
					break;
				}
				// Only rows that pass both limits add their MIME to the merged type.
				mergeMimeType(info, mime);
			} else {
				logDebug("getSelectedUris: unknown media! type: " + mediaType);
			}
		}
		return info;
	}

	/**
	 * Takes only LocalASPFile entries, skips entries that throw, and applies the 100-file and 2000
	 * MiB limits. It then builds with copyAfter true, so deleteAfter is never set.
	 */
	private static ShareInfo buildFileShareInfo(Activity activity, ASPFileBrowser<ASPFile> browser, int requestCode) {

		List<File> pendingFiles = new ArrayList<File>();
		Iterator<Integer> iter = browser.getSelectedFileIndexes();
		long totalFileSize = 0;
		while (iter.hasNext()) {
			long fileSize;
			try {
				ASPFile aspFile = browser.getFile(iter.next());
				if (!(aspFile instanceof LocalASPFile)) {
					continue;
				}

				// The file is counted before its length is read, so a file whose length throws
				// still stays in the list.
				pendingFiles.add(((LocalASPFile) aspFile).getFile());

				if (pendingFiles.size() > 100) {
					UiUtils.showToastText(null, UiUtils.getMaxFilesMessage(new String[] {"100"}));
					return null;
				}

				fileSize = aspFile.length();
			} catch (Exception e) {
				// skip entries that cannot be read
				continue;
			}
			totalFileSize += fileSize;

			if (totalFileSize > 2000L * 1024 * 1024) {
				UiUtils.showToast(null, R.string.error_share_via_filesize);
				return null;
			}
		}

		return buildShareInfo(activity, pendingFiles, true, requestCode);

	}

	public static ShareInfo buildShareInfo(Activity activity, List<File> pendingFiles, boolean copyAfter, int requestCode) {
		ShareInfo info = new ShareInfo();
		List<File> needScan = new ArrayList<File>();

		for (File file : pendingFiles) {
			String mime = UiUtils.getFileMimeType(file);
			// Merged for files still waiting on a scan too, so the final type covers them.
			mergeMimeType(info, mime);
			int mediaType = UiUtils.getMediaType(mime);
			Uri uri = null;
			if (mediaType != 0) {
				uri = getMediaUriForFile(file, mediaType);

				if (uri == null) {
					needScan.add(file);
				}
			} else {
				uri = Uri.parse("file://" + file.getAbsolutePath());
			}

			if (uri != null) {
				info.uris.add(uri);
				info.files.add(file);
				logDebug("getSelectedUris: File (local): " + uri + ", path: " + file.getAbsolutePath());
			}
		}

		if (needScan.size() > 0) {
			// the share is started from the scan callback once all files are known to the media store
			MediaScanTask task = new MediaScanTask(activity, needScan, info, requestCode);
			task.scan();
			// Null tells the caller the share will start later from the scan callback; deleteAfter
			// is not set on this path.
			info = null;
		} else if (!copyAfter) {
			info.deleteAfter = true;
		}
		return info;
	}

	/**
	 * Matches by display name and size, not by path; with several matches the first row wins.
	 * Example: "a.jpg" of 1024 bytes queries with args ["a.jpg", "1024"]; row id 12 gives the
	 * images collection URI ending "/12".
	 */
	private static Uri getMediaUriForFile(File file, int mediaType) {
		if (file == null) {
			return null;
		}

		Uri uri;
		if (mediaType == FileColumns.MEDIA_TYPE_IMAGE) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		} else if (mediaType == FileColumns.MEDIA_TYPE_AUDIO) {
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		} else if (mediaType == FileColumns.MEDIA_TYPE_VIDEO) {
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else {
			// Types other than image, audio and video return null, so the caller falls back to a
			// file URI or a scan.
			return null;
		}

		String path = file.getAbsolutePath();
		Cursor cursor = null;
		try {
			String where = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.SIZE + "=?";
			String[] args = {file.getName(), file.length() + ""};
			Context appContext = ServiceLocator.get(ASPApplication.class);
			cursor = appContext.getContentResolver().query(uri, new String[] {BaseColumns._ID}, where, args, null);
			if (cursor != null) {
				int numMatches = cursor.getCount();
				if (numMatches > 1) {
					logDebug("getMediaUrlFromPath: found " + numMatches + " matches!");
				}
				if (numMatches > 0 && cursor.moveToFirst()) {
					Uri.Builder builder = uri.buildUpon();
					builder.appendPath(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
					uri = builder.build();
					logDebug("getMediaUrlFromPath: found: " + uri);
				} else {
					logDebug("getMediaUrlFromPath: NOT found: " + path);
					uri = null;
				}
			} else {
				logDebug("getMediaUrlFromPath: NOT found: " + path);
				uri = null;
			}
		} finally {
			// The cursor is closed on every path, including exceptions from the query.
			if (cursor != null) {
				cursor.close();
			}
		}
		return uri;
	}

	private static void mergeMimeType(ShareInfo info, String newMimeType) {
		if (info.mimeType == null) {
			info.mimeType = newMimeType == null || newMimeType.isEmpty() ? "application/octet-stream" : newMimeType;
		}
		else if (!info.mimeType.equals(newMimeType)) {
			if (newMimeType != null && newMimeType.startsWith("image/") && info.mimeType.startsWith("image/")) {
				info.mimeType = "image/*";
			}
			else if (newMimeType != null && newMimeType.startsWith("audio/") && info.mimeType.startsWith("audio/")) {
				info.mimeType = "audio/*";
			}
			else if (newMimeType != null && newMimeType.startsWith("video/") && info.mimeType.startsWith("video/")) {
				info.mimeType = "video/*";
			}
			else {
				info.mimeType = "application/octet-stream";
			}
		}
	}

	/**
	 * Null entries and entries that throw are skipped; the 101st name, or more than 2000 MiB in
	 * total, gives a toast and null.
	 */
	private static List<String> getSelectedFileNames(ASPFileBrowser<ASPFile> browser) {
		List<String> filenames = new ArrayList<String>();
		Iterator<Integer> iter = browser.getSelectedFileIndexes();
		long totalFileSize = 0;
		while (iter.hasNext()) {
			long fileSize;
			try {
				ASPFile aspFile = browser.getFile(iter.next());

				if (aspFile == null) {
					continue;
				}

				filenames.add(aspFile.getName());
				if (filenames.size() > 100) {
					UiUtils.showToastText(null, UiUtils.getMaxFilesMessage(new String[] {"100"}));
					return null;
				}

				fileSize = aspFile.length();
			} catch (Exception e) {
				// skip entries that cannot be read
				continue;
			}
			totalFileSize += fileSize;

			if (totalFileSize > 2000L * 1024 * 1024) {
				UiUtils.showToast(null, R.string.error_share_via_filesize);
				return null;
			}
		}

		return filenames;
	}

	/**
	 * Synchronized on the class, like the other public static methods that touch shared state.
	 */
	public synchronized static void openFile(Activity activity, File file) {
		openFileWithMediaUri(activity, file, true);
	}

	/**
	 * A blank MIME type shows the unknown-action dialog. Otherwise it prefers a media store URI
	 * when allowed and falls back to Uri.fromFile, then starts a view activity with request code
	 * 1.
	 */
	public synchronized static void openFileWithMediaUri(Activity activity, File file, boolean allowMediaUri) {
		if (null != activity && null != file) {
			String mime = UiUtils.getFileMimeType(file);
			String filename = file.getName();
			if (!StringUtils.isBlank(mime)) {
				int mediaType = UiUtils.getMediaType(mime);

				Uri uri = null;

				if (allowMediaUri) {
					// Returns null for types other than image, audio and video, which leads to the
					// file URI below.
					uri = getMediaUriForFile(file, mediaType);
				}

				if (uri == null) {
					uri = Uri.fromFile(file);
				}
				logDebug("openFile: " + filename + ", mime: " + mime + ", uri: " + uri);

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Sets data and type together, so the MIME type goes with the URI to the viewer.
				intent.setDataAndType(uri, mime);
				try {
					activity.startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException ex) {
					logDebug("openFile: ActivityNotFoundException: " + ex.getMessage());
					DialogHelper.showFormattedDialog(activity.getFragmentManager(), R.string.filebrowser_unknown_action, new Object[] {filename});
				} catch (Exception e) {
					logDebug("openFile: Exception: " + e.getMessage());
					DialogHelper.showFormattedDialog(activity.getFragmentManager(), R.string.filebrowser_unknown_action, new Object[] {filename});
				}
			} else {
				DialogHelper.showFormattedDialog(activity.getFragmentManager(), R.string.filebrowser_unknown_action, new Object[] {filename});
			}
		}
	}

	/**
	 * Schedules deletion of every file in the last recorded ShareInfo when its deleteAfter flag is
	 * set, and clears the record. A second call with nothing recorded does nothing.
	 */
	public synchronized static void cleanupSharedFiles() {
		// The pending file is deleted whatever deleteAfter says.
		if (pendingFile != null) {
			scheduleDelete(pendingFile);
			pendingFile = null;
		}

		ShareInfo info = shareInfo;
		if (info != null && info.deleteAfter && info.files != null) {
			for (int i = 0; i < info.files.size(); i++) {
				scheduleDelete(info.files.get(i));
			}
		}
		// Cleared even when nothing was deleted, so a second call finds nothing.
		shareInfo = null;
	}

	/**
	 * Deletion runs 30 minutes after scheduling, so the file stays readable for that long after
	 * the share; deleteQuietly swallows any failure.
	 */
	private static void scheduleDelete(final File file) {
		if (file != null) {
			deleteExecutor.schedule(new Runnable() {
				@Override
				public void run() {
					logDebug("deleting file: " + file.getAbsolutePath());
					FileUtils.deleteQuietly(file);
				}
			}, 30, TimeUnit.MINUTES);
		}
	}

	public synchronized static void logShareAnalytics(Activity activity) {
		if (shareInfo != null) {
			final String mime = shareInfo.mimeType;
			
			if (mime.contains("image")) {
				AnalyticsLogger.AnalyticsCategory category = AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS;
				switch (shareInfo.device.getDeviceTransportType()) {
					case LOCAL:
						AnalyticsLogger.log(activity, category, AnalyticsLogger.AnalyticsItemCode.SHARE_PHOTO_CURRENT_DEVICE);
						break;
					case WEB_STORAGE:
						AnalyticsLogger.log(activity, category, AnalyticsLogger.AnalyticsItemCode.SHARE_PHOTO_STORAGE);
						break;
					case SLINK:
						AnalyticsLogger.log(activity, category, AnalyticsLogger.AnalyticsItemCode.SHARE_PHOTO_DEVICES_NOT_CURRENT_DEVICE);
						break;
					default:
						logDebug();
						break;
				}// end of switch
			}
			else if (mime.contains("audio")) {
				AnalyticsLogger.AnalyticsCategory category = AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS;
				switch (shareInfo.device.getDeviceTransportType()) {
					case LOCAL:
						AnalyticsLogger.log(activity, category, AnalyticsLogger.AnalyticsItemCode.SHARE_MUSIC_CURRENT_DEVICE);
						break;
					case WEB_STORAGE:
						AnalyticsLogger.log(activity, category, AnalyticsLogger.AnalyticsItemCode.SHARE_MUSIC_STORAGE);
						break;
					case SLINK:
						AnalyticsLogger.log(activity, category, AnalyticsLogger.AnalyticsItemCode.SHARE_MUSIC_DEVICES_NOT_CURRENT_DEVICE);
						break;
					default:
						logDebug();
						break;
				}// end of switch
			}
			else if (mime.contains("video")) {
				AnalyticsLogger.AnalyticsCategory category = AnalyticsLogger.AnalyticsCategory.SHARE_CONTENTS;
				switch (shareInfo.device.getDeviceTransportType()) {
					case LOCAL:
						AnalyticsLogger.log(activity, category, AnalyticsLogger.AnalyticsItemCode.SHARE_VIDEO_CURRENT_DEVICE);
						break;
					case WEB_STORAGE:
						AnalyticsLogger.log(activity, category, AnalyticsLogger.AnalyticsItemCode.SHARE_VIDEO_STORAGE);
						break;
					case SLINK:
						AnalyticsLogger.log(activity, category, AnalyticsLogger.AnalyticsItemCode.SHARE_VIDEO_DEVICES_NOT_CURRENT_DEVICE);
						break;
					default:
						logDebug();
						break;
				}// end of switch
			}// end of else
			
		}
		// Runs even when no share was recorded, which still schedules any pending file.
		cleanupSharedFiles();
	}
	
	/**
	 * Checks whether any of the given file names has an audio extension.
	 * @param filenames
	 * @return true if audio file had been found.
	 */
	private static boolean containsAudioFile(List<String> filenames) {

		for (int i = 0; i < filenames.size(); i++) {

			String fileName = filenames.get(i);
			logDebug("fileName = " + fileName);
			// Uses the last dot, so "a.b.mp3" gives "mp3"; a name with no dot or ending in a dot
			// is skipped.
			int dotIndex = fileName.lastIndexOf('.');
			if (dotIndex >= 0) {
				String extension = fileName.substring(dotIndex + 1);
				if (StringUtils.isNotEmpty(extension)) {
					extension = extension.toLowerCase();
					logDebug("extension = " + extension);
					// The extension is lowercased with Locale.US before the lookup; for example
					// "song.MP3" gives "mp3", whose MIME type begins with "audio".
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension != null ? extension.toLowerCase(Locale.US) : extension);
					logDebug("mimeType = " + mimeType);
					if (mimeType != null && mimeType.startsWith("audio")) {
						return true;
					}

				}
			}

		}
		return false;
	}
}
