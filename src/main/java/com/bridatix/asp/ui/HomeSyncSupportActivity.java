/*
 * Gates entry into the app on the Slink platform app and then routes the launch intent. Each
 * onResume runs a small state machine in mPlatformInstallState: NONE checks that the platform is
 * enabled and new enough, WAITING_FOR_INSTALL covers the update dialog and UpgradeActivity, and
 * INSTALL_FINISHED, set in onActivityResult, re-checks and resets to NONE. Once the platform is
 * compatible, goNextActivity asks for sign-in, starts MakeFilePathTaskFragment for share intents,
 * or opens ContentsActivity. The fragment turns the shared URIs or text into local file paths in
 * the background, and onAsyncTaskStateChanged hands the resulting SlinkMediaSet to the SDK send-to
 * screen. The install state, version threshold and progress flag are kept across recreation
 * through the saved-instance bundle.
 */
package com.bridatix.asp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.IntentHelper;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.AspFileUtils;
import com.bridatix.asp.util.BundleReadingUtils;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses three callbacks: onResume for the platform checks, onDialogResult for the update prompt,
 * and onAsyncTaskStateChanged for the file-path task.
 */
public class HomeSyncSupportActivity extends PasswordCheckActivity implements AsyncTaskWatcher, BasicDialogListener {

	private static final Logger logger = LoggerFactory.getLogger(HomeSyncSupportActivity.class);
	private static final String TAG = "mfl_HomeSyncSupportActivity";

    /**
     * Compared with the intent's "action" string extra, not with Intent.getAction(), both here and
     * in the background task.
     */
    protected static final String ACTION_HOMESYNC_SEND_TO = "send_file_from_homesync";
    /**
     * The three extras below and EXTRA_STREAM must all be present, or processSendFilesBySpc
     * rejects the send.
     */
    private static final String SVA_EXTRA_ISMULTIPLE = "isMultiple";
    private static final String SVA_EXTRA_TARGET_PEERID = "targetPeerId";
    private static final String SVA_EXTRA_SUBTARGET = "subTarget";
    /**
     * Matched case-insensitively against the subTarget extra. Any value other than PERSONAL or
     * PRIVATE, SHARED included, clears both transfer flags.
     */
    private static final String SPC_SUBTARGET_PERSONAL = "PERSONAL";
    private static final String SPC_SUBTARGET_SHARED = "SHARED";
    private static final String SPC_SUBTARGET_PRIVATE = "PRIVATE";

	/**
	 * Holds one of the three PLATFORM_INSTALL_STATE_* values. Any other value makes
	 * handlePlatformInstallState throw.
	 */
	private int mPlatformInstallState;
	/**
	 * The lowest installed platform version code that counts as compatible. A fresh start seeds it
	 * from getRequiredMinimumPlatformVersion, and recreation restores it from the bundle.
	 */
	private int mBundledPlatformVersion;
	private static final String SAVE_INSTANCE_KEY_PLATFORM_INSTALL_STATE = "save_instance_key_platform_install_state";
	private static final String SAVE_INSTANCE_KEY_BUNDLED_PLATFORM_VERSION = "save_instance_key_bundled_platform_version";

	private static final int PLATFORM_INSTALL_STATE_NONE = 700;
	private static final int PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL = 701;
	private static final int PLATFORM_INSTALL_STATE_INSTALL_FINISHED = 702;

	private static final int REQUIRED_MINIMUM_PLATFORM_VERSEION_CODE = 2040;
	// if the asset does not have embedded platform apk
	private final int NO_EMBEDDED_PLATFORM_APK_IN_UI_APK = -1000;

	private static final String SAVED_INSTANCE_ARG_IS_SIGNING = "com.bridatix.asp.ui.HomeSyncSupportActivity.SAVED_INSTANCE_ARG_IS_SIGNING";
    /**
     * True while the progress bar is shown, so that onResume can show it again after recreation.
     */
    private boolean						mIsSigning;
    private View						mSigningInProgressBar;
    /**
     * Request codes that onActivityResult tells apart. The send-to screen started with 102 is not
     * among them.
     */
    private static final int REQUEST_CODE_PLATFORM_INSTALL = 1000;
    private static final int REQUEST_CODE_PLATFORM_SIGN_IN = 1009;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	setContentView(R.layout.sva_main);
    			
		mSigningInProgressBar = findViewById(R.id.progressbar);
		
        // Restores the progress flag before onResume reads it.
        mIsSigning = BundleReadingUtils.getBoolean(SAVED_INSTANCE_ARG_IS_SIGNING, savedInstanceState);
        
        // Recreation keeps the state machine where it was, so a pending update or install result
        // is not lost. A first launch starts at NONE.
        if (savedInstanceState != null) {
            mPlatformInstallState = savedInstanceState.getInt(SAVE_INSTANCE_KEY_PLATFORM_INSTALL_STATE);
            mBundledPlatformVersion = savedInstanceState.getInt(SAVE_INSTANCE_KEY_BUNDLED_PLATFORM_VERSION);
        } else {
            mPlatformInstallState = PLATFORM_INSTALL_STATE_NONE;
            mBundledPlatformVersion = getRequiredMinimumPlatformVersion();
        }
        // The platform state is handled in onResume, which always follows, so the next screen is
        // started once.
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        // Shows the bar again when the activity was recreated in the middle of a task or sign-in.
        if (mIsSigning) {
            showProgress();
        }		
        
		// Runs on every resume. Android delivers onActivityResult before onResume, so a state set
		// there is acted on in this call.
		if (!handlePlatformInstallState()) {
        }
	}

	/**
	 * The returned value only seeds mBundledPlatformVersion on a fresh start.
	 */
	private int getRequiredMinimumPlatformVersion() {
		return REQUIRED_MINIMUM_PLATFORM_VERSEION_CODE;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Restored in onCreate under the same keys.
        outState.putInt(SAVE_INSTANCE_KEY_PLATFORM_INSTALL_STATE, mPlatformInstallState);
        outState.putInt(SAVE_INSTANCE_KEY_BUNDLED_PLATFORM_VERSION, mBundledPlatformVersion);
        
        outState.putBoolean(SAVED_INSTANCE_ARG_IS_SIGNING, mIsSigning);
    }
       
    /**
     * Ties the flag to visibility, so saved state and screen stay in step.
     */
    public void showProgress() {
       mIsSigning = true;
       mSigningInProgressBar.setVisibility(View.VISIBLE);
    }
    
    public void hideProgress() {
       mIsSigning = false;
       mSigningInProgressBar.setVisibility(View.GONE);
    }
        
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
            case REQUEST_CODE_PLATFORM_INSTALL:
                // Advances only from WAITING_FOR_INSTALL, and the result code is not checked. The
                // next onResume re-checks the version whatever UpgradeActivity returned.
                if (mPlatformInstallState == PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL) {
                	mPlatformInstallState = PLATFORM_INSTALL_STATE_INSTALL_FINISHED;
                }
                break;
            case REQUEST_CODE_PLATFORM_SIGN_IN:
    			// A sign-in result code of 1 ends the activity. Any other result leaves the state
    			// at NONE, so the next onResume calls goNextActivity again.
    			if(resultCode==1){
    				finish();
    				return;
    			}	
    			break;
        }
    }
    
    private static final String MAKE_FILE_PATH_TASK_FRAGMENT_TAG = "MakeFilePathTaskFragment";
    @Override
	public void onAsyncTaskStateChanged(AsyncTaskFragment asyncTaskFragment) {    		
		// Other AsyncTaskFragment types are ignored. Every non-WAITING branch removes the fragment
		// and hides the progress bar.
		if (asyncTaskFragment instanceof MakeFilePathTaskFragment) {
			MakeFilePathTaskFragment makeFilePathTaskFragment = (MakeFilePathTaskFragment) asyncTaskFragment;
			// WAITING is the initial status, reported by the first notifyStateChanged in
			// doInBackground before any work is done.
			if (makeFilePathTaskFragment.status == MakeFilePathTaskFragment.WAITING) {
				showProgress();
			} else if (makeFilePathTaskFragment.status == MakeFilePathTaskFragment.COMPLETE) {
				makeFilePathTaskFragment.remove(getFragmentManager());
				hideProgress();
				finish();
			} else if (makeFilePathTaskFragment.status == MakeFilePathTaskFragment.ERROR_SEND_FILE_INVALIDATE) {
				makeFilePathTaskFragment.remove(getFragmentManager());
				hideProgress();
				// Both error statuses show the same not-supported message, and status is then
				// marked COMPLETE.
				ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.common_file_not_support);
				makeFilePathTaskFragment.status = MakeFilePathTaskFragment.COMPLETE;
			} else if (makeFilePathTaskFragment.status == MakeFilePathTaskFragment.UNKNOWN_ERROR) {
				makeFilePathTaskFragment.remove(getFragmentManager());
				hideProgress();
				ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.common_file_not_support);
				makeFilePathTaskFragment.status = MakeFilePathTaskFragment.COMPLETE;
			} else if (makeFilePathTaskFragment.status == MakeFilePathTaskFragment.CALL_SEND_TO_ACTIVITY) {
				// SendToActivity call
				makeFilePathTaskFragment.remove(getFragmentManager());
				hideProgress();
				
				// Cloud storage targets are always allowed. The HomeSync flags are set only when a
				// target device was resolved.
				SlinkFileTransferUtils.TransferOptions options = new SlinkFileTransferUtils.TransferOptions();
				options.allowCloudStorageTargetDevice = true;
				// The destination options are set before the intent is built from them.
				if (makeFilePathTaskFragment.targetDeviceId > 0) {
					if (StringUtils.equalsIgnoreCase(HomeSyncSupportActivity.SPC_SUBTARGET_PERSONAL, makeFilePathTaskFragment.subTarget)) {
						options.homesyncPersonalTransfer = true;
						options.homesyncSecureTransfer = false;
					} else if (StringUtils.equalsIgnoreCase(HomeSyncSupportActivity.SPC_SUBTARGET_PRIVATE, makeFilePathTaskFragment.subTarget)) {
						options.homesyncPersonalTransfer = false;
						options.homesyncSecureTransfer = true;
					} else {
						options.homesyncPersonalTransfer = false;
						options.homesyncSecureTransfer = false;
					}
				}
				Intent intent = SlinkFileTransferUtils.getInstance(this).createSendToActivityIntent(makeFilePathTaskFragment.mediaSet, options);
				if (makeFilePathTaskFragment.targetDeviceId > 0) {
					// Widened to long so the extra is stored as a long. The theme extra is added
					// only for a resolved target device.
					intent.putExtra("targetDeviceId", (long)makeFilePathTaskFragment.targetDeviceId);
					intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", true);
				}
				startActivityForResult(intent, 102);
				
				// The activity finishes right after the launch, so no result for request 102 is
				// processed here.
				finish();
				makeFilePathTaskFragment.status = MakeFilePathTaskFragment.COMPLETE;
			} else {
				Log.e(TAG, "Unexpected status : " + makeFilePathTaskFragment.status);
				makeFilePathTaskFragment.remove(getFragmentManager());
				hideProgress();
				ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.common_file_not_support);
				makeFilePathTaskFragment.status = MakeFilePathTaskFragment.COMPLETE;
			}
		}
	}
	
	/**
	 * Builds the list of local paths off the main thread. It reports progress through the public
	 * status field, and the activity reads targetDeviceId, subTarget and mediaSet from the
	 * fragment once status is CALL_SEND_TO_ACTIVITY.
	 */
	public static class MakeFilePathTaskFragment extends AsyncTaskFragment {

		/**
		 * Starts at 0, which equals WAITING.
		 */
		public int status = 0;
		public static final int WAITING = 0;
		public static final int COMPLETE = 1;
		public static final int ERROR_SEND_FILE_INVALIDATE = -1;
		public static final int UNKNOWN_ERROR =-2;
		public static final int CALL_SEND_TO_ACTIVITY = 2;
		
		/**
		 * Captured in createAsyncTask, then used by the background helpers for the content
		 * resolver, the cache directory and the private-dir check.
		 */
		private Activity parentActivity = null;
		private Intent intent;
		/**
		 * 0 means no device was resolved from the peer ID.
		 */
		public int targetDeviceId = 0;
		public String subTarget = null;
		public SlinkMediaSet mediaSet = null;
		
		@Override
		protected AsyncTask<Bundle, ?, Integer> createAsyncTask() {
			// The activity and its intent are read here, before doInBackground runs, so the
			// background code never calls getActivity().
			parentActivity = getActivity();
			intent = getActivity().getIntent();
			final AsyncTask<Bundle, Void, Integer> task = new AsyncTask<Bundle, Void, Integer>() {
			
				@Override
				protected Integer doInBackground(Bundle... params) {
	        		// Sent while status is still WAITING, so the activity shows its progress bar.
	        		MakeFilePathTaskFragment.this.notifyStateChanged();

					String action = intent.getAction();
					int status = 0;
	        		try {
						// The "action" extra is checked first, so an ACTION_SEND intent that
						// carries it takes the SPC path. If neither branch matches, status stays
						// 0, which equals WAITING.
						if (action != null && ACTION_HOMESYNC_SEND_TO.equals(intent.getStringExtra("action"))) {
							Log.i(TAG, "processSendFilesBySpc()");
							status = processSendFilesBySpc();
						} else if (action != null && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))) {
							Log.i(TAG, "processSendFilesBySharevia()");
							status = processSendFilesBySharevia();
						}
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        			status = ERROR_SEND_FILE_INVALIDATE;
	        		}
	        		return status;
				}

				@Override
				protected void onPostExecute(Integer status) {
					// Stores the result before notifying, so the activity reads the final status.
					MakeFilePathTaskFragment.this.status = status;
					MakeFilePathTaskFragment.this.notifyStateChanged();
				}
			};
    		return task;
		}
		
		/**
		 * Handles four shapes of share intent: one stream URI, one text, a list of stream URIs, or
		 * a list of texts. Each text is written to a .txt file in the external cache dir, and each
		 * URI is resolved through getId.
		 */
		private int processSendFilesBySharevia() {
			
			Log.d(TAG, "processSendFilesBySharevia");
			
			String[] paths = null;

			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				if (intent.hasExtra(Intent.EXTRA_STREAM)) {
					Uri uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (uri != null) {
						paths = new String[1];
						String mId = this.getId(uri);
						Log.d(TAG, "mId : " + mId);
						paths[0] = mId;
					}
				} else {
					String strUri = intent.getStringExtra(Intent.EXTRA_TEXT);
					if (strUri != null) {
						try {
							paths = new String[1];
							String fileName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
	                           // The subject becomes the file name, so subject "notes" gives
	                           // notes.txt in the cache dir. With no subject, a generated temp
	                           // name is used.
	                           File file = saveTempFileFromText(fileName, strUri.getBytes());
	                           Log.d(TAG, "file.getAbsolutePath() : " + file.getAbsolutePath());
	                           paths[0] = file.getAbsolutePath();
						} catch (Exception e) {
							e.printStackTrace();
							return ERROR_SEND_FILE_INVALIDATE;
						}
	                  	  
					}
				}

			} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
				if (intent.hasExtra(Intent.EXTRA_STREAM)) {
					ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					if (uris != null) {
						// The array has one slot per URI. A URI that getId cannot resolve leaves a
						// null slot, and the null check below rejects it.
						paths = new String[uris.size()];
						int idx = 0;
						for (Uri uri : uris) {
							String mId = this.getId(uri);
							Log.d(TAG, "mId : " + mId);
							paths[idx++] = mId;
						}
					}
				} else {
					ArrayList<String> uris = intent.getStringArrayListExtra(Intent.EXTRA_TEXT);
					if (uris != null) {
						// A null entry in the list is skipped without advancing idx, so its slot
						// stays null. For example, ["a", null] leaves paths[1] null and the send
						// fails.
						paths = new String[uris.size()];
						int idx = 0;
						for (String strUri : uris) {
							if (strUri != null) {
								try {
									String fileName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			                        File file = saveTempFileFromText(fileName, strUri.getBytes());
			                        Log.d(TAG, "file.getAbsolutePath() : " + file.getAbsolutePath());
			                        if (file != null) {
			                        	paths[idx++] = file.getAbsolutePath();
			                        }
								} catch (Exception e) {
									e.printStackTrace();
									return ERROR_SEND_FILE_INVALIDATE;
								}
							}
						}
					}
				}
			}
			
			// a file whose path could not be found is not passed on
			if (ArrayUtils.contains(paths, null)) {
				return ERROR_SEND_FILE_INVALIDATE;
			}
			mediaSet = SlinkMediaSet.createFromLocalFilePaths(paths);
			
			return CALL_SEND_TO_ACTIVITY;
		}
		
		private int processSendFilesBySpc() {
			
			Log.d(TAG, "processSendFilesBySpc");
			
			// All four extras are required. If any is missing, the intent is logged and the send
			// is rejected.
			if (intent.hasExtra(SVA_EXTRA_TARGET_PEERID) && intent.hasExtra(SVA_EXTRA_ISMULTIPLE)
					&& intent.hasExtra(SVA_EXTRA_SUBTARGET) && intent.hasExtra(Intent.EXTRA_STREAM)) {
	            String targetPeerId = intent.getStringExtra(SVA_EXTRA_TARGET_PEERID);
	            Boolean isMultiple = intent.getBooleanExtra(SVA_EXTRA_ISMULTIPLE, false);
	            subTarget = intent.getStringExtra(SVA_EXTRA_SUBTARGET);

	            IDataModel dataModel = DataModel.getInstance();
	            // An unknown peer ID leaves targetDeviceId at 0, so onAsyncTaskStateChanged
	            // applies no destination options.
	            IDevice targetDevice = dataModel.getDeviceByPeerId(targetPeerId);
	            if (targetDevice != null) {
	            	targetDeviceId = targetDevice.getId();
            	}
				String[] paths = null;
				// The isMultiple extra decides whether EXTRA_STREAM is read as a list or as a
				// single URI.
				if (isMultiple) {
					ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					if (uris != null) {
						paths = new String[uris.size()];
						int idx = 0;
						for (Uri uri : uris) {
							String mId = this.getId(uri);
							Log.d(TAG, "mId : " + mId);
							paths[idx++] = mId;
						}
					}
				} else {
					Uri uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (uri != null) {
						paths = new String[1];
						String mId = this.getId(uri);
						Log.d(TAG, "mId : " + mId);
						paths[0] = mId;
					}
				}
				// As on the share-via path, any unresolved URI rejects the whole send.
				if (ArrayUtils.contains(paths, null)) {
					return ERROR_SEND_FILE_INVALIDATE;
				}
				mediaSet = SlinkMediaSet.createFromLocalFilePaths(paths);
				return CALL_SEND_TO_ACTIVITY;
			} else {
				Log.e(TAG, "Intent Extra Error");
				Log.e(TAG, "Intent : " + IntentHelper.intentToString(intent));
				return ERROR_SEND_FILE_INVALIDATE;
			}
		}
		
		/**
		 * Resolves a URI to a local file path, choosing the method by substrings of the authority.
		 * Listed providers are copied to the cache under their display name. One photos authority
		 * is copied with a timestamped name, and file URIs are used directly. A docs legacy
		 * authority is copied under its OpenableColumns name, and anything else is queried for its
		 * "_data" column. Returns null when nothing is found.
		 */
		private String getId(Uri uri) {
			String path = null;
			String auth = uri.getAuthority();
			Log.e(TAG, "auth : " +auth);
			if (auth != null && (auth.contains("gmail-ls") || auth.contains("contact")
					|| auth.contains("com.sec.android.gallery3d.provider") || auth.contains("attachmentprovider")
					|| auth.contains("com.samsung.android.memo") ) ) {
				// Unlike the other copy branches, a failure here throws IllegalStateException,
				// which doInBackground turns into ERROR_SEND_FILE_INVALIDATE.
				try {
					String fileName = getFileNameFromUri(uri);
					File file = saveTempFileFromUri(fileName, uri);
					path = file.getPath();
				} catch (Exception e) {
                    e.printStackTrace();
                    throw new IllegalStateException(e);
				}
			} else if (auth != null && auth.contains("com.google.android.apps.photos.content")) {
				try {
					String filePath = getFileNameFromUri(uri);
					String extension = "jpg";

					// "photo.png" gives extension "png" and base "photo", so the file is
					// photo_<millis>.png. A name with no dot, such as "IMG", keeps "jpg" and
					// becomes IMG_<millis>.jpg.
					int index = filePath.lastIndexOf('.');
					if ((index >= 0) && (index < filePath.length())) {
						extension = filePath.substring(index + 1);
					}
					String fileName = (index >= 0) ? filePath.substring(0, index) : filePath;

					fileName = fileName + "_" + System.currentTimeMillis() + "." + extension;
                       File file = saveTempFileFromUri(fileName, uri);
                       Log.d(TAG, "file.getAbsolutePath() : " + file.getAbsolutePath());
                       path = file.getPath();

				} catch (Exception e) {
                    e.printStackTrace();
				}
			} else if ("file".equals(uri.getScheme())) {
				// file://, outside this app's private data folder
				if (!AspFileUtils.isInPrivateDataDir(parentActivity, uri.getPath())) {
					path = uri.getPath();
				}
			} else if (auth != null && auth.contains("com.google.android.apps.docs.storage.legacy")) {
				try {
			    	   String fileName = loadFileNameFromUri(uri);
	                    File file = saveTempFileFromUri(fileName, uri);
	                    path = file.getPath();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
			} else {
				Cursor cursor = parentActivity.getContentResolver().query(uri, null, null, null, null);
				if (cursor == null) {
					Log.d(TAG, "cursor is NULL");
					return null;
				}
				try {
					// content://
					if (cursor.moveToFirst()) {
						do {
							path = CursorUtils.getString(cursor, "_data");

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
		 * Copies the URI's content into the external cache dir and returns the new file. A given
		 * name must stay inside the cache dir, and an empty or null name gets a generated temp
		 * file. Returns null when the resolver gives no stream.
		 */
		private File saveTempFileFromUri(String fileName, Uri uri) throws IOException, FileNotFoundException {

			File tmpFile = null;
			OutputStream oStream = null;
			Log.d(TAG, "saveTempFileFromUri : " + uri.toString());

			InputStream iStream = parentActivity.getContentResolver().openInputStream(uri);
			if (iStream != null) {

				File cacheDir = parentActivity.getExternalCacheDir();

				if (fileName != null && fileName.length() > 0) {
					try {
						// The input stream is closed before rethrowing, because the copy block
						// below would not run.
						tmpFile = resolveInDirectory(cacheDir, fileName);
					} catch (IOException e) {
						IOUtils.closeQuietly(iStream);
						throw e;
					}
				} else {
					tmpFile = File.createTempFile("eas_smime_temp_", "vcf", cacheDir);
				}

				FileOutputStream fileStream = new FileOutputStream(tmpFile);
				oStream = new BufferedOutputStream(fileStream, 1024);

				try {
					// The input stream is always closed in finally. On a copy failure the output
					// is closed too and the error is passed on.
					IOUtils.copy(iStream, oStream);
				} catch (IOException e) {
					IOUtils.closeQuietly(oStream);
					throw e;
				} finally {
					IOUtils.closeQuietly(iStream);
				}

				oStream.flush();
			}

			// Skipped when no stream was opened, in which case tmpFile is still null.
			if (oStream != null) {
				oStream.flush();
				oStream.close();
			}

			return tmpFile;
		}
		
		/**
		 * Only the first row's display name is returned. The path and MIME type are read just for
		 * logging.
		 */
		private String getFileNameFromUri(Uri uri) {

			Cursor cursor = parentActivity.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null) {
				return null;
			}
			String fullPath;
			String fileName;
			String mimeType;
			try {
				cursor.moveToFirst();

				fullPath = CursorUtils.getString(cursor, "_data");
				fileName = CursorUtils.getString(cursor, "_display_name");
				mimeType = CursorUtils.getString(cursor, "mime_type");
			} finally {
				cursor.close();
			}
			
			Log.d(TAG, "getFileNameFromUri : fullPath " + fullPath);
			Log.d(TAG, "getFileNameFromUri : fileName" + fileName);
			Log.d(TAG, "getFileNameFromUri : mimeType" + mimeType);

			return fileName;
		}
		
		/**
		 * Writes the bytes to "<fileName>.txt" in the external cache dir, or to a generated .txt
		 * temp file when the name is null or empty.
		 */
		private File saveTempFileFromText(String fileName, byte[] file_content) throws IOException {
			
			File file = null;
			File cacheDir = parentActivity.getExternalCacheDir();
			
			if (fileName != null && fileName.length() > 0) {
				file = resolveInDirectory(cacheDir, fileName + ".txt");
			} else {
				file = File.createTempFile("SamsungLink", ".txt", cacheDir);
			}
			
			FileOutputStream fileStream = new FileOutputStream(file);
			fileStream.write(file_content);
			fileStream.flush();
			fileStream.close();

			return file;
		}

		/**
		 * Checks the name by comparing canonical paths. With dir /x/cache, "../a" resolves to /x/a
		 * and throws, while "sub/a.txt" passes. The added separator keeps /x/cache2/a from
		 * matching, and it also rejects a name such as "." that resolves to the dir itself.
		 */
		private static File resolveInDirectory(File dir, String name) throws IOException {
			File file = new File(dir.getPath(), name);
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator)) {
				throw new IOException("Invalid file name: " + name);
			}
			return file;
		}

		/**
		 * Reads only the OpenableColumns display name. When there is no row or the name is null,
		 * it falls back to the URI's last path segment.
		 */
		private String loadFileNameFromUri(Uri uri) {
			String fileName = null;
			ContentResolver contentResolver = parentActivity.getContentResolver();

			Cursor metadataCursor = contentResolver.query(uri, HomeSyncSupportActivity.ATTACHMENT_META_NAME_PROJECTION, null, null, null);
			if (metadataCursor != null) {
				try {
					if (metadataCursor.moveToFirst()) {
						fileName = metadataCursor.getString(HomeSyncSupportActivity.ATTACHMENT_META_NAME_COLUMN_DISPLAY_NAME);
					}
				} finally {
					metadataCursor.close();
				}
			}

			if (fileName == null) {
				fileName = uri.getLastPathSegment();
			}

			return fileName;
		}
	}
	
    /**
     * The sign-in check is done at each goNextActivity call rather than cached.
     */
    private boolean isSignedIn() {
        return SlinkSignInUtils.getInstance(this).isSignedIn();
    }
    
	/**
	 * Passes the launch intent on to ContentsActivity, so content-mode extras carry over, before
	 * finishing.
	 */
	private void goHome() {
		Intent intent = getIntent();
		startNextActivity(intent);
		finish();
		
	    ServiceLocator.get(ASPApplication.class).goHome();
	}
	
	/**
	 * In content mode, all extras are copied, and skipToContentsContentType is re-sent as
	 * jumpto_mediaType. The device comes from skipToContentsPeerID. When that is absent or
	 * unknown, and always outside content mode, the all-devices entry is shown.
	 */
	private void startNextActivity(Intent intent) {
		boolean isLaunchToContentMode = UiUtils.isLaunchToContentMode(intent);
		Intent myIntent = new Intent(this, ContentsActivity.class);
		// NEW_TASK with CLEAR_TOP opens ContentsActivity in a task and clears any activities above
		// an existing instance.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		IDataModel dataModel = DataModel.getInstance();
		IDevice deviceToDisplay = null;
		if (isLaunchToContentMode) {
			myIntent.putExtras(intent.getExtras());

			String type = intent.getStringExtra("skipToContentsContentType");
			myIntent.putExtra("jumpto_mediaType", type);

			String peerId = intent.getStringExtra("skipToContentsPeerID");
			deviceToDisplay = dataModel.getDeviceByPeerId(peerId);
		}

		if (deviceToDisplay == null) {
			deviceToDisplay = dataModel.getAllDevicesDevice();
		}
		
		myIntent.putExtra("INTENT_DEVICE_ID", deviceToDisplay.getId());
		myIntent.putExtra("com.bridatix.asp.ui.PasswordCheckActivity.EXTERNAL_INTENT_IN", true);
		startActivity(myIntent);
	}
	
	/**
	 * The same resource id is the dialog's request code in showForResult, so onDialogResult and
	 * the WAITING branch can both find the dialog.
	 */
	private static final String UPDATE_PLATFORM_DIALOG_TAG = String.valueOf(R.string.platform_update_force);

	/*
	 * Advances the platform install state machine and returns whether the
	 * installed platform is compatible. An finished install cycles back into NONE.
	 */
	private boolean handlePlatformInstallState() {

        // Computed once, before the switch, and returned whichever branch runs.
        boolean platformVersionCompatible = isPlatformVersionCompatible();
        switch(mPlatformInstallState) {
            case PLATFORM_INSTALL_STATE_NONE:
                if (!SlinkSignInUtils.getInstance(this).isPlatformEnabled()) {
                    showPlatformDisabledDialog();
                } else if (!platformVersionCompatible) {
                       // The state is set to WAITING before the dialog is shown, so a later resume
                       // does not show a second prompt. It only dismisses the dialog once the
                       // version becomes compatible.
                       mPlatformInstallState = PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL;
                       new BasicDialogBuilder()
                               .setDialogType(BasicDialogBuilder.DialogType.OK_CANCEL)
                       			.setTitle(R.string.update)
                       			.setMessage(R.string.platform_update_force)
                       			.setPositiveButton(R.string.update)
                       			.showForResult(this, R.string.platform_update_force, UPDATE_PLATFORM_DIALOG_TAG);
                } else {
                    goNextActivity();
                }
                break;

            case PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL:
                if (platformVersionCompatible) {
                	// Covers the platform being updated by other means while the prompt is still
                	// open. The state stays WAITING.
                	DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag(UPDATE_PLATFORM_DIALOG_TAG);
                	if (dialog != null){
                		dialog.dismiss();
                	}
                }
                break;
                
            case PLATFORM_INSTALL_STATE_INSTALL_FINISHED:
                // Reset first, so the next resume starts the checks from the beginning whichever
                // branch runs.
                mPlatformInstallState = PLATFORM_INSTALL_STATE_NONE;
                if (!platformVersionCompatible) {
                    // something went wrong with platform installation
                    showInstallErrorDialog();
                } else {
                	ASPApplication app = ServiceLocator.get(ASPApplication.class);
                	app.setInstalledPlatformVersion();
                    
                    goNextActivity();
                }
                break;

            default:
                // Also reached when a restored bundle lacks the key, because getInt then returns
                // 0.
                throw new IllegalStateException("Unknown PlatformInstallState");
        }
        
		return platformVersionCompatible;
	}


	/**
	 * Compatible means enabled and a version code at least mBundledPlatformVersion. When the two
	 * codes are equal, build timestamps decide. For example, bundled "200" against installed "100"
	 * gives false. An installed timestamp that is missing while the bundled one is present also
	 * gives false. Unparsable timestamps keep the true result.
	 */
	private boolean isPlatformVersionCompatible() {
	
		SlinkSignInUtils signInUtils = SlinkSignInUtils.getInstance(this);
		Integer installedPlatformVersion = null;
		if (signInUtils.isPlatformEnabled()) {
			// A disabled platform leaves the version null, so the result is false.
			installedPlatformVersion = signInUtils.getPlatformVersionCode();
		}
		boolean result = (installedPlatformVersion != null) && (installedPlatformVersion >= mBundledPlatformVersion);
		
		// With the same version number, the installed platform may still be an older build than the bundled one
		if (installedPlatformVersion != null && installedPlatformVersion == mBundledPlatformVersion) {
			logger.debug("PlatformUpdate compare SAME version");

			// If the time stamp is more latest, we have to use bundled APP
			String tsBundled = getBuildTimeStampFromBundledPlatformAPK();
			String tsInstalled = getBuildTimeStampFromInstalledPlatformAPK();

			logger.debug("PlatformUpdate compare Bundle  TS : " + tsBundled);
			logger.debug("PlatformUpdate compare Install TS : " + tsInstalled);

			// Install has no time stamp, it is OLD
			if (tsInstalled == null && tsBundled != null) {
				logger.debug("PlatformUpdate compare Install has no TS");
				result = false;
			}
			// Both has TS
			if (tsInstalled != null && tsBundled != null) {
				try {
					Long tsInstalledValue = Long.parseLong(tsInstalled);
					Long tsBundledValue = Long.parseLong(tsBundled);

					logger.debug("PlatformUpdate compare Bundle  LONG TS : " + tsBundledValue);
					logger.debug("PlatformUpdate compare Install LONG TS : " + tsInstalledValue);

					// Larger time stamp of Bundled is newer
					if (tsBundledValue > tsInstalledValue) {
						result = false;
						logger.debug("PlatformUpdate compare Bundle version is newer");
					}
				} catch (NumberFormatException ex) {
					logger.debug("PlatformUpdate compare Can't parse " + ex.getMessage());
				}
			}
		}
		
		return result;
	}
	
	private void showInstallErrorDialog() {
		ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.platform_install_failed);
	}
	
    private void showPlatformDisabledDialog() {
		ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.enable_samsunglink_platform);
	}

	@Override
	public void onDialogResult(int requestCode, int which, Bundle extras) {
    	// Positive starts the update. Any other button finishes the activity, and the state stays
    	// WAITING_FOR_INSTALL.
    	if (requestCode == R.string.platform_update_force) {
    		if (which == DialogInterface.BUTTON_POSITIVE) {
                installBundledPlatformAPK();
            } else {
                finish();
            }
    	}
		
	}

    private String  getPlatformVersionFromExtractedPlatformAPK() {
    	return readLineFromAPK("assets/platformVersion.txt");
    }

    private String getBuildTimeStampFromBundledPlatformAPK() {
    	return readLineFromAPK("assets/buildTimeStamp.txt");
    }

	// Read the first line of an entry in the extracted platform APK
	private String readLineFromAPK(String filename) {
		logger.debug("PlatformUpdate readLineFromAPK() : " + filename);

		String platformVersionFileInfoVersion = null;

		ZipFile tempFileZip = null;
		try {
			File tempAPKFile = getFileStreamPath(TEMP_APK_NAME);

			if (tempAPKFile != null) {
				tempFileZip = new ZipFile(tempAPKFile.getAbsoluteFile());
				if (tempFileZip != null) {
					ZipEntry entry = tempFileZip.getEntry(filename);
					if (entry != null) {
						InputStream inputStream = tempFileZip.getInputStream(entry);
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
						String line = reader.readLine(); // one line only
						if (line != null && line.trim().length() > 0) {
							platformVersionFileInfoVersion = line.trim();
						}
					}
				}
			}
		} catch (IOException e) {
		} finally {
			IOUtils.closeQuietly(tempFileZip);
		}

		return platformVersionFileInfoVersion;
	}

	/**
	 * Returns null means no Time stamp */
   private String getBuildTimeStampFromInstalledPlatformAPK() {
       logger.debug("PlatformUpdate getBuildTimeStampFromInstalledPlatformAPK()");

       String buildTimeStampFromInstalledPlatformAPK = null;

       Context slpfContext = null;
       try {
   		slpfContext = createPackageContext("com.samsung.android.sdk.samsunglink", 0);
       } catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
       }
       AssetManager assets = slpfContext.getAssets();
       InputStream inputStream = null;
       try {
		inputStream = assets.open("buildTimeStamp.txt");
 
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = reader.readLine(); // one line only
			if (line != null && line.trim().length() > 0) {
				buildTimeStampFromInstalledPlatformAPK = line.trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		return buildTimeStampFromInstalledPlatformAPK;
	}

	/**
	 * The result comes back to onActivityResult, which moves WAITING_FOR_INSTALL to
	 * INSTALL_FINISHED.
	 */
	private void installBundledPlatformAPK() {
		logger.debug("PlatformUpdate installBundledPlatformAPK()");

		Intent marketInstall = new Intent(this, UpgradeActivity.class);
		startActivityForResult(marketInstall, REQUEST_CODE_PLATFORM_INSTALL);
	}

	/**
	 * Name of the extracted copy in this app's files dir, read by readLineFromAPK and written by
	 * extractBundledPlatformAPK.
	 */
	private static final String TEMP_APK_NAME = "bundledPlatform.apk";

	@SuppressLint("WorldReadableFiles")
	public File extractBundledPlatformAPK() throws IOException {
		logger.debug("PlatformUpdate extractBundledPlatformAPK()");

		final String apkFileName = "platform/samsung_link_sdk_app.apk";

		String versionFromBundledPlatform = getPlatformVersionFromBundledPlatformAPK();
		String versionFromExtractedTemp = getPlatformVersionFromExtractedPlatformAPK(); // Only from APK

		logger.debug("PlatformUpdate Bundle FILE =============== : " + versionFromBundledPlatform);
		logger.debug("PlatformUpdate TEMP FILE ================= : " + versionFromExtractedTemp);
		File result = null;

		if (versionFromBundledPlatform == null) {
			result = null;
		} else if (!StringUtils.equals(versionFromBundledPlatform, versionFromExtractedTemp)) {
			logger.debug("PlatformUpdate Extracting");

			InputStream source = getAssets().open(apkFileName);

			try {
				FileOutputStream output = openFileOutput(TEMP_APK_NAME, MODE_WORLD_READABLE);
				try {
					IOUtils.copy(source, output);
					output.close();
					result = getFileStreamPath(TEMP_APK_NAME);
				} finally {
					IOUtils.closeQuietly(output);
				}
			} finally {
				IOUtils.closeQuietly(source);
			}
		} else {
			logger.debug("PlatformUpdate NO NEED , RETURNING TEMP : " + versionFromExtractedTemp);
			result = getFileStreamPath(TEMP_APK_NAME);
		}

		return result;
	}

	/**
	 * Reads the first non-blank line of platform/platformVersion.txt from this app's assets, or
	 * returns null on any failure.
	 */
	private String getPlatformVersionFromBundledPlatformAPK() {
		logger.debug("PlatformUpdate getPlatformVersionFromBundledPlatformAPK()");

		String platformVersionFileInfoVersion = null;
		String platformVersionTextFile = "platform/platformVersion.txt";

		InputStream inputStream = null;
		try {
			inputStream = getAssets().open(platformVersionTextFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = reader.readLine(); // one line only
			if (line != null && line.trim().length() > 0) {
				platformVersionFileInfoVersion = line.trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("PlatformUpdate readPlatformVersionFromBundledPlatformVersionFile error : " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		return platformVersionFileInfoVersion;
	}

	/**
	 * Checks in a fixed order: sign-in first, then the "action" extra, then ACTION_SEND or
	 * SEND_MULTIPLE, and otherwise home. Both send branches start the same fragment, which picks
	 * its path again from the intent.
	 */
	private void goNextActivity() {
		Log.i(TAG, "goNextActivity");
		
	    String action = this.getIntent().getAction();
        Intent intent = this.getIntent();
        Log.d(TAG, "goNextActivity :: Intent : " + IntentHelper.intentToString(intent));
        
		// The send is not started until sign-in returns and the next onResume calls this method
		// again.
		if (!isSignedIn()) {
			Intent i = SlinkSignInUtils.getInstance(this).createSignInActivityIntent();
			startActivityForResult(i, REQUEST_CODE_PLATFORM_SIGN_IN);
		} else if (action != null && HomeSyncSupportActivity.ACTION_HOMESYNC_SEND_TO.equals(intent.getStringExtra("action"))) {
			Log.i(TAG, "processSendFilesBySpc()");
			showProgress();
			MakeFilePathTaskFragment task = new MakeFilePathTaskFragment();
			task.start(this, MAKE_FILE_PATH_TASK_FRAGMENT_TAG);
		} else if (action != null && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))) {
			Log.i(TAG, "processSendFilesBySharevia()");
			showProgress();
			MakeFilePathTaskFragment task = new MakeFilePathTaskFragment();
			task.start(this, MAKE_FILE_PATH_TASK_FRAGMENT_TAG);
		} else {
			goHome();
		}
	}

	/**
	 * Single-column projection for loadFileNameFromUri, so column index 0 below is DISPLAY_NAME.
	 */
	private static final String[] ATTACHMENT_META_NAME_PROJECTION = {
			OpenableColumns.DISPLAY_NAME
	};

	private static final int ATTACHMENT_META_NAME_COLUMN_DISPLAY_NAME = 0;
}
