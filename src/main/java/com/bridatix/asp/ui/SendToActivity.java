/*
 * Lets the user pick a destination device or cloud storage for a set of items and starts the
 * transfer through FileTransferManager. onCreate resolves the source device and one of three item
 * sources: the selection in the data model's send-to file browser, a list of local paths from an
 * "sva_action" intent, or a parceled ContentAdapter that loads asynchronously. refreshDevices, run
 * from onStart or onDataLoaded, rebuilds the cloud-storage and device lists, fills three storage
 * slots and six device slots, and totals the selection size on a background thread into
 * requiredBytes. A tap reaches sendToDevice directly, through HomeSyncDialogFragment and the vault
 * activity for SPC devices, or through a sign-in flow for a signed-out storage. The static
 * signInDeviceId ties that sign-in flow to the OAuth broadcast receiver.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.cloudstorage.CloudStorageFactory;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;
import com.bridatix.asp.dlna.RemoteAudioPlayer;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.media.cloud.CloudDeviceStorageMap;
import com.bridatix.asp.sync.CloudStorageSyncManager;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentId;
import com.bridatix.asp.ui.dialog.DialogHelper;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.util.IAudioPlayer;
import com.bridatix.asp.util.AudioPlayer;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.asp.util.WeakReferencingBroadcastReceiver;
import com.sec.pcw.R;
import com.bridatix.asp.autoupload.AutoUploadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each listener interface leads back into this class's own flow: HomeSync destination choices go
 * to sendToDevice, adapter load events go to refreshDevices, and basic dialog results can close
 * the activity.
 */
public class SendToActivity extends Activity 
                            implements HomeSyncDialogFragment.HomeSyncDialogFragmentListener, ContentAdapter.ContentAdapterListener, BasicDialogListener {
	/**
	 * Static so the static nested receiver can log without holding the activity.
	 */
	static final Logger logger = LoggerFactory.getLogger(SendToActivity.class);

	/**
	 * Set only on the phone layout path; it stays null on tablets, which dispatchKeyEvent checks
	 * before using it.
	 */
	private ViewGroup actionBarParent;
	/**
	 * Replaced with a new list on every refreshDevices call and sorted there; only its first three
	 * entries get a slot.
	 */
	private ArrayList<Device> webStorageDevices = new ArrayList<Device>();
    /**
     * Cleared and refilled by collectLocalDevices; only the first six entries after sorting get a
     * slot.
     */
    private final ArrayList<Device> localDevices = new ArrayList<Device>();
	/**
	 * Resolved from the SOURCE_DEVICE_ID extra; left out of the storage list by equals and out of
	 * the device list by id, with one SPC exception.
	 */
	private Device sourceDevice;
	/**
	 * Stays -1 until the background size task in refreshDevices succeeds; while it is -1, the
	 * free-space check in sendToDevice trips only when used capacity is greater than total
	 * capacity.
	 */
	long requiredBytes = -1;
    /**
     * Written only in the ContentAdapter branch of the size task, on its worker thread, and never
     * reset between refreshes; for file tab and SVA sends it stays -1, so the maximum-file-size
     * check in sendToDevice cannot trip.
     */
    long largestFileSize = -1;
	/**
	 * True when the source is not the local device; passed on to HomeSyncDialogFragment as
	 * HOMESYNC_HIDEPRIVATE.
	 */
	private boolean hidePrivate = false;
	/**
	 * Non-null only when neither the file tab nor an SVA request was chosen in onCreate; onDestroy
	 * sets it back to null.
	 */
	ContentAdapter<ContentId> contentAdapter;
	/**
	 * True when the source tab extra is exactly "file"; this mode wins over an SVA request and
	 * over the adapter.
	 */
	boolean isFileTab;
	/**
	 * Taken from DataModel in onCreate and used by sendToDevice as the transfer source.
	 */
	private ASPFileBrowser<ASPFile> fileBrowser;
	boolean isSvaAction = false;
	/**
	 * One LocalASPFile per path in "sva_parcel_list", filled once in onCreate.
	 */
	final List<ASPFile> svaFiles = new ArrayList<ASPFile>();
	/**
	 * Besides "file", the value "document" makes Blu-ray players eligible targets in
	 * collectLocalDevices.
	 */
	private String sourceTab;

	/**
	 * Static, so it is shared by every instance; -1 means no sign-in is pending. The OAuth flow
	 * sets it, the receiver launches the web view only for a broadcast carrying this id, and
	 * bindStorageSlot resets it once that storage shows as signed in.
	 */
	static int signInDeviceId = -1;
	private final long startOffset = 0;

	/**
	 * When true, non-SPC targets are sent to with the PRIVATE destination, and SPC targets get the
	 * flag in the HomeSync dialog.
	 */
	private boolean sourceIsSecure = false;
	private boolean sourceIsPersonal = false;
	/**
	 * A non-empty value makes onStart look up RemoteAudioPlayer instead of AudioPlayer and is
	 * passed to the mini player.
	 */
	private String remoteDeviceId = null;

    /**
     * Handed to CloudStorageSyncManager.enableOAuthLaunch when an OAuth sign-in starts and to
     * disableOAuthLaunch in onStop; it also unregisters itself after any one broadcast.
     */
    private final OAuthBrowserReceiver signInReceiver = new OAuthBrowserReceiver(this);

	/**
	 * onReceive gets the activity back as its reference argument and casts it, so the activity is
	 * passed to the base class at construction rather than held in a field here.
	 */
	private static final class OAuthBrowserReceiver extends WeakReferencingBroadcastReceiver {
		public OAuthBrowserReceiver(SendToActivity activity) {
			super(activity);
		}

		@Override
		protected void onReceive(Context context, Intent intent, Object reference) {
			final SendToActivity activity = (SendToActivity)reference;
			logger.debug("HomeFragment RX broadcast: " + intent.getAction());
			Bundle extras = intent.getExtras();
			// Bundle.getInt yields 0 when the key is absent, which never equals the -1 "nothing
			// pending" value of signInDeviceId.
			final int deviceId = extras.getInt("DEVICE_ID_EXTRA_KEY");

			if ("com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER".equals(intent.getAction()) && (extras.getString("OAUTH1_URI") != null) && (deviceId == signInDeviceId)) {
				OAuthWebView.startOAuthWebView(intent);			 
			} 
			// Runs for matching and non-matching broadcasts alike, so each registration handles
			// exactly one broadcast.
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this and FEATURE_NO_TITLE
		// come ahead of any layout.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		// Applied only when the application supplies a value for the private window flag.
		if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// OR sets the given bits, so any of them that are already set on the window are kept.
			params.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
			getWindow().setAttributes(params);
		}

		// Tablets get a dialog-style layout with its own title text and cancel button and close
		// when touched outside.
		if (ServiceLocator.get(ASPApplication.class).isTablet()) {
			this.setFinishOnTouchOutside(true);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.attach_dialog_layout);
		} else {
			// Phones whose smallest width is 480dp or more switch theme before the content view is
			// set.
			if (getResources().getConfiguration().smallestScreenWidthDp >= 480) {
				setTheme(R.style.ASP_Theme);
			}
			setContentView(R.layout.attach);
		}

		// Used only in the phone branch below.
		ActionBar actionBar = getActionBar();
		if (ServiceLocator.get(ASPApplication.class).isTablet()) {
			TextView title = (TextView) findViewById(R.id.title_text);
			title.setText(getResources().getString(R.string.option_sendto));
			title.setSelected(true);
			findViewById(R.id.cancel_button).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			setTitle(R.string.option_sendto);
			
			actionBar.setDisplayHomeAsUpEnabled(true);
			// The platform "up" view is found by resource name, and its parent becomes a
			// focusable, highlighted home button.
			actionBarParent = (ViewGroup) findViewById(getResources().getIdentifier("up", "id", "android")).getParent();
			actionBarParent.setBackgroundResource(R.drawable.actionbar_home_selector);
			actionBarParent.setFocusable(true);
			// Posted to the main thread's queue, so focus is requested after onCreate has returned
			// and the views are in place.
			new Handler().post(new Runnable() {
	
				@Override
				public void run() {
					actionBarParent.requestFocus();
				}
			});
		}

		Intent intent = getIntent();
		// -1 is the default for a missing extra, which is why it is treated as an error.
		int sourceDeviceId = intent.getIntExtra("SOURCE_DEVICE_ID", -1);
		if (sourceDeviceId == -1) {
			throw new IllegalArgumentException("Excepted a value for SOURCE_DEVICE_ID in arguments");
		}
		sourceIsSecure = intent.getBooleanExtra("SOURCE_IS_SECURE", false);
		sourceIsPersonal = intent.getBooleanExtra("SOURCE_IS_PERSONAL", false);
		remoteDeviceId = intent.getStringExtra("REMOTE_DEVICE_ID");

		sourceDevice = (Device) DataModel.getInstance().getDeviceById(sourceDeviceId);
		
		if (sourceDevice == null) {
			logger.warn("Could not find source device with id " + sourceDeviceId);
			// Calling finish inside onCreate sends the activity straight to onDestroy, so onStart,
			// which would use a null contentAdapter, does not run.
			finish();
		} else {
			hidePrivate = ! sourceDevice.isLocalDevice();

			sourceTab = intent.getStringExtra("com.bridatix.asp.ui.SendToActivity.SOURCE_TAB_EXTRA_KEY");
			// isFileTab is checked first, so a file-tab request ignores the sva_action flag.
			isFileTab = "file".equals(sourceTab);
			boolean isSvaRequest =  intent.getBooleanExtra("sva_action", false);
			
			if(isFileTab) {
				IDataModel fileTabDataModel = DataModel.getInstance();
				fileBrowser = fileTabDataModel.getSendToFileBrowser();
				if (fileBrowser == null) {
					throw new IllegalArgumentException("DataModel sendToFileBrowser is null");
				}
			} else if(isSvaRequest) {
				isSvaAction = true;
				// Each entry is treated as a local file path and wrapped in a LocalASPFile for
				// sizing and transfer.
				ArrayList<String> svaList = intent.getStringArrayListExtra("sva_parcel_list");
				for (String file : svaList) {
					File sourceFile = new File(file);
					ASPFile sourceASPFile;
					sourceASPFile = new LocalASPFile(sourceFile);
					svaFiles.add(sourceASPFile);
				}
			} else {
				// In this mode the adapter's loadData completes through onDataLoaded, which is
				// what triggers refreshDevices.
				contentAdapter = intent.getParcelableExtra("CONTENT_ADAPTER");
				if (contentAdapter == null) {
					throw new IllegalArgumentException("Expected a value for CONTENT_ADAPTER in arguments");
				}
				contentAdapter.initContext(this);
				contentAdapter.registerListener(this, 5000L, 0L);
                contentAdapter.loadData();
			}
		}
	}


	@Override
	protected void onStart() {
		super.onStart();

		// File tab and SVA data are ready, so devices are refreshed now. For the adapter, when
		// addListener returns true the adapter is reset and the refresh comes from onDataLoaded.
		// Otherwise the list is refreshed directly, but only if a cursor already exists.
		if (isSvaAction || isFileTab) {
			refreshDevices();
		} else {
			if (contentAdapter.resumeDataSetChangedNotifications(this)) {
				contentAdapter.loadData();
			} else {
				if (contentAdapter.isDataLoaded()) {
					refreshDevices();
				}
			}
		}

		// On phones that are 480dp or wider, the mini player is told the full-screen player state
		// is off whenever an audio player service is registered.
		IAudioPlayer audioPlayer = null;
		if (StringUtils.isNotEmpty(remoteDeviceId)) {
			audioPlayer = ServiceLocator.get(RemoteAudioPlayer.class);
		} else {
			audioPlayer = ServiceLocator.get(AudioPlayer.class);
		}

		if (audioPlayer != null) {
			if (!ServiceLocator.get(ASPApplication.class).isTablet()) {
				if (getResources().getConfiguration().smallestScreenWidthDp >= 480) {
					NotificationMiniPlayer notificationMiniPlayer = ServiceLocator.get(NotificationMiniPlayer.class);
					notificationMiniPlayer.setFullScreenPlayerState(false, remoteDeviceId);
				}
			}
		}
	}

	@Override
	protected void onStop() {
		// Pauses the adapter notifications that onStart resumes, and stops OAuth browser launches
		// while the activity is not visible.
		if (contentAdapter != null) {
			contentAdapter.pauseDataSetChangedNotifications(this);
		}

		CloudStorageSyncManager.disableOAuthLaunch(this, signInReceiver);

    	super.onStop();
	}

	@Override
	protected void onDestroy() {

		// Deregistering before destroy, then nulling the field, makes later callbacks such as
		// onDataSetChanged do nothing.
		if (contentAdapter != null) {
            contentAdapter.deregisterListener(this);
            contentAdapter.destroy();
            contentAdapter = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items of this menu are hidden again in onPrepareOptionsMenu, so the menu appears
		// with nothing visible.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.content_edit_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Items are taken by position, so this relies on content_edit_menu keeping at least two
		// items in this order.
		MenuItem copyItem = menu.getItem(0);
		MenuItem deleteItem = menu.getItem(1);
		
		copyItem.setVisible(false);
		deleteItem.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retValue = true;
		switch (item.getItemId()) {
			// The up button closes the activity without setting a result.
			case android.R.id.home:
				finish();
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return retValue;
	}

	/**
	 * Order matters here: both device lists are rebuilt first; if both are empty, the layout is
	 * hidden and the no-devices dialog is shown, whose result closes the activity. Otherwise the
	 * size task is started and all slots are reset before devices are bound.
	 */
	private void refreshDevices() {


		webStorageDevices = new ArrayList<Device>();
		IDataModel deviceManager = DataModel.getInstance();

		for (IDevice device : deviceManager.getDevices()) {
			// Only cloud storages are kept here, and the source device itself is dropped so
			// storage-to-same-storage never appears.
			if (device.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE && !device.equals(sourceDevice)) {
				webStorageDevices.add((Device) device);
			}
		}

		// Sorting decides which three storages get the slots when there are more.
		Collections.sort(webStorageDevices, DeviceSorter.STORAGE_DEVICE_COMPARATOR);

		collectLocalDevices();

        int localDeviceCount = localDevices.size();
        // onDialogResult finishes with RESULT_CANCELED when a result comes back with this string
        // id as its request code.
        if (localDeviceCount == 0 && webStorageDevices.size() == 0) {
            findViewById(R.id.main_layout).setVisibility(View.INVISIBLE);
            DialogHelper.showDialog(this, R.string.no_sendto_devices);
		} else {
            // The adapter's cursor is also moved on the main thread (a tap on a device, a reload),
            // so the background task walks its own copy of the sizes, taken here.
            final MatrixCursor contentSizes = new MatrixCursor(new String[] { MediaStore.MediaColumns.SIZE });
            // With an empty or missing adapter the copy stays empty, so the task reports count 0
            // and the error message appears.
            if (contentAdapter != null && contentAdapter.moveToFirst()) {
                do {
                    contentSizes.addRow(new Object[] { CursorUtils.getLong(contentAdapter, MediaStore.MediaColumns.SIZE) });
                } while (contentAdapter.moveToNext());
            }
            // Produces [item count, total bytes] off the main thread, or null on a read failure;
            // onPostExecute then runs on the main thread.
            new AsyncTask<Void, Void, long[]>() {

                @Override
                protected long[] doInBackground(Void... params) {
                    return computeSelectionSize();
                }

                // Returns the number of selected items and their total size in bytes
                private long[] computeSelectionSize() {
                    long size = 0L;
                    long count = 0L;

                    if (isFileTab) {
                        IDataModel fileTabDataModel = DataModel.getInstance();
                        ASPFileBrowser <ASPFile> fileTabBrowser = fileTabDataModel.getSendToFileBrowser();
                        // The browser is fetched again from DataModel rather than from the field.
                        // Every selected index counts toward the total, even one whose file is
                        // null and adds no bytes; any interrupt or I/O error abandons the whole
                        // result.
                        for (Iterator<Integer> iter = fileTabBrowser.getSelectedFileIndexes(); iter.hasNext(); ) {
                            Integer i = iter.next();
                            ++count;
                            try {
                                ASPFile file = fileTabBrowser.getFile(Integer.valueOf(i));
                                if (file != null) {
                                    size += file.length();
                                }
                            } catch (InterruptedException e) {
                                logger.error("::doInBackground: " + e);
                                return null;
                            } catch (IOException e) {
                                logger.error("::doInBackground: " + e);
                                return null;
                            }
                        }
                    } else if(isSvaAction) {
                        // The count is simply the number of paths, and any exception while reading
                        // a length abandons the result.
                        for (int i = 0 ; i < svaFiles.size(); i++) {
                            ++count;
                            try {
                                ASPFile file = svaFiles.get(i);
                                if (file != null) {
                                    size += file.length();
                                }
                            } catch (Exception e) {
                                logger.error("::doInBackground: " + e);
                                return null;
                            }
                        }
                    } else {
                        // Reads only the copied sizes, never the live adapter. Example: rows of
                        // 10, 30 and 20 bytes give count 3 and size 60, and largestFileSize
                        // becomes 30 if it was lower.
                        if (contentAdapter == null) 
                            return null;
                        count = contentSizes.getCount();
                        if (contentSizes.moveToFirst()) {
                            do {
                                long fileSize = CursorUtils.getLong(contentSizes, MediaStore.MediaColumns.SIZE);
                                size += fileSize;
                                if (fileSize > largestFileSize) largestFileSize = fileSize;
                            } while (contentSizes.moveToNext());
                        }
                    }
                    // Index 0 holds the item count and index 1 the byte total, matching the checks
                    // in onPostExecute.
                    long retValues[] = new long [2];
                    retValues[0] = count;
                    retValues[1] = size;
                    return retValues;
                }

                @Override
                protected void onPostExecute(long[] result) {
                    // A failure or an empty selection shows the load error unless the activity is
                    // already closing; requiredBytes then keeps its earlier value.
                    if (result == null || result[0] <= 0) {
                        if (!SendToActivity.this.isFinishing()) {
                            DialogHelper.showMessage(SendToActivity.this.getFragmentManager(), 0, R.string.sendto_load_files_dialog_error, new Object[0]);
                        }
                    } else {
                        // This lands after the slots below are already bound, so a tap before it
                        // arrives is checked against the earlier value.
                        requiredBytes = result[1];
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {null});

            findViewById(R.id.send_to_text).setVisibility(View.VISIBLE);

            int i = 0, j = 0, k=0;
            int wsDevCount = webStorageDevices.size();
            // The storages header is hidden when no cloud storage qualifies.
            if (wsDevCount == 0) {
                findViewById(R.id.registered_storages_header).setVisibility(View.GONE);
            }

            // All three storage slots are hidden first and re-shown as filled, so slots left over
            // from an earlier refresh do not remain visible.
            findViewById(R.id.storage1_layout).setVisibility(View.GONE);
            findViewById(R.id.storage2_layout).setVisibility(View.GONE);
            findViewById(R.id.storage3_layout).setVisibility(View.GONE);

            // i, j and k all advance once per pass, so the loop binds min(3, wsDevCount) storages.
            // Example: five storages fill slots 1, 2 and 3 with entries 0, 1 and 2.
            for (j = 1, i = 0, k=0; k<3 && j<=3 && i<wsDevCount; i++) {
                switch (j) {
                case 1:
                    findViewById(R.id.storage1_layout).setVisibility(View.VISIBLE);
                    bindStorageSlot(1, webStorageDevices.get(i));
                    k++;
                    break;
                case 2:
                    findViewById(R.id.storage2_layout).setVisibility(View.VISIBLE);
                    bindStorageSlot(2, webStorageDevices.get(i));
                    k++;
                    break;
                case 3:
                    findViewById(R.id.storage3_layout).setVisibility(View.VISIBLE);
                    bindStorageSlot(3, webStorageDevices.get(i));
                    k++;
                    break;
                }
                ++j;
            }

            int lDevCount = localDevices.size();
            // The devices header is hidden when no device qualifies.
            if (lDevCount == 0) {
                findViewById(R.id.registered_devices_header).setVisibility(View.GONE);
            }
            // All six device slots are hidden, then the first lDevCount of them, up to six, are
            // shown again.
            findViewById(R.id.device1_layout).setVisibility(View.GONE);
            findViewById(R.id.device2_layout).setVisibility(View.GONE);
            findViewById(R.id.device3_layout).setVisibility(View.GONE);
            findViewById(R.id.device4_layout).setVisibility(View.GONE);
            findViewById(R.id.device5_layout).setVisibility(View.GONE);
            findViewById(R.id.device6_layout).setVisibility(View.GONE);

            if (lDevCount>0)
                findViewById(R.id.device1_layout).setVisibility(View.VISIBLE);
            if (lDevCount>=2)
                findViewById(R.id.device2_layout).setVisibility(View.VISIBLE);
            if (lDevCount>=3)
                findViewById(R.id.device3_layout).setVisibility(View.VISIBLE);
            if (lDevCount>=4)
                findViewById(R.id.device4_layout).setVisibility(View.VISIBLE);
            if (lDevCount>=5)
                findViewById(R.id.device5_layout).setVisibility(View.VISIBLE);
            if (lDevCount>=6)
                findViewById(R.id.device6_layout).setVisibility(View.VISIBLE);


            // Every slot's image, name, network and camera icons are cleared before the real
            // devices are bound over them.
            bindDeviceSlot(0, null, false);
            bindDeviceSlot(1, null, false);
            bindDeviceSlot(2, null, false);
            bindDeviceSlot(3, null, false);
            bindDeviceSlot(4, null, false);
            bindDeviceSlot(5, null, false);

            // Sorting happens after the visibility counts above, which only depend on the list
            // size, and before binding, so slot order follows the comparator.
            Collections.sort(localDevices, DeviceSorter.DEVICE_COMPARATOR);

            // Indexes 6 and above fall into the default case of bindDeviceSlot, which logs and
            // flags a TV as off-screen. Example: eight devices send indexes 7 and 6 there and bind
            // 5 down to 0.
            for (i=localDevices.size()-1; i>=0; i--) {
                bindDeviceSlot(i, localDevices.get(i), true);
            }

        }
    }

    /**
     * Rebuilds localDevices from every non-cloud device. The local device always qualifies; other
     * devices must be present and of an allowed physical type. The source is left out unless it is
     * an SPC that supports three-box transfer, so such an SPC can receive its own files.
     */
    private void collectLocalDevices() {

		IDataModel deviceManager = DataModel.getInstance();
        // Blu-ray players are offered only for file-tab and document-tab sends.
        final boolean isBluRayPhotoVideo = isFileTab || "document".equals(sourceTab);

        localDevices.clear();
        for (IDevice device : deviceManager.getDevices()) {
            if (device.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
                continue;
            }
            if (sourceDevice.getId() != device.getId() ||
                    (sourceDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC && sourceDevice.isSupportsThreeBoxTransfer())) {
                if (device.isLocalDevice()) {
                	localDevices.add((Device) device);
               } else if (device.isPresence()) {
                    final SlinkDevicePhysicalType physicalType = device.getDevicePhysicalType();
                    if (physicalType == SlinkDevicePhysicalType.PC ||
                            physicalType == SlinkDevicePhysicalType.DEVICE_PHONE ||
                            physicalType == SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS ||
                            physicalType == SlinkDevicePhysicalType.DEVICE_TAB ||
                            physicalType == SlinkDevicePhysicalType.CAMERA ||
                            physicalType == SlinkDevicePhysicalType.SPC || (physicalType == SlinkDevicePhysicalType.BLURAY && isBluRayPhotoVideo)) {
                        localDevices.add((Device) device);
                    }
                }
            }
        }
	}

	/**
	 * Returns true whenever either end is the local device. Otherwise, a cloud source allows only
	 * non-cloud targets with both three-box flags. A device source must itself support three-box
	 * transfer, needs cloud three-box support for a cloud target, and needs three-box support on a
	 * device target.
	 */
	private boolean canSendTo(final Device targetDevice) {
		boolean allowed = true;

		if (!targetDevice.isLocalDevice()) {
			if (!sourceDevice.isLocalDevice()) {
				if (sourceDevice.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
					// Web storage to web storage transfers are not allowed
					if (targetDevice.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
						allowed = false;
					} else if (!targetDevice.isSupportsThreeBoxTransfer() || !targetDevice.isSupportsThreeBoxCloudStorageTransfer()) {
						allowed = false;
					}
				} else if (!sourceDevice.isSupportsThreeBoxTransfer()) {
					allowed = false;
				} else if (targetDevice.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
					if (!sourceDevice.isSupportsThreeBoxCloudStorageTransfer()) {
						allowed = false;
					}
				} else if (!targetDevice.isSupportsThreeBoxTransfer()) {
					allowed = false;
				}
			}
		}
		return allowed;
	}
	
	/**
	 * Slots 1 and 2 map to their layouts, and any other value maps to slot 3. Allowed storages get
	 * capacity or a sign-in prompt plus a click handler; refused ones are faded, disabled and
	 * labelled with a reason.
	 */
	private void bindStorageSlot(int slot, final Device device) {
		View homeLayout = findViewById(R.id.home_layout);
		View storageLayout;
		switch (slot) {
		case 1:
			storageLayout = homeLayout.findViewById(R.id.storage1_layout);
			break;
		case 2:
			storageLayout = homeLayout.findViewById(R.id.storage2_layout);
			break;
		default:
			storageLayout = homeLayout.findViewById(R.id.storage3_layout);
		}
		TextView deviceName = (TextView) storageLayout.findViewById(R.id.device_name);
		deviceName.setText(device.getDisplayName());

		ImageView deviceImage = (ImageView) storageLayout.findViewById(R.id.device_image);
		new StorageTypeHelper().loadStorageImage(StorageTypeHelper.ImgType.ICON_SMALL_BLACK_THEME, device.getWebStorageType(), deviceImage);

		TextView deviceCapacity = (TextView) storageLayout.findViewById(R.id.device_capacity);
		View cameraImage = storageLayout.findViewById(R.id.camera_image);

		if (AutoUploadManager.getInstance(this).isAutoUploadDevice(device)) {
			cameraImage.setVisibility(View.VISIBLE);
		} else {
			cameraImage.setVisibility(View.GONE);
		}

		final boolean allowed = canSendTo(device);
		if (allowed) {
			if (device.isWebStorageSignedIn()) {
				// Seeing the pending storage signed in ends the pending sign-in, so the receiver
				// stops matching it.
				if (device.getId() == signInDeviceId) {
					signInDeviceId = -1;
				}
				// Capacity is hidden while a signed-in storage still reports no capacity
				boolean showCapacity = true;
				// The entry is matched by id in webStorageDevices, so capacity comes from that
				// list's copy of this storage.
				if (webStorageDevices != null && webStorageDevices.size() > 0) {
					for (Device webStorageDevice : webStorageDevices) {
						if (webStorageDevice.isWebStorageSignedIn() && webStorageDevice.getCapacityInBytes() <= 0
								&& webStorageDevice.getId() == device.getId()) {
							showCapacity = false;
							break;
						}
					}
				}

				if (showCapacity) {
					deviceCapacity.setVisibility(View.VISIBLE);
					deviceCapacity.setText(String.format("%s/%s",
							UiUtils.formatShortFileSize(this, device.getUsedCapacityInBytes()),
							UiUtils.formatShortFileSize(this, device.getCapacityInBytes()))
							);
				}
			} else {
				// A signed-out storage shows the login text in its capacity field, and tapping it
				// starts sign-in instead of a send.
				deviceCapacity.setVisibility(View.VISIBLE);					 
				((TextView) storageLayout.findViewById(R.id.device_capacity)).setText(getString(R.string.home_login));  
			}
			View deviceLayout = storageLayout.findViewById(R.id.device_layout);
			deviceLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (device.isWebStorageSignedIn()) {
						sendToDevice(device, null);
					} else {
						// The web storage type string is the key for the sign-in info and for
						// finding an existing storage device.
						String deviceId = device.getWebStorageType();
			            CloudServiceManager csm = ServiceLocator.get(CloudServiceManager.class);

						final SignInInfo storageServiceInfo = csm.getSignInInfo(deviceId);

						new CloudStorageFactory();
						CloudStorageSync storageService = CloudStorageFactory.createCloudStorageSync(storageServiceInfo, (ASPApplication)ServiceLocator.get(ASPApplication.class));

						if (storageService != null) {
							CloudStorageSync.AuthType authType = storageService.getAuthType();
							// Password-based storages open a sign-in screen under request code 13,
							// for which onActivityResult takes no action.
							if (authType == CloudStorageSync.AuthType.USER_PASSWORD) {
								Intent intent = new Intent(SendToActivity.this, StorageServiceSignInActivity.class);
								intent.putExtra("target_sign_in_key", storageServiceInfo.getStorageType());
								startActivityForResult(intent, 13);
							} else if ((authType == CloudStorageSync.AuthType.OAUTH10) || (authType == CloudStorageSync.AuthType.OAUTH20)) {
				            	// The receiver is registered before any sign-in broadcast goes
				            	// out, so the browser-launch broadcast that follows can be caught.
				            	CloudStorageSyncManager.enableOAuthLaunch(SendToActivity.this, signInReceiver);
				    			final IDataModel deviceManager = DataModel.getInstance();
				    			Device signedInDevice = findWebStorageDevice(new ArrayList<Device>(), storageServiceInfo.getStorageType());
				
								// A new pending device is added on a worker thread, where
								// signInDeviceId is set before onPostExecute broadcasts
								// CLOUD_SIGNIN, so the receiver already knows the id it should
								// match.
								if (signedInDevice == null) {
				    				Device newDevice = new Device();
				    				newDevice.setWebStorageType(storageServiceInfo.getStorageType());
				    				newDevice.setDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE);
				    				newDevice.setAliasName(storageServiceInfo.getDisplayName());
									newDevice.setPendingSetup(true);
				
				    				new AsyncTask<Device, Void, Device>() {

										@Override
										protected Device doInBackground(Device... params) {
											Device device = params[0];
											logger.info("::signInToStorageService: adding: " + device);
											deviceManager.addDevice(device);
				
					    			    	signInDeviceId = device.getId();
				
											return device;
										}
				
										@Override
										protected void onPostExecute(Device device) {
											Intent intent = new Intent("com.bridatix.asp.sync.CLOUD_SIGNIN");
											intent.putExtra("DEVICE_ID_EXTRA_KEY", device.getId());
											ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);
										}
				    				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newDevice);
				    			} else {
				            		// An existing storage device becomes the pending sign-in and
				            		// is re-saved, and a state-change broadcast flagged
				            		// needs_reauth is sent for it.
				            		signInDeviceId = signedInDevice.getId();
				    		        deviceManager.updateDevice(signedInDevice);

				    	            int deviceId1 = signedInDevice.getId();
				    	            Intent intent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
				    	            intent.putExtra("DEVICE_ID_EXTRA_KEY", deviceId1);
				    	            intent.putExtra("needs_reauth", true);
				    	            ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);
				    			}
							} else {
								// An unrecognised authentication type only logs; the tap does
								// nothing visible.
								logger.debug("Error: " + storageServiceInfo.getDisplayName() + " returned an unknown authentication type");
							}
						}
					}
				}
			});
		} else {
			Resources res = getResources();

			// A refused storage is dimmed to 40% opacity and loses its background and clicks.
			storageLayout.setEnabled(false);
			storageLayout.setClickable(false);
			storageLayout.findViewById(R.id.device_layout).setBackground(null);
			storageLayout.setAlpha(0.4F);

			if (sourceDevice.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE) && device.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
				deviceCapacity.setText(res.getString(R.string.threebox_error_storage_to_storage));
			} else if (!canSendTo(sourceDevice)) {
				if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.BLURAY) {
					deviceCapacity.setText(res.getString(R.string.threebox_error_to_remote_bd));
				} else if (sourceDevice.getDevicePhysicalType() != SlinkDevicePhysicalType.BLURAY) {
					deviceCapacity.setText(res.getString(R.string.threebox_error_to_remote));
				} else {
					deviceCapacity.setText(res.getString(R.string.threebox_error_from_remote, sourceDevice.getDisplayName()));
				}
			} else if (!canSendTo(device)) {
				if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.BLURAY) {
					deviceCapacity.setText(res.getString(R.string.threebox_error_from_remote_bd, device.getDisplayName()));
				} else {
					deviceCapacity.setText(res.getString(R.string.threebox_error_from_remote, sourceDevice.getDisplayName()));
				}
			}

			storageLayout.findViewById(R.id.device_layout).setEnabled(false);
		}
		// The device is stored as the slot's tag.
		storageLayout.setTag(device);
	}

	/**
	 * The caller's list is cleared and filled with every cloud storage as scratch space; the first
	 * storage whose web storage type equals deviceId is returned, or null if none matches.
	 */
	private static Device findWebStorageDevice(ArrayList<Device> sendableWebStorageDevices, String deviceId) {
		IDataModel deviceManager = DataModel.getInstance();

		sendableWebStorageDevices.clear();
		for (IDevice device : deviceManager.getDevices()) {
			if (device.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
				sendableWebStorageDevices.add((Device) device);
			}
		}

		for (Device device : sendableWebStorageDevices) {
			if (device.getWebStorageType().equals(deviceId)) {
				return device;
			}
		}

		return null;
	}

	/**
	 * Slots 0 to 5 map to device1 to device6. With isVisible false only the icons and name are
	 * hidden, and device may be null; callers pass null only for slots 0 to 5, since the default
	 * case reads the device.
	 */
	private void bindDeviceSlot(int slot, final Device device, boolean isVisible) {
		int deviceId;
		switch (slot) {
		case 0:
			deviceId = R.id.device1_layout;
			break;
		case 1:
			deviceId = R.id.device2_layout;
			break;
		case 2:
			deviceId = R.id.device3_layout;
			break;
		case 3:
			deviceId = R.id.device4_layout;
			break;
		case 4:
			deviceId = R.id.device5_layout;
			break;
		case 5:
			deviceId = R.id.device6_layout;
			break;
		default:
			logger.warn("Bad device index:{}", slot);
			if (device.isDevicePhysicalType(SlinkDevicePhysicalType.TV)) {
				IDataModel deviceManager = DataModel.getInstance();
			
				deviceManager.getUIContext().mRegisteredTvIsOffScreen = true;
			}
			return;
		}

		final View deviceSlot = findViewById(deviceId);


		if (isVisible) {
			deviceSlot.findViewById(R.id.device_image).setVisibility(View.VISIBLE);
			TextView deviceName = (TextView) deviceSlot.findViewById(R.id.device_name);
			deviceName.setVisibility(View.VISIBLE);
			deviceSlot.findViewById(R.id.device_network).setVisibility(View.VISIBLE);
			boolean currentDeviceState = device.isPresence();

			int image = DeviceHelper.getSendToIconByType(device.getDevicePhysicalType(), currentDeviceState);
			// View.findViewById also matches the view it is called on, so deviceLayout here is
			// deviceSlot itself.
			View deviceLayout = deviceSlot.findViewById(deviceId);
			ImageView imageView = (ImageView) deviceLayout.findViewById(R.id.device_image);
			imageView.setImageResource(image);

			// Set from presence first; the allowed branch below may override it with GONE or a
			// network-mode icon.
			int value = (currentDeviceState == true) ? View.VISIBLE : View.INVISIBLE;
			View netowrkIconDevice = deviceLayout.findViewById(R.id.device_network);
			netowrkIconDevice.setVisibility(value);
			deviceName.setText(device.getDisplayName());
			TextView deviceCapacity = (TextView) deviceSlot.findViewById(R.id.device_capacity);
			View deviceLayout1 = deviceSlot.findViewById(R.id.device_layout);

			final boolean allowed = canSendTo(device);
			if (allowed) {
				// A capacity of exactly 0 hides the capacity text; any other value is shown as
				// used/total.
				if (device.getCapacityInBytes() == 0) {
					deviceCapacity.setVisibility(View.GONE);
				} else {
					deviceCapacity.setVisibility(View.VISIBLE);
					deviceCapacity.setText(String.format("%s/%s",
							UiUtils.formatShortFileSize(this, device.getUsedCapacityInBytes()),
							UiUtils.formatShortFileSize(this, device.getCapacityInBytes())));
				}

				ImageView cameraUploadimage = (ImageView) deviceSlot.findViewById(R.id.camera_image);
				if (cameraUploadimage != null) {
					// The camera icon appears only for auto-upload targets that are PCs or SPCs.
					if ((device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.PC) || device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.SPC)) &&
							AutoUploadManager.getInstance(this).isAutoUploadDevice(device)) {
						cameraUploadimage.setVisibility(View.VISIBLE);
					} else {
						cameraUploadimage.setVisibility(View.GONE);
					}
				}

				ImageView wifiImage = (ImageView) deviceSlot.findViewById(R.id.device_network);
				// A result of 0 is treated as no network icon; the icon is also never shown for
				// PCs, SPCs or Blu-ray players.
				int res = DeviceHelper.getDeviceNetworkMode(this, device);

				if (currentDeviceState && (res != 0)
						&& !(device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.PC) || device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.SPC) || device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.BLURAY))) {
					wifiImage.setVisibility(View.VISIBLE);
					wifiImage.setImageResource(res);
				} else {
					wifiImage.setVisibility(View.GONE);
				}

				deviceLayout1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// SPC targets ask for a destination first, and the answer comes back
						// through onDestinationSelected. Other targets send at once, going to
						// PRIVATE when the source is secure.
						if (device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC)) {
							HomeSyncDialogFragment dialog = new HomeSyncDialogFragment();
							Bundle args = new Bundle();
							args.putInt("DEVICE_ID_EXTRA_KEY", device.getId());
							args.putBoolean("HOMESYNC_HIDEPRIVATE", hidePrivate);
							// True only when the target is the source SPC itself, which
							// collectLocalDevices admits for SPCs that support three-box transfer.
							args.putBoolean("HOMESYNC_OWNTRANSFER", sourceDevice.getId() == device.getId() && device.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC);
							args.putBoolean("HOMESYNC_SOURCEPERSONAL", sourceIsPersonal);
							args.putBoolean("HOMESYNC_SOURCEPRIVATE", sourceIsSecure);
							args.putBoolean("HOMESYNC_FROMFILETAB", isFileTab);
							dialog.setArguments(args);
							dialog.show(getFragmentManager(), "HomeSyncDialogFragment");
						} else {
							sendToDevice(device, (sourceIsSecure ? HomeSyncDestination.PRIVATE : null));
						}

					}
				});
				// The arrow marks SPC slots, where a further choice follows the tap.
				if (device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC)) {
					deviceLayout1.findViewById(R.id.next_depth_arrow).setVisibility(View.VISIBLE);
				} else {
					deviceLayout1.findViewById(R.id.next_depth_arrow).setVisibility(View.GONE);
				}
			} else {
				Resources res1 = getResources();
				// Refused devices are dimmed and made unclickable the same way as refused storage
				// slots.
				deviceSlot.setEnabled(false);
				deviceSlot.setClickable(false);
				deviceSlot.findViewById(R.id.device_layout).setBackground(null);
				deviceSlot.setAlpha(0.4F);

				// Checking the source as a target fails only for a non-local cloud source or a
				// non-local source without three-box support, so these texts describe the source
				// side; the next branch covers refusals caused by the target.
				if (!canSendTo(sourceDevice)) {
					if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.BLURAY) {
						deviceCapacity.setText(res1.getString(R.string.threebox_error_to_remote_bd));
					} else if (sourceDevice.getDevicePhysicalType() != SlinkDevicePhysicalType.BLURAY) {
						deviceCapacity.setText(res1.getString(R.string.threebox_error_to_remote));
					} else {
						deviceCapacity.setText(res1.getString(R.string.threebox_error_from_remote, sourceDevice.getDisplayName()));
					}
				} else if (!canSendTo(device)) {
					if (device.getDevicePhysicalType() == SlinkDevicePhysicalType.BLURAY) {
						deviceCapacity.setText(res1.getString(R.string.threebox_error_to_remote_bd));
					} else {
						deviceCapacity.setText(res1.getString(R.string.threebox_error_from_remote, sourceDevice.getDisplayName()));
					}
				}
			}
			deviceLayout1.setTag(device);
		} else {

			// Again the slot view itself, since it carries deviceId.
			View deviceLayout = deviceSlot.findViewById(deviceId);
			deviceLayout.findViewById(R.id.device_image).setVisibility(View.INVISIBLE);
			deviceLayout.findViewById(R.id.device_name).setVisibility(View.INVISIBLE);
			deviceLayout.findViewById(R.id.device_network).setVisibility(View.INVISIBLE);
			deviceLayout.findViewById(R.id.camera_image).setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onDestinationSelected(HomeSyncDestination destination, Bundle args) {

		final int deviceId = args.getInt("DEVICE_ID_EXTRA_KEY");
		Device device = (Device) DataModel.getInstance().getDeviceById(deviceId);
		if (device == null) {
			DialogHelper.showMessage(getFragmentManager(), R.string.send_connect_detail);
		} else {
			if (HomeSyncDestination.PRIVATE.equals(destination)) {
				// user needs to enter passcode -
				Intent intent = new Intent(getApplicationContext(), HomeSyncVaultLoadingActivity.class);
				intent.putExtra("DEVICE_ID_EXTRA_KEY", deviceId);
				startActivityForResult(intent, 1);
			} else {
				sendToDevice(device, destination);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				int deviceId = data.getIntExtra("DEVICE_ID_EXTRA_KEY", Integer.MIN_VALUE);
				Device device = (Device) DataModel.getInstance().getDeviceById(deviceId);
				if (device == null) {
					DialogHelper.showMessage(getFragmentManager(), R.string.send_connect_detail);
				} else {
					sendToDevice(device, HomeSyncDestination.PRIVATE);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each check that fails shows a dialog and returns, leaving the activity open; only a started
	 * transfer sets RESULT_OK and finishes.
	 */
	private void sendToDevice(Device device, HomeSyncDestination destination) {
		new StorageTypeHelper();

		// The storage-type match is case-insensitive, and the Japan test applies only to cloud
		// storages.
		if (device.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE) && device.getWebStorageType().equalsIgnoreCase("ndrive") && StorageTypeHelper.isJapanDevice(device)) {
			DialogHelper.showDialog(this, R.string.ndrive_japan_service_stop);
			return;
		}

		// Unknown capacity (0 or less) skips the check. Example: capacity 100, used 70 and
		// requiredBytes 30 gives free space 30, which is at most 30, so the send is refused.
		if (device.getCapacityInBytes() > 0 && (device.getCapacityInBytes() - device.getUsedCapacityInBytes() <= requiredBytes)) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.not_sufficient_memory_for_sendto)
					.setTitle(getResources().getString(R.string.common_popup_notification))
					.setPositiveButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			return;
		}

		if (device.isDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE)) 
		{
			// The storage plugin is keyed by the device id as a string; with no plugin the
			// file-size limit is not checked.
			CloudStorageSync service = ServiceLocator.get(CloudDeviceStorageMap.class).getPlugins().get(String.valueOf(device.getId()));
			if (null != service) 
			{
				long maxFileSize = service.getMaximumFileSize();
            	// A limit of 0 or less means no limit, and largestFileSize is only known for
            	// adapter sends.
            	if(maxFileSize > 0 && largestFileSize > maxFileSize)
            	{
					AlertDialog dialog = new AlertDialog.Builder(this)
							.setMessage(R.string.error_share_via_filesize)
							.setTitle(getResources().getString(R.string.common_popup_notification))
							.setPositiveButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
            		return;
            	}
			}
		}

		boolean includePersonal = false;
		boolean includePrivate = false;

		// With no destination both flags stay false; only PERSONAL and PRIVATE set one.
		if (destination != null) {
			if (destination.equals(HomeSyncDestination.PERSONAL)) {
				includePersonal = true;
			} else if (destination.equals(HomeSyncDestination.PRIVATE)) {
				includePrivate = true;
			}
		}

		FileTransferManager manager = ServiceLocator.get(FileTransferManager.class);

		// A file-tab send transfers the browser's selection; read failures show an error and keep
		// the activity open.
		if (isFileTab) {
			try {
                manager.startTransferFromBrowser(fileBrowser, sourceDevice, device, (Device) DataModel.getInstance().getLocalDevice(), includePrivate, false, includePersonal);
            } catch (InterruptedException | IOException e) {
                DialogHelper.showMessage(getFragmentManager(), R.string.sendto_load_files_error);
                return;
            } catch (Throwable e) {
                throw e;
            }
        } else if (isSvaAction) {
			try {
				manager.startTransferFiles(svaFiles, sourceDevice, device, (Device) DataModel.getInstance().getLocalDevice(), includePrivate, includePersonal);
			} catch (Exception e) {
				DialogHelper.showMessage(getFragmentManager(), R.string.sendto_load_files_error);
				return;
			} catch (Throwable e) {
					throw e;
			} 
		} else {
			// When the adapter is null or empty, the error message is shown and the activity stays
			// open without reporting a result.
			boolean nothingToSend = true;
			try {
				// A non-empty adapter is the only case that starts a transfer in this branch.
				if ((contentAdapter != null) && (contentAdapter.getCount() > 0)) {
					manager.startTransferFromCursor(contentAdapter, sourceDevice, device, (Device) DataModel.getInstance().getLocalDevice(), includePrivate, false, includePersonal);
					nothingToSend = false;
				}
			} catch (IllegalArgumentException e) {
				DialogHelper.showMessage(getFragmentManager(), R.string.sendto_load_files_error);
				return;
			} catch (Throwable e) {
				throw e;
			} 
			if (nothingToSend) {
                DialogHelper.showMessage(getFragmentManager(), R.string.sendto_load_files_error);
                return;
			}
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onDataLoaded(ContentAdapter<?> adapter) {
		refreshDevices();
	}


	@Override
	public void onDataSetChanged(ContentAdapter<?> adapter) {
		if (contentAdapter != null) {
			contentAdapter.loadData();
		}
	}

	@Override
	public void onDataSetInvalidated(ContentAdapter<?> adapter) {
		// nothing to do
	}

	@Override
	public void onLoadFailed(ContentAdapter<?> adapter) {
		// nothing to do
	}

	@Override
	public void onDialogResult(int requestCode, int resultCode, Bundle data) {
		if (R.string.no_sendto_devices == requestCode) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean super_result;
		if (getCurrentFocus() == null) {
			if(UiUtils.dispatchKeyEvent(event))
				super_result = true;
			else
				super_result = super.dispatchKeyEvent(event);
		} else {
			// Applies only on hardware with directional navigation, and only when the focused view
			// has the action bar parent's id; actionBarParent is null on tablets, which skips it.
			if (getResources().getConfiguration().navigation != android.content.res.Configuration.NAVIGATION_NONAV && UiUtils.dispatchKeyEvent(event)) {
				if (actionBarParent != null && actionBarParent.getId() == getCurrentFocus().getId()) {
					actionBarParent.requestFocus();
				}
			}

			if(UiUtils.dispatchKeyEvent(event))
				super_result = true;
			else
				super_result = super.dispatchKeyEvent(event);
		}
		return super_result;
	}
}
