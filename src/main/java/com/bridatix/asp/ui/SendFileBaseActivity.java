/*
 * Collects files or text shared into the app and either sends them straight to a chosen device or
 * passes them on to SendToActivity. onCreate packs the incoming extras into one Bundle kept in
 * pendingArgs. When the target device is of type SPC and the sub-target is "PRIVATE",
 * HomeSyncVaultLoadingActivity must return RESULT_OK before work begins; otherwise a
 * MakeFilePathTaskFragment starts at once. The fragment resolves each URI or text entry in the
 * background and stores the outcome in its public status field. onAsyncTaskStateChanged reads that
 * status, removes the fragment and then finishes, shows an error dialog or opens SendToActivity
 * with the collected paths.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.bridatix.asp.datamodel.filebrowser.SVAFile;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.ui.dialog.DialogHelper;
import com.bridatix.asp.util.AspFileUtils;
import com.sec.pcw.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class SendFileBaseActivity extends Activity implements AsyncTaskWatcher {

	/**
	 * Built once in onCreate and reused by onActivityResult, so the task started after the vault
	 * round trip gets the same data the original intent carried.
	 */
	private Bundle pendingArgs;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sva_main);
		Intent intent = getIntent();

		// Keys starting with sva_ describe a standard share intent, while targetPeerId, isMultiple
		// and subTarget mark the internal request; collectFiles later picks its route only by
		// whether targetPeerId is present.
		Bundle args = new Bundle();

		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			args.putString("sva_action", Intent.ACTION_SEND);

			// sva_isText follows the presence of EXTRA_TEXT, so a send intent carrying both text
			// and a stream is handled as text and its stream is not read.
			args.putBoolean("sva_isText", intent.hasExtra(Intent.EXTRA_TEXT));
			if (intent.hasExtra(Intent.EXTRA_TEXT)) {
				args.putString("sva_subject", intent.getStringExtra(Intent.EXTRA_SUBJECT));
				args.putString("sva_text", intent.getStringExtra(Intent.EXTRA_TEXT));
			} else {
				args.putParcelable("sva_parcel", intent.getParcelableExtra(Intent.EXTRA_STREAM));
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			args.putString("sva_action", Intent.ACTION_SEND_MULTIPLE);
			args.putBoolean("sva_isText", intent.hasExtra(Intent.EXTRA_TEXT));

			if (intent.hasExtra(Intent.EXTRA_TEXT)) {
				args.putString("sva_subject", intent.getStringExtra(Intent.EXTRA_SUBJECT));
				args.putStringArray("sva_text_list", intent.getStringArrayExtra(Intent.EXTRA_TEXT));
			} else {
				args.putParcelableArrayList("sva_parcel_list", intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
			}
		} else {
			// Every other action is treated as an internal request; without isMultiple the single
			// URI is read from EXTRA_STREAM.
			String targetPeerId = intent.getStringExtra("targetPeerId");
			Boolean isMultiple = intent.getBooleanExtra("isMultiple", false);
			String subTarget = intent.getStringExtra("subTarget");

			args.putString("targetPeerId", targetPeerId);
			args.putBoolean("isMultiple", isMultiple);
			args.putString("subTarget", subTarget);

			if (isMultiple) {
				args.putParcelableArrayList("sva_parcel_list", intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
			} else {
				args.putParcelable("sva_parcel", intent.getParcelableExtra(Intent.EXTRA_STREAM));
			}
		}

		pendingArgs = args;

		boolean isDigitalSecure = false;
		Device targetDevice = null;
		// Only the internal path stores targetPeerId, so a standard share intent never reaches the
		// vault check; the device lookup is dereferenced directly, so the peer id is expected to
		// name a known device.
		if (pendingArgs.containsKey("targetPeerId")) {
			String targetPeerId = pendingArgs.getString("targetPeerId");

			IDataModel deviceManager = DataModel.getInstance();
			targetDevice = (Device) deviceManager.getDeviceByPeerId(targetPeerId);

			if (targetDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
				if ("PRIVATE".equalsIgnoreCase(pendingArgs.getString("subTarget")))
					isDigitalSecure = true;
			}
		}

		// In the secure case nothing is collected yet; the task only starts from onActivityResult
		// once the vault activity reports RESULT_OK.
		if (isDigitalSecure) {
			Intent i_vault = new Intent(this, HomeSyncVaultLoadingActivity.class);

			i_vault.putExtra("DEVICE_ID_EXTRA_KEY", targetDevice.getId());
			i_vault.putExtra("isPersonal", false);
			i_vault.putExtra("isDigitalSecure", true);

			startActivityForResult(i_vault, REQUEST_OPEN_VAULT);
		} else {
			showProgressBar();

			MakeFilePathTaskFragment makeFilePathFragment = new MakeFilePathTaskFragment();
			makeFilePathFragment.setArguments(pendingArgs);
			makeFilePathFragment.start(this, "MakeFilePathTaskFragment");
		}
	}

	/**
	 * Each fragment notifies twice, once at the start of doInBackground while status is still
	 * STATUS_LAUNCHED and once from onPostExecute with the final status. Each later branch removes
	 * the fragment, and each branch except STATUS_TRANSFERED sets status to STATUS_TRANSFERED
	 * after its work.
	 */
	@Override
	public final void onAsyncTaskStateChanged(AsyncTaskFragment atf) {
		if (atf instanceof MakeFilePathTaskFragment) {
			MakeFilePathTaskFragment makeFilePathFragment = (MakeFilePathTaskFragment) atf;

			if (makeFilePathFragment.status == MakeFilePathTaskFragment.STATUS_LAUNCHED) {
				showProgressBar();
			} else if (makeFilePathFragment.status == MakeFilePathTaskFragment.STATUS_TRANSFERED) {
				makeFilePathFragment.remove(getFragmentManager());

				hideProgressBar();
				finish();
			} else if (makeFilePathFragment.status == MakeFilePathTaskFragment.ERR_SECURITYERROR) {
				makeFilePathFragment.remove(getFragmentManager());

				hideProgressBar();
				DialogHelper.showDialog(getFragmentManager(), 0, R.string.common_file_not_support);
				makeFilePathFragment.status = MakeFilePathTaskFragment.STATUS_TRANSFERED;
			} else if (makeFilePathFragment.status == MakeFilePathTaskFragment.ERR_FILENOTSUPPORT) {
				makeFilePathFragment.remove(getFragmentManager());

				hideProgressBar();
				DialogHelper.showDialog(getFragmentManager(), 0, R.string.common_file_not_support);
				makeFilePathFragment.status = MakeFilePathTaskFragment.STATUS_TRANSFERED;
			} else if (makeFilePathFragment.status == MakeFilePathTaskFragment.STATUS_TEXT) {
				makeFilePathFragment.remove(getFragmentManager());

				hideProgressBar();
				Intent i_sendTo = new Intent(this, SendToActivity.class);
				i_sendTo.putExtra("sva_action", true);
				i_sendTo.putStringArrayListExtra("sva_parcel_list", makeFilePathFragment.filePaths);

				IDataModel deviceManager = DataModel.getInstance();
				Device sourceDevice = (Device) deviceManager.getLocalDevice();

				i_sendTo.putExtra("SOURCE_DEVICE_ID", sourceDevice.getId());

				startActivity(i_sendTo);
				finish();
				makeFilePathFragment.status = MakeFilePathTaskFragment.STATUS_TRANSFERED;
			} else {
				makeFilePathFragment.remove(getFragmentManager());

				hideProgressBar();
				DialogHelper.showDialog(getFragmentManager(), 0, R.string.common_file_not_support);
				makeFilePathFragment.status = MakeFilePathTaskFragment.STATUS_TRANSFERED;
			}
		}
	}

	/**
	 * Runs collectFiles off the main thread. sVAFiles gathers files for a direct transfer on the
	 * internal path, and filePaths gathers plain paths for the share path; the activity reads
	 * status and filePaths after each notification.
	 */
	public static class MakeFilePathTaskFragment extends AsyncTaskFragment {
		public static final int STATUS_LAUNCHED = 0;
		public static final int STATUS_TRANSFERED = 1;
		public static final int STATUS_TEXT = 2;
		public static final int ERR_SECURITYERROR = -1;
		public static final int ERR_FILENOTSUPPORT = -2;

		public int status = STATUS_LAUNCHED;
		private final ArrayList<SVAFile> sVAFiles = new ArrayList<SVAFile>();
		public ArrayList<String> filePaths = new ArrayList<String>();

		@Override
		protected AsyncTask<Bundle, ?, Integer> createAsyncTask() {
			return new AsyncTask<Bundle, Integer, Integer>() {
				@Override
				protected Integer doInBackground(Bundle... params) {
					// Notifying before any work lets the activity see STATUS_LAUNCHED and show the
					// progress bar; status is then overwritten with the result, which the second
					// notification reports.
					notifyStateChanged();

					status = collectFiles(getArguments());

					return status;
				}

				@Override
				protected void onPostExecute(Integer result) {
					notifyStateChanged();
				}
			};
		}

		/**
		 * On the internal path the result is STATUS_TRANSFERED or -1. A transfer starts only when
		 * every URI resolved. On the share path, success from addSendFiles becomes STATUS_TEXT, an
		 * unknown action gives ERR_FILENOTSUPPORT, and a SecurityException raised while reading
		 * providers gives ERR_SECURITYERROR.
		 */
		private int collectFiles(Bundle args) {
			int retVal;

			if (args.containsKey("targetPeerId")) {
				String targetPeerId = args.getString("targetPeerId");

				IDataModel deviceManager = DataModel.getInstance();
				Device targetDevice = (Device) deviceManager.getDeviceByPeerId(targetPeerId);

				retVal = addParcelFiles(args);

				// STATUS_TRANSFERED (1) passes this check and -1 does not, so one unresolvable URI
				// means nothing is handed to FileTransferManager.
				if (0 <= retVal) {
					boolean isPersonal = false;
					boolean isPrivate = false;

					// subTarget matters only for SPC targets and is compared ignoring case; any
					// other value, or a non-SPC device, sends with both flags false.
					if (targetDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
						if ("PERSONAL".equalsIgnoreCase(args.getString("subTarget"))) {
							isPersonal = true;
						} else if ("PRIVATE".equalsIgnoreCase(args.getString("subTarget"))) {
							isPrivate = true;
						}
					}
					FileTransferManager fileTransferManager = ServiceLocator.get(FileTransferManager.class);
					deviceManager = DataModel.getInstance();
					fileTransferManager.startTransferSvaFiles(sVAFiles, (Device) deviceManager.getLocalDevice(), targetDevice, isPrivate, isPersonal);
				}
			} else {
				try {
					String action = args.getString("sva_action");

					if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
						retVal = addSendFiles(args);

						if (0 <= retVal) {
							retVal = STATUS_TEXT;
						}
					} else {
						retVal = ERR_FILENOTSUPPORT;
					}
				} catch (SecurityException e) {
					retVal = ERR_SECURITYERROR;
				}
			}

			return retVal;
		}

		/**
		 * Each URI takes one of three routes. Authorities matching the listed provider strings are
		 * copied into the cache directory under their display name. file: URIs are used as they
		 * are unless they lie in the app's private data directory. Any other URI is queried and
		 * its DATA column taken as the on-disk path. The first failure returns -1, leaving earlier
		 * entries in sVAFiles.
		 */
		private int addParcelFiles(Bundle args) {
			Boolean isMultiple = args.getBoolean("isMultiple", false);

			if (isMultiple) {
				ArrayList<Uri> parcels = args.getParcelableArrayList("sva_parcel_list");
				if (parcels == null) {
					return -1;
				}

				for (Uri parcel : parcels) {
					String strAuthority = parcel.getAuthority();
					if (strAuthority != null && (strAuthority.contains("contact") || strAuthority.contains("com.sec.android.gallery3d.provider")
							|| strAuthority.contains("attachmentprovider"))) {
						try {
							File file = copyUriToCache(getDisplayName(parcel), parcel);
							SVAFile sVAFile = new SVAFile(file);
							sVAFiles.add(sVAFile);
						} catch (Exception e) {
							e.printStackTrace();
							return -1;
						}
					} else {
						if ("file".equals(parcel.getScheme())) {
							// Rejecting paths inside the app's private data directory keeps this
							// app's own files from being sent through a file: URI.
							if (AspFileUtils.isInPrivateDataDir(getActivity(), parcel.getPath())) {
								return -1;
							}
							final File file = new File(parcel.getPath());

							final SVAFile sVAFile = new SVAFile(file);
							sVAFiles.add(sVAFile);
						} else {
							// Only the first row is read, so this route works only for providers
							// that expose an on-disk path in the DATA column.
							final Cursor cut = getActivity().getContentResolver().query(parcel, null, null, null, null);
							final File file;
							try {
								cut.moveToFirst();

								file = new File(CursorUtils.getString(cut, MediaStore.Images.Media.DATA));
							} finally {
								cut.close();
							}

							SVAFile sVAFile = new SVAFile(file);

							sVAFile.getType();

							sVAFiles.add(sVAFile);
						}
					}
				}
			} else {
				// Same three routes as the multiple branch, applied to the single URI in
				// sva_parcel; a missing URI returns -1.
				Uri parcel = args.getParcelable("sva_parcel");

				if (parcel == null) {
					return -1;
				}

				String strAuthority = parcel.getAuthority();
				if (strAuthority != null && (strAuthority.contains("contact") || strAuthority.contains("com.sec.android.gallery3d.provider")
						|| strAuthority.contains("attachmentprovider"))) {
					try {
						File file = copyUriToCache(getDisplayName(parcel), parcel);
						SVAFile sVAFile = new SVAFile(file);
						sVAFiles.add(sVAFile);
					} catch (Exception e) {
						e.printStackTrace();
						return -1;
					}
				} else {
					if ("file".equals(parcel.getScheme())) {
						if (AspFileUtils.isInPrivateDataDir(getActivity(), parcel.getPath())) {
							return -1;
						}
						final File file = new File(parcel.getPath());

						final SVAFile sVAFile = new SVAFile(file);
						sVAFiles.add(sVAFile);
					} else {
						final Cursor cut = getActivity().getContentResolver().query(parcel, null, null, null, null);
						final File file;
						try {
							cut.moveToFirst();

							file = new File(CursorUtils.getString(cut, MediaStore.Images.Media.DATA));
						} finally {
							cut.close();
						}

						SVAFile sVAFile = new SVAFile(file);

						sVAFile.getType();

						sVAFiles.add(sVAFile);
					}
				}
			}
			return STATUS_TRANSFERED;
		}

		/**
		 * Works in two passes. First the input is flattened into strings, either text bodies or
		 * URI strings. Then each string becomes a path in filePaths. Returns 1 when every entry
		 * succeeds and -1 at the first failure.
		 */
		private int addSendFiles(Bundle args) {
			final ArrayList<String> list = new ArrayList<String>();
			final String action = args.getString("sva_action");

			if (Intent.ACTION_SEND.equals(action)) {
				if (args.getBoolean("sva_isText")) {
					list.add(args.getString("sva_text"));
				} else {
					list.add(((Uri) args.getParcelable("sva_parcel")).toString());
				}
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				if (args.getBoolean("sva_isText")) {
					if (args.getStringArray("sva_text_list") == null) {
						return -1;
					}
					for (String parcel : ((String[]) args.getStringArray("sva_text_list"))) {
						list.add(parcel);
					}
				} else {
					ArrayList<Uri> parcels = args.getParcelableArrayList("sva_parcel_list");
					if (parcels == null) {
						return -1;
					}

					for (Uri parcel : parcels) {
						list.add(parcel.toString());
					}
				}
			}

			if (args.getBoolean("sva_isText", false)) {
				for (String s : list) {
					try {
						File file = null;
						// getBytes uses the platform default charset; writeTextToCache returns
						// null on an IO error, so getPath then throws and the catch turns it into
						// -1.
						file = writeTextToCache(args.getString("sva_subject"), s.getBytes());
						filePaths.add(file.getPath());
					} catch (Exception e) {
						e.printStackTrace();
						return -1;
					}
				}
			} else {
				for (String s : list) {
					Uri uri = Uri.parse(s);
					String strAuthority = uri.getAuthority();
					// This authority list is longer than the one in addParcelFiles; slashes are
					// stripped from the display name, and a null display name throws inside the
					// try, giving -1.
					if ((strAuthority != null && (strAuthority.contains("gmail-ls") || strAuthority.contains("contact") || strAuthority.contains("com.sec.android.gallery3d.provider")
							|| strAuthority.contains("attachmentprovider") || strAuthority.contains("com.samsung.android.memo")))) {
						try {
							File file = copyUriToCache(getDisplayName(uri).replaceAll("/", ""), uri);
							filePaths.add(file.getPath());
						} catch (Exception e) {
							e.printStackTrace();
							return -1;
						}
					} else if (strAuthority != null && (strAuthority.contains("com.google.android.apps.photos.content"))) {
						try {
							String fileName = getDisplayName(uri);
							String ext = "jpg";

							// Example: display name "IMG_1.png" gives dotIdx 5, ext "png" and base
							// "IMG_1", so the copy is named "IMG_1_<millis>.png"; a name without a
							// dot keeps the whole name and ext stays "jpg".
							int dotIdx = fileName.lastIndexOf('.');
							if (0 <= dotIdx && dotIdx < fileName.length())
								ext = fileName.substring(dotIdx + 1);

							File file = copyUriToCache((0 <= dotIdx ? fileName.substring(0, dotIdx) : fileName) + "_" + System.currentTimeMillis() + "." + ext, uri);
							filePaths.add(file.getPath());
						} catch (Exception e) {
							e.printStackTrace();
							return -1;
						}
					} else if ("file".equals(uri.getScheme())) {
						try {
							if (AspFileUtils.isInPrivateDataDir(getActivity(), uri.getPath())) {
								return -1;
							}
							filePaths.add(uri.getPath());
						} catch (Exception e) {
							e.printStackTrace();
							return -1;
						}
					} else {
						try {
							final Cursor cut = getActivity().getContentResolver().query(uri, null, null, null, null);
							try {
								cut.moveToFirst();

								File file = null;
								file = new File(CursorUtils.getString(cut, MediaStore.Images.Media.DATA));
								filePaths.add(file.getPath());
							} finally {
								if (cut != null) {
									cut.close();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							return -1;
						}
					}
				}
			}
			return 1;
		}

		/**
		 * A non-empty subject names the file subject + ".txt" in the cache directory, while a null
		 * or empty subject gets a generated temp file; any IO error is logged and null is
		 * returned.
		 */
		private File writeTextToCache(String orgFileName, byte[] data) {
			File file = null;
			try {
				File cacheDir = getActivity().getCacheDir();

				if (orgFileName != null && orgFileName.length() > 0) {
					// the subject becomes the file name, so it must not leave the cache directory
					file = new File(cacheDir.getPath(), orgFileName.replaceAll("/", "") + ".txt");
				} else {
					file = File.createTempFile("SamsungLink", ".txt", cacheDir);
				}
				// Write data to file
				FileOutputStream os = new FileOutputStream(file);
				try {
					os.write(data);
					os.flush();
				} finally {
					os.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				file = null;
			} catch (IOException e) {
				e.printStackTrace();
				file = null;
			}

			return file;
		}

		/**
		 * If the provider returns no stream, nothing is written and null is returned. Otherwise
		 * the content is copied through a 1024-byte buffer into the cache file, named from
		 * orgFileName or a temp name when that is null or empty. An IOException during the copy
		 * closes all three streams before it is rethrown.
		 */
		private File copyUriToCache(String orgFileName, Uri uri) throws IOException, FileNotFoundException {
			final InputStream inputStream;
			OutputStream out = null;
			OutputStream os = null;

			inputStream = getActivity().getContentResolver().openInputStream(uri);

			File file = null;

			if (inputStream != null) {

				File cacheDir = getActivity().getCacheDir();

				if (orgFileName != null && orgFileName.length() > 0) {
					// the name comes from another app, so it must not leave the cache directory
					file = new File(cacheDir.getPath(), orgFileName.replaceAll("/", ""));
				} else {
					file = File.createTempFile("eas_smime_temp_", "vcf", cacheDir);
				}
				try {
					os = new FileOutputStream(file);
					out = new BufferedOutputStream(os, 1024);

					IOUtils.copy(inputStream, out);
					out.flush();
				} catch (IOException e) {
					IOUtils.closeQuietly(out);
					IOUtils.closeQuietly(os);
					IOUtils.closeQuietly(inputStream);
					throw e;
				}
			}

			// close the stream
			if (out != null) {
				out.flush();
				out.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}
			if (os != null) {
				os.close();
			}
			return file;
		}

		/**
		 * Returns only the DISPLAY_NAME column of the first row; callers use it as a cache file
		 * name.
		 */
		private String getDisplayName(Uri uri) {
			final Cursor cut = getActivity().getContentResolver().query(uri, null, null, null, null);
			try {
				cut.moveToFirst();

				final String fullPath = CursorUtils.getString(cut, MediaStore.Images.Media.DATA);
				final String fileName = CursorUtils.getString(cut, MediaStore.Images.Media.DISPLAY_NAME);
				final String mimeType = CursorUtils.getString(cut, MediaStore.Images.Media.MIME_TYPE);

				return fileName;
			} finally {
				cut.close();
			}
		}
	}

	/**
	 * Changes visibility only when all three views exist: it hides the overlay and toast layout
	 * and shows the spinner. It runs on the caller's thread.
	 */
	private void showProgressBar() {

		View toast_progressbar_layout = findViewById(R.id.toast_progressbar_layout);
		View progressbar = findViewById(R.id.progressbar);
		View toast_top_overlay = findViewById(R.id.toast_top_overlay);
		if ((toast_progressbar_layout != null) && (progressbar != null) && (toast_top_overlay != null)) {
			toast_top_overlay.setVisibility(View.GONE);
			toast_progressbar_layout.setVisibility(View.GONE);
			progressbar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posted through runOnUiThread, so it works from any thread; each view is hidden on its own if
	 * present.
	 */
	private void hideProgressBar() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				View progressbar = findViewById(R.id.progressbar);
				if (progressbar != null) {
					progressbar.setVisibility(View.GONE);
				}
				View toast_progressbar_layout = findViewById(R.id.toast_progressbar_layout);
				if (toast_progressbar_layout != null) {
					toast_progressbar_layout.setVisibility(View.GONE);
				}
				View toast_top_overlay = findViewById(R.id.toast_top_overlay);
				if (toast_top_overlay != null) {
					toast_top_overlay.setVisibility(View.GONE);
				}

			}
		});

	}

	/**
	 * Request code shared by the vault launch in onCreate and the check in onActivityResult.
	 */
	private static final int REQUEST_OPEN_VAULT = 1;

    @Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
		case REQUEST_OPEN_VAULT: {
			if (resultCode == Activity.RESULT_OK) {
				showProgressBar();

				MakeFilePathTaskFragment makeFilePathFragment = new MakeFilePathTaskFragment();
				makeFilePathFragment.setArguments(pendingArgs);
				makeFilePathFragment.start(this, "MakeFilePathTaskFragment");

			} else {
				finish();
			}

			break;
		}
		default:
			break;
		}
	}

}
