/*
 * Shows an information screen for one storage device, picked by an integer id from the launching
 * intent. It displays used and total capacity, per-category sizes in a circle chart, folder paths,
 * an account id, a software version and the auto-upload setting. Each fresh reload starts a task
 * fragment that fetches capacity and version, and that result comes back through
 * onAsyncTaskStateChanged. It also starts a "files" query for the files path. The "media" query
 * for category sizes and paths starts only from updateDeviceCapacity, so it waits for a capacity
 * result. Each handler sets its own completion flag and calls checkIfAllRefreshesAreComplete,
 * which hides the loading overlay and shows the auto-upload section once all three flags are true.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.autoupload.AutoUploadManager;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceInfoUtils;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

import java.io.IOException;

import org.json.JSONObject;

public class SpcInfoActivity extends PasswordCheckActivity implements AsyncTaskWatcher {
    private static final String TAG = "mfl_SpcInfoActivity";
    /**
     * Gates the debug and verbose logging in the async loaders: value() is compared against
     * Log.DEBUG, and canLog is checked for VERBOSE.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Bundle keys for the section visibility flags, written in onSaveInstanceState and read back
     * in restoreStateOnOrientationChange.
     */
    private static final String SIZE_SECTION = "size_section";
    private static final String HM_SYNC_ACCT_SECTION = "hm_sync_acct_section";
    private static final String SAVE_FOLDER_SECTION = "save_folder_section";
    private static final String SOFTWARE_VERSION_SECTION = "sw_version_section";

    /**
     * Bundle keys for the per-category byte sizes shown in the circle chart.
     */
    private static final String PHOTO_CAP = "photo_cap";
    private static final String MUSIC_CAP = "music_cap";
    private static final String VIDEO_CAP = "video_cap";
    private static final String FILES_CAP = "files_cap";
    private static final String DOCUMENT_CAP = "document_cap";

    /**
     * Bundle keys for the per-category folder paths.
     */
    private static final String PHOTO_PATH = "photo_path";
    private static final String MUSIC_PATH = "music_path";
    private static final String VIDEO_PATH = "video_path";
    private static final String FILES_PATH = "files_path";
    private static final String DOCUMENT_PATH = "document_path";

    private static final String SW_VERSION = "sw_version";
    private static final String HM_SYNC_ACCT_ID = "hm_sync_acct_id";

    /**
     * Mirror which sections are visible; set by the turnOn methods, cleared by
     * turnOffViewSections, and saved so a recreated screen can show the same sections.
     */
    private boolean isSizeSectionOn;
    private boolean isHomeSyncAcctSectionOn;
    private boolean isSaveFolderSectionOn;
    private boolean isSoftwareVersionSectionOn;
    /**
     * True when the activity was rebuilt from saved state; reload does nothing while it is set, so
     * restored values are not replaced. Both refresh actions clear it.
     */
    private boolean isOrientationChange;
    /**
     * One completion flag per async load; the loading overlay hides only when all three are true.
     */
    private boolean isSaveLocAndDevCapsAndVersionRefreshed;
    private boolean isBarGraphRefreshed;
    private boolean isRemoteFilePathRefreshed;

    /**
     * Device found in onCreate from the DEVICE_KEY extra; handleDevCapsAndVersioning overwrites
     * its capacity fields, and the chart and labels read them.
     */
    private IDevice spcDevice = null;
    /**
     * Intent extra carrying the integer device id; if it is missing, getIntExtra yields 0.
     */
    public static final String DEVICE_KEY = "device_key";

    /**
     * Byte sizes per category; mFilesCap is not fetched but derived as the remainder of used space
     * in handleBarGraphResults.
     */
    private long mPhotoCap;
    private long mMusicCap;
    private long mVideoCap;
    private long mFilesCap;
    private long mDocumentCap;

    /**
     * Start as empty strings so that saving state before any load has finished stores strings
     * rather than nulls.
     */
    private String mPhotoPath = "";
    private String mMusicPath = "";
    private String mVideoPath = "";
    private String mFilesPath = "";
    private String mDocumentPath = "";
    private String mSwVersion = "";
    private String mHomeSyncAcctId = "";

    /**
     * Window features must be requested before setContentView, or Android throws, so the window
     * setup runs first. Sections are then hidden and the flags cleared, the device is looked up,
     * the chart is sized, and saved state is restored last so it can turn sections back on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FEATURE_ACTION_BAR_OVERLAY window feature.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Runs only when the application exposes a private status-bar flag. The flag bit is set in
        // the window's private flags.
        if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
            // getAttributes returns the window's parameters; the private flag is OR-ed into them
            // and handed back through setAttributes so the window applies the change.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            WindowManager.LayoutParams lpn = getWindow().getAttributes();
            lpn.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION.intValue();
            getWindow().setAttributes(lpn);
        }

        // Tablets show the screen as a dialog-style layout that closes on an outside touch and has
        // its own title, refresh and OK buttons; phones use ASP_Theme and the action bar.
        if (ServiceLocator.get(ASPApplication.class).isTablet()) {
            setFinishOnTouchOutside(true);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.spc_info_dialog_layout);
        } else {
            // The theme is set before setContentView so the layout inflates with it.
            setTheme(R.style.ASP_Theme);
            setContentView(R.layout.spc_info);
        }

        // Everything starts hidden and unfinished; sections appear only as loads complete or as
        // saved state is restored below.
        turnOffViewSections();
        resetRefreshFlags();

        final IDataModel datamodel = DataModel.getInstance();
        this.spcDevice = datamodel.getDeviceById(getIntent().getIntExtra(DEVICE_KEY, 0));

        ActionBar actionBar = getActionBar();
        if (ServiceLocator.get(ASPApplication.class).isTablet()) {
            TextView title = (TextView) findViewById(R.id.title_text);
            title.setText(this.spcDevice.getDisplayName());

            // Refresh hides all sections, clears the flags and clears isOrientationChange, so
            // reload runs its fetches even on a restored activity.
            final Button refreshButton = (Button) findViewById(R.id.refresh_button);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    turnOffViewSections();
                    resetRefreshFlags();
                    isOrientationChange = false;
                    reload();
                }
            });

            final Button okButton = (Button) findViewById(R.id.ok_button);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            setTitle(this.spcDevice.getDisplayName());

            // The up arrow raises android.R.id.home, which onOptionsItemSelected handles by
            // finishing.
            actionBar.setDisplayHomeAsUpEnabled(true);
            UiUtils.setMarginLeftUpIcon(this);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        Resources res = getResources();
        int diameter = res.getDimensionPixelSize(R.dimen.device_info_circle_diameter);
        int stroke = res.getDimensionPixelSize(R.dimen.device_info_circle_stroke_width);
        CircleCapacityView circle = (CircleCapacityView) findViewById(R.id.capacity_circle);
        // The color order is photo, music, video, document, file, matching the value array built
        // in updateContentCapacities, so color i paints value i.
        int[] colors = {
                res.getColor(R.color.photo_color),
                res.getColor(R.color.music_color),
                res.getColor(R.color.video_color),
                res.getColor(R.color.document_color),
                res.getColor(R.color.file_color),};
        circle.initialize(diameter, stroke, colors);

        // A non-null bundle means the activity is being recreated; setting isOrientationChange
        // here, before onResume, makes reload skip the network fetches.
        if (savedInstanceState != null) {
            isOrientationChange = true;
            restoreStateOnOrientationChange(savedInstanceState);
        } else {
            isOrientationChange = false;
        }
    }

    /**
     * Runs after onCreate and on each return to the foreground; reload fetches only when
     * isOrientationChange is false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    /**
     * Saves the section visibility, the displayed values and the completion flags; the completion
     * flags use literal keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SIZE_SECTION, this.isSizeSectionOn);             // turn on/off displaying Size section
        outState.putBoolean(HM_SYNC_ACCT_SECTION, this.isHomeSyncAcctSectionOn); // turn on/off displaying Home Sync ID section
        outState.putBoolean(SAVE_FOLDER_SECTION, this.isSaveFolderSectionOn); // turn on/off displaying save folder path section
        outState.putBoolean(SOFTWARE_VERSION_SECTION, this.isSoftwareVersionSectionOn); // turn on/off displaying SW version section

        outState.putLong(PHOTO_CAP, this.mPhotoCap);     // photo-only capacity
        outState.putLong(MUSIC_CAP, this.mMusicCap);
        outState.putLong(VIDEO_CAP, this.mVideoCap);
        outState.putLong(FILES_CAP, this.mFilesCap);
        outState.putLong(DOCUMENT_CAP, this.mDocumentCap);

        outState.putString(PHOTO_PATH, this.mPhotoPath);
        outState.putString(MUSIC_PATH, this.mMusicPath);
        outState.putString(VIDEO_PATH, this.mVideoPath);
        outState.putString(FILES_PATH, this.mFilesPath);
        outState.putString(DOCUMENT_PATH, this.mDocumentPath);
        outState.putString(SW_VERSION, this.mSwVersion);
        outState.putString(HM_SYNC_ACCT_ID, this.mHomeSyncAcctId);

        // Saving the completion flags lets a restore that happens mid-load show the loading
        // overlay again.
        outState.putBoolean("isSaveLocAndDevCapsAndVersionRefreshed", this.isSaveLocAndDevCapsAndVersionRefreshed);
        outState.putBoolean("isBarGraphRefreshed", this.isBarGraphRefreshed);
        outState.putBoolean("isRemoteFilePathRefreshed", this.isRemoteFilePathRefreshed);
    }

    /**
     * Size values are read only if the size section was on, and the account id only inside that
     * branch. Paths are always copied into their text views, but the save-folder section is shown
     * only if its flag was set.
     */
    private void restoreStateOnOrientationChange(Bundle b) {
        this.isSizeSectionOn = b.getBoolean(SIZE_SECTION);
        if (isSizeSectionOn) {
            mPhotoCap = b.getLong(PHOTO_CAP);
            mMusicCap = b.getLong(MUSIC_CAP);
            mVideoCap = b.getLong(VIDEO_CAP);
            mFilesCap = b.getLong(FILES_CAP);
            mDocumentCap = b.getLong(DOCUMENT_CAP);

            // Document comes before files in the argument order, matching the chart colors.
            // updateDeviceCapacity also calls refreshBarGraph, so restoring a visible size section
            // starts a fresh media query.
            updateContentCapacities(mPhotoCap, mMusicCap, mVideoCap, mDocumentCap, mFilesCap, this.spcDevice.getCapacityInBytes());
            updateDeviceCapacity();
            turnOnSizeSection();

            this.isHomeSyncAcctSectionOn = b.getBoolean(HM_SYNC_ACCT_SECTION);
            if (isHomeSyncAcctSectionOn) {
                this.mHomeSyncAcctId = b.getString(HM_SYNC_ACCT_ID);
                TextView tvHomeSyncAcctId = (TextView) findViewById(R.id.tv_spc_account_id);
                tvHomeSyncAcctId.setText(this.mHomeSyncAcctId);
                turnOnHomeSyncAcctId();
            }
        }

        this.isSaveFolderSectionOn = b.getBoolean(SAVE_FOLDER_SECTION);
        mPhotoPath = b.getString(PHOTO_PATH);
        TextView tvPhotoPath = (TextView) findViewById(R.id.tv_photo_folder_id);
        tvPhotoPath.setText(this.mPhotoPath);

        mMusicPath = b.getString(MUSIC_PATH);
        TextView tvMusicPath = (TextView) findViewById(R.id.tv_music_folder_id);
        tvMusicPath.setText(this.mMusicPath);

        mVideoPath = b.getString(VIDEO_PATH);
        TextView tvVideoPath = (TextView) findViewById(R.id.tv_video_folder_id);
        tvVideoPath.setText(this.mVideoPath);

        mDocumentPath = b.getString(DOCUMENT_PATH);
        TextView tvDocumentPath = (TextView) findViewById(R.id.tv_document_folder_id);
        tvDocumentPath.setText(this.mDocumentPath);

        mFilesPath = b.getString(FILES_PATH);
        TextView tvFilesPath = (TextView) findViewById(R.id.tv_file_folder_id);
        tvFilesPath.setText(this.mFilesPath);

        if (isSaveFolderSectionOn) {
            turnOnSaveFolderSection();
        }

        this.isSoftwareVersionSectionOn = b.getBoolean(SOFTWARE_VERSION_SECTION);
        if (isSoftwareVersionSectionOn) {
            mSwVersion = b.getString(SW_VERSION);
            TextView tvVersion = (TextView) findViewById(R.id.tv_sw_version_string_value);
            tvVersion.setText(this.mSwVersion);
            turnOnSoftwareVersionSection();
        }

        this.isSaveLocAndDevCapsAndVersionRefreshed = b.getBoolean("isSaveLocAndDevCapsAndVersionRefreshed");
        this.isBarGraphRefreshed = b.getBoolean("isBarGraphRefreshed");
        this.isRemoteFilePathRefreshed = b.getBoolean("isRemoteFilePathRefreshed");

        // Loads still pending at save time show the overlay again. Their results can still arrive,
        // because each loader's onPostExecute sends results to the current activity, which after
        // recreation is this new instance.
        if (!checkIfAllRefreshesAreComplete()) {
            showLoading();
        }
    }

    /**
     * Does nothing on a restored activity. Otherwise it clears the flags, shows the overlay, and
     * starts the capacity/version task and the files query; the media query follows later from
     * updateDeviceCapacity.
     */
    private void reload() {
        if (!this.isOrientationChange) {
            resetRefreshFlags();
            showLoading();
            refreshDevCapsAndVersionSetting();
            refreshRemoteFilePath();
        }
    }

    /**
     * Builds "used/total" text with two styles. For example, used "12 GB" and total "64 GB" give
     * "12 GB/64 GB": span [0,5) gets the used style and [5,11), including the slash, gets the
     * capacity style. It ends by starting a media query, so every capacity update refetches
     * category sizes.
     */
    private void updateDeviceCapacity() {
        TextView tvDeviceCap = (TextView) findViewById(R.id.device_capacity);
        String usedString = UiUtils.formatShortFileSize(this, this.spcDevice.getUsedCapacityInBytes());
        String totalString = UiUtils.formatShortFileSize(this, this.spcDevice.getCapacityInBytes());
        String combined = String.format("%s/%s", usedString, totalString);
        SpannableString combinedText = new SpannableString(combined);
        combinedText.setSpan(new TextAppearanceSpan(this, R.style.settings_used_capacity_text), 0, usedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        combinedText.setSpan(new TextAppearanceSpan(this, R.style.settings_capacity_text), usedString.length(), combined.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvDeviceCap.setText(combinedText);
        tvDeviceCap.setSelected(true); // display device capacity text ellipsized
        refreshBarGraph();
    }

    /**
     * The five values go to the chart in a fixed order, photo, music, video, document, files,
     * scaled against totalCap; each label shows the same value through formatShortFileSize.
     */
    private void updateContentCapacities(long photoCap, long musicCap, long videoCap, long documentCap, long filesCap, long totalCap) {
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

    private void showLoading() {
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }

    /**
     * The device id goes into the fragment's arguments under "DEVICE_ID", and the task starts
     * under the tag "DeviceInfoTaskFragment". Its outcome comes back through
     * onAsyncTaskStateChanged into handleDevCapsAndVersioning.
     */
    private void refreshDevCapsAndVersionSetting() {
        showLoading();
        GetAspDeviceInfoTaskFragment saveLocDeviceCapTask = new GetAspDeviceInfoTaskFragment();
        Bundle args = new Bundle();
        args.putInt("DEVICE_ID", this.spcDevice.getId());
        saveLocDeviceCapTask.setArguments(args);
        saveLocDeviceCapTask.start(this, "DeviceInfoTaskFragment");
    }

    /**
     * Reads totalMemory, accountInfo and pCloudVersion from the result's "spc" object.
     */
    private void handleDevCapsAndVersioning(final JSONObject result, final Exception error) {
        // If the other two loads are already done, the overlay hides here; the check at the end
        // hides it once this load's own flag is set.
        if (this.isBarGraphRefreshed && this.isRemoteFilePathRefreshed) {
            hideLoading();
        }

        if (result != null) {
            JSONObject totalMemoryInfo = result.optJSONObject("spc").optJSONObject("totalMemory");
            // With totalMemory present, optLong stores total and used bytes on the device (0 for a
            // missing key), and the capacity text is redrawn, which starts the media query. The
            // account id appears only when it is present and non-empty.
            if (totalMemoryInfo != null) {
                this.spcDevice.setCapacityInBytes(totalMemoryInfo.optLong("total"));
                this.spcDevice.setUsedCapacityInBytes(totalMemoryInfo.optLong("used"));

                updateDeviceCapacity();
                turnOnSizeSection();

                TextView tvHomeSyncAcctId = (TextView) findViewById(R.id.tv_spc_account_id);
                String homeSyncAcctId = result.optJSONObject("spc").optString("accountInfo");
                if (homeSyncAcctId != null && !homeSyncAcctId.isEmpty()) {
                    tvHomeSyncAcctId.setText(homeSyncAcctId);
                    this.mHomeSyncAcctId = homeSyncAcctId;
                    turnOnHomeSyncAcctId();
                }
            } else {
                // Without totalMemory, updateDeviceCapacity is not reached and no media query
                // starts, so the bar-graph flag is set here to let the overlay clear.
                this.isBarGraphRefreshed = true;
            }

            TextView tvVersion = (TextView) findViewById(R.id.tv_sw_version_string_value);
            // The version section is shown only when a non-empty version string is present.
            String version = result.optJSONObject("spc").optString("pCloudVersion");
            if (version != null && !version.isEmpty()) {
                tvVersion.setText(version);
                this.mSwVersion = version;
                turnOnSoftwareVersionSection();
            }
        } else {
            // A null result also means no media query was started, so its flag is set here. An
            // IOException picks the network message, and any other error the general one. With no
            // error object, no dialog appears.
            this.isBarGraphRefreshed = true;

            //Display Error Message relative to raised exception
            if (error != null) {
                int errorString = R.string.device_info_failed_general;

                if (error instanceof IOException) {
                    errorString = R.string.home_noti_check_network;
                }

                ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), errorString, (Object[]) null);
            }
        }

        // Marks this load finished, then lets the shared check decide whether all loads are done.
        this.isSaveLocAndDevCapsAndVersionRefreshed = true;
        checkIfAllRefreshesAreComplete();
    }

    /**
     * Fetches "media" info on a background thread and parses it; any exception, including a parse
     * failure, yields null and is logged at debug level. THREAD_POOL_EXECUTOR lets this run
     * alongside the files query rather than queue behind it.
     */
    private void refreshBarGraph() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject result = null;
                try {
                    final String json = SlinkDeviceInfoUtils.getInstance(SpcInfoActivity.this).getDeviceInfo(spcDevice.getId(), "media");
                    result = new JSONObject(json);
                } catch (Exception ex) {
                    if (LOG_LEVEL.value() <= Log.DEBUG) {
                        Log.d(TAG, "::doInBackground:Trouble executing media request", ex);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // The result goes to the activity the application reports as current, not to the
                // enclosing instance, so a recreated instance receives it. If another activity is
                // current, the result is only logged and this load's flag is not set.
                SpcInfoActivity activity = getCurrentActivity();
                if (activity != null) {
                    if (LOG_LEVEL.canLog(Log.VERBOSE)) {
                        Log.v(TAG, "refreshBarGraph: result: " + result);
                    }
                    activity.handleBarGraphResults(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * A "document" object is optional; without it the document label, path and size label are
     * hidden, and mDocumentCap keeps its previous value. "photo", "music" and "video" are
     * required: getJSONObject throws JSONException when one is missing, which jumps to the catch
     * and skips everything after it.
     */
    private void handleBarGraphResults(JSONObject result) {
        if (result != null) {
            try {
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

                    // Total and used bytes come from the device, as last set by
                    // handleDevCapsAndVersioning.
                    long totalCap = this.spcDevice.getCapacityInBytes();
                    long usedCap = this.spcDevice.getUsedCapacityInBytes();
                    // The files size is the used space left over after the four categories,
                    // floored at 0. For example, used 40 GB minus photo 10, music 5, video 15 and
                    // document 2 gives files 8 GB; if the categories add up to more than used,
                    // files is 0.
                    mFilesCap = Math.max((usedCap - mPhotoCap - mMusicCap - mVideoCap - mDocumentCap), 0);
                    updateContentCapacities(mPhotoCap, mMusicCap, mVideoCap, mDocumentCap, mFilesCap, totalCap);

                    turnOnSizeSection();
                }

                TextView tvDocumentLabel = (TextView) findViewById(R.id.document_label);
                TextView tvDocumentPath = (TextView) findViewById(R.id.tv_document_folder_id);
                if (result.optJSONObject("document") != null) {
                    mDocumentPath = result.getJSONObject("document").getString("path");
                    tvDocumentPath.setText(mDocumentPath);
                } else {// result has no "document" child,
                    // it means spc doesn't have document file
                    tvDocumentLabel.setVisibility(View.GONE);
                    tvDocumentPath.setVisibility(View.GONE);
                }

                // A category object without a "path" key throws from getString into the catch,
                // leaving the save-folder section hidden.
                if (result.getJSONObject("photo").getString("path") != null
                        && result.getJSONObject("music").getString("path") != null
                        && result.getJSONObject("video").getString("path") != null) {
                    TextView tvPhotoPath = (TextView) findViewById(R.id.tv_photo_folder_id);
                    TextView tvMusicPath = (TextView) findViewById(R.id.tv_music_folder_id);
                    TextView tvVideoPath = (TextView) findViewById(R.id.tv_video_folder_id);

                    mPhotoPath = result.getJSONObject("photo").getString("path");
                    mMusicPath = result.getJSONObject("music").getString("path");
                    mVideoPath = result.getJSONObject("video").getString("path");

                    tvPhotoPath.setText(this.mPhotoPath);
                    tvMusicPath.setText(this.mMusicPath);
                    tvVideoPath.setText(this.mVideoPath);

                    turnOnSaveFolderSection();
                }
            } catch (Exception ex) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "::onPostExecute:Trouble processing media response", ex);
                }
            } finally {
                this.isBarGraphRefreshed = true;
                checkIfAllRefreshesAreComplete();
            }
        } else {
            // A null result changes no values but still counts as finished.
            this.isBarGraphRefreshed = true;
            checkIfAllRefreshesAreComplete();
        }
    }

    /**
     * Same pattern as refreshBarGraph, using the "files" query; fetch or parse errors are always
     * logged at error level.
     */
    private void refreshRemoteFilePath() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject result = null;
                try {
                    final String json = SlinkDeviceInfoUtils.getInstance(SpcInfoActivity.this).getDeviceInfo(spcDevice.getId(), "files");

                    result = new JSONObject(json);
                } catch (final Exception ex) {
                    Log.e(TAG, "Error getting remote device Files path", ex);
                }
                return result;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                SpcInfoActivity activity = getCurrentActivity();
                if (activity != null) {
                    if (LOG_LEVEL.canLog(Log.VERBOSE)) {
                        Log.v(TAG, "refreshRemoteFilePath: result: " + result);
                    }
                    activity.handleRemoteFilePath(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * The files path is written only when the result has a "files" object. The flag is set
     * regardless, so a failed query still lets the overlay clear.
     */
    private void handleRemoteFilePath(JSONObject result) {
        if (result != null && result.optJSONObject("files") != null && result.optJSONObject("files").optString("path") != null) {
            mFilesPath = result.optJSONObject("files").optString("path");
            TextView tvFilesPath = (TextView) findViewById(R.id.tv_file_folder_id);
            tvFilesPath.setText(mFilesPath);
        }

        this.isRemoteFilePathRefreshed = true;
        checkIfAllRefreshesAreComplete();
    }

    /**
     * The menu appears only on phones when the device reports isPresence; returning false shows no
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.spcDevice.isPresence() && !ServiceLocator.get(ASPApplication.class).isTablet()) {
            getMenuInflater().inflate(R.menu.device_info_menu, menu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Works like the tablet refresh button: hide all sections, clear the flags and
            // isOrientationChange, then reload.
            case R.id.option_refresh:
                turnOffViewSections();
                resetRefreshFlags();
                isOrientationChange = false;
                reload();
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Cleared at the start of each load cycle; each async handler sets its own flag back to true.
     */
    private void resetRefreshFlags() {
        this.isSaveLocAndDevCapsAndVersionRefreshed = false;
        this.isBarGraphRefreshed = false;
        this.isRemoteFilePathRefreshed = false;
    }

    /**
     * Each handler calls this, so whichever load finishes last hides the overlay and evaluates the
     * auto-upload section. The return value lets the restore path decide whether to show the
     * overlay.
     */
    private boolean checkIfAllRefreshesAreComplete() {
        boolean isAllRefreshed = false;
        if (this.isSaveLocAndDevCapsAndVersionRefreshed && this.isBarGraphRefreshed && this.isRemoteFilePathRefreshed) {
            hideLoading();
            isAllRefreshed = true;
            turnOnAutoUploadSection();
        }
        return isAllRefreshed;
    }

    /**
     * Hides every section and clears its visibility flag. The auto-upload views are hidden too and
     * come back only through turnOnAutoUploadSection once all loads finish.
     */
    private void turnOffViewSections() {
        findViewById(R.id.tv_size_id).setVisibility(View.GONE); // turn off "Size"
        findViewById(R.id.used_vs_total_cap_linearlayout).setVisibility(View.GONE);
        findViewById(R.id.bar_graph_linearlayout).setVisibility(View.GONE);
        findViewById(R.id.bar_graph_linearlayout).setVisibility(View.GONE);
        this.isSizeSectionOn = false;

        findViewById(R.id.tv_spc_account_id).setVisibility(View.GONE);
        this.isHomeSyncAcctSectionOn = false;

        findViewById(R.id.path_for_recd_files_label).setVisibility(View.GONE);
        findViewById(R.id.save_folder_linearlayout).setVisibility(View.GONE);
        this.isSaveFolderSectionOn = false;

        findViewById(R.id.sw_version_linearlayout).setVisibility(View.GONE);
        this.isSoftwareVersionSectionOn = false;

        findViewById(R.id.autoupload_layout_id).setVisibility(View.GONE);
        findViewById(R.id.tv_autoupload_label_id).setVisibility(View.GONE);
    }

    /**
     * Each turnOn method also sets its section flag, so onSaveInstanceState records the section as
     * visible.
     */
    private void turnOnSizeSection() { //turn on size
        findViewById(R.id.tv_size_id).setVisibility(View.VISIBLE);
        findViewById(R.id.used_vs_total_cap_linearlayout).setVisibility(View.VISIBLE);
        findViewById(R.id.bar_graph_linearlayout).setVisibility(View.VISIBLE);
        findViewById(R.id.bar_graph_linearlayout).setVisibility(View.VISIBLE);
        this.isSizeSectionOn = true;
    }

    private void turnOnHomeSyncAcctId() { // turn on home sync Id
        findViewById(R.id.tv_spc_account_id).setVisibility(View.VISIBLE);
        this.isHomeSyncAcctSectionOn = true;
    }

    private void turnOnSaveFolderSection() { // turn on save folder path (= received path)
        findViewById(R.id.path_for_recd_files_label).setVisibility(View.VISIBLE);
        findViewById(R.id.save_folder_linearlayout).setVisibility(View.VISIBLE);
        this.isSaveFolderSectionOn = true;
    }

    private void turnOnSoftwareVersionSection() { // turn on SW version section
        findViewById(R.id.sw_version_linearlayout).setVisibility(View.VISIBLE);
        this.isSoftwareVersionSectionOn = true;
    }

    /**
     * Each view is null-checked, so a layout without them skips this section. It is shown only if
     * AutoUploadManager reports this device as the auto-upload target, with text chosen by the
     * configured content type.
     */
    private void turnOnAutoUploadSection() {
        LinearLayout autoUploadLayout = (LinearLayout) findViewById(R.id.autoupload_layout_id);
        LinearLayout autoUploadLabel = (LinearLayout) findViewById(R.id.tv_autoupload_label_id);
        TextView autoUploadTextView = (TextView) findViewById(R.id.autoupload_enabled_id);

        if (autoUploadLayout != null) {
            final AutoUploadManager autoUploadManager = AutoUploadManager.getInstance(this);
            if (autoUploadManager.isAutoUploadDevice(this.spcDevice)) {
                autoUploadLayout.setVisibility(View.VISIBLE);

                if (autoUploadLabel != null) {
                    autoUploadLabel.setVisibility(View.VISIBLE);
                }

                if (autoUploadTextView != null) {
                    String autoUploadTextId;

                    // The device's display name is formatted into the chosen string; an unlisted
                    // content type falls back to the photo text.
                    switch (autoUploadManager.getContentType()) {
                        case PHOTO_ONLY:
                            autoUploadTextId = String.format(getResources().getString(R.string.auto_upload_set_storage),
                                    this.spcDevice.getDisplayName());
                            break;
                        case VIDEO_ONLY:
                            autoUploadTextId = String.format(getResources().getString(R.string.auto_upload_set_storage_video),
                                    this.spcDevice.getDisplayName());
                            break;
                        case PHOTO_VIDEO:
                            autoUploadTextId = String.format(getResources().getString(R.string.auto_upload_set_storage_photo_video),
                                    this.spcDevice.getDisplayName());
                            break;
                        default:
                            autoUploadTextId = String.format(getResources().getString(R.string.auto_upload_set_storage),
                                    this.spcDevice.getDisplayName());
                            break;
                    }

                    autoUploadTextView.setText(autoUploadTextId);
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
     * Static so the async callbacks can reach whichever instance is current. It logs a warning and
     * returns null when the current activity is of another type or absent.
     */
    private static SpcInfoActivity getCurrentActivity() {
        SpcInfoActivity result = null;
        final Activity activity = ServiceLocator.get(ASPApplication.class).getCurrentActivity();
        if (!(activity instanceof SpcInfoActivity)) {
            Log.w(TAG, "getCurrentActivity: invalid activity! " + activity);
        } else {
            result = (SpcInfoActivity) activity;
        }
        return result;
    }

    /**
     * UiUtils.dispatchKeyEvent gets the event first; if it returns true the event is consumed,
     * otherwise normal dispatch runs.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return (UiUtils.dispatchKeyEvent(event)) ? true : super.dispatchKeyEvent(event);
    }

    /**
     * Called as the task fragment changes state; only a finished GetAspDeviceInfoTaskFragment is
     * handled, and earlier states or other fragment types are ignored.
     */
    @Override
    public void onAsyncTaskStateChanged(AsyncTaskFragment asyncTaskFragment) {
        if (asyncTaskFragment instanceof GetAspDeviceInfoTaskFragment) {
            GetAspDeviceInfoTaskFragment deviceInfo = (GetAspDeviceInfoTaskFragment) asyncTaskFragment;
            if (deviceInfo.isFinished()) {
                handleDevCapsAndVersioning(deviceInfo.getResult(), deviceInfo.getError());
            }
        }
    }
}
