/*
 * Shows a details screen for one device from the data model: used versus total storage, a capacity
 * circle split by content category, category folder paths, software version, received-files
 * location, battery level and, for the local device only, auto-upload settings. Data comes from
 * three fragment tasks (device info, media sizes, files path) and one synchronous auto-upload
 * read. Each handler stores values in fields, sets its section flag and sets its completion flag.
 * The loading overlay stays until every refresh needed for this device kind has finished, and then
 * the flagged sections are revealed. The media-size task starts only after the device-info
 * response has set capacity totals. Flags and values go into the saved instance state and are
 * replayed on re-creation, before onResume runs the refreshes again.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.autoupload.AutoUploadManager;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.samsung.utility.MFLStorageManager;
import com.samsung.android.sdk.samsunglink.SlinkDeviceInfoUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;
import com.sec.pcw.service.utility.UtilityPlugin;
import com.sec.pcw.util.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncTaskWatcher so the three task fragments defined below report back through
 * onAsyncTaskStateChanged.
 */
public class DeviceInfoActivity extends PasswordCheckActivity implements AsyncTaskWatcher {

    /**
     * Threshold checked before the debug and verbose log calls in this class and its tasks.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    private static final String TAG = "mfl_DeviceInfoActivity";

    /**
     * Bundle keys for the per-section visibility flags, written in onSaveInstanceState and read
     * back in restoreStateOnOrientationChange. BATTERY_LEVEL_SECTION holds the battery percentage
     * itself, while BATTERY_LEVEL_SECTION_ON holds that section's flag.
     */
    private static final String SIZE_SECTION = "size_section";
    private static final String SAVE_FOLDER_SECTION = "save_folder_section";
    private static final String PATH_FOR_RECD_FILES_SECTION = "path_for_recd_files_section";
    private static final String SOFTWARE_VERSION_SECTION = "sw_version_section";
    private static final String BATTERY_LEVEL_SECTION = "battery_level_section";
    private static final String BATTERY_LEVEL_SECTION_ON = "batter_level_section_on";
    private static final String AUTO_UPLOAD_SAV_LOC_SECTION = "auto_upload_sav_loc_section";
    private static final String AUTO_UPLOAD_AUTO_SAVE_PHOTOS_SECTION = "auto_upload_auto_save_photos_section";
    private static final String AUTO_UPLOAD_NETWORK_SECTION = "auto_upload_network_section";
    private static final String AUTO_UPLOAD_TARGET_SECTION = "auto_upload_target_section";

    /**
     * Intent extra carrying the int id of the device to show; onCreate reads it with a default of
     * 0.
     */
    public static final String DEVICE_KEY = "device_key";

    /**
     * Bundle keys for the saved byte count of each content category.
     */
    private static final String PHOTO_CAP = "photo_cap";
    private static final String MUSIC_CAP = "music_cap";
    private static final String VIDEO_CAP = "video_cap";
    private static final String FILES_CAP = "files_cap";
    private static final String DOCUMENT_CAP = "document_cap";

    /**
     * Bundle keys for the saved folder path of each content category.
     */
    private static final String PHOTO_PATH = "photo_path";
    private static final String MUSIC_PATH = "music_path";
    private static final String VIDEO_PATH = "video_path";
    private static final String FILES_PATH = "files_path";
    private static final String DOCUMENT_PATH = "document_path";

    /**
     * Bundle keys for the saved text of the version, received-files and auto-upload rows.
     */
    private static final String SW_VERSION = "sw_version";
    private static final String PATH_FOR_RECD_FILES = "path_for_recd_files";

    private static final String AUTO_UPLOAD_SAVE_LOC = "auto_upload_save_loc";
    private static final String AUTO_UPLOAD_SAVE_PHOTOS = "auto_upload_save_photos";
    private static final String AUTO_UPLOAD_NETWORK = "auto_upload_network";
    private static final String AUTO_UPLOAD_TARGET = "auto_upload_target";

    /**
     * True when onCreate found saved state. reload then takes its shorter branch, which skips the
     * local folder paths and save location that restoreStateOnOrientationChange has already drawn.
     * Both refresh actions set it back to false.
     */
    private boolean isOrientationChange;

    /**
     * Device whose details are shown, looked up in onCreate; the task fragments read it through
     * their activity when they create their AsyncTask.
     */
    private IDevice device = null;

    /**
     * Section flags: a turnOn method sets each one once that section has data, and setVisibleView
     * reveals only the sections whose flag is set. turnOffViewSections clears all of them.
     */
    private boolean isSizeSectionOn;
    private boolean isSaveFolderSectionOn;
    private boolean isSoftwareVersionSectionOn;
    private boolean isPathForRecdFilesSectionOn;
    private boolean isAutoUploadSaveLocOn;
    private boolean isAutoUploadAutoSavePhotosOn;
    private boolean isAutoUploadNetworkOn;
    private boolean isAutoUploadTargetOn;
    private boolean isBatteryLevelSectionOn;

    /**
     * Completion flags for one round of refreshes. A local device waits on device-info, bar graph
     * and auto-upload; a remote device waits on device-info, bar graph and remote file path.
     */
    private boolean isAutoUploadSectionRefreshed;
    private boolean isSaveLocAndDevCapsAndVersionRefreshed;
    private boolean isBarGraphRefreshed;
    private boolean isRemoteFilePathRefreshed;

    /**
     * True when the shown device has the same id as the data model's local device; it picks which
     * refreshes run and which flags must be set.
     */
    private boolean isLocalDevice;
    /**
     * Byte counts per category. mFilesCap is not read from any response; handleBarGraphResults
     * derives it as the rest of the used space.
     */
    private long mPhotoCap;
    private long mMusicCap;
    private long mVideoCap;
    private long mFilesCap;
    private long mDocumentCap;

    /**
     * Last text shown in each row, kept so it can be saved with the instance state and put back
     * without a new request.
     */
    private String mPhotoPath = "";
    private String mMusicPath = "";
    private String mVideoPath = "";
    private String mFilesPath = "";
    private String mDocumentPath = "";
    private String mSwVersion = "";
    private String mPathForRecFiles = "";
    private String mAutoUploadSavLoc = "";
    private String mAutoUploadSavePhotos = "";
    private String mAutoUploadNetwork = "";
    private String mAutoUploadTarget = "";
    /**
     * -1 means no battery level is known, the same default that handleSaveLocation passes to
     * optInt.
     */
    private int mBatteryLevel = -1;

    /**
     * The order of steps matters. Sections are hidden and completion flags cleared first. The
     * device and the capacity circle must be set up before restoreStateOnOrientationChange, which
     * reads the device capacity and passes values into the circle. No data is fetched here; that
     * starts in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView is called below.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // The private flag is applied only when the application supplies a value for it; otherwise
        // the window keeps its default layout flags.
        if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // OR sets this bit, keeping it if the window's private flags already have it.
            lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
            getWindow().setAttributes(lp);
        }

        // Tablets show a dialog-style window that closes on an outside touch and has its own title
        // text and Refresh/OK buttons. Phones use the app theme and the action bar.
        if (ServiceLocator.get(ASPApplication.class).isTablet()) {
            setFinishOnTouchOutside(true);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.device_info_dialog_layout);
        } else {
            setTheme(R.style.ASP_Theme);
            setContentView(R.layout.device_info);
        }

        turnOffViewSections();
        resetRefreshFlags();

        IDataModel datamodel = DataModel.getInstance();
        // When the extra is absent, the device is looked up with id 0.
        device = datamodel.getDeviceById(getIntent().getIntExtra(DEVICE_KEY, 0));
        IDevice localDevice = datamodel.getLocalDevice();
        // Comparing ids decides the device kind, which changes the set of refreshes and which
        // completion flags checkIfAllRefreshesAreComplete waits for.
        if (device.getId() == localDevice.getId()) {
            isLocalDevice = true;
        } else {
            isLocalDevice = false;
        }

        ActionBar actionBar = getActionBar();

        if (ServiceLocator.get(ASPApplication.class).isTablet()) {
            TextView title = (TextView) findViewById(R.id.title_text);
            title.setText(device.getDisplayName());

            Button refreshButton = (Button) findViewById(R.id.refresh_button);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same sequence as the Refresh menu item: hide sections, clear completion
                    // flags, and force reload onto its full branch rather than the one used after
                    // re-creation.
                    turnOffViewSections();
                    resetRefreshFlags();
                    isOrientationChange = false;
                    reload();
                }
            });

            Button okButton = (Button) findViewById(R.id.ok_button);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            setTitle(device.getDisplayName());

            // Looks up the framework's action bar title view by resource name; getIdentifier
            // returns 0 when no such id exists.
            int title_id = getApplicationContext().getResources().getIdentifier("action_bar_title", "id", "android");
            TextView title = (TextView) findViewById(title_id);
            // The action bar of L and later (a Toolbar) has no view with this id.
            if (title != null) {
                if (UiUtils.isLOrLater())
                    title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // A marquee-ellipsized TextView scrolls only while it is selected.
                title.setSelected(true);
            }
            // On phones, the home arrow is handled in onOptionsItemSelected and finishes the
            // activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
            UiUtils.setMarginLeftUpIcon(this);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        Resources res = getResources();
        // Pixel sizes for the capacity circle's diameter and ring width.
        int diameter = res.getDimensionPixelSize(R.dimen.device_info_circle_diameter);
        int stroke = res.getDimensionPixelSize(R.dimen.device_info_circle_stroke_width);

        CircleCapacityView circle = (CircleCapacityView) findViewById(R.id.capacity_circle);
        // The color order must match the value order in updateContentCapacities: photo, music,
        // video, document, files.
        int[] colors = new int[]{
                res.getColor(R.color.photo_color),
                res.getColor(R.color.music_color),
                res.getColor(R.color.video_color),
                res.getColor(R.color.document_color),
                res.getColor(R.color.file_color),
        };
        circle.initialize(diameter, stroke, colors);

        // A non-null bundle means the activity is being re-created, for example after rotation.
        // Stored values are drawn straight away, and reload later takes its shorter branch.
        if (savedInstanceState != null) {
            isOrientationChange = true;
            restoreStateOnOrientationChange(savedInstanceState);
        } else {
            isOrientationChange = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the data is fetched again whenever the screen comes back to the
        // foreground, not only after creation.
        reload();

        // Give focus to a container of the action bar title instead of the title itself
        int title_id = getApplicationContext().getResources().getIdentifier("action_bar_title", "id", "android");
        View v = findViewById(title_id);
        // Walks three parents up from the title view, so it depends on the framework's action bar
        // nesting depth. There is no such view on tablets (dialog layout) or in a Toolbar action bar.
        if (v != null) {
            ViewGroup pv = (ViewGroup) v.getParent();
            ViewGroup ppv = (ViewGroup) pv.getParent();
            ViewGroup pppv = (ViewGroup) ppv.getParent();
            pppv.requestFocus();
        }
    }

    /**
     * Saves every section flag, value and completion flag, so restoreStateOnOrientationChange can
     * redraw the screen without waiting for any task.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SIZE_SECTION, isSizeSectionOn);
        outState.putBoolean(SAVE_FOLDER_SECTION, isSaveFolderSectionOn);
        outState.putBoolean(SOFTWARE_VERSION_SECTION, isSoftwareVersionSectionOn);
        outState.putBoolean(PATH_FOR_RECD_FILES_SECTION, isPathForRecdFilesSectionOn);
        outState.putBoolean(AUTO_UPLOAD_SAV_LOC_SECTION, isAutoUploadSaveLocOn);
        outState.putBoolean(AUTO_UPLOAD_AUTO_SAVE_PHOTOS_SECTION, isAutoUploadAutoSavePhotosOn);
        outState.putBoolean(AUTO_UPLOAD_NETWORK_SECTION, isAutoUploadNetworkOn);
        outState.putBoolean(AUTO_UPLOAD_TARGET_SECTION, isAutoUploadTargetOn);
        outState.putBoolean(BATTERY_LEVEL_SECTION_ON, isBatteryLevelSectionOn);

        outState.putLong(PHOTO_CAP, mPhotoCap);
        outState.putLong(MUSIC_CAP, mMusicCap);
        outState.putLong(VIDEO_CAP, mVideoCap);
        outState.putLong(FILES_CAP, mFilesCap);
        outState.putLong(DOCUMENT_CAP, mDocumentCap);

        outState.putString(PHOTO_PATH, mPhotoPath);
        outState.putString(MUSIC_PATH, mMusicPath);
        outState.putString(VIDEO_PATH, mVideoPath);
        outState.putString(FILES_PATH, mFilesPath);
        outState.putString(DOCUMENT_PATH, mDocumentPath);

        outState.putString(SW_VERSION, mSwVersion);
        outState.putString(PATH_FOR_RECD_FILES, mPathForRecFiles);
        outState.putString(AUTO_UPLOAD_SAVE_LOC, mAutoUploadSavLoc);
        outState.putString(AUTO_UPLOAD_SAVE_PHOTOS, mAutoUploadSavePhotos);
        outState.putString(AUTO_UPLOAD_NETWORK, mAutoUploadNetwork);
        outState.putString(AUTO_UPLOAD_TARGET, mAutoUploadTarget);

        outState.putInt(BATTERY_LEVEL_SECTION, mBatteryLevel);

        //Save flags to ensure Loading progress bar is hidden when orientation change is done after last refresh.
        outState.putBoolean("isAutoUploadSectionRefreshed", isAutoUploadSectionRefreshed);
        outState.putBoolean("isSaveLocAndDevCapsAndVersionRefreshed", isSaveLocAndDevCapsAndVersionRefreshed);
        outState.putBoolean("isBarGraphRefreshed", isBarGraphRefreshed);
        outState.putBoolean("isRemoteFilePathRefreshed", isRemoteFilePathRefreshed);
    }

    /**
     * Replays the saved state one section at a time. A section's values and views are restored
     * only if its flag was saved as on, so sections that were off keep their field defaults. The
     * completion flags are read last. If any refresh was still pending when the state was saved,
     * the loading overlay is shown again.
     */
    private void restoreStateOnOrientationChange(Bundle b) {
        isSizeSectionOn = b.getBoolean(SIZE_SECTION);
        if (isSizeSectionOn) {
            mPhotoCap = b.getLong(PHOTO_CAP);
            mMusicCap = b.getLong(MUSIC_CAP);
            mVideoCap = b.getLong(VIDEO_CAP);
            mFilesCap = b.getLong(FILES_CAP);
            mDocumentCap = b.getLong(DOCUMENT_CAP);

            // Puts the capacities into the circle and labels first. updateDeviceCapacity then
            // redraws the used/total text from the device object, and it also starts a new bar
            // graph task.
            updateContentCapacities(mPhotoCap, mMusicCap, mVideoCap, mDocumentCap, mFilesCap, device.getCapacityInBytes());
            updateDeviceCapacity();
            turnOnSizeSection();
        }

        // The folder paths are read back in the same row order used by reload: photo, music,
        // video, document, files.
        isSaveFolderSectionOn = b.getBoolean(SAVE_FOLDER_SECTION);
        if (isSaveFolderSectionOn) {
            mPhotoPath = b.getString(PHOTO_PATH);
            TextView tvPhotoPath = (TextView) findViewById(R.id.tv_photo_folder_id);
            tvPhotoPath.setText(mPhotoPath);

            mMusicPath = b.getString(MUSIC_PATH);
            TextView tvMusicPath = (TextView) findViewById(R.id.tv_music_folder_id);
            tvMusicPath.setText(mMusicPath);

            mVideoPath = b.getString(VIDEO_PATH);
            TextView tvVideoPath = (TextView) findViewById(R.id.tv_video_folder_id);
            tvVideoPath.setText(mVideoPath);

            mDocumentPath = b.getString(DOCUMENT_PATH);
            TextView tvDocumentPath = (TextView) findViewById(R.id.tv_document_folder_id);
            tvDocumentPath.setText(mDocumentPath);

            mFilesPath = b.getString(FILES_PATH);
            TextView tvFilesPath = (TextView) findViewById(R.id.tv_file_folder_id);
            tvFilesPath.setText(mFilesPath);
            turnOnSaveFolderSection();
        }

        isSoftwareVersionSectionOn = b.getBoolean(SOFTWARE_VERSION_SECTION);
        if (isSoftwareVersionSectionOn) {
            mSwVersion = b.getString(SW_VERSION);
            TextView tvVersion = (TextView) findViewById(R.id.tv_sw_version_string_value);
            tvVersion.setText(mSwVersion);
            turnOnSoftwareVersionSection();
        }

        isPathForRecdFilesSectionOn = b.getBoolean(PATH_FOR_RECD_FILES_SECTION);
        if (isPathForRecdFilesSectionOn) {
            mPathForRecFiles = b.getString(PATH_FOR_RECD_FILES);
            TextView pathForReceivedFiles = (TextView) findViewById(R.id.path_for_recd_files_string_value);
            pathForReceivedFiles.setText(mPathForRecFiles);
            turnOnPathForReceivedFilesSection();
        }

        isAutoUploadSaveLocOn = b.getBoolean(AUTO_UPLOAD_SAV_LOC_SECTION);
        if (isAutoUploadSaveLocOn) {
            mAutoUploadSavLoc = b.getString(AUTO_UPLOAD_SAVE_LOC);
            TextView tvStorageLoc = (TextView) findViewById(R.id.save_location_string_value);
            tvStorageLoc.setText(mAutoUploadSavLoc);
            turnOnAutoUploadSaveLocation();
        }

        isAutoUploadAutoSavePhotosOn = b.getBoolean(AUTO_UPLOAD_AUTO_SAVE_PHOTOS_SECTION);
        if (isAutoUploadAutoSavePhotosOn) {
            mAutoUploadSavePhotos = b.getString(AUTO_UPLOAD_SAVE_PHOTOS);
            TextView tvAutoUploadSavePhotos = (TextView) findViewById(R.id.auto_save_photos_string_value);
            tvAutoUploadSavePhotos.setText(mAutoUploadSavePhotos);
            turnOnAutoUploadAutoSavePhotos();
        }

        isAutoUploadNetworkOn = b.getBoolean(AUTO_UPLOAD_NETWORK_SECTION);
        if (isAutoUploadNetworkOn) {
            mAutoUploadNetwork = b.getString(AUTO_UPLOAD_NETWORK);
            TextView tvAutoUploadNetwork = (TextView) findViewById(R.id.upload_network_string_value);
            tvAutoUploadNetwork.setText(mAutoUploadNetwork);
            turnOnAutoUploadNetwork();
        }

        isAutoUploadTargetOn = b.getBoolean(AUTO_UPLOAD_TARGET_SECTION);
        if (isAutoUploadTargetOn) {
            mAutoUploadTarget = b.getString(AUTO_UPLOAD_TARGET);
            TextView tvAutoUploadTarget = (TextView) findViewById(R.id.upload_target_string_value);
            tvAutoUploadTarget.setText(mAutoUploadTarget);
            turnOnAutoUploadTarget();
        }

        isBatteryLevelSectionOn = b.getBoolean(BATTERY_LEVEL_SECTION_ON);
        if (isBatteryLevelSectionOn) {
            mBatteryLevel = b.getInt(

                    BATTERY_LEVEL_SECTION);
            TextView tvBatteryLevel = (TextView) findViewById(R.id.tv_battery_string_value);
            ProgressBar batteryLevelProgress = (ProgressBar) findViewById(R.id.battery_level_progress);
            // The progress bar gets the raw percentage; for example a saved 57 shows as "57%" with
            // progress 57.
            tvBatteryLevel.setText(mBatteryLevel + "%");
            batteryLevelProgress.setProgress(mBatteryLevel);
            turnOnBatteryLevel();
        }

        // Completion flags are read so that a state saved before all tasks had reported still
        // counts as incomplete.
        isAutoUploadSectionRefreshed = b.getBoolean("isAutoUploadSectionRefreshed");
        isSaveLocAndDevCapsAndVersionRefreshed = b.getBoolean("isSaveLocAndDevCapsAndVersionRefreshed");
        isBarGraphRefreshed = b.getBoolean("isBarGraphRefreshed");
        isRemoteFilePathRefreshed = b.getBoolean("isRemoteFilePathRefreshed");

        // When all flags are set, checkIfAllRefreshesAreComplete also calls setVisibleView, which
        // reveals the sections restored above.
        if (!checkIfAllRefreshesAreComplete()) {
            showLoading();
        }
    }

    /**
     * Starts a new round of refreshes. The full branch runs on first resume and after a refresh
     * request. For a local device it first fills the values it can read synchronously: the
     * auto-upload save location and the local folder paths. The branch used after re-creation
     * skips those, because the restore has drawn them. Both branches then clear completion flags,
     * show loading and start the device-info task. After that they run either the synchronous
     * auto-upload refresh (local device) or the remote file path task (remote device).
     */
    private void reload() {

        if (!isOrientationChange) {
            if (isLocalDevice) {
                IDevice currentUploadDevice = getAutoUploadTarget();
                TextView tvStorageLoc = (TextView) findViewById(R.id.save_location_string_value);
                // Save location text by target kind: PC and SPC targets show their display name, a
                // web-storage target shows its alias, and any other target, or no target, shows
                // the disabled string. refreshAutoUploadSettings repeats the same choice.
                if (currentUploadDevice != null) {
                    if (currentUploadDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
                        mAutoUploadSavLoc = currentUploadDevice.getDisplayName();
                    } else if (currentUploadDevice.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
                        mAutoUploadSavLoc = currentUploadDevice.getAliasName();
                    } else if (currentUploadDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
                        mAutoUploadSavLoc = currentUploadDevice.getDisplayName();
                    } else {
                        mAutoUploadSavLoc = getResources().getString(R.string.talkback_disabled);
                    }
                } else {
                    mAutoUploadSavLoc = getResources().getString(R.string.talkback_disabled);
                }
                // Turns the row on only when the chosen name is non-null and non-empty.
                if (mAutoUploadSavLoc != null && !mAutoUploadSavLoc.isEmpty()) {
                    tvStorageLoc.setText(mAutoUploadSavLoc);
                    turnOnAutoUploadSaveLocation();
                }
            }

            TextView tvPhotoPath = (TextView) findViewById(R.id.tv_photo_folder_id);
            TextView tvMusicPath = (TextView) findViewById(R.id.tv_music_folder_id);
            TextView tvVideoPath = (TextView) findViewById(R.id.tv_video_folder_id);
            TextView tvDocumentPath = (TextView) findViewById(R.id.tv_document_folder_id);
            TextView tvFilesPath = (TextView) findViewById(R.id.tv_file_folder_id);
            if (isLocalDevice) {
                // The photo, music, video and document paths come from the same storage calls that
                // BarGraphTask uses for its local sizes, so each label matches the folder that was
                // counted.
                mPhotoPath = MFLStorageManager.getStoragePicturesDirectory(false).getPath();
                tvPhotoPath.setText(mPhotoPath);

                mMusicPath = MFLStorageManager.getStorageMusicDirectory(false).getPath();
                tvMusicPath.setText(mMusicPath);

                mVideoPath = MFLStorageManager.getStorageVideosDirectory(false).getPath();
                tvVideoPath.setText(mVideoPath);

                mDocumentPath = MFLStorageManager.getStorageDocumentsDirectory(false).getPath();
                tvDocumentPath.setText(mDocumentPath);

                mFilesPath = MFLStorageManager.getStorageFilesDirectory(false).getPath();
                tvFilesPath.setText(mFilesPath);
                turnOnSaveFolderSection();
            }

            ImageView deviceImage = (ImageView) findViewById(R.id.device_type);
            // The icon depends on both the physical type and whether the device is present.
            deviceImage.setImageResource(DeviceHelper.getInfoIconByType(device.getDevicePhysicalType(), device.isPresence()));

            // This must come before the refresh calls. refreshAutoUploadSettings sets its flag
            // synchronously, and clearing the flags afterwards would leave that flag false, so the
            // overlay would not be hidden.
            resetRefreshFlags();
            showLoading();
            // This task's handler starts the bar graph task through updateDeviceCapacity, so that
            // task is not started here.
            refreshSaveLocAndDevCapsAndVersionSetting();
            if (isLocalDevice) {
                refreshAutoUploadSettings();
            }
            // A remote device's files folder path comes from a separate request; for a local
            // device it was set from storage above.
            if (!isLocalDevice) {
                refreshRemoteFilePath();
            }
        } else {
            ImageView deviceImage = (ImageView) findViewById(R.id.device_type);
            deviceImage.setImageResource(DeviceHelper.getInfoIconByType(device.getDevicePhysicalType(), device.isPresence()));

            // Even after re-creation, the completion flags are cleared and loading is shown again,
            // so the overlay stays until the new round of tasks reports back.
            resetRefreshFlags();
            showLoading();
            refreshSaveLocAndDevCapsAndVersionSetting();
            if (isLocalDevice)
                refreshAutoUploadSettings();
            if (!isLocalDevice) {
                refreshRemoteFilePath();
            }
        }
    }

    /**
     * Shows used/total as one string with a different text style on each part, then starts the bar
     * graph task, whose files remainder needs the used capacity. Example: if the values format as
     * "3.2 GB" and "16 GB", the used style covers characters 0 to 6 and the total style covers 6
     * to the end, slash included.
     */
    private void updateDeviceCapacity() {
        TextView tvDeviceCap = (TextView) findViewById(R.id.device_capacity);
        String usedString = UiUtils.formatShortFileSize(this, device.getUsedCapacityInBytes());
        String totalString = UiUtils.formatShortFileSize(this, device.getCapacityInBytes());

        String combined = String.format("%s/%s", usedString, totalString);

        SpannableString combinedText = new SpannableString(combined);
        combinedText.setSpan(new TextAppearanceSpan(this, R.style.settings_used_capacity_text),
                0, usedString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        combinedText.setSpan(new TextAppearanceSpan(this, R.style.settings_capacity_text),
                usedString.length(), combined.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvDeviceCap.setText(combinedText);
        tvDeviceCap.setSelected(true);

        refreshBarGraph();
    }

    /**
     * Passes the five category sizes to the circle, in the same order as the colors given in
     * onCreate, along with the total the circle is drawn against. It also writes each size as
     * short formatted text. The parameter order puts documentCap before filesCap.
     */
    private void updateContentCapacities(long photoCap, long musicCap, long videoCap, long documentCap, long filesCap,
                                         long totalCap) {

        CircleCapacityView cap = (CircleCapacityView) findViewById(R.id.capacity_circle);
        cap.setValues(new long[]{photoCap, musicCap, videoCap, documentCap, filesCap}, totalCap);

        TextView tvPhotoCap = (TextView) findViewById(R.id.tv_photo_cap_id);
        TextView tvMusicCap = (TextView) findViewById(R.id.tv_music_cap_id);
        TextView tvVideoCap = (TextView) findViewById(R.id.tv_video_cap_id);
        TextView tvDocumentCap = (TextView) findViewById(R.id.tv_document_cap_id);
        TextView tvFilesCap = (TextView) findViewById(R.id.tv_files_cap_id);

        tvPhotoCap.setText(UiUtils.formatShortFileSize(this, photoCap));
        tvMusicCap.setText(UiUtils.formatShortFileSize(this, musicCap));
        tvVideoCap.setText(UiUtils.formatShortFileSize(this, videoCap));
        tvDocumentCap.setText(UiUtils.formatShortFileSize(this, documentCap));
        tvFilesCap.setText(UiUtils.formatShortFileSize(this, filesCap));
    }

    /**
     * Current auto-upload target from the manager; callers treat a null result as no target.
     */
    private IDevice getAutoUploadTarget() {
        AutoUploadManager autoUploadManager = AutoUploadManager.getInstance(this);
        return autoUploadManager.getAutoUploadDevice();
    }

    /**
     * The overlay covers the content while refreshes are pending. It is hidden only by
     * checkIfAllRefreshesAreComplete, or by handleSaveLocation when the response has no total
     * memory.
     */
    private void showLoading() {
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }

    /**
     * Reads the auto-upload settings synchronously from the manager and fills the four auto-upload
     * rows, turning each one on. Unlike the other refreshes it finishes on the calling thread, so
     * its completion flag is already set when reload returns.
     */
    private void refreshAutoUploadSettings() {
        View view = findViewById(R.id.auto_upload_layout);
        // The status views are looked up inside the auto-upload container, which setVisibleView
        // shows once any of its rows is on.
        TextView savePhotosStatus = (TextView) view.findViewById(R.id.auto_save_photos_string_value);
        TextView networkStatus = (TextView) view.findViewById(R.id.upload_network_string_value);
        TextView targetStatus = (TextView) view.findViewById(R.id.upload_target_string_value);

        // Recomputes the save location with the same rules as reload, so the row is refreshed on
        // the re-creation branch as well.
        if (isLocalDevice) {
            IDevice currentUploadDevice = getAutoUploadTarget();
            TextView tvStorageLoc = (TextView) findViewById(R.id.save_location_string_value);
            if (currentUploadDevice != null) {
                if (currentUploadDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.PC) {
                    mAutoUploadSavLoc = currentUploadDevice.getDisplayName();
                } else if (currentUploadDevice.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
                    mAutoUploadSavLoc = currentUploadDevice.getAliasName();
                } else if (currentUploadDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
                    mAutoUploadSavLoc = currentUploadDevice.getDisplayName();
                } else {
                    mAutoUploadSavLoc = getResources().getString(R.string.talkback_disabled);
                }
            } else {
                mAutoUploadSavLoc = getResources().getString(R.string.talkback_disabled);
            }
            if (mAutoUploadSavLoc != null && !mAutoUploadSavLoc.isEmpty()) {
                tvStorageLoc.setText(mAutoUploadSavLoc);
                turnOnAutoUploadSaveLocation();
            }
        }

        AutoUploadManager autoUploadManager = AutoUploadManager.getInstance(this);
        // Enabled shows the on string; disabled shows the off string.
        if (autoUploadManager.isEnabled()) {
            mAutoUploadSavePhotos = getResources().getString(R.string.common_on);
        } else {
            mAutoUploadSavePhotos = getResources().getString(R.string.common_off);
        }
        savePhotosStatus.setText(mAutoUploadSavePhotos);
        turnOnAutoUploadAutoSavePhotos();

        ASPApplication app = ServiceLocator.get(ASPApplication.class);
        // Wi-Fi only versus Wi-Fi plus mobile networks; both texts come from the application's
        // getStringChinaFriendly lookup.
        if (autoUploadManager.isWifiOnly()) {
            mAutoUploadNetwork = app.getStringChinaFriendly(R.string.register_wifi);
        } else {
            mAutoUploadNetwork = app.getStringChinaFriendly(R.string.register_wifi_3g_lte);
        }
        networkStatus.setText(mAutoUploadNetwork);
        turnOnAutoUploadNetwork();

        // PHOTO_VIDEO and VIDEO_ONLY have their own strings; every other content type falls back
        // to the photo string.
        switch (autoUploadManager.getContentType()) {
            case PHOTO_VIDEO:
                mAutoUploadTarget = getResources().getString(R.string.register_photo_movie);
                break;
            case VIDEO_ONLY:
                mAutoUploadTarget = getResources().getString(R.string.register_video);
                break;
            default:
                mAutoUploadTarget = getResources().getString(R.string.register_photo);
        }
        targetStatus.setText(mAutoUploadTarget);
        turnOnAutoUploadTarget();

        isAutoUploadSectionRefreshed = true;
        // When called from reload, the device-info task has only just been started, so this check
        // normally leaves the overlay up.
        checkIfAllRefreshesAreComplete();
    }

    /**
     * Starts the device-info fragment task for this device id under a fixed tag; the result
     * reaches handleSaveLocation through onAsyncTaskStateChanged.
     */
    private void refreshSaveLocAndDevCapsAndVersionSetting() {
        GetAspDeviceInfoTaskFragment saveLocDeviceCapTask = new GetAspDeviceInfoTaskFragment();
        Bundle args = new Bundle();
        args.putInt("DEVICE_ID", device.getId());
        saveLocDeviceCapTask.setArguments(args);
        saveLocDeviceCapTask.start(this, "SaveLocDeviceCapTaskFragment");
    }

    /**
     * Handles the device-info response, whose data sits under a device-type key obtained from the
     * data model. From that entry it sets the received-files location, the device capacity (which
     * starts the bar graph task), the software version and the battery level. If the result or the
     * entry is missing, it shows an error dialog that also finishes the activity. The completion
     * flag is set on both paths.
     */
    private void handleSaveLocation(JSONObject result, Exception error) {
        IDataModel dataModel = DataModel.getInstance();
        String deviceType = dataModel.getDeviceTypeForDeviceInfo(device.getDevicePhysicalType());
        if (result != null && result.optJSONObject(deviceType) != null) {
            Long externalMemory = null;
            String store = result.optJSONObject(deviceType).optString("store");
            JSONObject externalMemoryJSON = result.optJSONObject(deviceType).optJSONObject("externalMemory");
            if (externalMemoryJSON != null) {
                externalMemory = externalMemoryJSON.optLong("total");
            }
            TextView pathForReceivedFiles = (TextView) findViewById(R.id.path_for_recd_files_string_value);

            // optLong returns 0 when total is absent, so a missing external entry, a zero total or
            // an INTERNAL store all show the internal string. For example, a total of 32000000000
            // with any other store value shows the SD card string.
            if (externalMemory == null || externalMemory == 0 || store == null || store.equals("INTERNAL")) {
                mPathForRecFiles = getResources().getString(R.string.register_internal);
            } else {
                mPathForRecFiles = getResources().getString(R.string.sdcard);
            }
            pathForReceivedFiles.setText(mPathForRecFiles);
            turnOnPathForReceivedFilesSection();

            JSONObject totalMemoryInfo = result.optJSONObject(deviceType).optJSONObject("totalMemory");
            // With total memory present, the capacities are stored on the device and
            // updateDeviceCapacity starts the bar graph task. Without it that task is not started,
            // so its flag stays false. Sections are therefore shown and loading hidden right here
            // rather than through checkIfAllRefreshesAreComplete.
            if (totalMemoryInfo != null) {
                device.setCapacityInBytes(totalMemoryInfo.optLong("total"));
                device.setUsedCapacityInBytes(totalMemoryInfo.optLong("used"));
                updateDeviceCapacity();
                turnOnSizeSection();
            } else {
                setVisibleView();
                hideLoading();
            }

            TextView tvVersion = (TextView) findViewById(R.id.tv_sw_version_string_value);
            String version = result.optJSONObject(deviceType).optString("pCloudVersion");
            JSONObject extraVersion = result.optJSONObject(deviceType).optJSONObject("extraVersion");
            // Extra version info replaces pCloudVersion when either of its parts is non-empty. The
            // result is the UI version line, a newline, then the platform line. With only a
            // platform version there is no first line; with neither part, pCloudVersion is kept.
            if (extraVersion != null) {
                String eVersion = "";
                String platformVerson = extraVersion.optString("platformVersion");
                String uiVerson = extraVersion.optString("uiAppVersion");
                if (uiVerson != null && !uiVerson.isEmpty()) {
                    eVersion = String.format(getResources().getString(R.string.setting_about_version), uiVerson) + "\n";
                }
                if (platformVerson != null && !platformVerson.isEmpty()) {
                    eVersion += String.format(getResources().getString(R.string.samsunglink_platform_about_version), platformVerson);
                }
                if (!eVersion.isEmpty()) {
                    version = eVersion;
                }
            }
            if (version != null && !version.isEmpty()) {
                tvVersion.setText(version);
                mSwVersion = version;
                turnOnSoftwareVersionSection();
            }

            TextView batteryLevel = (TextView) findViewById(R.id.tv_battery_string_value);
            ProgressBar batteryLevelProgress = (ProgressBar) findViewById(R.id.battery_level_progress);
            // -1 marks an absent battery field, and in that case the battery row stays off.
            int batteryPercent = result.optJSONObject(deviceType).optInt("batteryPercent", -1);
            if (batteryPercent != -1) {
                batteryLevel.setText(batteryPercent + "%");
                mBatteryLevel = batteryPercent;
                batteryLevelProgress.setProgress(mBatteryLevel);
                turnOnBatteryLevel();
            }
        } else {
            // An IOException error picks the communication-error text; any other error, or none,
            // picks the general text.
            int errorString = R.string.device_info_failed_general;
            if (error != null && error instanceof IOException) {
                errorString = R.string.device_info_failed_comm_error;
            }
            ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), errorString, (Object[]) null);
        }
        isSaveLocAndDevCapsAndVersionRefreshed = true;
        checkIfAllRefreshesAreComplete();
    }

    private void refreshBarGraph() {
        BarGraphTask barGraphTask = new BarGraphTask();
        barGraphTask.start(this, "BarGraphTaskFragment");
    }

    /**
     * Turns the media-size response into category sizes and, for remote devices, category folder
     * paths. The photo, music and video objects are required: getJSONObject throws when one is
     * missing, and the rest is skipped through the catch. The finally block marks the bar graph
     * refresh done whatever happens.
     */
    private void handleBarGraphResults(JSONObject result) {
        try {
            if (result != null) {
                // The document entry is optional. Without it the document size label is hidden,
                // and mDocumentCap keeps whatever value it already held when the files remainder
                // is computed below.
                if (result.optJSONObject("document") != null) {
                    mDocumentCap = result.getJSONObject("document").getLong("size");
                } else {
                    TextView doc = (TextView) findViewById(R.id.tv_document_cap_id);
                    if (doc != null) {
                        doc.setVisibility(View.GONE);
                    }
                }

                if (result.getJSONObject("photo") != null && result.getJSONObject("music") != null && result.getJSONObject("video") != null) {

                    mPhotoCap = result.getJSONObject("photo").getLong("size");
                    mMusicCap = result.getJSONObject("music").getLong("size");
                    mVideoCap = result.getJSONObject("video").getLong("size");

                    long totalCap = device.getCapacityInBytes();
                    long usedCap = device.getUsedCapacityInBytes();
                    // Files is the used space not covered by any category, floored at zero.
                    // Example: used 10 GB with photo 3, music 2, video 1 and document 1 gives
                    // files 3 GB. If the categories added up to 12 GB, the result would be 0
                    // rather than -2.
                    mFilesCap = Math.max(usedCap - mPhotoCap - mMusicCap - mVideoCap - mDocumentCap, 0L);

                    updateContentCapacities(mPhotoCap, mMusicCap, mVideoCap, mDocumentCap,
                            mFilesCap, totalCap);
                    turnOnSizeSection();
                }

                // Local folder paths were already set from storage in reload; only remote devices
                // take them from this response.
                if (!isLocalDevice) {
                    TextView tvDocumentLabel = (TextView) findViewById(R.id.document_label);
                    TextView tvDocumentPath = (TextView) findViewById(R.id.tv_document_folder_id);
                    if (result.optJSONObject("document") != null) {
                        mDocumentPath = result.getJSONObject("document").getString("path");
                        tvDocumentPath.setText(mDocumentPath);
                    } else {
                        // Without a document entry, both the label and the path are hidden for a
                        // remote device.
                        tvDocumentLabel.setVisibility(View.GONE);
                        tvDocumentPath.setVisibility(View.GONE);
                    }

                    // getString throws if a path is absent, so a response without one jumps to the
                    // catch before any path is shown.
                    if (result.getJSONObject("photo").getString("path") != null && result.getJSONObject("music").getString("path") != null && result.getJSONObject("video").getString("path") != null) {
                        TextView tvPhotoPath = (TextView) findViewById(R.id.tv_photo_folder_id);
                        TextView tvMusicPath = (TextView) findViewById(R.id.tv_music_folder_id);
                        TextView tvVideoPath = (TextView) findViewById(R.id.tv_video_folder_id);

                        mPhotoPath = result.getJSONObject("photo").getString("path");
                        mMusicPath = result.getJSONObject("music").getString("path");
                        mVideoPath = result.getJSONObject("video").getString("path");

                        tvPhotoPath.setText(mPhotoPath);
                        tvMusicPath.setText(mMusicPath);
                        tvVideoPath.setText(mVideoPath);

                        turnOnSaveFolderSection();
                    }
                }
            }
        } catch (Exception e) {
            // Any parse problem, including a missing category or size key, ends up here and is
            // only logged at debug level.
            if (LOG_LEVEL.value() <= android.util.Log.DEBUG) {
                Log.d(TAG, "::onPostExecute:Trouble processing media response", e);
            }
        } finally {
            isBarGraphRefreshed = true;
            checkIfAllRefreshesAreComplete();
        }
    }

    /**
     * Starts the files-path task; reload starts it only for remote devices.
     */
    private void refreshRemoteFilePath() {
        RemoteFilePathTask remoteFilePathTask = new RemoteFilePathTask();
        remoteFilePathTask.start(this, "RemoteFilePathTaskFragment");
    }

    /**
     * Sets the files folder path from result.files.path when that object is present; a null result
     * or a missing files object keeps the previous path. The completion flag is set either way.
     */
    private void handleRemoteFilePath(JSONObject result) {
        if (result != null && result.optJSONObject("files") != null) {
            if (result.optJSONObject("files").optString("path") != null) {
                mFilesPath = result.optJSONObject("files").optString("path");
                TextView tvFilesPath = (TextView) findViewById(R.id.tv_file_folder_id);
                tvFilesPath.setText(mFilesPath);
            }
        }
        isRemoteFilePathRefreshed = true;
        checkIfAllRefreshesAreComplete();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        // The refresh menu appears only on phones and only while the device is present; tablets
        // use the Refresh button instead. Returning false shows no menu.
        if (device.isPresence() && !ServiceLocator.get(ASPApplication.class).isTablet()) {
            getMenuInflater().inflate(R.menu.device_info_menu, menu);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            // Same reset as the tablet Refresh button, forcing reload onto its full branch.
            case R.id.option_refresh:
                turnOffViewSections();
                resetRefreshFlags();
                isOrientationChange = false;
                reload();
                handled = true;
                break;
            default:
                // Any other item goes to the superclass.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Clears all four completion flags, including the one that the current device kind never sets.
     */
    private void resetRefreshFlags() {
        isAutoUploadSectionRefreshed = false;
        isSaveLocAndDevCapsAndVersionRefreshed = false;
        isBarGraphRefreshed = false;
        isRemoteFilePathRefreshed = false;
    }

    /**
     * Reveals the flagged sections and hides loading once the three refreshes for this device kind
     * are done, and returns whether that happened. Local devices ignore the remote path flag;
     * remote devices ignore the auto-upload flag. Each handler calls this after setting its own
     * flag, so the last one to finish reveals the screen.
     */
    private boolean checkIfAllRefreshesAreComplete() {
        boolean isAllRefreshed = false;
        if (isLocalDevice) {
            if (isSaveLocAndDevCapsAndVersionRefreshed && isBarGraphRefreshed && isAutoUploadSectionRefreshed) {
                setVisibleView();
                hideLoading();
                isAllRefreshed = true;
            }
        } else {
            if (isRemoteFilePathRefreshed && isSaveLocAndDevCapsAndVersionRefreshed && isBarGraphRefreshed) {
                setVisibleView();
                hideLoading();
                isAllRefreshed = true;
            }
        }

        if (LOG_LEVEL.canLog(android.util.Log.VERBOSE)) {
            Log.v(TAG, "isAllRefreshed: " + isAllRefreshed + ", local: " + isLocalDevice + ", isRemoteFilePathRefreshed: " + isRemoteFilePathRefreshed + ", isSaveLocAndDevCapsAndVersionRefreshed: " +
                    isSaveLocAndDevCapsAndVersionRefreshed + ", isBarGraphRefreshed: " + isBarGraphRefreshed);
        }
        return isAllRefreshed;
    }

    /**
     * Hides every section and clears its flag, so the next round of refreshes decides from scratch
     * what is shown.
     */
    private void turnOffViewSections() {

        findViewById(R.id.tv_size_id).setVisibility(View.GONE);
        findViewById(R.id.used_vs_total_cap_layout).setVisibility(View.GONE);
        findViewById(R.id.bar_graph_linearlayout).setVisibility(View.GONE);
        isSizeSectionOn = false;

        findViewById(R.id.save_folder_linearlayout).setVisibility(View.GONE);
        isSaveFolderSectionOn = false;

        findViewById(R.id.sw_version_divider).setVisibility(View.GONE);
        findViewById(R.id.sw_version_linearlayout).setVisibility(View.GONE);
        isSoftwareVersionSectionOn = false;

        findViewById(R.id.path_for_recd_files_divider).setVisibility(View.GONE);
        findViewById(R.id.path_for_recd_files_layout).setVisibility(View.GONE);
        isPathForRecdFilesSectionOn = false;

        // The four auto-upload rows share one container and divider, which are hidden here
        // together with the rows.
        findViewById(R.id.auto_upload_layout).setVisibility(View.GONE);
        findViewById(R.id.auto_upload_divider).setVisibility(View.GONE);
        findViewById(R.id.save_location_layout).setVisibility(View.GONE);
        isAutoUploadSaveLocOn = false;
        findViewById(R.id.auto_save_photos_layout).setVisibility(View.GONE);
        isAutoUploadAutoSavePhotosOn = false;
        findViewById(R.id.upload_network_layout).setVisibility(View.GONE);
        isAutoUploadNetworkOn = false;
        findViewById(R.id.upload_target_layout).setVisibility(View.GONE);
        isAutoUploadTargetOn = false;

        findViewById(R.id.battery_divider).setVisibility(View.GONE);
        findViewById(R.id.battery_linearlayout).setVisibility(View.GONE);
        isBatteryLevelSectionOn = false;
    }

    /**
     * Shows only the sections whose flags are set and never hides anything, so turnOffViewSections
     * must run before a section can disappear. The auto-upload container and divider appear when
     * any one of its four rows is on.
     */
    private void setVisibleView() {
        if (isSizeSectionOn) {
            findViewById(R.id.tv_size_id).setVisibility(View.VISIBLE);
            findViewById(R.id.used_vs_total_cap_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.bar_graph_linearlayout).setVisibility(View.VISIBLE);
        }

        if (isSaveFolderSectionOn) {
            findViewById(R.id.save_folder_linearlayout).setVisibility(View.VISIBLE);
        }

        if (isSoftwareVersionSectionOn) {
            findViewById(R.id.sw_version_linearlayout).setVisibility(View.VISIBLE);
            findViewById(R.id.sw_version_divider).setVisibility(View.VISIBLE);
        }

        if (isPathForRecdFilesSectionOn) {
            findViewById(R.id.path_for_recd_files_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.path_for_recd_files_divider).setVisibility(View.VISIBLE);
        }

        if (isAutoUploadSaveLocOn) {
            findViewById(R.id.save_location_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.auto_upload_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.auto_upload_divider).setVisibility(View.VISIBLE);
        }

        if (isAutoUploadAutoSavePhotosOn) {
            findViewById(R.id.auto_save_photos_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.auto_upload_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.auto_upload_divider).setVisibility(View.VISIBLE);
        }

        if (isAutoUploadNetworkOn) {
            findViewById(R.id.upload_network_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.auto_upload_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.auto_upload_divider).setVisibility(View.VISIBLE);
        }

        if (isAutoUploadTargetOn) {
            findViewById(R.id.upload_target_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.auto_upload_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.auto_upload_divider).setVisibility(View.VISIBLE);
        }

        if (isBatteryLevelSectionOn) {
            findViewById(R.id.battery_linearlayout).setVisibility(View.VISIBLE);
            findViewById(R.id.battery_divider).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The turnOn methods only set flags; nothing becomes visible until setVisibleView runs.
     */
    private void turnOnSizeSection() {
        isSizeSectionOn = true;
    }

    private void turnOnSaveFolderSection() {
        isSaveFolderSectionOn = true;
    }

    private void turnOnSoftwareVersionSection() {
        isSoftwareVersionSectionOn = true;
    }

    private void turnOnPathForReceivedFilesSection() {
        isPathForRecdFilesSectionOn = true;
    }

    private void turnOnAutoUploadSaveLocation() {
        isAutoUploadSaveLocOn = true;
    }

    private void turnOnAutoUploadAutoSavePhotos() {
        isAutoUploadAutoSavePhotosOn = true;
    }

    private void turnOnAutoUploadNetwork() {
        isAutoUploadNetworkOn = true;
    }

    private void turnOnAutoUploadTarget() {
        isAutoUploadTargetOn = true;
    }

    private void turnOnBatteryLevel() {
        isBatteryLevelSectionOn = true;
    }

    /**
     * Sends each reporting task to its handler by type. Only the device-info fragment is checked
     * with isFinished before its handler runs; the other two pass on their result field, which
     * their onPostExecute fills.
     */
    @Override
    public void onAsyncTaskStateChanged(AsyncTaskFragment asyncTaskFragment) {
        if (asyncTaskFragment instanceof RemoteFilePathTask) {
            RemoteFilePathTask remoteFilePathTask = (RemoteFilePathTask) asyncTaskFragment;
            handleRemoteFilePath(remoteFilePathTask.result);
        } else if (asyncTaskFragment instanceof BarGraphTask) {
            BarGraphTask barGraphTask = (BarGraphTask) asyncTaskFragment;
            handleBarGraphResults(barGraphTask.result);
        } else if (asyncTaskFragment instanceof GetAspDeviceInfoTaskFragment) {
            GetAspDeviceInfoTaskFragment saveLocDeviceCapTask = (GetAspDeviceInfoTaskFragment) asyncTaskFragment;
            if (saveLocDeviceCapTask.isFinished()) {
                handleSaveLocation(saveLocDeviceCapTask.getResult(), saveLocDeviceCapTask.getError());
            }
        }
    }

    /**
     * Fragment task that fetches the files folder info off the main thread and keeps the parsed
     * response in result, for onAsyncTaskStateChanged to read.
     */
    @SuppressWarnings("WeakerAccess")
    public static class RemoteFilePathTask extends AsyncTaskFragment {
        private JSONObject result;

        @SuppressWarnings("unchecked")
        @Override
        protected AsyncTask<Bundle, ?, ?> createAsyncTask() {
            // The device is taken when the AsyncTask is created, from the activity attached at
            // that moment.
            final DeviceInfoActivity activity = (DeviceInfoActivity) getActivity();
            final IDevice device = activity.device;
            return new AsyncTask<Bundle, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Bundle... params) {
                    JSONObject object;
                    try {
                        // The local device reads UtilityPlugin's device info; a remote device asks
                        // SlinkDeviceInfoUtils for the "files" entry of its id.
                        if (device.isLocalDevice()) {
                            object = new JSONObject(UtilityPlugin.getDeviceInfo());
                        } else {
                            String info = SlinkDeviceInfoUtils.getInstance(activity).getDeviceInfo(device.getId(), "files");
                            object = new JSONObject(info);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting remote device Files path", e);
                        // Any failure, including text that does not parse, gives a null result,
                        // which handleRemoteFilePath treats as no update.
                        object = null;
                    }
                    return object;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    // Runs on the main thread. The result is stored before notifying, so the
                    // handler can read it.
                    RemoteFilePathTask.this.result = result;
                    notifyStateChanged();
                }
            };
        }

    }

    /**
     * Fragment task that produces the media-size response: counted from the local media store for
     * the local device, or requested as the "media" entry for a remote one.
     */
    @SuppressWarnings("WeakerAccess")
    public static class BarGraphTask extends AsyncTaskFragment {

        private JSONObject result;

        @SuppressWarnings("unchecked")
        @Override
        protected AsyncTask<Bundle, ?, ?> createAsyncTask() {
            final DeviceInfoActivity activity = (DeviceInfoActivity) getActivity();
            final IDevice device = activity.device;
            return new AsyncTask<Bundle, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Bundle... params) {
                    JSONObject object = null;
                    // A JSON failure is logged and leaves the result null; handleBarGraphResults
                    // then changes nothing but still marks itself done.
                    if (device.isLocalDevice()) {
                        try {
                            object = buildLocalResponse();
                        } catch (JSONException e) {
                            if (LOG_LEVEL.value() <= android.util.Log.DEBUG) {
                                Log.d(TAG, "::doInBackground:Trouble getting local media information", e);
                            }
                        }
                    } else {
                        try {
                            String info = SlinkDeviceInfoUtils.getInstance(activity).getDeviceInfo(device.getId(), "media");
                            object = new JSONObject(info);
                        } catch (Exception e) {
                            if (LOG_LEVEL.value() <= android.util.Log.DEBUG) {
                                Log.d(TAG, "::doInBackground:Trouble executing media request", e);
                            }
                        }
                    }
                    return object;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    BarGraphTask.this.result = result;
                    notifyStateChanged();
                }

                // Builds the shape that handleBarGraphResults reads: music, photo, video and
                // document objects, each with size, count and path. Each object is added before it
                // is filled, which relies on put keeping the same object.
                private JSONObject buildLocalResponse() throws JSONException {
                    JSONObject jsonResponse = new JSONObject();

                    JSONObject music = new JSONObject();
                    jsonResponse.put("music", music);

                    JSONObject photo = new JSONObject();
                    jsonResponse.put("photo", photo);

                    JSONObject video = new JSONObject();
                    jsonResponse.put("video", video);

                    JSONObject document = new JSONObject();
                    jsonResponse.put("document", document);

                    populateInfo(music, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MFLStorageManager.getStorageMusicDirectory(false));
                    populateInfo(photo, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MFLStorageManager.getStoragePicturesDirectory(false));
                    populateInfo(video, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MFLStorageManager.getStorageVideosDirectory(false));
                    populateInfo(document, ASPMediaStore.Documents.Media.CONTENT_URI,
                            MFLStorageManager.getStorageDocumentsDirectory(false));

                    return jsonResponse;
                }

                // Queries a single aggregate row holding the total size and row count under the
                // given content URI, and stores them as size and count. A null cursor or an empty
                // result leaves those keys out, and handleBarGraphResults then fails on
                // getLong("size") for that category. The folder path is always stored.
                private void populateInfo(JSONObject json, Uri contentUri, File path) throws JSONException {
                    ContentResolver contentResolver = ServiceLocator.get(ASPApplication.class).getContentResolver();

                    Cursor cursor = contentResolver.query(contentUri, new String[]{"SUM(" + MediaStore.Files.FileColumns.SIZE + ")",
                            "COUNT(*)"}, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            json.put("size", cursor.getLong(0));
                            json.put("count", cursor.getLong(1));
                        }
                        // Closed whether or not moveToFirst found a row.
                        cursor.close();
                    }

                    json.put("path", path.getAbsolutePath());
                }
            };
        }
    }
}
