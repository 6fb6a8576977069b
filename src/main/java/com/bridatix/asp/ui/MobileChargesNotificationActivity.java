/*
 * Decides, each time the launcher activity is shown, whether the app may go on to login, and shows
 * the dialog that blocks it otherwise. onCreate checks that the proxy package and the sign-in
 * package are installed and enabled, then restores or resets the platform-install state. onResume
 * repeats those checks and then the owner-user check and the forwarding of content-mode intents.
 * It then runs the platform-install state machine, the network checks and the mobile-charges
 * dialog. Dialog answers arrive through onDialogResult, and the platform install returns through
 * onActivityResult. Every path ends in continueAppLaunch, which starts the background checks and
 * LoginActivity, or in finish().
 */
package com.bridatix.asp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.IntentHelper;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.MUMUtils;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.R;
import com.sec.pcw.hybrid.update.UpdateUtil;
import com.sec.pcw.service.utility.UtilityPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sstream.lib.SStreamContentManager;

/**
 * This activity can be launched any point to ask a DO_NOT_SHOW_AGAIN question regarding data exchange costs on data
 * plans.
 */
public class MobileChargesNotificationActivity extends Activity implements NoNetworkDialogFragment.NoNetworkDialogListener, BasicDialogListener {
    /**
	 * The purpose of this request code is explained in onActivityResult.
	 */
    private static final int REQUEST_CODE_PLATFORM_INSTALL = 1000;
    private static final int NO_EMBEDDED_PLATFORM_APK_IN_UI_APK = -1000;

    /**
     * Bundle key that carries the checkbox state of the charges dialog across activity recreation.
     */
    private static final String DIALOG_CHECKED_KEY = "dialog_checked_key";

    private static final String CSC_VERIZON = "VZW";

    /**
     * Set by the dialog's OK button and read in onResume and onDialogSucces; when true, the
     * charges dialog is skipped.
     */
    public static final String DO_NOT_SHOW_DIALOG_PREFERENCE_KEY = "do_not_show_mobile_charges_notification";

    public static final String SKIP_TO_LOGIN = "skipToLogin";

    public static final String SKIP_LOADING_PROGRESS = "skipLoadingProgress";

    public static final String SKIP_TO_CONTENTS_PEER_ID_INTENT_EXTRA = "skipToContentsPeerID";

    public static final String SKIP_TO_CONTENTS_CONTENT_TYPE_INTENT_EXTRA = "skipToContentsContentType";

    /**
     * Kept so onPause can dismiss it; it is replaced each time onResume decides there is no
     * network.
     */
    private NoNetworkDialogFragment mNoNetworkDialogFragment = null;
    private NoRootUserFragment mNoRootUserFragment = null;
    /**
     * Charges dialog currently on screen, or null; onPause clears it.
     */
    private Dialog mDialog;
    /**
     * Mirrors the "do not show again" checkbox so it survives recreation through
     * onSaveInstanceState.
     */
    private boolean isChecked = false;
    /**
     * Leading number of the landing content id; a positive value makes onDestroy send the landing
     * broadcast.
     */
    private int mediaType = 0;

    private static final String platformPackageName = "com.samsung.android.sdk.samsunglink";
    private static final String scsProxyPackageName = "com.sec.msc.nts.android.proxy";
    private static final String TAG = "mfl_" + MobileChargesNotificationActivity.class.getSimpleName();

    /**
     * Fragment tag for the forced-update dialog, built from the same resource id that serves as
     * its request code; the WAITING_FOR_INSTALL case looks the dialog up by this tag.
     */
    private static final String UPDATE_PLATFORM_DIALOG_TAG = String.valueOf(R.string.platform_update_force);

    private static final String TEMP_APK_NAME = "bundledPlatform.apk";

    /**
     * Lowest platform version code accepted; it seeds mBundledPlatformVersion on a fresh start.
     */
    private static final int REQUIRED_MINIMUM_PLATFORM_VERSEION_CODE = 30059;

    /* Look at bottom for onDialogResult callback / usage */
    private static final int DIALOG_REQ_CODE_UPDATE_SCS_PROXY = 1002;

    private static final String SAVE_INSTANCE_KEY_PLATFORM_INSTALL_STATE = "save_instance_key_platform_install_state";

    private static final String SAVE_INSTANCE_KEY_BUNDLED_PLATFORM_VERSION = "save_instance_key_bundled_platform_version";

    /**
     * States of the platform install: NONE runs the full checks, WAITING_FOR_INSTALL is set just
     * before the update dialog appears, and INSTALL_FINISHED is set by onActivityResult so that
     * the next onResume judges the result.
     */
    private static final int PLATFORM_INSTALL_STATE_NONE = 700;
    private static final int PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL = 701;
    private static final int PLATFORM_INSTALL_STATE_INSTALL_FINISHED = 702;
    /**
     * While {@code mPlatformInstallState == PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL}, we cannot know the bundled
     * APK's version before finishing install process. So we have to check bundled APK version again after install
     * process finished
     */
    private int mPlatformInstallState;
    /**
     * Threshold that isPlatformVersionCompatible compares the installed version code against; it
     * is saved and restored together with the install state.
     */
    private int mBundledPlatformVersion;

    private static final Logger logger = LoggerFactory.getLogger(MobileChargesNotificationActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The proxy check comes first, so a device lacking both packages only sees the proxy
        // update dialog. The state fields are initialised only on the last branch, and onResume
        // guards with the same two checks before it uses them.
        super.onCreate(savedInstanceState);
        Log.i("VerificationLog", "onCreate");
        if (!isInstalledProxy()) {

            new BasicDialogBuilder().setTitle(R.string.common_popup_notification)
                    .setDialogType(BasicDialogBuilder.DialogType.YES_NO).setMessage(R.string.force_update_to_use_normally)
                    .showForResult(this, DIALOG_REQ_CODE_UPDATE_SCS_PROXY, String.valueOf(R.string.force_update_to_use_normally));

        } else if (!SamsungAccountEnabled()) {
            new BasicDialogBuilder().setTitle(R.string.common_popup_notification).setDialogType(BasicDialogBuilder.DialogType.OK)
                    .setMessage(R.string.samsung_account_disable)
                    .showForResult(this, R.string.samsung_account_disable, String.valueOf(R.string.samsung_account_disable));
        }else {
            Intent mIntent = getIntent();
            com.sec.pcw.util.Log.d(TAG, "Intent : " + IntentHelper.intentToString(mIntent));
            com.sec.pcw.util.Log.d(TAG, "Intent : " + mIntent.getType());
            // Stores the landing content id in a shared static field so other parts of the app can
            // read it after this activity finishes.
            ASPApplication.SSTREAM_LANDING_CONTENT = SStreamContentManager.getStoryItemIdFromIntent(getIntent());
            if (ASPApplication.SSTREAM_LANDING_CONTENT != null) {
                // The part before the first "//" must be an integer: "3//x" gives mediaType 3,
                // while a non-numeric prefix throws NumberFormatException here.
                mediaType = Integer.parseInt(ASPApplication.SSTREAM_LANDING_CONTENT.split("//")[0]);
            }

            // On recreation the saved state is used, so an install that started before a rotation
            // or a process restart is still awaited.
            if (savedInstanceState != null) {
                isChecked = savedInstanceState.getBoolean(DIALOG_CHECKED_KEY);

                mPlatformInstallState = savedInstanceState.getInt(SAVE_INSTANCE_KEY_PLATFORM_INSTALL_STATE);
                mBundledPlatformVersion = savedInstanceState.getInt(SAVE_INSTANCE_KEY_BUNDLED_PLATFORM_VERSION);
            } else {
                mPlatformInstallState = PLATFORM_INSTALL_STATE_NONE;
                mBundledPlatformVersion = getRequiredMinimumPlatformVersion();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("VerificationLog", "onResume");
        // Without the proxy or the sign-in package, onCreate already showed a dialog whose answer
        // finishes the activity, so nothing else runs here.
        if (isInstalledProxy() && SamsungAccountEnabled()) {
            if (!MUMUtils.isOwnner(this)) {
                mNoRootUserFragment = new NoRootUserFragment();
                mNoRootUserFragment.show(getFragmentManager(), "noRootUserDialog");
            } else if (isHomeSyncIntent(getIntent())) {
                Intent intent = new Intent(this, HomeSyncSupportActivity.class);
                intent.setAction(getIntent().getAction());
                intent.putExtras(getIntent().getExtras());
                startActivity(intent);
                finish();
            } else {
                final SharedPreferences prefs = getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
                boolean skipDialog = prefs.getBoolean(DO_NOT_SHOW_DIALOG_PREFERENCE_KEY, false);
    
                // Nothing below runs until the platform is present, enabled and at least
                // mBundledPlatformVersion; otherwise a dialog from handlePlatformInstallState is
                // on screen.
                if (handlePlatformInstallState()) {
                    // The no-network dialog appears only when both the general network check and
                    // the Wi-Fi check fail.
                    if (!NetworkUtil.isNetworkAvailable() && !NetworkUtil.isWiFiConnected()) {
                        mNoNetworkDialogFragment = new NoNetworkDialogFragment();
                        mNoNetworkDialogFragment.show(getFragmentManager(), "noNetworkDialog");
                    } else {
                        // The charges dialog is skipped when the user opted out earlier, when the
                        // intent asks for login, or when it carries a device-id launch extra.
                        if (skipDialog || UiUtils.isLaunchToLogin(getIntent())
                                || getIntent().hasExtra("com.samsung.android.sdk.samsunglink.SlinkLaunchUtils.EXTRA_LAUNCH_TO_DEVICE_ID")) {
                            continueAppLaunch();
                        } else {
                            if (NetworkUtil.isDataNetworkAvailable() || NetworkUtil.isWiFiConnected()) {
                                showMobileChargesDoNotShowAgainDialog();
                            } else {
                                mNoNetworkDialogFragment = new NoNetworkDialogFragment();
                                mNoNetworkDialogFragment.show(getFragmentManager(), "noNetworkDialog");
                            }
                        }
                    }
                    // Runs on every compatible resume, whichever branch above was taken, so the
                    // proxy service is started even when a dialog is showing.
                    startService(new Intent("com.sec.msc.nts.android.proxy.NTSCProxyService").setPackage(scsProxyPackageName));
                }
            }
        }
    }

    /**
     * Handle {@link #mPlatformInstallState}
     * 
     * @return true if current UI APK version is compatible to current platform version, Otherwise return false.
     */
    private boolean handlePlatformInstallState() {
        // Computed before the switch so that INSTALL_FINISHED judges the platform version as it is
        // after UpgradeActivity returns. The value is also the return value, so the caller
        // proceeds only when it is true, whatever the state.
        boolean platformVersionCompatible = isPlatformVersionCompatible();
        switch (mPlatformInstallState) {
            case PLATFORM_INSTALL_STATE_NONE:
                if(!isInstalledPlatform()){
                    // The state changes before the dialog is shown, because onActivityResult only
                    // accepts the install result while the state is WAITING_FOR_INSTALL.
                    mPlatformInstallState = PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL;
                    new BasicDialogBuilder().setDialogType(BasicDialogBuilder.DialogType.OK_CANCEL).setTitle(R.string.update)
                            .setMessage(R.string.platform_update_force).setPositiveButton(R.string.update)
                            .showForResult(MobileChargesNotificationActivity.this, R.string.platform_update_force, UPDATE_PLATFORM_DIALOG_TAG);
                    break;
                }
                // Platform Enable check
                if (!SlinkSignInUtils.getInstance(MobileChargesNotificationActivity.this).isPlatformEnabled()) {
                    showPlatformDisabledDialog();
                    break;
                }
                // Platform Version Compatibility check
                if (!platformVersionCompatible) {
                    mPlatformInstallState = PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL;
                    new BasicDialogBuilder().setDialogType(BasicDialogBuilder.DialogType.OK_CANCEL).setTitle(R.string.update)
                            .setMessage(R.string.platform_update_force).setPositiveButton(R.string.update)
                            .showForResult(MobileChargesNotificationActivity.this, R.string.platform_update_force, UPDATE_PLATFORM_DIALOG_TAG);
                }
                break;
            // Covers a resume while the update dialog is still up. If the platform became
            // compatible meanwhile, the stale dialog is dismissed and the method returns true, so
            // the launch goes on.
            case PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL:
                if (platformVersionCompatible) {
                    DialogFragment updatePlatformDialog = (DialogFragment) getFragmentManager().findFragmentByTag(UPDATE_PLATFORM_DIALOG_TAG);
                    if (updatePlatformDialog != null) {
                        updatePlatformDialog.dismiss();
                    }
                }
                break;
            case PLATFORM_INSTALL_STATE_INSTALL_FINISHED:
                // Reset first so that later resumes run the full NONE checks again.
                mPlatformInstallState = PLATFORM_INSTALL_STATE_NONE;
                if (!platformVersionCompatible) {
                    // Platform installation has been failed.
                    showInstallErrorDialog();
                } else {
                    // A successful install is recorded in the application object.
                    ASPApplication app = ServiceLocator.get(ASPApplication.class);
                    app.setInstalledPlatformVersion();
                }
                break;
            default:
                throw new IllegalStateException("Unknown PlatformInstallState");
        }
        return platformVersionCompatible;
    }

    private boolean isPlatformVersionCompatible() {
        SlinkSignInUtils locSignInUtils = SlinkSignInUtils.getInstance(MobileChargesNotificationActivity.this);
        // A disabled platform counts as no version at all. Example: enabled with version code
        // 30100 against a threshold of 30059 gives true; disabled gives null and so false.
        Integer platformVersion = locSignInUtils.isPlatformEnabled() ? locSignInUtils.getPlatformVersionCode() : null;
        return platformVersion != null && platformVersion >= mBundledPlatformVersion;
    }

    private void showInstallErrorDialog() {
        ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.platform_install_failed);
    }

    private void showPlatformDisabledDialog() {
        ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(), R.string.enable_samsunglink_platform);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // dismissAllowingStateLoss is used because the instance state may already be saved at this
        // point.
        if (mNoNetworkDialogFragment != null) {
            mNoNetworkDialogFragment.dismissAllowingStateLoss();
            mNoNetworkDialogFragment = null;
        }
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                // The listener is removed before dismissing, because it calls finish(); without
                // this a pause, such as pressing home, would close the activity.
                mDialog.setOnDismissListener(null);
                mDialog.dismiss();
            }
            mDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the checkbox and the install fields are saved; the dialog itself is rebuilt by the
        // next onResume.
        outState.putBoolean(DIALOG_CHECKED_KEY, isChecked);
        outState.putInt(SAVE_INSTANCE_KEY_PLATFORM_INSTALL_STATE, mPlatformInstallState);
        outState.putInt(SAVE_INSTANCE_KEY_BUNDLED_PLATFORM_VERSION, mBundledPlatformVersion);
    }

    private void showMobileChargesDoNotShowAgainDialog() {
        final ASPApplication app = ServiceLocator.get(ASPApplication.class);

        // The roaming setting is read with a default of 0, so a device without it counts as not
        // allowing data roaming.
        boolean isDataRoaming = Settings.System.getInt(getContentResolver(), "data_roaming", 0) == 1;
        boolean isRoaming = NetworkUtil.isRoaming();
        final boolean isVerizon = CSC_VERIZON.equalsIgnoreCase(UpdateUtil.getCSC());
        boolean isChina = "cn".equals(UtilityPlugin.getSalesCodeRegion());
        boolean isWiFiConnected = NetworkUtil.isWiFiConnected();
        // On Wi-Fi the dialog is skipped unless the sales region is "cn"; so the Wi-Fi text and
        // title below are only reached in that region.
        if (isWiFiConnected && !isChina) {
            continueAppLaunch();
            return;
        }
        final LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.do_not_show_again_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        final TextView dialogText = (TextView) view.findViewById(R.id.do_not_show_textview_id);
        if (dialogText != null) {
            // The text is chosen in order: roaming warning when both roaming flags are true, then
            // the Wi-Fi text, then the carrier, region or default charge text.
            if (isRoaming && isDataRoaming) {
                dialogText.setText(app.getStringChinaFriendly(R.string.data_roaming_warning));
            } else if (isWiFiConnected) {
                dialogText.setText(app.getString(R.string.wlan_connection_permission));
            } else {
                int id = -1;
                if (isVerizon) {
                    id = R.string.home_verizon_charge;
                }else{
                    if(isChina){
                        id = R.string.wlan_unable_connect;
                    }else{
                        id = R.string.home_charge;
                    }
                }
                dialogText.setText(app.getStringChinaFriendly(id));
            }
        }

        final CheckBox cbDoNotShowAgain = (CheckBox) view.findViewById(R.id.do_not_show_checkbox_id);
        if (cbDoNotShowAgain != null) {
            // In the "cn" region the box starts checked whatever the saved state, while elsewhere
            // the saved or last clicked state is restored.
            if (isChina) {
                cbDoNotShowAgain.setChecked(true);
            } else {
                cbDoNotShowAgain.setChecked(isChecked);
            }
        }
        // The click updates only the field; the preference is written only when OK is pressed.
        cbDoNotShowAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.playSoundClick(v);
                if (((CheckBox) v).isChecked()) {
                    isChecked = true;
                } else {
                    isChecked = false;
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        title.setText(getDialogTitleString(isVerizon, isDataRoaming, isRoaming, isWiFiConnected));

        builder.setView(view);

        // Any dismissal finishes the activity: the OK button, the cancel button, or back. Only OK
        // saves the preference and continues.
        mDialog = builder.create();
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) // when ok or
            // cancel button
            // is clicked
            {
                finish();
            }
        });

        Button okButton = (Button) view.findViewById(R.id.ok_button);
        // The confirm button reads as plain confirmation for the carrier code, and as "connect"
        // everywhere else.
        okButton.setText(isVerizon ? R.string.common_popup_confirm : R.string.common_connect);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first calls finish() through the listener; the code below still runs
                // in the same click, so the preference is saved and login starts before the
                // activity closes.
                mDialog.dismiss();

                final SharedPreferences prefs = getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
                // Without a checkbox in the layout the choice defaults to true, so the dialog is
                // not shown again.
                boolean doNotShow = cbDoNotShowAgain != null ? cbDoNotShowAgain.isChecked() : true;

                // commit() writes synchronously, so the next launch sees the value even if the
                // process ends right after.
                prefs.edit().putBoolean(DO_NOT_SHOW_DIALOG_PREFERENCE_KEY, doNotShow).commit();
                continueAppLaunch();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.common_popup_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel relies on the dismiss listener alone: the activity finishes and no
                // preference is written.
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    /**
     * Returns a string resource id for the title. The carrier code wins first. Otherwise the
     * roaming title needs both roaming flags: data roaming on while not roaming gives the Wi-Fi or
     * mobile-networks title, depending on isWiFiConnected.
     */
    private int getDialogTitleString(boolean isVerizon, boolean isDataRoaming, boolean isRoaming, boolean isWiFiConnected) {

        if (isVerizon) {
            return R.string.home_data_usage_applies;
        } else if (!isDataRoaming || !isRoaming) {
            return isWiFiConnected ? R.string.wlan_connection : R.string.home_connect_via_mobile_networks;
        }

        return R.string.connect_via_roaming_network;

    }

    private void continueAppLaunch() {
        // The four check requests go to this app's own package, so only its own service receives
        // them.
        startService(new Intent("com.bridatix.asp.ContentAggregatorService.UPDATE_CHECK").setPackage(getPackageName()));
        startService(new Intent("com.bridatix.asp.ContentAggregatorService.DEVICE_CHECK").setPackage(getPackageName()));
        startService(new Intent("com.bridatix.asp.ContentAggregatorService.NOTIFICATION_CHECK").setPackage(getPackageName()));
        startService(new Intent("com.bridatix.asp.ContentAggregatorService.SAMSUNG_HUB_CHECK").setPackage(getPackageName()));

        Intent intent = new Intent(this, LoginActivity.class);
        // The action and extras are forwarded only when the launch intent has extras; otherwise
        // LoginActivity starts with a bare intent.
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.setAction(getIntent().getAction());
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }

    /**
     * Called back when the network dialog succeeds; it re-enters the flow after the network
     * checks, showing the charges dialog only if the user has not opted out and Wi-Fi is off.
     */
    @Override
    public void onDialogSucces() {
        final SharedPreferences prefs = getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
        boolean skipDialog = prefs.getBoolean(DO_NOT_SHOW_DIALOG_PREFERENCE_KEY, false);
        if (!skipDialog && !NetworkUtil.isWiFiConnected()) {
            showMobileChargesDoNotShowAgainDialog();
        } else {
            continueAppLaunch();
        }
    }

    @Override
    public void onDialogCanceled() {
        finish();
    }

    /**
     * Reports whether the platform's sign-in utility currently has a signed-in account.
     */
    public boolean checkLoginStatus() {
        SlinkSignInUtils locSignInUtils = SlinkSignInUtils.getInstance(MobileChargesNotificationActivity.this);
        return locSignInUtils.isSignedIn();
    }

    @Override
    protected void onDestroy() {

        // This runs only on a real finish that followed a landing launch. The field is reset
        // after it is put in the intent, which stops a second send.
        if (isFinishing() && mediaType > 0) {
            Intent landingIntent = new Intent("allshare.stream.streamlanding.Receiver");
            landingIntent.putExtra("mediaType", mediaType);
            mediaType = 0;
            ASPApplication app = ServiceLocator.get(ASPApplication.class);
            app.sendBroadcast(landingIntent);
        }

        super.onDestroy();
    }

    /**
     * Compares the third space-separated token of the UI app's version string and the platform's.
     * Two strings with fewer than three tokens both give null, and TextUtils.equals treats them as
     * equal.
     */
    private boolean hasCompatiblePlatformHash() {
        final ASPApplication app = ServiceLocator.get(ASPApplication.class);
        final String platHash = app.getPlatformHash();
        final String uiappHash = app.getVersionHash();

        return TextUtils.equals(getHash(uiappHash), getHash(platHash));
    }

    private String getHash(String version) {
        // Example: "1.2 build abc" splits into three parts and yields "abc"; "1.2 build" yields
        // null.
        String[] parts = version.split(" ");
        String hash;
        if (parts.length > 2) {
            hash = parts[2].trim();
        } else {
            hash = null;
        }
        return hash;
    }

    private boolean isHomeSyncIntent(final Intent intent) {
        // True for content-mode launches, or for a string extra "action" equal to
        // "send_file_from_homesync".
        return UiUtils.isLaunchToContentMode(intent) || "send_file_from_homesync".equals(intent.getStringExtra("action"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored: any return from UpgradeActivity while waiting counts as
        // finished, and onResume decides success by the installed version code.
        if (requestCode == REQUEST_CODE_PLATFORM_INSTALL && (mPlatformInstallState == PLATFORM_INSTALL_STATE_WAITING_FOR_INSTALL)) {
            mPlatformInstallState = PLATFORM_INSTALL_STATE_INSTALL_FINISHED;
            /**
             * All we do is just change {@code mPlatformInstallState}. All things will be done at
             * {@link #onResume()}. Why we check things at {@link #onResume()} is because this activity being alive
             * even if platform has been installed. (for example that alert dialog popup at first by this activity and
             * user press back button on update dialog, it means 'leave it as it is'. and then user press home key for
             * temporary and left this app. at this point, we should alert dialog window again once more. according to
             * situation, we should finish this activity because of it cannot be guaranteed something message and status
             * of this activity will be same at fore-ground and back-ground.) so we can be guaranteed things on current
             * activity state will be same even if back-ground & fore-ground for things has been done at
             * {@link #onResume()}.
             */
        }
    }

     @Override
     public void onDialogResult(int requestCode, int which, Bundle extras) {
         // The update dialog's request code is its string resource id. The positive button starts
         // the install, and any other answer closes the activity.
         if (requestCode == R.string.platform_update_force) {
             if (which == DialogInterface.BUTTON_POSITIVE) {
                 installBundledPlatformAPK();
             } else {
                 finish();
             }
         }else if (requestCode == DIALOG_REQ_CODE_UPDATE_SCS_PROXY) {
             // The store is opened only on the positive button, but the activity finishes either
             // way, because the app cannot run without the proxy.
             if (which == DialogInterface.BUTTON_POSITIVE) {
                 UpdateUtil.sendIntentToAppStore(MobileChargesNotificationActivity.this, scsProxyPackageName);
             }
             finish();
         }else if(requestCode == R.string.samsung_account_disable) {
             finish();
         }
     }

    /**
     * The request code matches the check in onActivityResult, which moves the state to
     * INSTALL_FINISHED when UpgradeActivity returns.
     */
    private void installBundledPlatformAPK() {
        logger.debug("PlatformUpdate installBundledPlatformAPK()");
        final Intent marketInstall = new Intent(this, UpgradeActivity.class);
        startActivityForResult(marketInstall, REQUEST_CODE_PLATFORM_INSTALL);
    }

    /**
     * True only when the proxy package is installed and its application is enabled; a missing
     * package gives false.
     */
    private boolean isInstalledProxy() {
        boolean ret = false;
        try {
            final PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(scsProxyPackageName, 0);
            if (pi != null)
                ret = pi.applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            /* Package not installed */
        }
        return ret;
    }

    /**
     * Checks presence only; whether the platform is enabled is checked separately through
     * SlinkSignInUtils.
     */
    private boolean isInstalledPlatform() {
        boolean ret = false;
        try {
            final PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(platformPackageName, 0);
            if (pi != null)
                ret = true;
        } catch (PackageManager.NameNotFoundException e) {
            /* Package not installed */
        }
        return ret;
    }
    
    /**
     * Same check as isInstalledProxy, for the sign-in package: it must be installed and enabled.
     */
    private boolean SamsungAccountEnabled() {
        boolean ret = false;
        try {
            final PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo("com.osp.app.signin", 0);
            if (pi != null)
                ret = pi.applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            /* Package not installed */
        }
        return ret;
    }

    private int getRequiredMinimumPlatformVersion() {
        return REQUIRED_MINIMUM_PLATFORM_VERSEION_CODE;
    }

    @SuppressLint("WorldReadableFiles")
    public File extractBundledPlatformAPK() throws IOException {
        logger.debug("PlatformUpdate extractBundledPlatformAPK()");
        File resultFile = null;
        final String apkFileName = "platform/samsung_link_sdk_app.apk";
        final String versionFromBundledPlatform = getPlatformVersionFromBundledPlatformAPK();
        final String versionFromExtractedTemp = getPlatformVersionFromExtractedPlatformAPK();

        logger.debug("PlatformUpdate Bundle FILE =============== : " + versionFromBundledPlatform);
        logger.debug("PlatformUpdate TEMP FILE ================= : " + versionFromExtractedTemp);
        if (versionFromBundledPlatform == null) {
            // Do nothing
        } else if (!StringUtils.equals(versionFromBundledPlatform, versionFromExtractedTemp)) {
            // Bundled platform and temp APK are different, so extract the bundled one
            logger.debug("PlatformUpdate Extracting");
            // Any failure to open or copy the asset propagates as IOException to the caller.
            final InputStream source = this.getAssets().open(apkFileName);
            try {
                final FileOutputStream output = openFileOutput(TEMP_APK_NAME, MODE_WORLD_READABLE);
                try {
                    IOUtils.copy(source, output);
                    // Closed explicitly so a failure while flushing surfaces as an exception; the
                    // closeQuietly in finally then covers the early-exit paths.
                    output.close();
                    resultFile = this.getFileStreamPath(TEMP_APK_NAME);
                } finally {
                    IOUtils.closeQuietly(output);
                }
            } finally {
                IOUtils.closeQuietly(source);
            }

        } else {
            // There's already extracted right file
            logger.debug("PlatformUpdate NO NEED , RETURNING TEMP : " + (versionFromExtractedTemp));
            resultFile = this.getFileStreamPath(TEMP_APK_NAME);
        }
        return resultFile;
    }

    /**
     * Reads the first line of the version text in this app's own assets, trimmed. A blank or
     * missing line, or any exception, gives null.
     */
    private String getPlatformVersionFromBundledPlatformAPK() {
        logger.debug("PlatformUpdate getPlatformVersionFromBundledPlatformAPK()");
        String platformVersionFileInfoVersion = null;
        String platformVersionTextFile = "platform/platformVersion.txt";
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            inputStream = getAssets().open(platformVersionTextFile);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = reader.readLine();
            if (line != null && line.trim().length() > 0) {
                platformVersionFileInfoVersion = line.trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.debug("PlatformUpdate readPlatformVersionFromBundledPlatformVersionFile error : " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(inputStream);
        }
        return platformVersionFileInfoVersion;
    }

    /**
     * Reads the version from inside the extracted temp APK, where the platform's assets sit under
     * the "assets/" prefix of the zip.
     */
    private String getPlatformVersionFromExtractedPlatformAPK() {
        return readLineFromAPK("assets/platformVersion.txt");
    }

    /**
     * Reads from the extracted temp APK in this app's files directory, not from the asset copy.
     */
    private String getBuildTimeStampFromBundledPlatformAPK() {
        return readLineFromAPK("assets/buildTimeStamp.txt");
    }

    /**
     * Opens a context for the installed platform package and reads the first line of its own
     * buildTimeStamp.txt asset; a read failure gives null.
     */
    private String getBuildTimeStampFromInstalledPlatformAPK() {
        logger.debug("PlatformUpdate getBuildTimeStampFromInstalledPlatformAPK()");
        String buildTimeStampFromInstalledPlatformAPK = null;
        Context slpfContext = null;
        try {
            slpfContext = createPackageContext(platformPackageName, 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        AssetManager assets = slpfContext.getAssets();
        try {
            InputStream inputStream = assets.open("buildTimeStamp.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = reader.readLine();
            if (line != null && line.trim().length() > 0) {
                buildTimeStampFromInstalledPlatformAPK = line.trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buildTimeStampFromInstalledPlatformAPK;
    }

    /**
     * Reads the first trimmed line of one zip entry in the temp APK. A missing or unreadable file
     * raises IOException, which leaves null; a missing entry or blank line also gives null.
     */
    private String readLineFromAPK(String filename) {
        logger.debug("PlatformUpdate readLineFromAPK() : " + filename);
        String result = null;
        File tempAPKFile = this.getFileStreamPath(TEMP_APK_NAME);
        ZipFile tempFileZip = null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            if (tempAPKFile != null) {
                tempFileZip = new ZipFile(tempAPKFile.getAbsoluteFile());
                if (tempFileZip != null) {
                    ZipEntry entry = tempFileZip.getEntry(filename);
                    if (entry != null) {
                        inputStream = tempFileZip.getInputStream(entry);
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line = reader.readLine();
                        if (line != null && line.trim().length() > 0) {
                            result = line.trim();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Missing or unreadable temp APK
        } finally {
            // The reader, the stream and the zip are closed on every path, so the temp file is not
            // left open between calls.
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(inputStream);
            if (tempFileZip != null) {
                try {
                    tempFileZip.close();
                } catch (IOException e) {
                    // Ignore close failure
                }
            }
        }

        return result;
    }

}
