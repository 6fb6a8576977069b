/*
 * Shows one web storage account's details: the account id, used and total capacity with a ring
 * chart, the folders media is saved into, whether auto upload targets the device, and a download
 * section for one provider type. onCreate finds the device from the id in the launching intent,
 * hides the data sections and calls reload. reload sets up the tablet dialog or the phone action
 * bar. It then either restores the id and folder paths from saved state, or shows a loading panel
 * and starts loadInfoFromStorageGateway. That task fetches the account info off the main thread,
 * updates the fields and the device's stored capacities, then runs the display methods, which turn
 * their sections back on. onResume, the refresh button and the refresh menu item all call reload
 * with null, so each of them starts a new fetch.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.autoupload.AutoUploadManager;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.framework.StorageAccountInfo;
import com.bridatix.asp.framework.StorageGatewayParser;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkFrameworkStorageGateway;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import org.apache.commons.lang3.StringUtils;

public class StorageInfoActivity extends PasswordCheckActivity {
	private static final String TAG = "mfl_StorageInfoActivity";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_VIEW;
	/**
	 * Key of the int extra that onCreate reads to look the device up in DataModel.
	 */
	protected static final String DEVICE_KEY = "device_key";
	private static final String SAVE_EMAIL_ID_KEY = "save_email_id_key";
	/**
	 * Compared with the device's web storage type to decide whether the download section is shown.
	 */
	private static final String SUGARSYNC_ID = "sugarsync";
	/**
	 * Folder paths shown when the account info lacks one or cannot be loaded.
	 */
	private static final String DEFAULT_PHOTO_FOLDER = "Samsung Link/Photos";
	private static final String DEFAULT_MUSIC_FOLDER = "Samsung Link/Music";
	private static final String DEFAULT_VIDEO_FOLDER = "Samsung Link/Videos";
	private static final String DEFAULT_FILES_FOLDER = "Samsung Link/Files";
	private static final String DEFAULT_DOCUMENTS_FOLDER = "Samsung Link/Documents";
	/**
	 * Bundle keys, one for each saved field below.
	 */
	private static final String SAVE_PHOTO_FOLDER_PATH_KEY = "save_photo_path_key";
	private static final String SAVE_MUSIC_FOLDER_PATH_KEY = "save_music_path_key";
	private static final String SAVE_VIDEO_FOLDER_PATH_KEY = "save_video_path_key";
	private static final String SAVE_FILES_FOLDER_PATH_KEY = "save_files_path_key";
	private static final String SAVE_DOCUMENTS_FOLDER_PATH_KEY = "save_documents_path_key";

	/**
	 * Id shown on screen. Once it is non-blank, displayId keeps it and ignores later sources,
	 * including an id from a newer gateway reply.
	 */
	private String email;
	private IDevice storageDevice = null;
	private boolean isSugarSync = false;
	/**
	 * Id from the last gateway reply that carried one; it is the last fallback in displayId.
	 */
	private String userId = null;
	/**
	 * Byte counts, taken from the gateway reply or, failing that, from the device record.
	 */
	private long totalCapacity = 0;
	private long usedCapacity = 0;
	private String photoFolderPath = DEFAULT_PHOTO_FOLDER;
	private String musicFolderPath = DEFAULT_MUSIC_FOLDER;
	private String videoFolderPath = DEFAULT_VIDEO_FOLDER;
	private String filesFolderPath = DEFAULT_FILES_FOLDER;
	private String documentsFolderPath = DEFAULT_DOCUMENTS_FOLDER;
	/**
	 * Id last shown, written to the bundle; it is empty when no id was found.
	 */
	private String emailId = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why this and the
		// tablet's FEATURE_NO_TITLE come first.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// Applied only when ASPApplication supplies the flag value; otherwise the window keeps its
		// default layout flags.
		if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// OR sets the bit, whether or not it was set before.
			lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION.intValue();
			getWindow().setAttributes(lp);
		}

		// Tablets show the info as a dialog-styled window that closes on an outside touch and has
		// its own title and buttons; phones use the app theme and the action bar.
		if (ServiceLocator.get(ASPApplication.class).isTablet()) {
			setFinishOnTouchOutside(true);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.storage_info_dialog_layout);
		} else {
			setTheme(R.style.ASP_Theme);
			setContentView(R.layout.storage_info);
		}

		// getInt returns 0 when the extras hold no id under this key.
		int deviceId = getIntent().getExtras().getInt(DEVICE_KEY);
		storageDevice = DataModel.getInstance().getDeviceById(deviceId);
		// Every later step dereferences storageDevice, so without a device the screen finishes at
		// once.
		if (storageDevice == null) {
			Log.e(TAG, "no storage device found! deviceId: " + deviceId);
			finish();
		} else {
			// Hides the data sections, so only the sections that the display methods fill in
			// reappear.
			turnOffViewSections();
			reload(savedInstanceState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Move focus to the view that contains the action bar title
		int title_id = getApplicationContext().getResources().getIdentifier("action_bar_title", "id", "android");
		// Skipped when the framework action bar title or any of its three ancestors is missing,
		// as on tablets where the window has no title.
		View titleView = findViewById(title_id);
		ViewGroup parentView = (titleView != null) ? (ViewGroup) titleView.getParent() : null;
		ViewGroup grandParentView = (parentView != null) ? (ViewGroup) parentView.getParent() : null;
		ViewGroup greatGrandParentView = (grandParentView != null) ? (ViewGroup) grandParentView.getParent() : null;
		if (greatGrandParentView != null) {
			greatGrandParentView.requestFocus();
		}
		
		// Always fetches again on resume, so after a restore the saved values stay on screen only
		// until this fetch completes.
		reload(null);
	}

	/**
	 * A non-null bundle restores the saved id and folder paths and reads capacities from the
	 * device record; null starts a gateway fetch that fills everything in later. The button
	 * listeners are set again on each call, replacing the earlier ones.
	 */
	private void reload(Bundle savedInstanceState) {
		String providerName = storageDevice.getWebStorageType();
        String providerAlias = storageDevice.getAliasName();

		// Case-sensitive match against the provider type; a null type gives false.
		isSugarSync = (SUGARSYNC_ID.equals(providerName));

		if (ServiceLocator.get(ASPApplication.class).isTablet()) {
			TextView title = (TextView) findViewById(R.id.title_text);
			title.setText(providerAlias);

			// The refresh button hides the data sections first, so old values are not shown while
			// the new fetch runs.
			final Button refreshButton = (Button) findViewById(R.id.refresh_button);
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					turnOffViewSections();
					reload(null);
				}
			});

			final Button okButton = (Button) findViewById(R.id.ok_button);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		} else {
			setTitle(providerAlias);
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			UiUtils.setMarginLeftUpIcon(StorageInfoActivity.this);
	        actionBar.setDisplayShowHomeEnabled(false);
		}

		// Shows whatever id is already known before any fetch; it is called again once the gateway
		// answers.
		displayId();
		CircleCapacityView circle = ((CircleCapacityView) findViewById(R.id.capacity_circle));
		Resources res = getResources();
		// The ring's size and stroke come from dimension resources, and its fill colour from the
		// music colour.
		int diameter = res.getDimensionPixelSize(R.dimen.device_info_circle_small_diameter);
		int stroke = res.getDimensionPixelSize(R.dimen.device_info_circle_small_stroke_width);
		int color = res.getColor(R.color.music_color);
		circle.initialize(diameter, stroke, color);
		
		TextView sugarSyncText = (TextView) findViewById(R.id.sugarsync_for_android_id);
		// Renders the HTML-formatted string resource as styled text.
		sugarSyncText.setText(Html.fromHtml(getResources().getString(R.string.joinsugar_html)));

		ImageView storageIconView = (ImageView) findViewById(R.id.storage_image);
		// Loads the device's small dark-theme icon, in its enabled state, into the image view.
		SlinkImageLoaderSingleton.getInstance(this).loadDeviceIcon(storageDevice.getId(), SlinkMediaStore.Device.IconSize.SMALL, SlinkMediaStore.Device.IconTheme.DARK, new int[] { android.R.attr.state_enabled }, storageIconView);
		
		TextView tvAddSpace = (TextView) findViewById(R.id.tv_add_space_id);
		// The add-space text is always hidden; the storage label stays hidden unless the provider
		// check below shows it.
		tvAddSpace.setVisibility(View.GONE);

        LinearLayout tvStorageInfoLabel = (LinearLayout) findViewById(R.id.tv_storage_info_label_id);
        tvStorageInfoLabel.setVisibility(View.GONE);

        LinearLayout sugarSyncDownloadLayout = (LinearLayout) findViewById(R.id.linear_layout_sugarsync_storage_info_section_id);
        // download sugar sync app if the storage device is sugar sync
        if (isSugarSync) {
			tvStorageInfoLabel.setVisibility(View.VISIBLE);
            sugarSyncDownloadLayout.setVisibility(View.VISIBLE);

            Button downloadBtn = (Button) findViewById(R.id.download_app_btn_id);
            // Shrinks the label before the listener is attached, so the text fits the button's
            // width.
            adjustTextSize(downloadBtn);
            
            downloadBtn.setOnClickListener(new View.OnClickListener() {
               @Override
                public void onClick (View view) {
					// A new helper is created on each tap and opens the storage download page.
					StorageServiceDownloadHelper downloadHelper = new StorageServiceDownloadHelper(StorageInfoActivity.this);
					downloadHelper.linkToStorageDownloadPage();
                }
            });

        } else {
            sugarSyncDownloadLayout.setVisibility(View.GONE);
        }

        // Hides any loading panel left from an earlier call before deciding whether a new fetch
        // needs one.
        hideLoading();
		if (savedInstanceState == null) {
			showLoading();
			loadInfoFromStorageGateway();
		} else {
			// Restore path: capacities come from the device record, which the last successful
			// fetch updated, while the id and paths come from the bundle.
			useLocallyStoredCapacities();
			displayMemoryInfo();
			// displayId uses the saved id only while email is still blank, because an id found by
			// the earlier call is kept.
			emailId = savedInstanceState.getString(SAVE_EMAIL_ID_KEY);
			displayId();
			// onSaveInstanceState writes all five keys every time, and the path fields are never
			// null, so a bundle saved by it holds a path for each folder.
			photoFolderPath = savedInstanceState.getString(SAVE_PHOTO_FOLDER_PATH_KEY);
			musicFolderPath = savedInstanceState.getString(SAVE_MUSIC_FOLDER_PATH_KEY);
			videoFolderPath = savedInstanceState.getString(SAVE_VIDEO_FOLDER_PATH_KEY);
			filesFolderPath = savedInstanceState.getString(SAVE_FILES_FOLDER_PATH_KEY);
			documentsFolderPath = savedInstanceState.getString(SAVE_DOCUMENTS_FOLDER_PATH_KEY);
			displayMediaPaths();
			displayAutoUploadInfo();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SAVE_EMAIL_ID_KEY, emailId);
		outState.putString(SAVE_PHOTO_FOLDER_PATH_KEY, photoFolderPath);
		outState.putString(SAVE_MUSIC_FOLDER_PATH_KEY, musicFolderPath);
		outState.putString(SAVE_VIDEO_FOLDER_PATH_KEY, videoFolderPath);
		outState.putString(SAVE_FILES_FOLDER_PATH_KEY, filesFolderPath);
		outState.putString(SAVE_DOCUMENTS_FOLDER_PATH_KEY, documentsFolderPath);
	}

	/**
	 * Hides every data section, including the provider download section. displayMemoryInfo,
	 * displayMediaPaths and displayAutoUploadInfo each turn their own section back on, and reload
	 * shows the download section again when the provider matches.
	 */
	private void turnOffViewSections() {
		findViewById(R.id.tv_size_id).setVisibility(View.GONE);

		findViewById(R.id.used_vs_total_cap_layout).setVisibility(View.GONE);
		findViewById(R.id.tv_save_folder_id).setVisibility(View.GONE);
		findViewById(R.id.tv_save_folder_linearlayout).setVisibility(View.GONE);
		findViewById(R.id.tv_autoupload_label_id).setVisibility(View.GONE);
		findViewById(R.id.autoupload_layout_id).setVisibility(View.GONE);
		findViewById(R.id.linear_layout_sugarsync_storage_info_section_id).setVisibility(View.GONE);
	}
	
	/**
	 * Writes the five current paths into their views and reveals the save-folder section; callers
	 * set the path fields first.
	 */
	private void displayMediaPaths() {
		TextView tvPhotoPath = (TextView)findViewById(R.id.tv_photo_folder_id);
		TextView tvMusicPath = (TextView)findViewById(R.id.tv_music_folder_id);
		TextView tvVideoPath = (TextView)findViewById(R.id.tv_video_folder_id);
		TextView tvFilesPath = (TextView)findViewById(R.id.tv_file_folder_id);
		TextView tvDocPath   = (TextView)findViewById(R.id.tv_document_folder_id);
		
		tvPhotoPath.setText(photoFolderPath);
		tvMusicPath.setText(musicFolderPath);
		tvVideoPath.setText(videoFolderPath);
		tvFilesPath.setText(filesFolderPath);
		tvDocPath.setText(documentsFolderPath);

		// Enable the text view so it shows on the screen.
		findViewById(R.id.tv_save_folder_id).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_save_folder_linearlayout).setVisibility(View.VISIBLE);
	}

	/**
	 * Picks the first non-blank id from, in order: the cached email, emailId, the device's web
	 * storage email, its user id and the gateway userId. StringUtils.isBlank treats null, empty
	 * and whitespace-only strings alike. Example: with email null, emailId empty and a device
	 * email set, the device email is shown and copied into emailId. When no id is found, the row
	 * is hidden and emailId is reset to empty.
	 */
	public void displayId() throws Resources.NotFoundException {
		LinearLayout llEmailId = (LinearLayout)findViewById(R.id.email_layout_id);
		TextView tvEmailId = (TextView)findViewById(R.id.tv_email_id);

		if (StringUtils.isBlank(email)) {
			email = emailId;
		}
		if (StringUtils.isBlank(email)) {
			email = storageDevice.getWebStorageEmail();
		}
		if (StringUtils.isBlank(email)) {
			email = storageDevice.getWebStorageUserId();
		}
		if (StringUtils.isBlank(email)) {
			email = userId;
		}

		if (StringUtils.isNotBlank(email)) {
			tvEmailId.setText(email);
			llEmailId.setVisibility(View.VISIBLE);
			emailId = email;
		} else {
			llEmailId.setVisibility(View.GONE);
			emailId = "";
		}
	}
	
	/**
	 * Works in dp throughout, converting the dimension resources and the measured widths. It
	 * shrinks the text until its width fits within the button width less 14 dp. Example: a 120 dp
	 * button leaves 106 dp, so text measuring 112 dp is measured again at the default size minus
	 * 1, and so on.
	 */
	private void adjustTextSize(Button button) {
		float btnWidth = UiUtils.convertPixelsToDp(getResources().getDimension(R.dimen.download_app_btn_width), this);
		float defaultTextSize = UiUtils.convertPixelsToDp(getResources().getDimension(R.dimen.download_app_btn_text_size), this);
		float textSize = defaultTextSize; // this is the max text size with which the button can be shown
		
		// The button's own Paint reflects each setTextSize call, so the loop measures again after
		// every step.
		Paint paint = button.getPaint();
		float pxMeasureTextWidth = paint.measureText(button.getText().toString());
		float dpMeasureTextWidth = UiUtils.convertPixelsToDp(pxMeasureTextWidth, this);
		
		boolean overSize = ((dpMeasureTextWidth > (btnWidth - 14)) ? true : false);
		
		// Text that already fits keeps its size. The loop stops at 10 dp, and a default size of 10
		// dp or less is never changed.
		while (overSize &&
				(textSize > 10)) {
			
			textSize -= 1;
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			
			pxMeasureTextWidth = paint.measureText(button.getText().toString());
			dpMeasureTextWidth = UiUtils.convertPixelsToDp(pxMeasureTextWidth, this);
			
			overSize = (dpMeasureTextWidth > (btnWidth - 14));
		}
		
	}

	/**
	 * Shows the auto-upload row only when AutoUploadManager reports this device as the target,
	 * with text chosen by the upload content type. The null checks let a layout without these
	 * views pass through unchanged.
	 */
	private void displayAutoUploadInfo() {
        String providerAlias = storageDevice.getAliasName();
		LinearLayout autoUploadLayout = (LinearLayout) findViewById(R.id.autoupload_layout_id);
		LinearLayout autoUploadLabel = (LinearLayout) findViewById(R.id.tv_autoupload_label_id);
		TextView autoUploadTextView = (TextView) findViewById(R.id.autoupload_enabled_id);

		if (autoUploadLayout != null) {
			final AutoUploadManager mgr = AutoUploadManager.getInstance(this);
			if (mgr.isAutoUploadDevice(storageDevice)) {
				if (autoUploadTextView != null) {
					String autoUploadTextId;

					// Photo-only uploads and any other content type share the same generic string;
					// every case is formatted with the provider alias.
					switch (mgr.getContentType()) {
					case PHOTO_VIDEO:
						autoUploadTextId = String.format(
								this.getResources().getString(
										R.string.auto_upload_set_storage_photo_video), providerAlias);
						break;
					case VIDEO_ONLY:
						autoUploadTextId = String.format(
								this.getResources().getString(
										R.string.auto_upload_set_storage_video), providerAlias);
						break;
					case PHOTO_ONLY:
						autoUploadTextId = String.format(this.getResources()
								.getString(R.string.auto_upload_set_storage), providerAlias);
						break;
					default:
						autoUploadTextId = String.format(this.getResources()
								.getString(R.string.auto_upload_set_storage), providerAlias);
					}
					autoUploadTextView.setText(autoUploadTextId);
				}
				autoUploadLayout.setVisibility(View.VISIBLE);
				if (autoUploadLabel != null) {
					autoUploadLabel.setVisibility(View.VISIBLE);
				}
			} else {
				autoUploadLayout.setVisibility(View.GONE);
				if (autoUploadLabel != null) {
					autoUploadLabel.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Builds "used/total" from the current byte counts, styling the used part apart from the rest,
	 * and passes the same numbers to the ring. Example: if formatShortFileSize gives 1.2 GB and
	 * 5.0 GB, the text is "1.2 GB/5.0 GB". The first span then covers characters 0 to 6, and the
	 * second covers the slash and the total.
	 */
	private void displayMemoryInfo() {
		TextView tvCap = (TextView) findViewById(R.id.storage_capacity);
	    String usedSize = UiUtils.formatShortFileSize(this, usedCapacity);
	    String totalSize = UiUtils.formatShortFileSize(this, totalCapacity);
	    String text= String.format("%s/%s", usedSize, totalSize);
	    SpannableString span = new SpannableString(text);
	    span.setSpan(new TextAppearanceSpan(this, R.style.settings_used_capacity_text), 0, usedSize.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    span.setSpan(new TextAppearanceSpan(this, R.style.settings_capacity_text), usedSize.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	 
		tvCap.setText(span);
		((CircleCapacityView) findViewById(R.id.capacity_circle)).setValues(usedCapacity, totalCapacity);

		findViewById(R.id.tv_size_id).setVisibility(View.VISIBLE);
		findViewById(R.id.used_vs_total_cap_layout).setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Phones inflate the menu whose refresh item is handled below. Tablets return false, so no
		// options menu is shown and they rely on the dialog's buttons.
		if (!ServiceLocator.get(ASPApplication.class).isTablet()) {
			getMenuInflater().inflate(R.menu.device_info_menu, menu);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow closes the screen rather than navigating to a parent.
		case android.R.id.home:
			finish();
			return true;

		// Does the same as the tablet refresh button.
		case R.id.option_refresh:
			turnOffViewSections();
			reload(null);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fetches the account info for the device's storage type in the background and applies it on
	 * the main thread. Any exception during the fetch or the parse yields null. onPostExecute
	 * treats null as no reply: capacities come from the device record and every path takes its
	 * default.
	 */
	public void loadInfoFromStorageGateway() {
		AsyncTask<Void, Void, StorageAccountInfo> task = new AsyncTask<Void, Void, StorageAccountInfo>() {
			@Override
			protected StorageAccountInfo doInBackground(Void... params) {
				StorageAccountInfo info = null;

				try {
					String result = SlinkFrameworkStorageGateway.getInstance(StorageInfoActivity.this).accountInfo(storageDevice.getWebStorageType());
					info = StorageGatewayParser.parseStorageAccountInfo(result);
				} catch (Exception e) {
					if (LOG_LEVEL.value() <= Log.ERROR) {
						Log.e(TAG, "::loadMemoryCapacities: Exception when attempting to retrieve storage capacities", e);
					}
				}

				return info;
			}
			@Override
			protected void onPostExecute(StorageAccountInfo info) {
				if (info != null) {
					String id = info.getId();
					// A reply without an id leaves the previous userId and emailId in place.
					if (id != null) {
						userId = id;
						emailId = userId;
					}

					String[] capacities = new String[] {
							info.getUsedSpace(),
							info.getTotalSpace()
					};
					// If either value is missing, both capacities fall back to the device record.
					if (capacities == null
							|| capacities[0] == null
							|| capacities[1] == null) {
						useLocallyStoredCapacities();
					} else {
						try {
							// A pair that parses is written back to the device, so later restores
							// and fallbacks reuse it. If either string fails to parse, both fields
							// are reset from the device record, so a half-applied pair is never
							// kept.
							usedCapacity = Long.valueOf(capacities[0]);
							totalCapacity = Long.valueOf(capacities[1]);
							storageDevice.setUsedCapacityInBytes(usedCapacity);
							storageDevice.setCapacityInBytes(totalCapacity);
						} catch (NumberFormatException e) {
							if (LOG_LEVEL.value() <= Log.ERROR) {
								Log.e(TAG, "::loadMemoryCapacities: NumberFormatException when attempting to get Long capacity values from string values", e);
							}
							useLocallyStoredCapacities();
						}
                    }

					String photoFolderInfo = info.getPhotoFolderInfo();
					String musicFolderInfo = info.getMusicFolderInfo();
					String videoFolderInfo = info.getVideoFolderInfo();
					String filesFolderInfo = info.getFilesFolderInfo();
					String documentsFolderInfo = info.getDocumentsFolderInfo();
					// Each missing folder path falls back to its own default, independently of the
					// others.
					photoFolderPath = (photoFolderInfo != null) ? photoFolderInfo : DEFAULT_PHOTO_FOLDER;
					musicFolderPath = (musicFolderInfo != null) ? musicFolderInfo : DEFAULT_MUSIC_FOLDER;
					videoFolderPath = (videoFolderInfo != null) ? videoFolderInfo : DEFAULT_VIDEO_FOLDER;
					filesFolderPath = (filesFolderInfo != null) ? filesFolderInfo : DEFAULT_FILES_FOLDER;
					documentsFolderPath = (documentsFolderInfo != null) ? documentsFolderInfo : DEFAULT_DOCUMENTS_FOLDER;
                } else {
					useLocallyStoredCapacities();
					photoFolderPath = DEFAULT_PHOTO_FOLDER;
					musicFolderPath = DEFAULT_MUSIC_FOLDER;
					videoFolderPath = DEFAULT_VIDEO_FOLDER;
					filesFolderPath = DEFAULT_FILES_FOLDER;
					documentsFolderPath = DEFAULT_DOCUMENTS_FOLDER;
				}

				// Refreshes every section from the updated fields, then removes the loading panel.
				displayId();
				displayMemoryInfo();
				displayMediaPaths();
				displayAutoUploadInfo();
				hideLoading();
			}
		};
		// Runs on the shared thread pool rather than the default serial executor, so it is not
		// queued behind other AsyncTasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	/**
	 * Reads the byte counts last stored on the device record, which each successful fetch updates.
	 */
	private void useLocallyStoredCapacities() {
		usedCapacity = storageDevice.getUsedCapacityInBytes();
		totalCapacity = storageDevice.getCapacityInBytes();
	}

	private void showLoading() {
		findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		findViewById(R.id.loading_layout).setVisibility(View.GONE);
	}
}
