/*
 * Lets another app pick a file from this app's storages and devices: an ACTION_GET_CONTENT intent
 * turns on single-attach mode, and any other action cancels and finishes. onCreate first turns
 * away non-owner users, then may require account verification in an external activity before it
 * checks sign-in; onActivityResult picks up after that verification. onResume calls reload, which
 * fills up to three storage rows and six device rows from DataModel. Tapping a row starts
 * ContentsActivity for a result, and the chosen data comes back through returnAttachment, which
 * either forwards it to a crop activity or returns it straight to the caller. mAttachmentMode,
 * waitingForUnlock and loginLockChecked survive recreation through the saved-instance bundle.
 */
package com.bridatix.asp.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.autoupload.AutoUploadManager;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.datamodel.UIContext;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.MUMUtils;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.R;
import com.sec.pcw.server.NativeCall;
import com.sec.pcw.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class AttachmentActivity extends FragmentActivity implements BasicDialogListener {
    private static final String TAG = "mfl_AttachmentActivity";
    /**
     * Gates debug output, both through canLog here and through the value comparison in ASPLOG.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    public static final int ACTIVITY_RESULT_ATTACH = 1;
    public static final int ACTIVITY_RESULT_CROP = 2;
    /**
     * Used both as the saved-instance key for mAttachmentMode and as the extra that passes the
     * mode to ContentsActivity.
     */
    public static String ATTACHMENT_MODE = "ATTACHMENT_MODE";
    public static final int ATTACH_MODE_NONE = 0;
    public static final int ATTACH_MODE_SINGLE = 1;
    public static final int ATTACH_MODE_MULTIPLE = 2;

    /**
     * Saved-instance keys for the two login-lock flags, written in onSaveInstanceState and read
     * back at the start of onCreate.
     */
    public static final String WAITING_FOR_UNLOCK = "WAITING_FOR_UNLOCK";
    public static final String LOGIN_LOCK_CHECKED = "LOGIN_LOCK_CHECKED";
    /**
     * Request code that marks the account-verification result in onActivityResult.
     */
    private static final int ACCOUNT_VERIFY_CODE = 100;

    private int mAttachmentMode = ATTACH_MODE_NONE;

    /**
     * Non-null only when the user is not the owner; onResume then skips reload, because no content
     * view was set and the row lookups would find nothing.
     */
    private NoRootUserFragment mNoRootUserFragment = null;
    /**
     * True from the launch of account verification until its result arrives; while set,
     * isLoginLock reports locked without launching the screen again.
     */
    private boolean waitingForUnlock =false;
    /**
     * Set once verification succeeded and sign-in was confirmed. isLoginLock then also reports
     * locked, so a recreated onCreate skips mode detection and relies on the mode restored from
     * the bundle.
     */
    private boolean loginLockChecked =false;
    
    /**
     * Static, so it outlives any one instance; updateStorage resets it to -1 once the storage with
     * this id shows as signed in.
     */
    private static int storageSigningInId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before any check, because these flags decide whether verification is launched
        // again after a configuration change.
        if (savedInstanceState != null) {
            waitingForUnlock = savedInstanceState.getBoolean(WAITING_FOR_UNLOCK);
            loginLockChecked = savedInstanceState.getBoolean(LOGIN_LOCK_CHECKED);
            mAttachmentMode = savedInstanceState.getInt(ATTACHMENT_MODE);
        } 
        // A non-owner only gets the dialog, with no layout; the non-null fragment field later
        // stops onResume from reloading.
        if (!MUMUtils.isOwnner(this)) {
            mNoRootUserFragment = new NoRootUserFragment();
            mNoRootUserFragment.show(getFragmentManager(), "noRootUserDialog");
        } else {
            // Window features must be requested before setContentView.
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            // The private window flag is applied only when the application provides a value for
            // it.
            if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION;
                getWindow().setAttributes(lp);
            }
            setContentView(R.layout.attach);

            setTitle(R.string.app_name);

            // When isLoginLock returns true, verification is either pending or was just launched,
            // and mode detection waits until onActivityResult.
            if (!isLoginLock()) {
                boolean loginValid = checkLoginValid();
                if (loginValid) {
                    // detect requested mode
                    Intent intent = getIntent();
                    if (intent != null) {
                        final String action = intent.getAction();
                        // Only GET_CONTENT sets a mode; the debug branch just logs every extra as
                        // key=value pairs.
                        if (Intent.ACTION_GET_CONTENT.equals(action)) {
                            if (LOG_LEVEL.canLog(Log.DEBUG)) {
                                Log.d(TAG, "in attachment mode! " + intent);
                                // Log extras:
                                final Bundle extras = intent.getExtras();
                                if (extras != null) {
                                    final Set<String> keySet = extras.keySet();
                                    StringBuffer sb = new StringBuffer("Extras (" + keySet.size() + "): ");
                                    for (String key : keySet) {
                                        final Object val = extras.get(key);
                                        sb.append(key).append("=").append(val).append(", ");
                                    }
                                    Log.d(TAG, sb.toString());
                                }
                            }
                            mAttachmentMode = ATTACH_MODE_SINGLE;
                        }
                    }

                    // Cancels when neither the intent nor the restored bundle gave a mode, for
                    // example a plain VIEW intent on a first launch.
                    if (mAttachmentMode == ATTACH_MODE_NONE) {
                        if (LOG_LEVEL.canLog(Log.DEBUG)) Log.d(TAG, "unknown action: " + intent);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } else {
                    // Not signed in: the error dialog's result comes back through onDialogResult,
                    // which cancels and finishes.
                    showAttachNotReadyDialog();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the owner user or once finishing, no device table is set.
        if (mNoRootUserFragment == null && !isFinishing()) {
            reload();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always cancels the pick and tells the application the UI is exiting before
        // finishing.
        setResult(RESULT_CANCELED);

        ServiceLocator.get(ASPApplication.class).uiExit();

        finish();
    }

    public int getAttachmentMode() {
        return mAttachmentMode;
    }

    /**
     * Returns true while the caller must wait for verification. A pending or already passed check
     * returns true at once, with no new launch. Otherwise the flag from the private preferences is
     * decrypted and parsed; when it counts as locked, the external verification screen is started
     * for ACCOUNT_VERIFY_CODE, and the activity cancels and finishes if that screen does not
     * exist.
     */
    private boolean isLoginLock() {
        boolean isLocked = true;
        if (waitingForUnlock || loginLockChecked) {
            Log.d(TAG,"isLoginLock: waiting for unlock");
            return isLocked;
        }
        final SharedPreferences aspPref = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
        // Boolean.parseBoolean gives true only for "true", ignoring case, so any other decrypted
        // text, or null, counts as locked.
        isLocked = !Boolean.parseBoolean(NativeCall.decryptNativeAESUrl(aspPref.getString("lad",
                "_K5El8z-CBDIPKe6RLjHYQ")));
        if (isLocked) {
            Log.d(TAG,"isLoginLock: opening SS account password screen");
            Intent i = new Intent();
            i.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView");
            i.putExtra("client_id", "YOUR_CLIENT_ID");
            i.putExtra("client_secret", "YOUR_CLIENT_SECRET");
            i.putExtra("OSP_VER", "OSP_02");
            i.putExtra("account_mode", "ACCOUNT_VERIFY");

            try {
                startActivityForResult(i, ACCOUNT_VERIFY_CODE);
            } catch (ActivityNotFoundException ex) {
                // The toast is posted to the main looper with the application context, which stays
                // valid after this activity finishes.
                final Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Context context = ServiceLocator.get(ASPApplication.class);
                        Toast.makeText(context, R.string.main_cert, Toast.LENGTH_SHORT).show();
                    }
                });
                setResult(RESULT_CANCELED);
                finish();
            }
            // Set on both paths, including after the catch block has already finished the
            // activity.
            waitingForUnlock = true;
        } else {
            isLocked = false;
        }
        return isLocked;
    }

    private boolean checkLoginValid() {
        // Sign-in state comes from the SDK's sign-in utility for this context.
        return SlinkSignInUtils.getInstance(this).isSignedIn();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ASPLOG("onActivityResult: " + requestCode + ", result: " + resultCode + ", data: " + data);
        if (requestCode == ACCOUNT_VERIFY_CODE) {
            // Clearing the flag lets isLoginLock run again later. Success needs RESULT_OK,
            // non-null data and a confirmed sign-in; any other outcome finishes without a result.
            waitingForUnlock = false;
            if (resultCode == RESULT_OK && data != null) {
                if (checkLoginValid()) {
                    // Set so that a recreated onCreate does not start verification again.
                    loginLockChecked = true;
                    // detect requested mode
                    Intent intent = getIntent();
                    // Mode detection repeats here because onCreate skipped it while verification
                    // was pending.
                    if (intent != null) {
                        final String action = intent.getAction();
                        if (Intent.ACTION_GET_CONTENT.equals(action)) {
                            mAttachmentMode = ATTACH_MODE_SINGLE;
                        }
                    }
                } else {
                    finish();
                    return;
                }
            } else {
                finish();
            }
        }
        // A result that is not OK from ContentsActivity leaves this screen open, so the user can
        // choose another device.
        if (requestCode == ACTIVITY_RESULT_ATTACH) {
            if (resultCode == RESULT_OK) {
                returnAttachment(data);
            }
        }
        // The crop result, whether OK or not, is the final answer to the caller, so the UI exits
        // in both cases.
        if (requestCode == ACTIVITY_RESULT_CROP) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED);
            }

            ServiceLocator.get(ASPApplication.class).uiExit();

            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Stores the three fields that onCreate restores before deciding on verification and mode.
        super.onSaveInstanceState(outState);

        outState.putInt(ATTACHMENT_MODE, mAttachmentMode);
        outState.putBoolean(WAITING_FOR_UNLOCK, waitingForUnlock);
        outState.putBoolean(LOGIN_LOCK_CHECKED, loginLockChecked);
    }

    /**
     * Crop happens only when the caller's extras hold a "crop" string that parses to true. The
     * picked URI is then sent to a crop activity as an image, with all the caller's extras copied
     * over, and its result arrives as ACTIVITY_RESULT_CROP. outputX, outputY and return-data are
     * read only for the log. If the crop activity cannot start, the pick is cancelled; otherwise
     * the picked data is returned unchanged.
     */
    public void returnAttachment(Intent data) {
        final Intent startIntent = this.getIntent();
        Bundle extras = startIntent != null ? startIntent.getExtras() : null;
        if (extras != null) {
            String cropSupport = extras.getString("crop");
            // For example "true" or "TRUE" turns on crop, while a missing value or "yes" does not.
            boolean isCrop = Boolean.parseBoolean(cropSupport);
            if (isCrop) {
                int cropX = extras.getInt("outputX");
                int cropY = extras.getInt("outputY");
                boolean isInline = extras.getBoolean("return-data");
                final Uri uri = data.getData();
                ASPLOG("returnAttachment: crop: w: " + cropX + ", h: " + cropY + ", inline: " + isInline + ", uri: "
                        + uri);
                Intent intent = new Intent("com.android.camera.action.CROP");
                // Copying the caller's extras passes settings such as outputX and outputY on to
                // the crop activity.
                intent.putExtras(extras);
                intent.setDataAndType(uri, "image/*");
                try {
                    startActivityForResult(intent, ACTIVITY_RESULT_CROP);
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "returnAttachment: Exception: " + e.getMessage(), e);
                    // fail/cancel
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
            }
        }

        // default is to return the original data
        setResult(RESULT_OK, data);

        ServiceLocator.get(ASPApplication.class).uiExit();

        finish();
    }

    private static void ASPLOG(String logMessage) {
        // Logs when the configured level's value is at most Log.DEBUG, unlike the canLog checks
        // used in onCreate.
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, logMessage);
        }
    }

    private void showAttachNotReadyDialog() {
        // The string resource id also serves as the dialog's request id, which onDialogResult
        // matches.
        ErrorDialogBuilder.showSimpleErrorDialogForResult(this, R.string.unable_to_attach_file_sign_in);
    }

    // Browse library section

    private ArrayList<IDevice> mStorages = new ArrayList<IDevice>();
    private final ArrayList<IDevice> mRemotes = new ArrayList<IDevice>();

    /**
     * Keeps only web storages that are past setup and orders them by server sort key, so the first
     * three go into the three storage rows.
     */
    private void loadStorageList() {
        IDataModel dataModel = DataModel.getInstance();
        mStorages = new ArrayList<IDevice>();
        for (IDevice aDevice : dataModel.getDevices()) {
            if (aDevice.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
                if (!aDevice.getPendingSetup()) {
                    mStorages.add(aDevice);
                }
            }
        }

        Collections.sort(mStorages, new DeviceComparator());
    }

    /**
     * Collects present, supported devices on SLINK transport in model order; reload sorts them
     * afterwards.
     */
    private void loadDeviceList() {
        IDataModel dataModel = DataModel.getInstance();
        mRemotes.clear();
        for (IDevice aDevice : dataModel.getDevices()) {
            if (aDevice.isPresence() && aDevice.isSupportedDeviceType()
                    && aDevice.getDeviceTransportType() == SlinkDeviceTransportType.SLINK) {
                mRemotes.add(aDevice);
            }
        }
    }

    @SuppressLint({ "DefaultLocale", "CommitPrefEdits" })
    private void reload() {
        // populate the table
        // do storages
        loadStorageList();
        final int storageCount = mStorages.size();
        // All rows are hidden first, so rows from a longer earlier list do not stay on screen.
        findViewById(R.id.storage1_layout).setVisibility(View.GONE);
        findViewById(R.id.storage2_layout).setVisibility(View.GONE);
        findViewById(R.id.storage3_layout).setVisibility(View.GONE);
        
        // Capped at three rows: with 5 storages sc is 3 and only the first three sorted ones show;
        // with 0 the default case leaves all hidden.
        final int sc = storageCount > 3 ? 3 : storageCount;
        switch (sc) {
        case 1:
            findViewById(R.id.storage1_layout).setVisibility(View.VISIBLE);
            updateStorage(1, mStorages.get(0));
            break;
        case 2:
            findViewById(R.id.storage1_layout).setVisibility(View.VISIBLE);
            updateStorage(1, mStorages.get(0));
            findViewById(R.id.storage2_layout).setVisibility(View.VISIBLE);
            updateStorage(2, mStorages.get(1));
            break;
        case 3:
            findViewById(R.id.storage1_layout).setVisibility(View.VISIBLE);
            updateStorage(1, mStorages.get(0));
            findViewById(R.id.storage2_layout).setVisibility(View.VISIBLE);
            updateStorage(2, mStorages.get(1));
            findViewById(R.id.storage3_layout).setVisibility(View.VISIBLE);
            updateStorage(3, mStorages.get(2));
            break;
        default:
            break;
        }

        // now do devices
        final IDataModel dataModel = DataModel.getInstance();
        final IDevice localDevice = dataModel.getLocalDevice();
        loadDeviceList();
        final int devCount = mRemotes.size();

        // The device rows are filled only when the layout contains them.
        View deviceLayout = findViewById(R.id.device1_layout);
        if (deviceLayout != null) {

            // The local device always takes spot 0, which is device1_layout.
            updateDevice(0, localDevice, true);

            findViewById(R.id.device2_layout).setVisibility(View.GONE);
            findViewById(R.id.device3_layout).setVisibility(View.GONE);
            findViewById(R.id.device4_layout).setVisibility(View.GONE);
            findViewById(R.id.device5_layout).setVisibility(View.GONE);
            findViewById(R.id.device6_layout).setVisibility(View.GONE);
            
            // Rows show by count: with devCount 2, device2 and device3 become visible while
            // device4 to device6 stay hidden.
            if (devCount >= 1)
                findViewById(R.id.device2_layout).setVisibility(View.VISIBLE);
            if (devCount >= 2)
                findViewById(R.id.device3_layout).setVisibility(View.VISIBLE);
            if (devCount >= 3)
                findViewById(R.id.device4_layout).setVisibility(View.VISIBLE);
            if (devCount >= 4)
                findViewById(R.id.device5_layout).setVisibility(View.VISIBLE);
            if (devCount >= 5)
                findViewById(R.id.device6_layout).setVisibility(View.VISIBLE);

            // blank it
            updateDevice(1, null, false);
            updateDevice(2, null, false);
            updateDevice(3, null, false);
            updateDevice(4, null, false);
            updateDevice(5, null, false);

            // Online devices come before offline ones, and TVs count as offline. Ties are ordered
            // by physical type ordinal, then by name ignoring case, with null names last. For
            // example, an online phone comes before an online TV, and "alpha" comes before "Beta"
            // within the same type.
            Collections.sort(mRemotes, new Comparator<IDevice>() {
                @Override
                public int compare(IDevice d1, IDevice d2) {
                    boolean d1Online = d1.isPresence();
                    boolean d2Online = d2.isPresence();

                    // for the sake of the sorting, treat DTVs as if they are offline
                    // this way, all DTVs will sort to the bottom of the list
                    if (d1.isDevicePhysicalType(SlinkDevicePhysicalType.TV)) {
                        d1Online = false;
                    }

                    if (d2.isDevicePhysicalType(SlinkDevicePhysicalType.TV)) {
                        d2Online = false;
                    }

                    if (d1Online && !d2Online) {
                        return -1;
                    } else if (!d1Online && d2Online) {
                        return 1;
                    } else {
                        int d1Weight = d1.getDevicePhysicalType().ordinal();
                        int d2Weight = d2.getDevicePhysicalType().ordinal();

                        int weightDiff = d1Weight - d2Weight;

                        if (weightDiff != 0) {
                            return weightDiff;
                        } else {
                            String d1Name = d1.getDisplayName();
                            String d2Name = d2.getDisplayName();

                            if (d1Name == null) {
                                if (d2Name == null) {
                                    return 0;
                                } else {
                                    return 1;
                                }
                            } else if (d2Name == null) {
                                return -1;
                            } else {
                                return d1Name.compareToIgnoreCase(d2Name);
                            }
                        }
                    }
                }
            });

            // Spot i gets mRemotes[i-1], so the first sorted remote lands in spot 1
            // (device2_layout). With more than five remotes, spots 6 and up fall into
            // updateDevice's default branch.
            for (int i = mRemotes.size(); i > 0; i--) {
                final IDevice d = mRemotes.get(i - 1);
                updateDevice(i, d, true);
            }
        }

    }

    /**
     * Spot 1 and 2 map to their rows, and any other value maps to the third. The row gets name,
     * icon, auto-upload marker and, once loaded, "used/total" capacity. Its click listener opens
     * the contents only if the storage is signed in at click time. The tag carries the device for
     * the registered context menu.
     */
    private void updateStorage(int spot, final IDevice device) {
        View storageRootView = findViewById(R.id.home_layout);
        View storageView;
        switch (spot) {
        case 1:
            storageView = storageRootView.findViewById(R.id.storage1_layout);
            break;
        case 2:
            storageView = storageRootView.findViewById(R.id.storage2_layout);
            break;
        default:
            storageView = storageRootView.findViewById(R.id.storage3_layout);
            break;
        }

        final TextView text = (TextView) storageView.findViewById(R.id.device_name);
        text.setText(device.getAliasName());

        final ImageView img = (ImageView) storageView.findViewById(R.id.device_image);
        SlinkImageLoaderSingleton.getInstance(this).loadDeviceIcon(device.getId(), SlinkMediaStore.Device.IconSize.SMALL, SlinkMediaStore.Device.IconTheme.LIGHT,
                new int[] {}, img);

        View autoUploadImgView = storageView.findViewById(R.id.camera_image);
        final AutoUploadManager autoUploadManager = AutoUploadManager.getInstance(this);
        if (autoUploadManager.isAutoUploadDevice(device)) {
            autoUploadImgView.setVisibility(View.VISIBLE);
        } else {
            autoUploadImgView.setVisibility(View.GONE);
        }

        TextView total = (TextView) storageView.findViewById(R.id.device_capacity);
        // Capacity text is shown only for a signed-in storage whose entry has a positive capacity;
        // otherwise the view keeps its previous state.
        if (device.isWebStorageSignedIn()) {
            if (device.getId() == storageSigningInId) {
                storageSigningInId = -1;
            }
            if (thisSignedInStorageHasCompletedLoading(device)) {
                total.setVisibility(View.VISIBLE);
                String used = UiUtils.formatShortFileSize(this, device.getUsedCapacityInBytes());
                String tot = UiUtils.formatShortFileSize(this, device.getCapacityInBytes());
                String format = String.format("%s/%s", used, tot);
                total.setText(format);
            }
        }

        View deviceLayout = storageView.findViewById(R.id.device_layout);
        deviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device.isWebStorageSignedIn()) {
                    showContentsActivity(device);
                }
            }
        });
        storageView.setTag(device);
        registerForContextMenu(storageView);
    }
    
    /**
     * Returns false only when the entry in mStorages with the same id is signed in but reports
     * capacity of 0 or less. For example, a freshly signed-in storage with capacity 0 gives false,
     * so no "used/total" is shown yet. A null or empty list gives true.
     */
    private boolean thisSignedInStorageHasCompletedLoading(IDevice storage) {
        if (mStorages == null || mStorages.size() <= 0) {
            return true;
        }
        for (IDevice device : mStorages) {
            if (device.isWebStorageSignedIn() && device.getCapacityInBytes() <= 0 && device.getId() == storage.getId()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Spots 0 to 5 map to device1_layout through device6_layout. Any other spot only logs, and for
     * a TV it sets UIContext.mRegisteredTvIsOffScreen, leaving the views untouched. With proper
     * false, image, name, network and camera views become INVISIBLE, so the row keeps its space;
     * that path never reads the device, which lets null be passed.
     */
    private void updateDevice(int spot, final IDevice device, boolean proper) {
        int deviceid=-1;
        switch(spot) {
            case 0:
                deviceid=R.id.device1_layout;
                break;
            case 1:
                deviceid=R.id.device2_layout;
                break;
            case 2:
                deviceid=R.id.device3_layout;
                break;
            case 3:
                deviceid=R.id.device4_layout;
                break;
            case 4:
                deviceid=R.id.device5_layout;
                break;
            case 5:
                deviceid=R.id.device6_layout;
                break;
            default:
                ASPLOG("Bad device index:"+spot);
                if(device.isDevicePhysicalType(SlinkDevicePhysicalType.TV)) {
                    UIContext context = UIContext.getInstance();
                    context.mRegisteredTvIsOffScreen = true;
                }
                return;
        }

        final View deviceLayout = findViewById(deviceid);
      if (proper) {
        deviceLayout.findViewById(R.id.device_image).setVisibility(View.VISIBLE);
        TextView deviceNameTextView = (TextView) deviceLayout.findViewById(R.id.device_name);
        deviceNameTextView.setVisibility(View.VISIBLE);
        deviceLayout.findViewById(R.id.device_network).setVisibility(View.VISIBLE);
        boolean pres = device.isPresence();
        // The icon depends on physical type and presence; setDevicePresence also sets clickability
        // and focusability from presence.
        setDevicePresence(deviceLayout, deviceid, pres,
                DeviceHelper.getSendToIconByType(device.getDevicePhysicalType(), pres));

        TextView total = (TextView) deviceLayout.findViewById(R.id.device_capacity);
        // A capacity of 0 hides the text; otherwise it shows "used/total" in short file-size
        // format.
        if (device.getCapacityInBytes() == 0) {
            total.setVisibility(View.GONE);
        } else {
            total.setVisibility(View.VISIBLE);
            String used = UiUtils.formatShortFileSize(this, device.getUsedCapacityInBytes());
            String tot = UiUtils.formatShortFileSize(this, device.getCapacityInBytes());
            String format = String.format("%s/%s", used, tot);
            total.setText(format);
        }
        deviceNameTextView.setText(device.getDisplayName());

        // enable/disable auto upload indicator based on auto upload
        final ImageView camera = (ImageView) deviceLayout.findViewById(R.id.camera_image);
        // Not every row layout is checked to have a camera view, so it is looked up with a null
        // check.
        if (camera != null) {
            final AutoUploadManager autoUploadManager = AutoUploadManager.getInstance(this);
            if (autoUploadManager.isAutoUploadDevice(device)) {
                camera.setVisibility(View.VISIBLE);
            } else {
                camera.setVisibility(View.GONE);
            }
        }

        // deal with network
        ImageView deviceNetworkView = (ImageView) deviceLayout.findViewById(R.id.device_network);
        int mode = DeviceHelper.getDeviceNetworkModeBlack(this, device);
        // The network icon is hidden when offline, when mode is 0 (no icon) or for PC, SPC and
        // BLURAY types; otherwise mode is used as the image resource.
        if (!pres || mode == 0 || device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.PC)
                || device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.SPC)
                || device.getDevicePhysicalType().equals(SlinkDevicePhysicalType.BLURAY)) {
            deviceNetworkView.setVisibility(View.GONE);
        } else {
            deviceNetworkView.setVisibility(View.VISIBLE);
            deviceNetworkView.setImageResource(mode);
        }

        // add the click handler:
        View deviceLayoutView = deviceLayout.findViewById(R.id.device_layout);
        // Only present devices and TVs get a click listener that opens ContentsActivity.
        if (pres || device.isDevicePhysicalType(SlinkDevicePhysicalType.TV)) {
            deviceLayoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContentsActivity(device);
                }
            });
        }
        deviceLayoutView.setTag(device);
      } else {
          deviceLayout.findViewById(R.id.device_image).setVisibility(View.INVISIBLE);
          deviceLayout.findViewById(R.id.device_name).setVisibility(View.INVISIBLE);
          deviceLayout.findViewById(R.id.device_network).setVisibility(View.INVISIBLE);
          deviceLayout.findViewById(R.id.camera_image).setVisibility(View.INVISIBLE);
      }

    }

    /**
     * Sets the "online" or "offline" state of a device
     */
    private void setDevicePresence(View top, int deviceid, boolean enable, int sendto) {
        // updateDevice passes the row itself as top together with its own id, and findViewById
        // matches a view's own id, so this returns that same row.
        View deviceLayout = top.findViewById(deviceid);

        deviceLayout.setClickable(enable);
        deviceLayout.setFocusable(enable);

        final ImageView img = (ImageView) deviceLayout.findViewById(R.id.device_image);
        img.setImageResource(sendto);

        // The network view is visible when online and INVISIBLE when offline; updateDevice may
        // then change it again based on network mode.
        final int visibility = enable ? View.VISIBLE : View.INVISIBLE;

        final View network = deviceLayout.findViewById(R.id.device_network);
        network.setVisibility(visibility);
    }

    private void showContentsActivity(final IDevice selectedDevice) {
        // A null device does nothing. The device id and current mode go to ContentsActivity, whose
        // result comes back as ACTIVITY_RESULT_ATTACH.
        if (selectedDevice != null) {
            final Intent myIntent = new Intent(this, ContentsActivity.class);
            myIntent.putExtra("INTENT_DEVICE_ID", selectedDevice.getId());
            myIntent.putExtra(ATTACHMENT_MODE, mAttachmentMode);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityForResult(myIntent, ACTIVITY_RESULT_ATTACH);
        }
    }

    private static class DeviceComparator implements Comparator<IDevice> {
        /**
         * use the server sort key
         */
        @Override
        public int compare(IDevice lhs, IDevice rhs) {
            // Ascending by server sort key, through subtraction: keys 3 and 7 give -4, so 3 sorts
            // first.
            return lhs.getServerSortKey() - rhs.getServerSortKey();
        }
    }

    @Override
    public void onDialogResult(final int requestID, final int result, final Bundle arguments) {
        // Only the sign-in error dialog cancels and finishes; other request ids are ignored.
        if (requestID == R.string.unable_to_attach_file_sign_in) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
