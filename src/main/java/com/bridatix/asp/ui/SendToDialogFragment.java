/*
 * Shows a dialog for picking where to send a set of files: a cloud storage account or another
 * device that is present. onCreateDialog restores saved state and builds the two entry lists from
 * DataModel through refreshDeviceList. It then shows either a plain notification with an OK
 * button, when both lists are empty, or a list run by DeviceListAdapter. Background tasks fill in
 * the selection's file count and byte size and each device's capacity, and the adapter is redrawn
 * as each one finishes. A click on a row checks free space against the selection size and reports
 * to a listener fragment found by the tag held in the "sendto_diag_frag_key" argument; that key
 * also picks where the selection comes from. Local broadcast receivers are registered in onStart
 * and removed in onStop, and they rebuild the list or react to sign-in events while the dialog is
 * visible.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloudstorage.CloudStorageFactory;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.filebrowser.SVAFile;
import com.samsung.android.sdk.samsunglink.SlinkDeviceInfoUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.bridatix.asp.sync.CloudStorageSyncManager;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The "sendto_diag_frag_key" argument has two jobs: it picks the selection source in the size
 * lookup ("file", "send_file" or other), and it is the tag used to find the
 * SendToDialogFragListener fragment each time a result is delivered. The listener is looked up
 * again on every event rather than held in a field.
 */
public class SendToDialogFragment extends DialogFragment {
	public static final String logTag = "mfl_" + SendToDialogFragment.class.getSimpleName();
	static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * Callbacks delivered to the fragment whose tag equals the dialog's key. Each one gets that
	 * key back, so one listener can tell several dialogs apart.
	 */
	public interface SendToDialogFragListener {
		/**
		 * isPersonal comes from the flag of the row that was clicked. isSignIn is true only on the
		 * path through onActivityResult, after the vault activity returns RESULT_OK; row clicks
		 * pass false.
		 */
		void onDeviceChosen(String sendtoDiagFragKey, Device selectedDevice, boolean isPersonal, boolean isSignIn);

		void onCancelled(String sendtoDiagFragKey);

		void onNoDevices(String sendtoDiagFragKey);

		/**
		 * Sent when the device's capacity minus its used bytes is not greater than
		 * selectedFileBytes.
		 */
		void onInsufficientSpace(String sendtoDiagFragKey);

	}


	/**
	 * Kept so the adapter's no-devices cell can change the title later. It stays null in the plain
	 * notification case, because that case builds its own local builder.
	 */
	private AlertDialog.Builder dialogBuilder = null;
	/**
	 * Both lists are cleared and rebuilt by refreshDeviceList and buildSpcDeviceEntries. Every
	 * adapter position is derived from their two sizes, so they must only change on the main
	 * thread, followed by a redraw.
	 */
	private final ArrayList<DeviceEntry> webStorageEntries = new ArrayList<DeviceEntry>();
	private final ArrayList<DeviceEntry> deviceEntries = new ArrayList<DeviceEntry>();

    View dialogView = null;
	private View fileInfoView = null;
	/**
	 * An empty string means the size lookup has not finished. It later holds either the formatted
	 * "count, size" summary or the load error text, and it is saved across recreation.
	 */
	String fileInfoText = "";
	/**
	 * Stays -1 until the size lookup succeeds. The click handlers compare it with free space, but
	 * rows only accept clicks once fileSizeResolved is true.
	 */
	long selectedFileBytes = -1;
	/**
	 * Set in getView the first time the file info cell is drawn with finished, non-failed text.
	 * Device rows drawn after that point get click listeners.
	 */
	private boolean fileSizeResolved = false;
	DeviceListAdapter adapter = null;

    /**
     * Id of the storage account being signed in, or -1 for none. It is set by a sign-in click and
     * cleared when that account's row is next drawn signed in with a known capacity. oauthReceiver
     * uses it to ignore other devices.
     */
    int signingInDeviceId = -1;
    /**
     * Passed to StorageTypeHelper.loadStorageImage so that storage icons are shared between rows
     * and redraws.
     */
    private final Map<String, Bitmap> iconCache = new HashMap<String, Bitmap>();
 
    /**
     * True while the list shows only the sub-entries of one SPC device. A click that chooses a
     * device also sets it to true just before dismissing.
     */
    boolean spcListMode = false;
    /**
     * Display name of the SPC device whose sub-entries are shown. buildSpcDeviceEntries matches
     * devices by this name, not by id.
     */
    String displayName = "";
    
    
	/**
	 * The order matters: restore saved state first, then build the lists, then choose between the
	 * empty notification and the list dialog. That choice reads the list sizes right after
	 * refreshDeviceList fills them.
	 */
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			fileInfoText = savedInstanceState.getString("file_info_str_key");
			selectedFileBytes = savedInstanceState.getLong("total_file_byte_size_selected_key");
			fileSizeResolved = savedInstanceState.getBoolean("total_file_size_result_key");                   
            signingInDeviceId = savedInstanceState.getInt("stor_signing_in_key");
            spcListMode = savedInstanceState.getBoolean("is_spclist_key");
            displayName = savedInstanceState.getString("display_name");
	
            // The worker thread only hops back to the main thread. Because onCreateDialog itself
            // runs on the main thread, the posted buildSpcDeviceEntries can only run after this
            // method returns. It therefore replaces the full list that refreshDeviceList builds
            // below with the restored SPC sub-list.
            if (spcListMode) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {	
									buildSpcDeviceEntries();
							}
						});
					}
				});
				thread.start();
            }
            
        }
		refreshDeviceList();

		final AlertDialog result;
		// With nothing to offer, a plain alert is built instead. No list, no adapter and no size
		// lookup are created, so dialogView stays null. authFailureReceiver checks dialogView for
		// null for this reason.
		if (webStorageEntries.size() == 0 && deviceEntries.size() == 0) {
			DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// If no fragment carries the key as its tag, OK only dismisses and no
							// callback is made.
							String sendtoDiagFragKey = getArguments().getString("sendto_diag_frag_key");
							SendToDialogFragListener listener = (SendToDialogFragListener) getFragmentManager().findFragmentByTag(sendtoDiagFragKey);
							if (listener != null) {
								listener.onNoDevices(sendtoDiagFragKey);
							}
							dialog.dismiss();
							break;
						default:
							break;
					}
				}
			};


			String message = getResources().getString(R.string.no_sendto_devices);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.common_popup_notification));
			builder.setMessage(message).setPositiveButton(getString(R.string.common_popup_confirm), onclick);
			result = builder.create();

		} else {
			
		 	// The loading_layout overlay starts hidden. It is shown during an OAuth sign-in, and
		 	// while it is visible the device rows drawn in that time get no click listener.
		 	dialogView = View.inflate(getActivity(), R.layout.dialog_frag_list, null);
		 	//Set loading_layout not visible
		 	dialogView.findViewById(R.id.loading_layout).setVisibility(View.GONE);

			// The file info cell shows a spinner until the selection size
			// has been computed in the background here.
			adapter = new DeviceListAdapter();
			ListView list = (ListView) dialogView.findViewById(R.id.list_id);
			list.setAdapter(adapter);

			// args is captured as final so the background task can read the share intent extras
			// off the main thread.
			final Bundle args = getArguments();
			final String sendtoDiagFragKey = getArguments().getString("sendto_diag_frag_key");

			// Yields {fileCount, totalBytes}, or null when the selection can't be read. The list
			// is usable only after this finishes and the file info cell redraws.
			AsyncTask<Void, Void, long[]> lookupFileInfoOperation = new AsyncTask<Void, Void, long[]>() {

				@Override
				protected long[] doInBackground(Void... voids) {
					return computeSelectionSizes();
				}

				@Override
				protected void onPostExecute(long[] result) {
					// A null activity means the fragment was detached while the task ran, so
					// nothing is touched.
					if (getActivity() == null) {
						// do nothing, fragment has exited
					} else if (result == null || result[0] <= 0) {
						if (getActivity() != null && !loadFilesFailed) {
							loadFilesFailed = true;
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(R.string.sendto_load_files_dialog_error).
									setTitle(getResources().getString(R.string.common_popup_notification)).
									setPositiveButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
							ServiceLocator.get(ASPApplication.class).showDialog(builder.create(), new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									loadFilesFailed = false;

								}
							});
						}
					} else {
						// Stores the byte total for the free-space checks and redraws. The redraw
						// lets the file info cell set fileSizeResolved, which then enables clicks
						// on device rows.
						long numFiles = result[0];
						long totalSize = result[1];
						selectedFileBytes = totalSize;
						fileInfoText = String.format(getResources().getString(R.string.sendto_file_info), numFiles, UiUtils.formatShortFileSize(getActivity(), totalSize));
						adapter.notifyDataSetChanged();
					}
				}

				// Picks a source by key. "file" reads the selected indexes of DataModel's send-to
				// file browser. "send_file" reads the Uri or Uris of a share intent. Any exception
				// or missing row ends the lookup with null instead of a partial count.
				private long[] computeSelectionSizes() {
					long totalSize = 0;
					long numFiles = 0;
					long[] result = null;

					if (sendtoDiagFragKey.equals("file")) {
						DataModel dataModel = ServiceLocator.get(DataModel.class);
						ASPFileBrowser<ASPFile> fileBrowser = dataModel.getSendToFileBrowser();
						Iterator<Integer> iter = fileBrowser.getSelectedFileIndexes();
						// Each selected index counts as one file, even when getFile returns null;
						// such a file adds no bytes. An interrupt or IO error while reading a file
						// drops the whole result.
						while (iter.hasNext()) {
							Integer index = iter.next();
							numFiles++;

							try {
								ASPFile file = fileBrowser.getFile(index);
								if (file != null) {
									totalSize += file.length();
								}

							} catch (InterruptedException e) {
								return result;
							} catch (IOException e) {
								return result;
							}
						}
					} else if (sendtoDiagFragKey.equals("send_file")) {

						// "sva_action" holds the share intent's action. Only ACTION_SEND and
						// ACTION_SEND_MULTIPLE are handled; any other action leaves both counts at
						// zero, and the caller treats that as a failure.
						String sva_action = args.getString("sva_action");
						String logString = "Action : " + sva_action;

						ArrayList<SVAFile> inputSVAFiles = new ArrayList<SVAFile>();
						if (Intent.ACTION_SEND.equals(sva_action)) {

							Uri sva_parcel = (Uri) args.getParcelable("sva_parcel");

							logString = "Parcel : " + sva_parcel;
							logString = "getScheme : " + sva_parcel.getScheme();
							logString = "getPath : " + sva_parcel.getPath();

							// A file-scheme Uri is counted from its path, but its size is not
							// read, so it adds no bytes to totalSize.
							if ("file".equals(sva_parcel.getScheme())) {
								File file = new File(sva_parcel.getPath());

								inputSVAFiles.add(new SVAFile(file));
								numFiles++;
							} else {
								ContentResolver cr = getActivity().getContentResolver();
								Cursor metaCursor = cr.query(sva_parcel, null, null, null, null);
								// An item the provider can't find or gives no path for can't be
								// sent; the selection is then reported unreadable.
								if (metaCursor == null || !metaCursor.moveToFirst()) {
									return result;
								}

								// The MediaStore SIZE and DATA columns of the first row give the
								// byte size and the file path.
								totalSize = CursorUtils.getLong(metaCursor, MediaStore.MediaColumns.SIZE);
								String data = CursorUtils.getString(metaCursor, MediaStore.MediaColumns.DATA);
								if (data == null) {
									return result;
								}
								numFiles++;
								SVAFile inputFile = new SVAFile(new File(data));
								inputSVAFiles.add(inputFile);
							}
						} else if (Intent.ACTION_SEND_MULTIPLE.equals(sva_action)) {
							// The count is the list length, set up front. Sizes are summed only
							// for content Uris. For example, two content Uris of 3 MB and 5 MB
							// give {2, 8 MB}.
							ArrayList<Uri> sva_parcelList = args.getParcelableArrayList("sva_parcel_list");
							logString = "Parcel size : " + sva_parcelList.size();
							numFiles = sva_parcelList.size();

							for (Uri sva_parcel : sva_parcelList) {

								logString = "getScheme : " + sva_parcel.getScheme();
								logString = "getPath : " + sva_parcel.getPath();

								if ("file".equals(sva_parcel.getScheme())) {
									File file = new File(sva_parcel.getPath());
									inputSVAFiles.add(new SVAFile(file));
								} else {
									ContentResolver cr = getActivity().getContentResolver();
									Cursor metaCursor = cr.query(sva_parcel, null, null, null, null);
									// One Uri that can't be resolved fails the whole multi-file
									// selection.
									if (metaCursor == null || !metaCursor.moveToFirst()) {
										return result;
									}

									totalSize += CursorUtils.getLong(metaCursor, MediaStore.MediaColumns.SIZE);
									String data = CursorUtils.getString(metaCursor, MediaStore.MediaColumns.DATA);
									if (data == null) {
										return result;
									}

									SVAFile inputFile = new SVAFile(new File(data));
									inputSVAFiles.add(inputFile);
								}
							}

						}
					} else {
						ContentBrowser browser = null;
						if (browser == null) {
							return result;
						}
						numFiles = browser.getSelectedCount();

						Integer index = browser.getFirstSelected();
						Cursor cursor = browser.getCursor();
						if (cursor == null) {
							return result;
						}

						while (index != null) {
							if (!cursor.moveToPosition(index)) {
								return result;
							}
							totalSize += CursorUtils.getLong(cursor, MediaStore.MediaColumns.SIZE);
							index = browser.getNextSelected(index);
						}

					}

					// Reached only when every item was read, for example {3, 12000000} for three
					// files totalling 12 MB.
					result = new long[]{numFiles, totalSize};
					return result;
				}

			};
			// Runs on the thread pool executor, so it is not queued behind the per-device capacity
			// tasks started by refreshDeviceList.
			lookupFileInfoOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

			// The builder is kept in a field so later redraws can retitle it. The list dialog is
			// created from the view that holds the adapter.
			dialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			dialogBuilder.setView(dialogView);
			
			if (webStorageEntries.size() == 0 && deviceEntries.size() == 0) {
				dialogBuilder.setTitle(R.string.common_popup_notification);
			} else {
				dialogBuilder.setTitle(R.string.share_select_device);
			}
			result = dialogBuilder.create();

	
		}

        return result;
    }
	
    /**
     * Each receiver registered here is removed in onStop. The receivers therefore act only while
     * the dialog is started, and they can't call getActivity after detach through these
     * registrations.
     */
    public void onStart() {
		super.onStart();

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceListReceiver, new IntentFilter("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE"));

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceStateReceiver, new IntentFilter("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE"));

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(authFailureReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE"));

	}

	/**
	 * Replaces both lists with exactly three rows for each present SPC device whose display name
	 * equals displayName: shared, personal and encrypted, in that order. Web storage is cleared,
	 * so the positions become 0 for file info, 1 for the device label and 2 to 4 for the rows. For
	 * example, one match gives a count of 5.
	 */
	final void buildSpcDeviceEntries() {
		DataModel dataModel = ServiceLocator.get(DataModel.class);
		Set<Device> allDevices = (Set) dataModel.getDevices();

		deviceEntries.clear();
		webStorageEntries.clear();
		if (allDevices != null) {
			for (Device device : allDevices) {
				
				if (device.isPresence() == true) {
					if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
						if (displayName.equals(device.getDisplayName())) {
							DeviceEntry spcEntry = new DeviceEntry();
							spcEntry.device = device;
							spcEntry.encrypted = false;
							spcEntry.personal = false;
							deviceEntries.add(spcEntry);
							
							spcEntry = new DeviceEntry();
							spcEntry.device = device;
							spcEntry.encrypted = false;
							spcEntry.personal = true;
							deviceEntries.add(spcEntry);
							
							spcEntry = new DeviceEntry();
							spcEntry.device = device;
							spcEntry.encrypted = true;
							spcEntry.personal = false;
							deviceEntries.add(spcEntry);
						}
					}
				}
			}
			// The redraw runs only when DataModel returned a device set.
			refreshAdapter();
		}
	}

    /**
     * Rebuilds the full list from DataModel. Every web-storage account is included, signed in or
     * not. Other devices must be present, must not be the local device, and must be of a listed
     * physical type. Each non-storage row without a known capacity starts its own device-info
     * task.
     */
    private void refreshDeviceList() {
		if (dialogBuilder != null) {
			dialogBuilder.setTitle(R.string.share_select_device);
		}
        if (adapter != null) {
            adapter.notifyDataSetInvalidated();
        }
		DataModel dataModel = ServiceLocator.get(DataModel.class);
		Set<Device> allDevices = (Set) dataModel.getDevices();

		deviceEntries.clear();
		webStorageEntries.clear();

		if (allDevices != null) {
			String sendtoDiagFragKey = getArguments().getString("sendto_diag_frag_key");

			// For the "file" key, BLURAY devices are left out of the list; for every other key
			// they are offered.
			boolean camRollSelected = false;

			if (sendtoDiagFragKey.equals("file")) {
				camRollSelected = true;
			} 

			for (Device device : allDevices) {
				// Web-storage accounts are not filtered by presence. Accounts that are not signed
				// in are drawn as sign-in rows instead of targets.
				if (device.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
					DeviceEntry entry = new DeviceEntry();
					entry.device = device;
					entry.encrypted = false;
					webStorageEntries.add(entry);
				} else {
					// don't show our own device
					if (device.isPresence() == true && dataModel.getLocalDevice().getId() != device.getId()) 
						{
						if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.PC || device.getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE 
								|| device.getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_TAB || device.getDevicePhysicalType() == SlinkDevicePhysicalType.CAMERA
								|| device.getDevicePhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS
								|| device.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC
								|| ((device.getDevicePhysicalType() == SlinkDevicePhysicalType.BLURAY) && (camRollSelected == false))) {
							DeviceEntry entry = new DeviceEntry();
							entry.device = device;
							entry.encrypted = false;
							deviceEntries.add(entry);
							if (entry.device.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
								DeviceEntry spcEntry = new DeviceEntry();
								spcEntry.device = device;
								spcEntry.encrypted = true;
							}
						} 
					}
				}
			}

			if (webStorageEntries.size() > 0) {
				// Both lists sort by display name with String.compareTo, which is case-sensitive.
				// For example, "Zed" sorts before "alpha".
				Collections.sort(webStorageEntries, new Comparator() {
					public int compare(Object o1, Object o2) {
						DeviceEntry first = (DeviceEntry) o1;
						DeviceEntry second = (DeviceEntry) o2;
						return first.device.getDisplayName().compareTo(second.device.getDisplayName());
					}
				});
			}
			if (deviceEntries.size() > 0) {
				Collections.sort(deviceEntries, new Comparator() {
					public int compare(Object o1, Object o2) {
						DeviceEntry first = (DeviceEntry) o1;
						DeviceEntry second = (DeviceEntry) o2;
						return first.device.getDisplayName().compareTo(second.device.getDisplayName());
					}
				});
			}
			// Capacity of zero or below means unknown. It is fetched again on every refresh until
			// a task stores a positive value, and web-storage rows are never fetched here. PC
			// devices use a separate parser because their reply lists several drives.
			for (DeviceEntry entry : deviceEntries) {
				if (entry.device.getCapacityInBytes() <= 0) {

					if (entry.device.getDevicePhysicalType() != SlinkDevicePhysicalType.PC){
					final Device device = entry.device;
					AsyncTask<Void, Void, JSONObject> getDeviceInfoTask = new AsyncTask<Void, Void, JSONObject>() {

                        @Override
						protected JSONObject doInBackground(Void... voids) {

                            return fetchDeviceInfo();
						}

						@Override
						protected void onPostExecute(JSONObject result) {
							boolean deviceInfoRetrievalFailed = false;
							if (result != null) {
								if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.BLURAY) {
									JSONObject bdInfo = result.optJSONObject("bd");

									JSONObject totalMemory = bdInfo != null ? bdInfo.optJSONObject("totalMemory") : null;

									if (totalMemory != null) {
										device.setCapacityInBytes(totalMemory.optLong("total"));
										device.setUsedCapacityInBytes(totalMemory.optLong("used"));
									} else {
										deviceInfoRetrievalFailed = true;
									}
								} else if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
									String deviceType;
									String logString;
									deviceType = ServiceLocator.get(DataModel.class).getDeviceTypeForDeviceInfo(device.getDevicePhysicalType());
									logString = "deviceType : " + deviceType;
									JSONObject spcInfo = result.optJSONObject(deviceType);
									JSONObject totalMemory = spcInfo != null ? spcInfo.optJSONObject("totalMemory") : null;
									// SPC replies may carry "internalMemory" instead of
									// "totalMemory"; the second is read only when the first is
									// absent.
									if (totalMemory == null && spcInfo != null) {
										totalMemory = spcInfo.optJSONObject("internalMemory");
									}
									if (totalMemory != null) {
										device.setCapacityInBytes(totalMemory.optLong("total"));
										device.setUsedCapacityInBytes(totalMemory.optLong("used"));
									}
									deviceInfoRetrievalFailed = true;
								}

								else {
									JSONObject phoneInfo = result.optJSONObject("phone");

									JSONObject totalMemory = phoneInfo != null ? phoneInfo.optJSONObject("totalMemory") : null;

									if (totalMemory != null) {
										device.setCapacityInBytes(totalMemory.optLong("total"));
										device.setUsedCapacityInBytes(totalMemory.optLong("used"));
									} else {
										deviceInfoRetrievalFailed = true;
									}
								}
							} else {
								deviceInfoRetrievalFailed = true;
							}
							if (deviceInfoRetrievalFailed) {
								// capacity is requested again on the next list refresh
							}
							// The redraw happens whatever the outcome, so a row changes from a
							// spinner to "used/total" as soon as its capacity is stored.
							refreshAdapter();
						}

						// Runs on a worker thread. Any exception, including a reply that is not
						// JSON, becomes null, and onPostExecute treats null as a failed lookup.
						private JSONObject fetchDeviceInfo() {

                            JSONObject result = null;
							try {

                                result = new JSONObject(SlinkDeviceInfoUtils.getInstance(getActivity()).getDeviceInfo(device.getId()));
                            } catch (Exception e) {
                                result = null;
                            }
                            return result;
                        }

                    };
                    getDeviceInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				}
					else{
						// if physical type is PC
							final Device device = entry.device;
							AsyncTask<Void, Void, JSONObject> getDeviceInfoTask = new AsyncTask<Void, Void, JSONObject>() {

                                @Override
								protected JSONObject doInBackground(Void... voids) {

                                    return fetchPcDeviceInfo();
								}

								@Override
								protected void onPostExecute(JSONObject result) {
								JSONArray driveName;
								
								if (result != null) {
									try {
										if (result.optJSONObject("pc")!=null && result.optJSONObject("pc").getJSONArray("driveName")!=null ) {
											driveName = result.optJSONObject("pc").getJSONArray("driveName");
                                            int jsonArrayLength = driveName.length();
                                            Long totalMemory = 0L;
                                            Long usedMemory = 0L;
                                            for (int i = 0; i < jsonArrayLength; i++) {
                                                JSONObject drive = (JSONObject) driveName.get(
                                                        i);
												String name = drive.optString("name");
											    if (name != null) {
												    totalMemory +=  result.optJSONObject("pc").optJSONObject(name).optLong("total");
												    usedMemory  +=  result.optJSONObject("pc").optJSONObject(name).optLong("used");
													device.setCapacityInBytes(totalMemory);
											    	device.setUsedCapacityInBytes(usedMemory);
											   }
											}
										}
									} catch (JSONException e) {
                                        // the PC reply has no driveName array
                                    }
								}
								refreshAdapter();
							}

							// Same request as the non-PC task; any exception becomes null, and
							// then only the redraw runs.
							private JSONObject fetchPcDeviceInfo() {

                                JSONObject result = null;
								try {

                                    result = new JSONObject(SlinkDeviceInfoUtils.getInstance(getActivity()).getDeviceInfo(device.getId()));
                                } catch (Exception e) {
                                    result = null;
								}

								return result;
							}

						};
						getDeviceInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
					}
				}
			}
		}
	}

    /**
     * The adapter is null when the plain notification was shown, or before the list dialog is
     * built. In that case the callers' list changes are not drawn.
     */
    final void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
	
    /**
     * Undoes onStart and also turns off the OAuth launch hook set by a sign-in click.
     * sendInProgress is reset so that the dialog, once shown again, accepts a click after a send
     * was started.
     */
    @Override
    public void onStop() {
        super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceListReceiver);

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceStateReceiver);

		CloudStorageSyncManager.disableOAuthLaunch(getActivity(), oauthReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(authFailureReceiver);

		sendInProgress = false;
    }
 
    /**
     * DataModel calls this.
     */
    private final BroadcastReceiver deviceListReceiver = new BroadcastReceiver() {
        // Rebuilds both lists and restarts capacity lookups for rows that still have none.
        public final void onReceive(Context context, Intent intent) {
			refreshDeviceList();
        }
    };

    private final BroadcastReceiver deviceStateReceiver = new BroadcastReceiver() {
        // Only web-storage accounts, or ids DataModel no longer knows, trigger a rebuild; state
        // changes of other devices are ignored. The OAuth sign-in click sends this same broadcast
        // for its own account, so it refreshes the list itself.
        public final void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			int deviceId = extras.getInt("DEVICE_ID_EXTRA_KEY");
			
            Device device = (Device) ServiceLocator.get(DataModel.class).getDeviceById(deviceId); 
            if (device == null || device.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
                refreshDeviceList();
            }
        }
    };
    
    /**
     * Each key here is read back in onCreateDialog. The lists and capacities are not saved; they
     * are rebuilt from DataModel, and SPC mode is rebuilt from displayName.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("file_info_str_key", fileInfoText);
        outState.putLong("total_file_byte_size_selected_key", selectedFileBytes);
        outState.putBoolean("total_file_size_result_key", fileSizeResolved);      
        outState.putInt("stor_signing_in_key", signingInDeviceId);
        outState.putBoolean("is_spclist_key", spcListMode);
        outState.putString("display_name", displayName);
    }
    
	/**
	 * Cancellation delivered to the caller.
	 * 
	 * @param dialog
	 */
	public void onCancel(DialogInterface dialog) {
		// When the SPC sub-list is cancelled, a new SendToDialogFragment is shown under the tag
		// "dialog", with only the key argument, so the user goes back to the full list. This
		// happens only when a listener was found.
		super.onCancel(dialog);
		String sendtoDiagFragKey = getArguments().getString("sendto_diag_frag_key");
		SendToDialogFragListener listener = (SendToDialogFragListener) getFragmentManager().findFragmentByTag(sendtoDiagFragKey);
		if (listener != null) {
			listener.onCancelled(sendtoDiagFragKey);
			if (spcListMode) {
                DialogFragment newFragment = new SendToDialogFragment();
                Bundle args = new Bundle();
    			args.putString("sendto_diag_frag_key", sendtoDiagFragKey);
                newFragment.setArguments(args);
                newFragment.show(this.getActivity().getFragmentManager(), "dialog");                                	
			}
		}
	}

	/*
	* Receives the result of the vault loading activity.
	*/
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the vault activity started by a click on an encrypted SPC row. The
		// storage sign-in uses code 13, but it is started on the host activity, so its result does
		// not come here.
		switch (requestCode) {
            case 1: {
				if (resultCode == Activity.RESULT_OK) {
					String sendtoDiagFragKey = getArguments().getString("sendto_diag_frag_key");
					SendToDialogFragListener listener = (SendToDialogFragListener) getFragmentManager().findFragmentByTag(sendtoDiagFragKey);
					DataModel dataModel = ServiceLocator.get(DataModel.class);
					// The device comes from the result's DEVICE_ID_EXTRA_KEY, with 0 as the
					// default. It is reported with isPersonal false and isSignIn true, and then
					// the dialog closes.
					Device device = (Device) dataModel.getDeviceById(data.getIntExtra("DEVICE_ID_EXTRA_KEY", 0));
                    listener.onDeviceChosen(sendtoDiagFragKey, device, false, true);
					dismiss();
				}

            }
			break;
			default:
				break;
        }
	}    
	
    /**
     * Row layout: 0 is file info. With W storage accounts, 1 is the cloud label, 2 to W+1 are
     * accounts, W+2 is the device label, and the devices follow. For example, W=2 and 3 devices
     * give 8 rows: 0 info, 1 label, 2–3 storage, 4 label, 5–7 devices.
     */
    final class DeviceListAdapter extends BaseAdapter {

		/**
		 * Returns 1 when both lists are empty or there is no local device; row 0 is then the
		 * no-devices cell or only the file info. Storage without devices gives W+2 rows with no
		 * device label, and devices alone give D+2.
		 */
		public final int getCount() {
			Device device = (Device) ServiceLocator.get(DataModel.class).getLocalDevice();
			if (webStorageEntries.size() == 0 && deviceEntries.size() == 0) {
				return 1;
			} else {

                if (device != null) {
                    if (webStorageEntries.size() > 0) {
                        if (deviceEntries.size() > 0) {
                            // file info cell plus the storage and device labels
							int count = webStorageEntries.size()
									+ deviceEntries.size() + 3;
							return count;
                        } else {
                            int count = webStorageEntries.size() + 2;
							return count;
                        }
                    } else {
                        if (deviceEntries.size() > 0) {
                            int count = deviceEntries.size() + 2;
							return count;
                        } else {
                            return 1;
                        }
                    }
                } else {
                    return 1;
                }
			}
		}

		public final Object getItem(int position) {
			return null;
		}

		/**
		 * List selection is off for every row. Clicks reach only the listeners that getView sets
		 * on each row's inner layouts.
		 */
		public final boolean isEnabled(int position) {
			return false;
		}

		public final long getItemId(int position) {
			return 0;
		}

		private enum PositionType {
			NO_DEVICES_CELL, FILE_INFO_CELL, REGISTERED_STORAGE_LABEL, STORAGE_DEVICE, REGISTERED_DEVICE_LABEL, REGULAR_DEVICE, TURN_ON_WIFI_MSG
		};

		/**
		 * Groups the cell kinds by the layout they inflate: file info, labels, device or storage
		 * rows, the wifi message, and the no-devices cell.
		 */
		public final int getItemViewType(int position) {
			PositionType type = convertPositionToType(position);
			if (type == PositionType.FILE_INFO_CELL) {
				return 0;
			} else if (type == PositionType.REGISTERED_DEVICE_LABEL || type == PositionType.REGISTERED_STORAGE_LABEL) {
				return 1;
			} else if (type == PositionType.REGULAR_DEVICE || type == PositionType.STORAGE_DEVICE) {
				return 2;
			} else if (type == PositionType.TURN_ON_WIFI_MSG) {
				return 3;
			} else {
				return 4;
			}
		}

		/**
		 * For example, with 2 storage accounts: position 1 gives the storage label, 2–3 give
		 * STORAGE_DEVICE, 4 gives the device label, and 5 onwards gives REGULAR_DEVICE. Without
		 * storage, every position from 2 on is REGULAR_DEVICE.
		 */
		private PositionType convertPositionToType(int position) {
			boolean webStorageExisted = webStorageEntries.size() > 0;

			int webStorageIndex = 0;
			if (webStorageExisted) {
				webStorageIndex = webStorageEntries.size();
			}

			if (position == 0 && webStorageEntries.size() == 0
					&& deviceEntries.size() == 0) {
				return PositionType.NO_DEVICES_CELL;
			} else if (position == 0) {
				return PositionType.FILE_INFO_CELL;
			} else if (position == 1) {
				if (webStorageExisted) {
					return PositionType.REGISTERED_STORAGE_LABEL;
				} else {
					return PositionType.REGISTERED_DEVICE_LABEL;
				}
			} else {
				if (webStorageExisted) {
					if (position <= (webStorageIndex + 1))
						return PositionType.STORAGE_DEVICE;
					else if (position == (webStorageIndex + 2)) {
						// When shifting by two we have passed the webstorage
						// entries and the following list positions should
						// contain REGISTERED_DEVICE_LABELS and REGULAR_DEVICE
						// entries
						return PositionType.REGISTERED_DEVICE_LABEL;
					} else {
						return PositionType.REGULAR_DEVICE;
					}
				} else {
					return PositionType.REGULAR_DEVICE;
				}
			}
		}

		public final View getView(int position, View view, ViewGroup container) {
			if (getActivity() == null) {
				// fragment is gone

			} else {
				boolean webStorageExisted = webStorageEntries.size() > 0;
								
				PositionType type = convertPositionToType(position);

				// Drawn only when both lists are empty at redraw time, for example after a refresh
				// removes every device while the list is open. OK reports onNoDevices and then
				// dismisses.
				if (type == PositionType.NO_DEVICES_CELL) {
					view = View.inflate(getActivity(), R.layout.sendto_no_devices_in_list, null);

					dialogBuilder.setTitle(R.string.common_popup_notification);

					Button okButton = (Button) view.findViewById(R.id.no_device_popup_ok_button_id);
					okButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							String sendtoDiagFragKey = getArguments().getString("sendto_diag_frag_key");
							SendToDialogFragListener listener = (SendToDialogFragListener) getFragmentManager().findFragmentByTag(sendtoDiagFragKey);
							if (listener != null) {
								listener.onNoDevices(sendtoDiagFragKey);
							}
							SendToDialogFragment.this.dismiss();
						}
					});


				} else if (type == PositionType.FILE_INFO_CELL) {

					// Generate file info cell
					FileInfoHolder tag;
					if (view != null && view instanceof FileInfoHolder) {
						tag = (FileInfoHolder) view.getTag();
					} else {
						view = View.inflate(getActivity(), R.layout.sendto_selected_files_item, null);
						tag = new FileInfoHolder();
						tag.fileInfoText = (TextView) view.findViewById(R.id.selected_files_text);
						view.setTag(tag);
					}

					// A reference is kept to the last view drawn as the file info cell.
					fileInfoView = view;
					
                    // There are three states. Loading shows the spinner. Failure shows the error
                    // text, which then fills fileInfoText. Finished shows the summary and sets
                    // fileSizeResolved, which enables clicks on device rows drawn after it.
                    if (fileInfoText.isEmpty() && !loadFilesFailed) {
                    	// still loading: show the progress spinner and hide the text
                    	fileInfoView.findViewById(R.id.file_info_parent_linear_layout).setVisibility(View.VISIBLE);
                    	fileInfoView.findViewById(R.id.selected_files_text).setVisibility(View.GONE);
                    } else if (loadFilesFailed) {
                    	// here we show the error text and hide the progress spinner
						fileInfoView.findViewById(R.id.file_info_parent_linear_layout).setVisibility(View.GONE);
						fileInfoView.findViewById(R.id.selected_files_text).setVisibility(View.VISIBLE);
						fileInfoText = getResources().getString(R.string.sendto_load_files_dialog_error);
						
                    } else {
                    	fileSizeResolved = true;
                    	fileInfoView.findViewById(R.id.file_info_parent_linear_layout).setVisibility(View.GONE);
                    	fileInfoView.findViewById(R.id.selected_files_text).setVisibility(View.VISIBLE);
                    }
                    
                    tag.fileInfoText.setText(fileInfoText);

				} else if (type == PositionType.REGISTERED_STORAGE_LABEL || type == PositionType.REGISTERED_DEVICE_LABEL) {

					LabelHolder tag;
					if (view != null && view instanceof LabelHolder) {
						tag = (LabelHolder) view.getTag();
					} else {
						view = View.inflate(getActivity(), R.layout.sendto_simple_label, null);
						tag = new LabelHolder();
						tag.labelText = (TextView) view.findViewById(R.id.simple_label_id);
						view.setTag(tag);
					}

					if (type == PositionType.REGISTERED_DEVICE_LABEL) {
						tag.labelText.setText(getResources().getString(R.string.common_mydevice));
					} else {
						tag.labelText.setText(getResources().getString(R.string.common_mycloud));						
					}
				} else if (type == PositionType.STORAGE_DEVICE || type == PositionType.REGULAR_DEVICE) {
					// Device rows are inflated fresh on every call and never reuse the
					// convertView, so their listeners and tags always match the current entry.
					view = View.inflate(getActivity(), R.layout.sendto_device_item, null);
					DeviceHolder tag = new DeviceHolder();
					tag.nameAndCapLayout = (LinearLayout) view.findViewById(R.id.storage_name_and_cap_linear_layout_id);
					tag.signinLayout = (LinearLayout) view.findViewById(R.id.sendto_storage_signin_linear_layout_id);
					tag.iconView = (ImageView) view.findViewById(R.id.icon_img_id);
					tag.nameText = (TextView) view.findViewById(R.id.device_name_id);
					tag.capacityText = (TextView) view.findViewById(R.id.device_total_capacity_id);
					tag.loadingBar = (ProgressBar) view.findViewById(R.id.file_size_loading);
					view.setTag(tag);

					final Device device;
					boolean encrypted = false;
					boolean personal = false;

					tag.nameAndCapLayout.setVisibility(View.VISIBLE);
					tag.signinLayout.setVisibility(View.GONE);
					if ((type == PositionType.STORAGE_DEVICE)) {
						// if the position corresponds to a webStorage account,
						// we should represent this properly
						final CloudServiceManager storageInfoRegistry = ServiceLocator.get(CloudServiceManager.class);
						StorageTypeHelper helper;
						// Storage rows start at position 2. For example, position 3 maps to
						// webStorageEntries[1].
						device = webStorageEntries.get(position - 2).device;
						SignInInfo storageInfo = storageInfoRegistry.getSignInInfo(device.getWebStorageType());

						// load large icon
						helper = new StorageTypeHelper();
						helper.loadStorageImage(StorageTypeHelper.ImgType.ICON_LARGE, storageInfo.getStorageType(), tag.iconView, iconCache);

						boolean signedIn = device.isWebStorageSignedIn();
						if (signedIn) {
							tag.nameText.setText(device.getDisplayName());

							// device has the capacity info
							if (device.getCapacityInBytes() > 0) {
								tag.capacityText.setVisibility(View.VISIBLE);
								tag.loadingBar.setVisibility(View.GONE);
								tag.capacityText.setText(String.format("%s/%s", UiUtils.formatShortFileSize(getActivity(), device.getUsedCapacityInBytes()), UiUtils.formatShortFileSize(getActivity(), device.getCapacityInBytes())));
							} else {
								tag.capacityText.setVisibility(View.GONE);
								tag.loadingBar.setVisibility(View.VISIBLE);

							}
							// If directly clicking on online storages, directly
							// send out.
							LinearLayout contentPadLayout = (LinearLayout) view.findViewById(R.id.sendto_content_linear_layout_id);
							// A click is accepted only when the selection size is known and the
							// account's capacity is positive. A row drawn before both were true
							// stays unclickable until it is drawn again.
							if (fileSizeResolved && device.getCapacityInBytes() > 0) {  //Do not allow to select device while loading 
								contentPadLayout.setTag(device);
								contentPadLayout.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										Device dev = (Device) v.getTag();
										//disable second click for send to menu
										if (!sendInProgress) {
                                            boolean isPersonal = false;
                                            boolean isEncrypted = false;
                                            sendInProgress = true;
                                            String sendtoDiagFragKey = getArguments().getString("sendto_diag_frag_key");
                                            SendToDialogFragListener listener = (SendToDialogFragListener) getFragmentManager().findFragmentByTag(sendtoDiagFragKey);
                                            if (listener != null) {
												// Free space must be strictly greater than the
												// selection. For example, capacity 10 GB with 9 GB
												// used leaves 1 GB, so a 1 GB selection gets
												// onInsufficientSpace.
												if ((dev.getCapacityInBytes() - dev.getUsedCapacityInBytes()) > selectedFileBytes) {
													if (dev.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC && isEncrypted == true) {

                                                        Intent intent = new Intent(getActivity(), HomeSyncVaultLoadingActivity.class);
                                                        intent.putExtra("DEVICE_ID_EXTRA_KEY", dev.getId());
                                                        startActivityForResult(intent, 1);
                                                        sendInProgress = false;
                                                        return;
                                                    } else if (dev.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC && isEncrypted == false && spcListMode == false){
                                                        spcListMode = true;
                                                        displayName = dev.getDisplayName();
                                                        buildSpcDeviceEntries();
                                                        sendInProgress = false;
                                                        return;
                                                    }
                                                    // hand the chosen device to the calling fragment
                                                    listener.onDeviceChosen(sendtoDiagFragKey, dev, isPersonal, false);
                                                } else {
                                                    //send out an error
                                                    listener.onInsufficientSpace(sendtoDiagFragKey);
                                                }
                                                spcListMode = true;
                                                SendToDialogFragment.this.dismiss();
                                            } else {
												sendInProgress = false;
                                            }
                                        }
									}
								});
								// Reaching this point means the account being signed in is now
								// signed in with a known capacity. The pending id is cleared and
								// the overlay hidden.
								if (signingInDeviceId == device.getId()) {
									signingInDeviceId = -1;
									dialogView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
								}
							}
						} else {
							// An account that is not signed in shows "0/0" plus a sign-in control.
							// The tag carries its SignInInfo so the click can build a
							// CloudStorageSync for it.
							LinearLayout signInLayout = (LinearLayout) view.findViewById(R.id.sendto_storage_signin_linear_layout_id);
							// load right arrow and text label
							getResources();
							UiUtils.setupFragmentButtonBackgroundSelector(signInLayout, signInLayout.getResources());
							signInLayout.setTag(ServiceLocator.get(CloudServiceManager.class).getSignInInfo(device.getWebStorageType()));
							signInLayout.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									SignInInfo storageInfo = (SignInInfo) v.getTag();
									if (storageInfo != null) {
                                        final CloudStorageSync cloudStorageSync = CloudStorageFactory.createCloudStorageSync(
                                                storageInfo,
                                                (ASPApplication) ServiceLocator
                                                        .get(ASPApplication.class));
										if (cloudStorageSync != null) {
                                            final CloudStorageSync.AuthType authType = cloudStorageSync
                                                    .getAuthType();
                                            // User and password sign-in opens
                                            // StorageServiceSignInActivity for that storage type.
                                            // OAuth 1.0 and 2.0 sign-in turns on oauthReceiver,
                                            // marks the device as needing re-auth, asks for a
                                            // cloud sign-in by local broadcast, and shows the
                                            // overlay until oauthReceiver or authFailureReceiver
                                            // hides it.
                                            if (authType == CloudStorageSync.AuthType.USER_PASSWORD) {
												signingInDeviceId = device.getId();
												Intent homesyncAuth = new Intent(getActivity(), StorageServiceSignInActivity.class);
												homesyncAuth.putExtra("target_sign_in_key", storageInfo.getStorageType());
												getActivity().startActivityForResult(homesyncAuth, 13);
                                            } else {
                                                if (authType == CloudStorageSync.AuthType.OAUTH10
                                                        || authType == CloudStorageSync.AuthType.OAUTH20) {
                                                    CloudStorageSyncManager.enableOAuthLaunch(getActivity(), oauthReceiver);
													signingInDeviceId = device.getId();
													DataModel dataModel = ServiceLocator.get(DataModel.class);
													dataModel.updateDevice(device);
													
													Intent reAuthNeeded = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
													reAuthNeeded.putExtra("DEVICE_ID_EXTRA_KEY", device.getId());
													reAuthNeeded.putExtra("needs_reauth", true);
													ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(reAuthNeeded);
													
													Intent signInIntent = new Intent("com.bridatix.asp.sync.CLOUD_SIGNIN");
                                                    signInIntent
                                                            .putExtra("DEVICE_ID_EXTRA_KEY",
                                                                    device.getId());
                                                    ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(signInIntent);

													dialogView.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
												}
                                            }
                                        } else {
											// When no CloudStorageSync can be built for the
											// account, a non-cancelable error is shown, and its OK
											// dismisses this dialog as well.
											AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
											errorDialog.setMessage(getActivity().getResources().getString(R.string.common_list_2))
													.setCancelable(false)
													.setPositiveButton(getActivity().getResources().getString(R.string.common_popup_confirm), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															SendToDialogFragment.this.dismiss();
														}
													});
											ServiceLocator.get(ASPApplication.class).showDialog(errorDialog.create());
										}
									}
								}
							});
							tag.nameText.setText(device.getDisplayName());
							tag.capacityText.setText(String.format("%s/%s", UiUtils.formatShortFileSize(getActivity(), 0L), UiUtils.formatShortFileSize(getActivity(), 0L)));
							tag.loadingBar.setVisibility(View.GONE);
							tag.capacityText.setVisibility(View.VISIBLE);
							tag.signinLayout.setVisibility(View.VISIBLE);

						}					
					} else {
						if (webStorageExisted) {
							// Device rows follow the storage rows and both labels. For example,
							// with 2 accounts, position 5 maps to deviceEntries[0]; without
							// storage, position 2 does.
							device = deviceEntries.get(position - webStorageEntries.size() - 3).device;
							encrypted = deviceEntries.get(position - webStorageEntries.size() - 3).encrypted;
							personal = deviceEntries.get(position - webStorageEntries.size() - 3).personal;
						} else {
							device = deviceEntries.get(position - 2).device;
							encrypted = deviceEntries.get(position - 2).encrypted;
							personal = deviceEntries.get(position - 2).personal;
						}
						// SPC rows are named by their flags: encrypted, then personal, then
						// shared. The shared label is used only in SPC mode; in the full list the
						// row shows the device's own name.
						if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
                            int id;
							if (encrypted) {
                                tag.nameText.setText(getString(R.string.homesync_others_encrypted));
								id  = DeviceHelper.getSendToIconByType(SlinkDevicePhysicalType.SPC, true);
								tag.iconView.setImageResource(id);
							} else {
                                if (personal) {
									tag.nameText.setText(getString(R.string.homesync_others_personal));
                                } else if (spcListMode) {
									tag.nameText.setText(getString(R.string.homesync_others_shared));
								} else {
                                    tag.nameText.setText(device.getDisplayName());
                                }
								
								id  = DeviceHelper.getSendToIconByType(device.getDevicePhysicalType(), true);
								tag.iconView.setImageResource(id);
								
							}
						} else {
						tag.nameText.setText(device.getDisplayName());

						
                        int id = DeviceHelper.getSendToIconByType(device.getDevicePhysicalType(), true);
                        tag.iconView.setImageResource(id);
						}
					}					
					tag.capacityText.setVisibility(View.VISIBLE);
					if (device.getDeviceTransportType() != SlinkDeviceTransportType.WEB_STORAGE) {
						if (device.getCapacityInBytes() > 0) {
							tag.capacityText.setVisibility(View.VISIBLE);
							tag.loadingBar.setVisibility(View.GONE);
							tag.capacityText.setText(String.format("%s/%s", UiUtils.formatShortFileSize(getActivity(), device.getUsedCapacityInBytes()), UiUtils.formatShortFileSize(getActivity(), device.getCapacityInBytes())));
						} else {
							tag.capacityText.setVisibility(View.GONE);
							tag.loadingBar.setVisibility(View.VISIBLE);
						}
						
						LinearLayout contentPadLayout = (LinearLayout) view.findViewById(R.id.sendto_content_linear_layout_id);
						// Besides a known size and capacity, the loading overlay must be hidden
						// when the row is drawn, so device rows drawn during an OAuth sign-in stay
						// unclickable.
						if (fileSizeResolved && device.getCapacityInBytes() > 0 && !(dialogView.findViewById(R.id.loading_layout).getVisibility() == View.VISIBLE)) {
							final boolean isPersonal = personal;
							final boolean isEncrypted = encrypted;
							contentPadLayout.setTag(device);
							contentPadLayout.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Device dev = (Device) v.getTag();
									//disable second click for send to menu
									if (!sendInProgress) {
                                        sendInProgress = true;
                                        String sendtoDiagFragKey = getArguments().getString("sendto_diag_frag_key");
                                        SendToDialogFragListener listener = (SendToDialogFragListener) getFragmentManager().findFragmentByTag(sendtoDiagFragKey);
                                        if (listener != null) {
                                        	// The same free-space rule applies as for storage. An
                                        	// encrypted SPC row opens the vault activity with
                                        	// request 1. An SPC row in the full list expands into
                                        	// its three sub-rows instead of being chosen. In the
                                        	// sub-list, the shared and personal rows go straight
                                        	// to onDeviceChosen with their personal flag.
                                        	if ((dev.getCapacityInBytes() - dev.getUsedCapacityInBytes()) > selectedFileBytes) {
												if (dev.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC && isEncrypted == true) {
                                                    Intent intent = new Intent(getActivity(), HomeSyncVaultLoadingActivity.class);
                                                    intent.putExtra("DEVICE_ID_EXTRA_KEY", dev.getId());
                                                    startActivityForResult(intent, 1);
                                                    sendInProgress = false;
                                                    return;
												} else if (dev.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC && !isEncrypted && spcListMode == false){
                                                    spcListMode = true;
                                                    displayName = dev.getDisplayName();
                                                    buildSpcDeviceEntries();
                                                    sendInProgress = false;
                                                    return;
                                                }
                                                // hand the chosen device to the calling fragment
                                                listener.onDeviceChosen(sendtoDiagFragKey, dev, isPersonal, false);
                                            } else {
                                                //send out an error
                                                listener.onInsufficientSpace(sendtoDiagFragKey);
                                            }
                                            spcListMode = true;
                                            SendToDialogFragment.this.dismiss();
                                        } else {
											sendInProgress = false;
										}
									}
								}
							});
						}
					}
				} else if (type == PositionType.TURN_ON_WIFI_MSG) {
					if (view != null && view instanceof TurnOnWifiMsgHolder) {
						view.getTag();
					} else {
						view = View.inflate(getActivity(), R.layout.sendto_turn_on_wifi_msg, null);
						TurnOnWifiMsgHolder holder = new TurnOnWifiMsgHolder();
						holder.messageText = (TextView) view.findViewById(R.id.connect_to_wifi_textview_id);
						view.setTag(holder);
					}
				}
			}

			return view;
		}
    }

	/**
	 * Stored as a label row's tag, holding its TextView.
	 */
	private final class LabelHolder extends View {
		public TextView labelText;

		public LabelHolder() {
			super(getActivity());
		}
	}
	
	/**
	 * Stored as the file info row's tag, holding its summary TextView.
	 */
	private final class FileInfoHolder extends View {
		public TextView fileInfoText;

        public FileInfoHolder() {
			super(getActivity());
		}
	}

	/**
	 * Stored as a device or storage row's tag, holding the child views that getView fills in.
	 */
	private final class DeviceHolder extends View {
		private ImageView iconView;
		private TextView nameText;
		private TextView capacityText;
		private ProgressBar loadingBar;
		private LinearLayout nameAndCapLayout;
		private LinearLayout signinLayout;

		public DeviceHolder() {
			super(getActivity());
		}
	}

    protected class TurnOnWifiMsgHolder extends View {
        public TextView messageText;

        public TurnOnWifiMsgHolder() {
			super(getActivity());
		}
	}

	/**
	 * One list row. The same Device can appear in several entries with different flags, as in the
	 * three SPC sub-rows.
	 */
	private final class DeviceEntry {
		protected Device device;
		protected boolean encrypted;
		protected boolean personal;
	}

    boolean sendInProgress;

	/**
	 * Static, so it is shared by every instance and survives recreation of the fragment. While it
	 * is true, the file info cell shows the error text and no second error dialog opens.
	 */
	static boolean loadFilesFailed = false;

	/**
	 * Turned on by an OAuth sign-in click. It acts only on the OAuth 1 browser action for the
	 * device being signed in, and only when a URI is present; it then hides the overlay, opens
	 * OAuthWebView with the intent, and unregisters itself.
	 */
	final BroadcastReceiver oauthReceiver = new BroadcastReceiver() {
		public final void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			int deviceID = extras.getInt("DEVICE_ID_EXTRA_KEY");

			if ("com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER".equals(intent.getAction())) {
				if (deviceID == signingInDeviceId) {
					extras = intent.getExtras();
					String uriString = extras.getString("OAUTH1_URI");
					if (uriString != null) {
						dialogView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
						OAuthWebView.startOAuthWebView(intent);
						LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(oauthReceiver);
					}
				}
			}
		}
	};
	
    /**
     * Hides the overlay for any cloud auth failure. The device id is read from "device_id",
     * falling back to "DEVICE_ID_EXTRA_KEY". Only the error code "EmailNotVerified" on a known
     * device shows a message, and StorageTypeHelper.isJapanDevice picks its text.
     */
    protected BroadcastReceiver authFailureReceiver = new BroadcastReceiver() {
		
		public final void onReceive(Context context, Intent intent) {
			// hide progress bar
			Activity currentActivity = getActivity();
			if (currentActivity == null) {
				// do nothing, we're exiting anyway
				return;
			}
			// The overlay is hidden for every auth failure, before the device is looked up. The
			// no-devices dialog has no list view and so no overlay.
			if (dialogView != null) {
				dialogView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
			}


			int deviceId = intent.getIntExtra("device_id", -1);
			// An id of zero or below counts as missing, so the second key is tried. If both are
			// missing, only the overlay is hidden.
			if (deviceId <= 0) {
				// If id is not found with above key, then check for other device fragment Key 
				deviceId = intent.getIntExtra("DEVICE_ID_EXTRA_KEY", -1);
			}
			
			
			if (deviceId > 0) {
				DataModel dataModel = ServiceLocator.get(DataModel.class);
				Device device = (Device) dataModel.getDeviceById(deviceId);
				
				if (device != null) {
					Bundle extras = intent.getExtras();
					
					boolean isEmailNotVerified = false;
					if(extras!=null){
						String error = extras.getString("errorCode");
						if (error != null && !error.isEmpty() && error.equals("EmailNotVerified")) {
							isEmailNotVerified = true;
						}
					}
					if (isEmailNotVerified == true) {
						StorageTypeHelper helper = new StorageTypeHelper();	
						String message;
						if (StorageTypeHelper.isJapanDevice(device) == true) {
							message = getResources().getString(
									R.string.storage_ndrive_agree_jp);
						} else {
							message = getResources().getString(
									R.string.storage_ndrive_agree);
						}
						helper.showMessageDialog(getActivity(), message);
					}
				}
			}
		}
	};
	
}
