/*
 * Takes a send or send-multiple share intent, checks the Slink sign-in state, and turns each
 * shared item into a local file path before opening the Slink send-to screen. onResume either
 * shows a sign-in error dialog or calls goNextActivity, which starts MakeFilePathTaskFragment. Its
 * background task reads the launching intent and resolves content URIs or text extras into paths,
 * copying content into the external cache where needed. It leaves a SlinkMediaSet and a status
 * code in public fields. onAsyncTaskStateChanged then dispatches on that status to show progress,
 * show an error, or build the send-to intent and finish.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.view.View;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

public class ShareViaSupportActivity extends Activity implements AsyncTaskWatcher, BasicDialogListener {
	protected static final String ACTION_HOMESYNC_SEND_TO = "send_file_from_homesync";
	private static final String TAG = "mfl_ShareViaSupportActivity";
	private static final String[] ATTACHMENT_META_NAME_PROJECTION = { MediaStore.MediaColumns.DISPLAY_NAME };
	private static final int ATTACHMENT_META_NAME_COLUMN_DISPLAY_NAME = 0;
	/**
	 * Only onActivityResult checks this code, and it finishes the activity when the result is
	 * RESULT_FIRST_USER.
	 */
	private static final int REQUEST_CODE_PLATFORM_SIGN_IN = 1009;

	private static final String MAKE_FILE_PATH_TASK_FRAGMENT_TAG = "MakeFilePathTaskFragment";

	private View mSigningInProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sva_main);
		mSigningInProgressBar = findViewById(R.id.progressbar);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs on every resume, not only after onCreate, so sign-in is checked again whenever
		// the user comes back. A signed-out user gets the error dialog and the task is never
		// started.
		if (!SlinkSignInUtils.getInstance(this).isSignedIn()) {
			ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.unable_to_send_file_sign_in);

		} else {
			goNextActivity();
		}
	}

	private void goNextActivity() {
		String action = getIntent().getAction();

		// A missing action or any action other than SEND and SEND_MULTIPLE sends the user home.
		// The background task checks the same two actions.
		if (action == null || !(Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))) {
			goHome();
			return;
		}

		showProgress();

		// The fragment does the file work off the UI thread. This activity reads its status fields
		// in onAsyncTaskStateChanged.
		MakeFilePathTaskFragment asyncTaskFragment = new MakeFilePathTaskFragment();
		asyncTaskFragment.start(this, MAKE_FILE_PATH_TASK_FRAGMENT_TAG);
	}

	private void goHome() {
		finish();
		ServiceLocator.get(ASPApplication.class).goHome();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void showProgress() {
		mSigningInProgressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		mSigningInProgressBar.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_PLATFORM_SIGN_IN:
			// Any other sign-in result leaves the activity open, so the next onResume checks
			// sign-in again.
			if (resultCode == Activity.RESULT_FIRST_USER) {
				finish();
			}
			break;
		}
	}

	/**
	 * Status codes: 0 WAITING, 1 COMPLETE, 2 CALL_SEND_TO_ACTIVITY, and negative values for
	 * errors. The fields are public because the activity reads them after each state change.
	 */
	public static class MakeFilePathTaskFragment extends AsyncTaskFragment {

		public static final int WAITING = 0;
		public static final int COMPLETE = 1;
		public static final int ERROR_SEND_FILE_INVALIDATE = -1;
		public static final int UNKNOWN_ERROR = -2;
		public static final int CALL_SEND_TO_ACTIVITY = 2;

		public int status = WAITING;
		public int targetDeviceId = 0;
		public String subTarget = null;
		public SlinkMediaSet mediaSet = null;
		private Intent intent;
		private Activity parentActivity = null;

		@Override
		protected AsyncTask<Bundle, ?, Integer> createAsyncTask() {

			// The activity and its intent are captured here, before the task runs, because
			// doInBackground and the helpers read them from the worker thread.
			parentActivity = getActivity();
			intent = getActivity().getIntent();

			AsyncTask<Bundle, Void, Integer> task = new AsyncTask<Bundle, Void, Integer>() {

				@Override
				protected Integer doInBackground(Bundle... args) {
					// Status is still WAITING from construction, so this first notification makes
					// the watcher show progress.
					notifyStateChanged();

					int result = WAITING;

					String action = intent.getAction();
					// A null action returns WAITING, so onPostExecute stores WAITING and the
					// activity keeps the progress bar visible.
					if (action == null) {
						return result;
					}

					try {

						if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
							Log.i(TAG, "MakeFilePathTaskFragment doInBackground processSendFilesBySharevia()");
							result = processSendFilesBySharevia();
						}

					} catch (Exception e) {
						e.printStackTrace();
						// Any exception that escapes becomes ERROR_SEND_FILE_INVALIDATE, which the
						// activity shows as the "file not supported" dialog.
						result = ERROR_SEND_FILE_INVALIDATE;
					}

					return result;
				}

				@Override
				protected void onPostExecute(Integer result) {
					// The final code is stored on the UI thread before the notification, so the
					// watcher always sees the result of this run.
					status = result;
					notifyStateChanged();
				}

			};

			return task;
		}

		private int processSendFilesBySharevia() {
			int result = -1;
			Log.d(TAG, "processSendFilesBySharevia()");
			String[] tempSendFiles = null;
			// With a single stream, one unresolvable URI aborts the whole send. With no stream,
			// the EXTRA_TEXT string is written to a .txt file named from EXTRA_SUBJECT.
			if (Intent.ACTION_SEND.equals(intent.getAction())) {

				if (intent.hasExtra(Intent.EXTRA_STREAM)) {
					Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (uri != null) {
						tempSendFiles = new String[1];
						String mId = getId(uri);
						Log.d(TAG, "mId : " + mId);
						if (mId == null) {
							return ERROR_SEND_FILE_INVALIDATE;
						}
						tempSendFiles[0] = mId;
					}
				} else {
					String uri = intent.getStringExtra(Intent.EXTRA_TEXT);
					if (uri != null) {
						try {
							tempSendFiles = new String[1];
							String fileName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
							File file = saveTempFileFromText(fileName, uri.getBytes());
							Log.d(TAG, "file.getAbsolutePath() : " + file.getAbsolutePath());
							tempSendFiles[0] = file.getAbsolutePath();

						} catch (Exception e) {
							e.printStackTrace();
							return ERROR_SEND_FILE_INVALIDATE;
						}
					}
				}

			} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {

				// For multiple URIs, unresolved items are skipped instead of failing the send. The
				// array is sized for every URI and trimmed afterwards: 3 URIs with one null path
				// give i = 2 and an array of length 2.
				if (intent.hasExtra(Intent.EXTRA_STREAM)) {
					ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					if (uris != null) {
						tempSendFiles = new String[uris.size()];
						int i = 0;
						for (Uri uri : uris) {
							String mId = getId(uri);
							Log.d(TAG, "mId : " + mId);
							if (mId != null) {
								tempSendFiles[i++] = mId;
							}
						}
						tempSendFiles = Arrays.copyOf(tempSendFiles, i);
					}
				} else {
					// Each text entry gets its own file. With no subject, createTempFile gives
					// each entry a distinct name.
					ArrayList<String> uris = intent.getStringArrayListExtra(Intent.EXTRA_TEXT);
					if (uris != null) {
						tempSendFiles = new String[uris.size()];
						int i = 0;
						for (String uri : uris) {
							if (uri == null) {
								continue;
							}
							try {
								String fileName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
								File file = saveTempFileFromText(fileName, uri.getBytes());
								Log.d(TAG, "file.getAbsolutePath() : " + file.getAbsolutePath());
								if (file == null) {
									continue;
								}
								tempSendFiles[i++] = file.getAbsolutePath();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						tempSendFiles = Arrays.copyOf(tempSendFiles, i);
					}
				}

			}

			// tempSendFiles stays null when the intent carries neither extra, and that null is
			// passed on unchanged. Every path that reaches here reports CALL_SEND_TO_ACTIVITY.
			mediaSet = SlinkMediaSet.createFromLocalFilePaths(tempSendFiles);
			result = CALL_SEND_TO_ACTIVITY;
			return result;
		}

		/**
		 * Returns a local file path, not an id, or null. The strategy depends on the URI authority
		 * or scheme. For the first listed authorities, the content is copied into the cache under
		 * the provider's DISPLAY_NAME.
		 */
		private String getId(Uri uri) {

			String path = null;

			String auth = uri.getAuthority();
			Log.e(TAG, "auth : " + auth);
			if (auth != null &&
					(auth.contains("gmail-ls") || auth.contains("contact") || auth.contains("com.sec.android.gallery3d.provider")
							|| auth.contains("attachmentprovider") || auth.contains("com.samsung.android.memo"))) {

				try {

					String fileName = getFileNameFromUri(uri);
					File file = saveTempFileFromUri(fileName, uri);
					path = file.getPath();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (auth != null && (auth.contains("com.google.android.apps.photos.content"))) {
				try {
					String filePath = getFileNameFromUri(uri);
					String extension = "jpg";
					int index = filePath.lastIndexOf('.');
					// lastIndexOf never returns a value at or past the length, so only index >= 0
					// matters. A trailing dot, as in "a.", gives an empty extension.
					if ((index >= 0) && (index < filePath.length())) {
						extension = filePath.substring(index + 1);
					}
					String fileName = index >= 0 ? filePath.substring(0, index) : filePath;
					fileName = fileName + "_" + System.currentTimeMillis() + "." + extension; // prevent duplication
					File file = saveTempFileFromUri(fileName, uri);
					Log.d(TAG, "file.getAbsolutePath() : " + file.getAbsolutePath());
					path = file.getPath();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
				// local file, outside this app's private data directory
				try {
					// Canonical paths resolve ".." and symlinks before the prefix check. With
					// dataDir /data/data/pkg, the path /data/data/pkg/files/x is rejected and null
					// is returned. The appended separator stops /data/data/pkg2 from counting as
					// inside.
					String filePath = new File(uri.getPath()).getCanonicalPath();
					String dataDir = new File(parentActivity.getApplicationInfo().dataDir).getCanonicalPath();
					if (!filePath.startsWith(dataDir + File.separator)) {
						path = filePath;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (auth != null && (auth.contains("com.google.android.apps.docs.storage.legacy"))) {
				try {
					// The name comes from the DISPLAY_NAME projection, falling back to the URI's
					// last path segment.
					String fileName = loadFileNameFromUri(uri);
					File file = saveTempFileFromUri(fileName, uri);
					path = file.getPath();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {

				// Any other URI is queried for all columns and its DATA column is used. The loop
				// keeps the value from the last row.
				Cursor cursor = parentActivity.getContentResolver().query(uri, null, null, null, null);
				if (cursor == null) {
					Log.d(TAG, "cursor is NULL");
					return null;
				}
				try {
					if (cursor.moveToFirst()) {
						do {
							path = CursorUtils.getString(cursor, Images.Media.DATA);
						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}

			Log.d(TAG, "path : " + path);
			return path;
		}

		/**
		 * Copies the URI's content into the external cache. If openInputStream returns null, this
		 * returns null; the callers' getPath then throws, their catch swallows it, and getId
		 * returns null.
		 */
		private File saveTempFileFromUri(String fileName, Uri uri) throws IOException, FileNotFoundException {
			File tmpFile = null;
			OutputStream oStream = null;
			Log.d(TAG, "saveTempFileFromUri : " + uri.toString());

			InputStream istream = parentActivity.getContentResolver().openInputStream(uri);

			try {
				if (istream != null) {

					final File cacheDir = parentActivity.getExternalCacheDir();

					if (fileName != null && fileName.length() > 0) {
						tmpFile = resolveInDir(cacheDir, fileName);
					} else {
						// The suffix "vcf" has no leading dot, so the generated name ends in "vcf"
						// directly after the random part.
						tmpFile = File.createTempFile("eas_smime_temp_", "vcf", cacheDir);
					}

					FileOutputStream fileStream = new FileOutputStream(tmpFile);
					oStream = new BufferedOutputStream(fileStream, 1024);

					IOUtils.copy(istream, oStream);
					oStream.flush();
				}
				if (oStream != null) {
					oStream.flush();
					oStream.close();
				}
			} finally {
				// closeQuietly covers the path where copying throws before the explicit close
				// above.
				IOUtils.closeQuietly(oStream);
				IOUtils.closeQuietly(istream);
			}
			return tmpFile;
		}

		/**
		 * Only DISPLAY_NAME is returned; DATA and MIME_TYPE are read just for logging. The result
		 * of moveToFirst is not checked.
		 */
		private String getFileNameFromUri(Uri uri) {
			String fullPath, fileName, mimeType;
			Cursor cursor = parentActivity.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null) {
				return null;
			}
			try {
				cursor.moveToFirst();

				fullPath = CursorUtils.getString(cursor, Images.Media.DATA);
				fileName = CursorUtils.getString(cursor, Media.DISPLAY_NAME);
				mimeType = CursorUtils.getString(cursor, Media.MIME_TYPE);
				Log.d(TAG, "getFileNameFromUri : fullPath " + fullPath);
				Log.d(TAG, "getFileNameFromUri : fileName" + fileName);
				Log.d(TAG, "getFileNameFromUri : mimeType" + mimeType);
			} finally {
				cursor.close();
			}

			return fileName;
		}

		/**
		 * Writes the given bytes to a cache file. A subject "notes" becomes "notes.txt", and
		 * resolveInDir rejects subjects whose path leaves the cache directory.
		 */
		private File saveTempFileFromText(String fileName, byte[] file_content) throws IOException {
			final File cacheDir = parentActivity.getExternalCacheDir();

			File tmpFile;

			if (fileName != null && fileName.length() > 0) {
				tmpFile = resolveInDir(cacheDir, fileName + ".txt");
			} else {
				tmpFile = File.createTempFile("SamsungLink", ".txt", cacheDir);
			}
			FileOutputStream fileStream = new FileOutputStream(tmpFile);
			fileStream.write(file_content);
			fileStream.flush();
			fileStream.close();
			return tmpFile;
		}

		/**
		 * Builds dir/name and throws unless its canonical path lies strictly inside dir. With dir
		 * /cache, the name "../x" resolves to /x and is rejected, while "a/b" gives /cache/a/b.
		 */
		private static File resolveInDir(File dir, String name) throws IOException {
			File file = new File(dir.getPath(), name);
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			if (!target.startsWith(base + File.separator)) {
				throw new IOException("Invalid file name: " + name);
			}
			return file;
		}

		private String loadFileNameFromUri(Uri uri) {
			String result = null;
			ContentResolver contentResolver = parentActivity.getContentResolver();
			Cursor metadataCursor = contentResolver.query(uri, ATTACHMENT_META_NAME_PROJECTION, null, null, null);
			if (metadataCursor != null) {
				try {
					if (metadataCursor.moveToFirst()) {
						result = metadataCursor.getString(ATTACHMENT_META_NAME_COLUMN_DISPLAY_NAME);
					}
				} finally {
					metadataCursor.close();
				}
			}
			if (result == null) {
				result = uri.getLastPathSegment();
			}
			return result;
		}

	}

	@Override
	public void onAsyncTaskStateChanged(AsyncTaskFragment asyncTaskFragment) {
		// Each terminal branch removes the fragment and hides progress. Errors set status to
		// COMPLETE after showing the dialog, so a repeated notification takes the COMPLETE branch
		// instead of showing the dialog again.
		if (asyncTaskFragment instanceof MakeFilePathTaskFragment) {
			MakeFilePathTaskFragment ftf = (MakeFilePathTaskFragment) asyncTaskFragment;
			if (ftf.status == MakeFilePathTaskFragment.WAITING) {
				showProgress();
			} else if (ftf.status == MakeFilePathTaskFragment.COMPLETE) {
				ftf.remove(getFragmentManager());
				hideProgress();
				finish(); // in the case of share via, finish this task immediately
			} else if (ftf.status == MakeFilePathTaskFragment.ERROR_SEND_FILE_INVALIDATE) {
				ftf.remove(getFragmentManager());
				hideProgress();
				ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.common_file_not_support);
				ftf.status = MakeFilePathTaskFragment.COMPLETE;
			} else if (ftf.status == MakeFilePathTaskFragment.UNKNOWN_ERROR) {
				ftf.remove(getFragmentManager());
				hideProgress();
				ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.common_file_not_support);
				ftf.status = MakeFilePathTaskFragment.COMPLETE;
			} else if (ftf.status == MakeFilePathTaskFragment.CALL_SEND_TO_ACTIVITY) {
				ftf.remove(getFragmentManager());

				Log.e(TAG, "hideProgress !!!");

				hideProgress();

				// start the send-to activity
				SlinkFileTransferUtils.TransferOptions options = new SlinkFileTransferUtils.TransferOptions();
				// Cloud storage is always offered as a target.
				options.allowCloudStorageTargetDevice = true;
				SlinkFileTransferUtils fileTransferUtils = SlinkFileTransferUtils.getInstance(this);
				// A positive targetDeviceId turns off both homesync transfer modes. It also adds
				// the id as a long extra plus a theme flag to the send-to intent.
				if (ftf.targetDeviceId > 0) {
					options.homesyncPersonalTransfer = false;
					options.homesyncSecureTransfer = false;
				}
				Intent intent = fileTransferUtils.createSendToActivityIntent(ftf.mediaSet, options);
				if (ftf.targetDeviceId > 0) {
					intent.putExtra("targetDeviceId", (long)ftf.targetDeviceId);
					intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
				}
				// Request code 102 has no case in onActivityResult, and the activity finishes
				// right after starting the send-to screen.
				startActivityForResult(intent, 102);
				finish();
				ftf.status = MakeFilePathTaskFragment.COMPLETE;
			} else {
				Log.e(TAG, "Unexpected status : " + ftf.status);
				ftf.remove(getFragmentManager());
				hideProgress();
				ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.common_file_not_support);
				ftf.status = MakeFilePathTaskFragment.COMPLETE;
			}
		}
	}

	@Override
	public void onDialogResult(int dialogId, int button, Bundle extras) {

	}
}
