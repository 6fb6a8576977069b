/*
 * Collects an email and password for one cloud storage service, chosen by the "target_sign_in_key"
 * intent extra, and stores them on a web-storage Device in the DataModel. It then sends a local
 * CLOUD_SIGNIN broadcast and waits for the success, failure or unknown-account broadcasts, whose
 * receivers are registered only between onResume and onPause. The loading overlay's visibility is
 * the in-progress flag: showLoading and hideLoading toggle it together with the input controls,
 * and isLoading reads it back to block repeat taps and to decide whether cancelling must sign out
 * first. Tablets get a dialog layout with its own buttons, other devices a full-screen layout with
 * an action bar, and both routes run the same validation. The validation result, any server error,
 * the device id and signingIn are saved in onSaveInstanceState and restored in onCreate.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import java.util.ArrayList;
import java.util.List;

/**
 * State here is shared between the click handlers and the broadcast receivers: the receivers act
 * only when the id in an incoming broadcast equals the id of the current device field.
 */
public class StorageServiceSignInActivity extends Activity {
    public static final String TAG = "mfl_" + StorageServiceSignInActivity.class.getSimpleName();
    static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_CLOUD;
    /**
     * Stays null until onCreate finds a matching web-storage device, a saved id is restored, or a
     * sign-in tap creates a new Device; authFailureReceiver sets it back to null, so the next
     * attempt builds a fresh Device.
     */
    Device device = null;
    /**
     * Mirrors the loading overlay: showLoading sets it true and hideLoading sets it false. It is
     * saved so a recreated activity can show the spinner again while a sign-in is still running.
     */
    private boolean signingIn = false;
    private boolean pendingSignIn = false;

    // UI
    private Button signInButton;
    private Button cancelButton;
    private TextView emailNotRegisteredError;
    private TextView emailRequiredError;
    private TextView passwordRequiredError;
    private TextView signupMessage;
    private CSoftkeyEditText emailEditText;
    private CSoftkeyEditText passwordEditText;

    /**
     * Last local validation result. It is saved across recreation so the matching "required" error
     * can be shown again.
     */
    private CredentialState credentialState;
    /**
     * EMAIL_PW_INVALID after authFailureReceiver reports a rejected sign-in; touching the email
     * field resets it to NO_ERROR_RETURNED.
     */
    private ReturnedError returnedError;

    /**
     * Result of the local check, which tests only for emptiness: an empty email gives
     * EMAIL_ADDRESS_INVALID, then an empty password gives PW_REQUIRED, and anything else passes
     * without any format check.
     */
    private enum CredentialState {
        CREDENTIALS_ARE_VALID, // anything goes
        EMAIL_ADDRESS_INVALID, // email address is invalid return error
        PW_REQUIRED
    }
    private enum ReturnedError {
        NO_ERROR_RETURNED,
        EMAIL_PW_INVALID
    }
    // if we're showing a dialog for some purpose
    private boolean dialogShowing = false;

    /**
     * Picks a layout, resolves the SignInInfo from the intent extra, wires every listener, and
     * then either looks up an existing device for the service on a first launch or restores the
     * saved state. The intent must carry extras with target_sign_in_key, because getExtras() is
     * dereferenced without a null check.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with the keyboard hidden; onWindowFocusChanged opens it later while
        // softInputActive is true.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The isTablet result picks the dialog layout (no title, finishes on an outside touch) or
        // the full-screen one. requestWindowFeature and setTheme are called before setContentView
        // so that they take effect.
        final boolean isPassedUp = ServiceLocator.getService(ASPApplication.class).isTablet();
        if (isPassedUp) {
            setFinishOnTouchOutside(true);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.settings_storage_signin_dialog_layout);
        }
        else {
            // Non-tablet screens whose smallest width is at least 480 dp switch to ASP_Theme
            // before the content is inflated.
            if (getResources().getConfiguration().smallestScreenWidthDp >= 480) {
                setTheme(R.style.ASP_Theme);
            }
            setContentView(R.layout.settings_storage_signin);
        }

        // Cached for onPause and onWindowFocusChanged, which skip keyboard work while it is null.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Runs before the field views are looked up, so the null checks inside hideLoading skip
        // the buttons and edit texts. loading_layout is still found because the content view is
        // already set, and signingIn starts as false.
        hideLoading();

        final Bundle extras = getIntent().getExtras();
        final String targetSignInKey = extras.getString("target_sign_in_key");

        final CloudServiceManager cloudServiceManager = ServiceLocator.getService(CloudServiceManager.class);
        // This SignInInfo supplies the logo type and the storage type used to find an existing
        // device on a first launch.
        final SignInInfo signInInfo = cloudServiceManager.getSignInInfo(targetSignInKey);

        ImageView image;

        final ActionBar actionBar = getActionBar();
        // The tablet dialog hides the full-screen button row and wires its own cancel_button and
        // signin_button. The phone branch instead relies on the action bar's Up button.
        if (ServiceLocator.getService(ASPApplication.class).isTablet()) {
            findViewById(R.id.relativeLayout_cancel_signin_btns_id).setVisibility(View.GONE);
            TextView title = ((TextView) findViewById(R.id.title_text));
            title.setText(getResources().getString(R.string.storage_sign_in_register_storage));
            findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    cancelSignIn();
                }
            });

            // Same flow as the signInButton listener further down, except that it never clears
            // softInputActive.
            findViewById(R.id.signin_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Device _device = device;
                    final boolean deviceSignedIn = (_device != null && _device.isWebStorageSignedIn());
                    // Ignores the tap while the loading overlay is visible or when the current
                    // device already reports being signed in to web storage.
                    if (isLoading() || deviceSignedIn || pendingSignIn) {
                        return;
                    }

                    hideErrors();
                    hideCursors();

                    // Reads the SignInInfo again at tap time; this copy is the one passed to
                    // sendSignInBroadcast.
                    final Bundle inExtras = getIntent().getExtras();
                    final String inTargetSignInKey = inExtras.getString("target_sign_in_key");

                    final CloudServiceManager cloudServiceManager = ServiceLocator.getService(CloudServiceManager.class);
                    final SignInInfo inSignInInfo = cloudServiceManager.getSignInInfo(inTargetSignInKey);

                    // Without a network a modal dialog appears. On confirm it removes any current
                    // device from the DataModel, saves that service as signed out and finishes the
                    // activity.
                    if (!NetworkUtil.isNetworkAvailable()) {
                        final String noNetworkMessage = getResources().getString(R.string.common_no_network);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(StorageServiceSignInActivity.this);
                        builder.setTitle(R.string.common_popup_notification);
                        builder.setMessage(noNetworkMessage);
                        builder.setCancelable(false);
                        builder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (device != null) {
                                    final IDataModel deviceManager = DataModel.getInstance();
                                    deviceManager.removeDevice(device);
                                    final CloudServiceManager cloudServiceManager = ServiceLocator.getService(CloudServiceManager.class);
                                    final SignInInfo signInInfo = cloudServiceManager.getSignInInfo(device.getWebStorageType());
                                    saveSignInState(signInInfo, false);
                                }
                                dialog.cancel();
                                StorageServiceSignInActivity.this.finish();
                            }
                        });
                        builder.create().show();
                        return;
                    }

                    // Email is checked before password, so with both fields empty only the email
                    // error shows. For example, email "" and password "x" give
                    // EMAIL_ADDRESS_INVALID, while "a@b" and "" give PW_REQUIRED.
                    final String emailString = emailEditText.getText().toString();
                    final String passwordString = passwordEditText.getText().toString();

                    final CredentialState cs;
                    if ((emailString == null) || emailString.isEmpty()) {
                        cs = CredentialState.EMAIL_ADDRESS_INVALID;
                    }
                    else if ((passwordString == null) || passwordString.isEmpty()) {
                        cs = CredentialState.PW_REQUIRED;
                    }
                    else {
                        cs = CredentialState.CREDENTIALS_ARE_VALID;
                    }

                    // An existing device is updated synchronously and the broadcast goes out at
                    // once. A new device is added on a background thread, and its id is read in
                    // onPostExecute only after addDevice has run.
                    if (cs == CredentialState.CREDENTIALS_ARE_VALID) {
                        hideKeyboard();
                        showLoading();

                        final IDataModel deviceManager = DataModel.getInstance();
                        if (device != null) {
                            device.setWebStorageUserId(emailString);
                            device.setWebStoragePw(passwordString);
                            deviceManager.updateDevice(device);
                            device.setPendingSetup(true);

                            sendSignInBroadcast(device.getId(), inSignInInfo);
                        }
                        else {
                            // The new device is tagged with the WEB_STORAGE transport type, which
                            // is the type onCreate filters on when it looks for an existing
                            // device.
                            device = new Device();
                            device.setWebStorageType(inSignInInfo.getStorageType());
                            device.setWebStorageUserId(emailString);
                            device.setWebStoragePw(passwordString);
                            device.setDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE);
                            device.setWebStorageType(inSignInInfo.getServiceName());
                            device.setPendingSetup(true);

                            // add the device in background
                            new AsyncTask<Device, Void, Device>() {
                                @Override
                                protected Device doInBackground(final Device... params) {
                                    Device d = params[0];
                                    deviceManager.addDevice(d);
                                    return d;
                                }

                                @Override
                                protected void onPostExecute(final Device d) {
                                    sendSignInBroadcast(d.getId(), inSignInInfo);
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
                        }
                    }
                    else {
                        // handle errors
                        hideErrors();
                        // Closes the keyboard, puts both hints back and hides both cursors before
                        // showing the single relevant error.
                        hideKeyboard();
                        showEmailHint();
                        showPasswordHint();
                        hideCursors();
                        // An email error also clears the password field, while a password error
                        // leaves the typed email in place. credentialState records which error
                        // applies so it survives recreation.
                        if (cs == CredentialState.EMAIL_ADDRESS_INVALID) {
                            showEmailError();
                            passwordEditText.setText(null);
                            credentialState = CredentialState.EMAIL_ADDRESS_INVALID;
                        }
                        else {
                            showPasswordError();
                            credentialState = CredentialState.PW_REQUIRED;
                        }
                    }

                }
            });
        }
        else {
            // On phones the title goes in the action bar and Up is enabled. onOptionsItemSelected
            // handles Up by finishing directly, without the sign-out that cancelSignIn performs.
            setTitle(getResources().getString(R.string.storage_sign_in_register_storage));

            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // This image view is looked up outside the branch, so both layouts are expected to contain
        // it.
        image = (ImageView) findViewById(R.id.storage_service_image_view_id);

        // set the storage specific logo
        new StorageTypeHelper().loadStorageImage(StorageTypeHelper.ImgType.LOGO, signInInfo.getStorageType(), image);

        // These fields are looked up in both layouts; on tablets the buttons sit in the hidden
        // row, but they still get listeners below.
        this.signInButton = (Button) findViewById(R.id.storage_service_signin_btn_id);
        this.cancelButton = (Button) findViewById(R.id.storage_service_signin_cancel_btn_id);
        this.signupMessage = (TextView) findViewById(R.id.do_you_want_to_signup_message);
        this.emailRequiredError = (TextView) findViewById(R.id.storage_email_required_error_id);
        this.emailNotRegisteredError = (TextView) findViewById(R.id.storage_email_not_registered_error_id);
        this.emailEditText = (CSoftkeyEditText) findViewById(R.id.storage_service_signin_email_editText_id);
        this.passwordRequiredError = (TextView) findViewById(R.id.storage_password_required_error_id);
        this.passwordEditText = (CSoftkeyEditText) findViewById(R.id.storage_service_signin_password_editText_id);

        // The shared listener updates softInputActive from edit-text touches and the hardware back
        // key.
        emailEditText.setOnEditKeyClickListener(editKeyListener);
        passwordEditText.setOnEditKeyClickListener(editKeyListener);

        hideErrors();

        // On a first launch this scans the WEB_STORAGE devices for the first whose
        // getWebStorageType() equals signInInfo.getStorageType(). If one is found, it becomes the
        // current device and its stored email and password prefill the fields when they are
        // non-empty.
        if (savedInstanceState == null) {
            final String storageUserId = signInInfo.getStorageType();
            final List<Device> storageDevices = new ArrayList<Device>();
            final IDataModel deviceManager = DataModel.getInstance();
            final List<IDevice> list = deviceManager.getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE);
            storageDevices.clear();
            for (IDevice currentDevice : list) {
                storageDevices.add((Device) currentDevice);
            }
            Device matchingDevice = null;
            for (Device checkDevice : storageDevices) {
                if (checkDevice.getWebStorageType().equals(storageUserId)) {
                    matchingDevice = checkDevice;
                    break;
                }
            }

            device = matchingDevice;
            credentialState = CredentialState.CREDENTIALS_ARE_VALID;
            returnedError = ReturnedError.NO_ERROR_RETURNED;

            if (device != null) {
                final String email = device.getWebStorageUserId();
                if ((email != null) && !email.isEmpty()) {
                    emailEditText.setText(email);
                }
                final String pw = device.getWebStoragePw();
                if ((pw != null) && !pw.isEmpty()) {
                    passwordEditText.setText(pw);
                }
            }

            // Lets onWindowFocusChanged open the keyboard once the window first gains focus.
            softInputActive = true;
        }
        else {
            // getSerializable gives null for a missing key, and both values null means a plain
            // screen. A server rejection (EMAIL_PW_INVALID) takes priority over the local
            // "required" errors.
            credentialState = (CredentialState) savedInstanceState.getSerializable("credential_state_key");
            returnedError = (ReturnedError) savedInstanceState.getSerializable("returned_error_key");
            hideCursors();

            // if we are not returning from a bad save then just make sure it
            // looks normal
            if (credentialState == null && returnedError == null) {
                credentialState = CredentialState.CREDENTIALS_ARE_VALID;
                returnedError = ReturnedError.NO_ERROR_RETURNED;
            }
            else if (returnedError == ReturnedError.EMAIL_PW_INVALID) {
                emailNotRegisteredError.setVisibility(View.VISIBLE);
                emailRequiredError.setVisibility(View.GONE);
                passwordRequiredError.setVisibility(View.GONE);
                credentialState = CredentialState.CREDENTIALS_ARE_VALID;

            }
            else if (credentialState == CredentialState.EMAIL_ADDRESS_INVALID) {
                showEmailError();
                returnedError = ReturnedError.NO_ERROR_RETURNED;

            }
            else if (credentialState == CredentialState.PW_REQUIRED) {
                showPasswordError();
                returnedError = ReturnedError.NO_ERROR_RETURNED;
            }
            else {
                credentialState = CredentialState.CREDENTIALS_ARE_VALID;
                returnedError = ReturnedError.NO_ERROR_RETURNED;
                hideErrors();
            }

            // onSaveInstanceState stores -1 when there is no device, so only a positive id
            // triggers a lookup: a saved 7 reloads device 7, and a saved -1 leaves device null.
            signingIn = savedInstanceState.getBoolean("is_signing_in_key");
            final int deviceId = savedInstanceState.getInt("storage_dev_id_key");
            if (deviceId > 0) {
                device = (Device) DataModel.getInstance().getDeviceById(deviceId);
            }

            // The spinner comes back only if a device exists and a sign-in was in progress when
            // the state was saved.
            if (device != null && signingIn) {
                showLoading();
            }
            else {
                hideLoading();
            }

        }
        // Touching the email field shows both cursors, drops the email hint, restores the password
        // hint and clears any server error. Returning false lets the EditText still handle the
        // touch itself.
        emailEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                passwordEditText.setCursorVisible(true);
                emailEditText.setCursorVisible(true);
                emailEditText.setHint(null);
                showPasswordHint();
                emailEditText.setSelected(true);
                emailNotRegisteredError.setVisibility(View.GONE);
                returnedError = ReturnedError.NO_ERROR_RETURNED;

                return false;
            }
        });

        // Mirror of the email handler for the password field, except that the server error stays
        // visible.
        passwordEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                passwordEditText.setCursorVisible(true);
                emailEditText.setCursorVisible(true);
                passwordEditText.setHint(null);
                showEmailHint();
                passwordEditText.setSelected(true);
                return false;
            }
        });

        // Returning false keeps the default IME action, so focus still moves on.
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordEditText.setCursorVisible(true);
                    emailEditText.setCursorVisible(true);
                    passwordEditText.setHint(null);
                    showEmailHint();
                }
                return false;
            }
        });

        // On Done the cursors are hidden, both hints are restored and softInputActive is cleared,
        // so neither onPause nor onWindowFocusChanged touches the keyboard afterwards.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideCursors();
                    showPasswordHint();
                    showEmailHint();
                    softInputActive = false;
                }
                return false;
            }
        });

        // Full-screen sign-in route. It validates and submits like the tablet handler, and it also
        // clears softInputActive on every exit path, including the early return.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Device _device = device;
                final boolean deviceSignedIn = (_device != null && _device.isWebStorageSignedIn());
                // Same guard as the tablet route: a tap is dropped while loading or when the
                // device is already signed in.
                if (isLoading() || deviceSignedIn || pendingSignIn) {
                    softInputActive = false;
                    return;
                }

                hideErrors();
                hideCursors();

                final Bundle extras = getIntent().getExtras();
                final String targetSignInKey = extras.getString("target_sign_in_key");

                final CloudServiceManager cloudServiceManager = ServiceLocator.getService(CloudServiceManager.class);
                final SignInInfo signInInfo = cloudServiceManager.getSignInInfo(targetSignInKey);

                // The same no-network dialog as the tablet route: on confirm it removes the device
                // and saves the service as signed out before finishing.
                if (!NetworkUtil.isNetworkAvailable()) {
                    final String noNetworkMessage = getResources().getString(R.string.common_no_network);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(StorageServiceSignInActivity.this);
                    builder.setTitle(R.string.common_popup_notification);
                    builder.setMessage(noNetworkMessage);
                    builder.setCancelable(false);
                    builder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (device != null) {
                                final IDataModel deviceManager = DataModel.getInstance();
                                deviceManager.removeDevice(device);
                                final CloudServiceManager cloudServiceManager = ServiceLocator.getService(CloudServiceManager.class);
                                final SignInInfo signInInfo = cloudServiceManager.getSignInInfo(device.getWebStorageType());
                                saveSignInState(signInInfo, false);
                            }
                            dialog.cancel();
                            StorageServiceSignInActivity.this.finish();
                        }
                    });
                    builder.create().show();
                    return;
                }

                final String emailString = emailEditText.getText().toString();
                final String passwordString = passwordEditText.getText().toString();

                final CredentialState cs;
                if ((emailString == null) || emailString.isEmpty()) {
                    cs = CredentialState.EMAIL_ADDRESS_INVALID;
                }
                else if ((passwordString == null) || passwordString.isEmpty()) {
                    cs = CredentialState.PW_REQUIRED;
                }
                else {
                    cs = CredentialState.CREDENTIALS_ARE_VALID;
                }

                // On valid input an existing device is updated and broadcast at once, while a new
                // one is first added in the background and its id is broadcast from onPostExecute.
                if (cs == CredentialState.CREDENTIALS_ARE_VALID) {
                    hideKeyboard();
                    showLoading();
                    final IDataModel deviceManager = DataModel.getInstance();
                    if (device != null) {
                        device.setWebStorageUserId(emailString);
                        device.setWebStoragePw(passwordString);
                        deviceManager.updateDevice(device);
                        device.setPendingSetup(true);
                        sendSignInBroadcast(device.getId(), signInInfo);
                    }
                    else {
                        device = new Device();
                        device.setWebStorageType(signInInfo.getStorageType());
                        device.setWebStorageUserId(emailString);
                        device.setWebStoragePw(passwordString);
                        device.setDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE);
                        device.setWebStorageType(signInInfo.getServiceName());
                        device.setPendingSetup(true);
                        // add the device in background
                        new AsyncTask<Device, Void, Device>() {
                            @Override
                            protected Device doInBackground(final Device... params) {
                                Device d = params[0];
                                deviceManager.addDevice(d);
                                return d;
                            }

                            @Override
                            protected void onPostExecute(final Device d) {
                                sendSignInBroadcast(d.getId(), signInInfo);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
                    }
                }
                else {
                    // handle errors
                    hideErrors();
                    hideKeyboard();
                    showEmailHint();
                    showPasswordHint();
                    hideCursors();
                    if (cs == CredentialState.EMAIL_ADDRESS_INVALID) {
                        showEmailError();
                        passwordEditText.setText(null);
                        credentialState = CredentialState.EMAIL_ADDRESS_INVALID;
                    }
                    else {
                        showPasswordError();
                        credentialState = CredentialState.PW_REQUIRED;
                    }

                }
                // Reached after both valid and invalid input, so focus changes after a tap no
                // longer reopen the keyboard.
                softInputActive = false;
            }
        });

        // Uses cancelSignIn, which signs out first if a sign-in is in progress.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                cancelSignIn();
                softInputActive = false;
            }
        });

        // INVISIBLE rather than GONE, so the message keeps its space in the layout.
        signupMessage.setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Receivers are registered on LocalBroadcastManager.getInstance(this), so results broadcast
     * while the activity is paused are not delivered here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(authSuccessReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(authFailureReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(unknownAccountReceiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN"));
    }

    /**
     * The keyboard is hidden first. Any exception, such as when no view has focus, is printed and
     * ignored so that the receivers are still unregistered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (softInputActive && inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authFailureReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unknownAccountReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * When there is no device, -1 and false are stored, so onCreate neither looks up a device nor
     * reshows the spinner.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("credential_state_key", credentialState);
        outState.putSerializable("returned_error_key", returnedError);

        if (device != null) {
            outState.putInt("storage_dev_id_key", device.getId());
            outState.putBoolean("is_signing_in_key", signingIn);
        }
        else {
            outState.putInt("storage_dev_id_key", -1);
            outState.putBoolean("is_signing_in_key", false);
        }
    }

    /**
     * Used before showing errors or submitting, so a blinking cursor does not remain in a disabled
     * or error state.
     */
    private void hideCursors() {
        passwordEditText.setCursorVisible(false);
        emailEditText.setCursorVisible(false);
    }

    /**
     * Restores the password placeholder that the touch handlers clear.
     */
    private void showPasswordHint() {
        passwordEditText.setHint(getResources().getString(R.string.joinsugar_required));
    }

    /**
     * Restores the email placeholder that the touch handlers clear.
     */
    private void showEmailHint() {
        emailEditText.setHint(getResources().getString(R.string.signup_email_hint));
    }

    /**
     * Shows exactly one error: "email required" is visible and the other two are hidden.
     */
    private void showEmailError() {
        emailRequiredError.setVisibility(View.VISIBLE);
        passwordRequiredError.setVisibility(View.GONE);
        emailNotRegisteredError.setVisibility(View.GONE);
    }

    /**
     * Shows exactly one error: "password required" is visible and the other two are hidden.
     */
    private void showPasswordError() {
        passwordRequiredError.setVisibility(View.VISIBLE);
        emailRequiredError.setVisibility(View.GONE);
        emailNotRegisteredError.setVisibility(View.GONE);
    }

    /**
     * Hides all three error texts.
     */
    private void hideErrors() {
        emailRequiredError.setVisibility(View.GONE);
        emailNotRegisteredError.setVisibility(View.GONE);
        passwordRequiredError.setVisibility(View.GONE);
        emailNotRegisteredError.setVisibility(View.GONE);
    }

    /**
     * Hides the keyboard for both fields' window tokens, whichever field owns it.
     */
    private void hideKeyboard() {
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    /**
     * When nothing is loading, this hides the keyboard and finishes. During a sign-in with a
     * device, it clears pending setup and signs out on a background thread, then hides the loading
     * overlay and finishes from either onPostExecute or onCancelled. During loading with a null
     * device it does nothing.
     */
    private void cancelSignIn() {
        if (!isLoading()) {
            hideKeyboard();
            finish();
        }
        else {
            if (device != null) {
                device.setPendingSetup(false);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... params) {
                        new StorageSignInOutHelper().signOut(device);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void s) {
                        hideLoading();
                        StorageServiceSignInActivity.this.finish();
                    }

                    @Override
                    protected void onCancelled() {
                        hideLoading();
                        StorageServiceSignInActivity.this.finish();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
            }

        }

    }

    /**
     * Back takes the same path as Cancel, so a running sign-in is signed out before the activity
     * closes.
     */
    @Override
    public void onBackPressed() {
        // handle the cancel as in ::cancelSignIn
        cancelSignIn();
    }

    /**
     * Up finishes directly; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Tracks whether the keyboard should be up. It is set on a first launch and on edit-text
     * touch, and cleared by sign-in taps, Cancel, Done and the hardware back key.
     * onWindowFocusChanged and onPause read it.
     */
    private boolean softInputActive = false;

    /**
     * Listener defined by CSoftkeyEditText, used only to keep softInputActive current;
     * window-focus changes reported through it are ignored.
     */
    private final CSoftkeyEditText.OnEditKeyClickListener editKeyListener = new CSoftkeyEditText.OnEditKeyClickListener() {

        @Override
        public void onWindowFocusChanged(View view, boolean hasWindowFocus) {
        }

        @Override
        public void onHardwareBackKeyClick(View view) {
            softInputActive = false;
        }

        @Override
        public void onEditTextTouch(View view) {
            softInputActive = true;
        }
    };

    private InputMethodManager inputMethodManager;

    /**
     * When focus returns while softInputActive is true, the keyboard is requested for the focused
     * view after a 100 ms delay posted on a Handler.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && softInputActive) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(getCurrentFocus(), 0);
                    }
                }
            }, 100);
        }
    }

    /**
     * Sends CLOUD_SIGNIN with the device id through the LocalBroadcastManager from ServiceLocator.
     * It then saves the service as signed in right away, before any result arrives.
     */
    static void sendSignInBroadcast(final int deviceId, final SignInInfo signInInfo) {
        final Intent loginIntent = new Intent("com.bridatix.asp.sync.CLOUD_SIGNIN");
        loginIntent.putExtra("DEVICE_ID_EXTRA_KEY", deviceId);
        ServiceLocator.getService(LocalBroadcastManager.class).sendBroadcast(loginIntent);

        saveSignInState(signInInfo, true);
    }

    /**
     * Sets the flag on the given SignInInfo and persists it through CloudServiceManager.
     */
    private static void saveSignInState(SignInInfo signInInfo, boolean isSignedIn) {
        CloudServiceManager cloudServiceManager = ServiceLocator.getService(CloudServiceManager.class);
        signInInfo.setSignedIn(isSignedIn);
        cloudServiceManager.saveSignInInfo(signInInfo);
    }

    /**
     * The loading overlay's visibility is the only "in progress" test used by the click guards and
     * cancelSignIn.
     */
    private boolean isLoading() {
        final View loadingView = findViewById(R.id.loading_layout);
        return loadingView.getVisibility() == View.VISIBLE;
    }

    /**
     * Disables every input and menu item that has been set, and sets signingIn. On tablets it also
     * stops an outside touch from closing the dialog and disables the dialog buttons.
     */
    private void showLoading() {
        final View loadingView = findViewById(R.id.loading_layout);
        loadingView.setVisibility(View.VISIBLE);

        if (signInButton != null) {
            signInButton.setEnabled(false);
        }
        if (cancelButton != null) {
            cancelButton.setEnabled(false);
        }
        if (emailEditText != null) {
            emailEditText.setEnabled(false);
        }
        if (passwordEditText != null) {
            passwordEditText.setEnabled(false);
        }
        if (signupMessage != null) {
            signupMessage.setEnabled(false);
        }
        if (signInMenuItem != null) {
            signInMenuItem.setEnabled(false);
        }
        if (cancelMenuItem != null) {
            cancelMenuItem.setEnabled(false);
        }

        signingIn = true;

        final boolean isPassedUp = ServiceLocator.getService(ASPApplication.class).isTablet();
        if (isPassedUp) {
            setFinishOnTouchOutside(false);
            findViewById(R.id.cancel_button).setEnabled(false);
            findViewById(R.id.signin_button).setEnabled(false);
        }
    }

    /**
     * Reverse of showLoading: re-enables the inputs, clears signingIn and, on tablets, allows
     * outside-touch dismissal again.
     */
    private void hideLoading() {
        // Turn off progress spinner...
        final View loadingView = findViewById(R.id.loading_layout);
        loadingView.setVisibility(View.GONE);

        if (signInButton != null) {
            signInButton.setEnabled(true);
        }
        if (cancelButton != null) {
            cancelButton.setEnabled(true);
        }
        if (emailEditText != null) {
            emailEditText.setEnabled(true);
        }
        if (passwordEditText != null) {
            passwordEditText.setEnabled(true);
        }
        if (signupMessage != null) {
            signupMessage.setEnabled(true);
        }
        if (signInMenuItem != null) {
            signInMenuItem.setEnabled(true);
        }
        if (cancelMenuItem != null) {
            cancelMenuItem.setEnabled(true);
        }

        signingIn = false;

        final boolean isPassedUp = ServiceLocator.getService(ASPApplication.class).isTablet();
        if (isPassedUp) {
            setFinishOnTouchOutside(true);
            findViewById(R.id.cancel_button).setEnabled(true);
            findViewById(R.id.signin_button).setEnabled(true);
        }
    }

    /**
     * Acts only when the broadcast id matches the current device; a missing extra reads as -1 and
     * is ignored. RESULT_OK is set only if a caller started this activity for a result.
     */
    protected BroadcastReceiver authSuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ((intent != null) && (device != null) && (device.getId() == intent.getIntExtra("DEVICE_ID_EXTRA_KEY", -1))) {
                hideLoading();
                device.setPendingSetup(false);
                if (getCallingActivity() != null) {
                    final Intent callingActivityResult = new Intent();
                    StorageServiceSignInActivity.this.setResult(Activity.RESULT_OK, callingActivityResult);
                }
                // close this Activity
                StorageServiceSignInActivity.this.finish();
            }
        }
    };

    /**
     * The device is copied into _devO before device is nulled, so the sign-out and setPendingSetup
     * still reach it. The password is then cleared and the "not registered" error is shown, with
     * returnedError saved for recreation.
     */
    protected BroadcastReceiver authFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Device _devO = device;
            if ((intent != null) && (device != null) && device.getId() == intent.getIntExtra("DEVICE_ID_EXTRA_KEY", -1)) {
                device = null;
                // Extract cause and process...
                final Bundle extras = intent.getExtras();
                final CloudStorageSync.SignInFailure failure = extras == null ? null : (CloudStorageSync.SignInFailure) extras.getSerializable("com.bridatix.asp.sync.SIGNIN_ERROR_KEY");

                hideLoading();
                _devO.setPendingSetup(false);

                // The sign-out runs off the UI thread on AsyncTask's default executor.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        new StorageSignInOutHelper().signOut(_devO);
                    }
                });

                passwordEditText.setText(null);
                showPasswordHint();

                returnedError = ReturnedError.EMAIL_PW_INVALID;

                // show this error
                emailNotRegisteredError.setVisibility(View.VISIBLE);
            }
        }
    };

    // this broadcast receiver will know if an account is unknown
    private final BroadcastReceiver unknownAccountReceiver = new BroadcastReceiver() {

        // dialogShowing stops a second dialog from opening while one is up. A missing id extra
        // reads as 0 from getInt, so it only matches a device whose id is 0.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // we only want to do this one time
            if (!dialogShowing) {
                if (intent != null && intent.getExtras() != null) {
                    final int devId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");
                    if (device != null && devId == device.getId()) {
                        device.setPendingSetup(false);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(StorageServiceSignInActivity.this);
                        builder.setTitle(R.string.common_popup_notification);
                        builder.setMessage(getResources().getString(R.string.cloud_auth_unknown));
                        builder.setCancelable(false);
                        builder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // On confirm the target service is saved as signed out, the device
                                // is removed and the activity finishes.
                                device.setPendingSetup(false);
                                final Bundle extras = getIntent().getExtras();
                                final String targetSignInKey = extras.getString("target_sign_in_key");
                                final CloudServiceManager cloudServiceManager = ServiceLocator.getService(CloudServiceManager.class);
                                final SignInInfo signInInfo = cloudServiceManager.getSignInInfo(targetSignInKey);
                                saveSignInState(signInInfo, false);
                                final IDataModel deviceManager = DataModel.getInstance();
                                deviceManager.removeDevice(device);
                                dialogShowing = false;
                                dialog.cancel();
                                StorageServiceSignInActivity.this.finish();
                            }
                        });
                        dialogShowing = true;
                        builder.create().show();
                    }
                }
            }

        }
    };

    /**
     * Menu items checked in showLoading and hideLoading, which skip them while they are null.
     */
    private MenuItem signInMenuItem;
    private MenuItem cancelMenuItem;

    /**
     * UiUtils gets first chance at every key event; when it returns true, the normal Activity
     * dispatch is skipped.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return UiUtils.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

}
