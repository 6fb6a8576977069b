/*
 * Runs a screen that sets up, confirms, changes or recovers the password for a device's vault, or
 * re-enters it after a device change, and picks the flow from the mode integer in the launching
 * intent. onCreate finds the device and account, starts the secure-storage client with a handler,
 * and chooses a dialog or full-screen layout. For setup, change, recovery and device change it
 * wires the input fields only after Bluetooth is on. Setup, recovery and device-change requests go
 * to the secure-storage client, whose replies reach SecureStorageHandler. Login and the
 * old-password check of a change run verifyPassword in a LoginTask held by a PasswordTaskFragment,
 * and their results come back through onAsyncTaskStateChanged. The busy flag, set by showProgress
 * and cleared by hideProgress, makes back presses and menu items do nothing while a request is
 * pending.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AuthInfoHelper;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.nts.NTSUtils;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.samsung.android.sdk.samsunglink.SlinkNetworkManager;
import com.bridatix.asp.util.UiUtils;
import com.sec.android.safe.SecureStorageManagerClient;
import com.sec.android.safe.wifiPke.WifiPke;
import com.sec.pcw.R;
import pcloud.net.http.client.SecureHttpClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class HomeSyncVaultLoginActivity extends Activity implements TextWatcher, AsyncTaskWatcher {
	/**
	 * Static, so one set is shared by every instance of this activity; onDestroy cancels each task
	 * in it and then empties it.
	 */
	private static Set<AsyncTask<String, Void, Boolean>> runningTasks = new HashSet<AsyncTask<String, Void, Boolean>>();

	/**
	 * Bundle key for the password handed to a PasswordTaskFragment; createAsyncTask reads it back
	 * from the fragment arguments.
	 */
	private static final String INPUT_PASSWORD_KEY = "INPUT_PASSWORD_KEY";

	/**
	 * The fragment tag tells onAsyncTaskStateChanged what to do after verification: with the
	 * change tag a good old password leads to changePasswd, and with any other tag a good password
	 * finishes the activity with RESULT_OK.
	 */
	private static final String PERFORM_WIFI_LOGIN_TASK_FRAGMENT_TAG = "PERFORM_WIFI_LOGIN_TASK_FRAGMENT_TAG";
	private static final String PERFORM_WIFI_CHANGE_TASK_FRAGMENT_TAG = "PERFORM_WIFI_CHANGE_TASK_FRAGMENT_TAG";

	/**
	 * 0 sets up, 1 confirms, 2 changes, 3 recovers, 4 handles a device change, and any other
	 * value, including the -1 used when the extra is missing, is handled like 1.
	 */
	private int mode = -1;
	/**
	 * True on tablets. In that case the OK and Cancel buttons and the inline error texts are used,
	 * not the action-bar menu and error dialogs.
	 */
	private boolean isDialogMode = false;
	/**
	 * Set once a change request has been submitted; cancelAndFinish reads it to choose the result
	 * code and whether to request a refresh.
	 */
	private boolean passwordChanged = false;
	/**
	 * True only between showProgress and hideProgress, and only in layouts that have a progress
	 * bar.
	 */
	private boolean busy = false;

	private EditText passwordInput = null;
	private EditText oldPasswordInput = null;
	private EditText confirmPasswordInput = null;
	/**
	 * Holds the one to three fields that are currently wired. It stays empty until the views are
	 * set up, which can wait for Bluetooth to be enabled, and submitPassword does nothing while it
	 * is empty.
	 */
	private final ArrayList<EditText> passwordInputs = new ArrayList<EditText>(3);

	private IDevice device;
	private String accountName;

	/**
	 * Stays null when no account is signed in; in that case onCreate sets no layout at all.
	 */
	private SecureStorageManagerClient secureStorage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Falls back to 0 when the extra is missing; the lookup below then decides whether the
		// activity can go on.
		int deviceId = intent.getIntExtra("DEVICE_ID_EXTRA_KEY", 0);

		device = DataModel.getInstance().getDeviceById(deviceId);
		// Finishes before any layout is set, so none of the view code below runs for an unknown
		// device id.
		if (device == null) {
			finish();
			return;
		}

		isDialogMode = ServiceLocator.get(ASPApplication.class).isTablet();

		mode = intent.getIntExtra("MODE_EXTRA_KEY", -1);

		AuthInfoHelper am = AuthInfoHelper.getInstance();
		// Called before the account and token are read below.
		am.getAuthInfo();
		// With no account, only an error dialog is shown. The activity stays open with no layout,
		// no secure-storage client and no wired fields.
		if (am.getSamsungAccount() == null) {
			ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.samsung_account_disable);
		} else {
			accountName = am.getSamsungAccount();
			// Each reply from the client arrives on a SecureStorageHandler that holds this
			// activity only weakly.
			secureStorage = new SecureStorageManagerClient(this);
			// The platform's device table holds no Bluetooth address of the HomeSync device; the
			// secure-storage client finds it itself.
			secureStorage.initValues(accountName,
					new SecureStorageHandler(this),
					5,
					null, am.getToken());

			// Every branch repeats one pattern. On a tablet it makes an untitled dialog that
			// closes on an outside touch and sets its title text. On a phone it uses the
			// full-screen layout. It then calls the setup method for the mode.
			switch (mode) {
			case 0: // set up a new password
				if (ServiceLocator.get(ASPApplication.class).isTablet()) {
					setFinishOnTouchOutside(true);

					// The platform requires requestWindowFeature to run before setContentView, so
					// this order must be kept in every branch.
					this.requestWindowFeature(Window.FEATURE_NO_TITLE);
					setContentView(R.layout.password_setup_dialog);

					TextView tv = (TextView) findViewById(R.id.title_text);
					tv.setText(R.string.password_setup);
				} else {
					setContentView(R.layout.password_setup);
				}
				// Passing true checks Bluetooth first. If it is off, an enable request with code 1
				// is started, and onActivityResult wires the fields later.
				setupPasswordViews(true);
				break;
			case 1: // confirm the password
				if (ServiceLocator.get(ASPApplication.class).isTablet()) {
					setFinishOnTouchOutside(true);

					this.requestWindowFeature(Window.FEATURE_NO_TITLE);
					setContentView(R.layout.password_confirm_dialog);

					TextView tv = (TextView) findViewById(R.id.title_text);
					tv.setText(R.string.password_confirmation);
				} else {
					setContentView(R.layout.password_confirm);
				}
				// Plain confirmation needs no Bluetooth check, so its single field is wired at
				// once.
				setupConfirmViews();
				break;
			case 2: // change the password
				if (ServiceLocator.get(ASPApplication.class).isTablet()) {
					setFinishOnTouchOutside(true);

					this.requestWindowFeature(Window.FEATURE_NO_TITLE);
					setContentView(R.layout.password_change_dialog);

					TextView tv = (TextView) findViewById(R.id.title_text);
					tv.setText(R.string.change_password);
				} else {
					setContentView(R.layout.password_change);
				}
				setupChangeViews(true);
				break;
			// Recovery reuses the setup layouts, because the user enters a new password and its
			// confirmation.
			case 3: // recover the password
				if (ServiceLocator.get(ASPApplication.class).isTablet()) {
					setFinishOnTouchOutside(true);

					this.requestWindowFeature(Window.FEATURE_NO_TITLE);
					setContentView(R.layout.password_setup_dialog);

					TextView tv = (TextView) findViewById(R.id.title_text);
					tv.setText(R.string.password_setup);
				} else {
					setContentView(R.layout.password_setup);
				}
				setupRecoveryViews(true);
				break;
			case 4: // device changed
				if (ServiceLocator.get(ASPApplication.class).isTablet()) {
					setFinishOnTouchOutside(true);

					this.requestWindowFeature(Window.FEATURE_NO_TITLE);
					setContentView(R.layout.password_confirm_dialog);

					TextView tv = (TextView) findViewById(R.id.title_text);
					tv.setText(R.string.password_confirmation);
				} else {
					setContentView(R.layout.password_confirm);
				}
				// Uses the confirm layout but its own setup method, which checks Bluetooth with
				// request code 4.
				setupDeviceChangedView(true);
				break;
			// Any unlisted mode, including -1, behaves like mode 1.
			default:
				if (ServiceLocator.get(ASPApplication.class).isTablet()) {
					setFinishOnTouchOutside(true);

					this.requestWindowFeature(Window.FEATURE_NO_TITLE);
					setContentView(R.layout.password_confirm_dialog);

					TextView tv = (TextView) findViewById(R.id.title_text);
					tv.setText(R.string.password_confirmation);
				} else {
					setContentView(R.layout.password_confirm);
				}
				setupConfirmViews();
				break;
			}

			// isDialogMode and the layout choice above both come from isTablet, so the dialog
			// layouts that carry these two buttons are the ones in use here.
			if (isDialogMode) {
				Button okButton = (Button) findViewById(R.id.ok_button);
				okButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						submitPassword();
					}
				});

				Button cancelButton = (Button) findViewById(R.id.cancel_button);
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelAndFinish();
					}
				});
			} else {
				// The icon shows whether the device is present: the normal icon when it is, the
				// dimmed one when it is not.
				ActionBar actionBar = getActionBar();
				actionBar.setIcon(
					device.isPresence() ?
						R.drawable.second_depth_device_private :
						R.drawable.second_depth_device_private_dim
				);
				actionBar.setDisplayHomeAsUpEnabled(true);
				setTitle(R.string.homesync_others_encrypted);
			}
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int res, Intent data) {
		super.onActivityResult(reqCode, res, data);
		// Releases the orientation pinned by ensureBluetoothEnabled before the enable request,
		// whatever the result.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		if (res == Activity.RESULT_OK) {
			switch (reqCode) {
			case 1:
				setupPasswordViews(false);
				break;
			case 2:
				setupChangeViews(false);
				break;
			case 3:
				setupRecoveryViews(false);
				break;
			case 4:
				setupDeviceChangedView(false);
				break;
			default:
				break;
			}
		} else {
			// A declined or failed enable request shows an error and leaves the fields unwired, so
			// submitPassword does nothing afterwards.
			showErrorDialog(0, R.string.notification_bluetooth_enable_error, true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean consumed;

		if (ServiceLocator.get(ASPApplication.class).isTablet()) {
			consumed = false;
		} else {
			getMenuInflater().inflate(R.menu.password_edit_menu, menu);
			consumed = true;
		}

		return consumed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		// While busy, every item, Home included, goes to the default handling, so the screen
		// cannot be closed, cancelled or submitted from the menu mid-request.
		if (!busy) {
			switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				break;
			case R.id.option_cancel:
				cancelAndFinish();
				break;
			case R.id.option_ok:
				submitPassword();
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
				break;
			}
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onBackPressed() {
		// While busy the back press is ignored, so the activity stays until the pending reply
		// arrives.
		if (!busy) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels each task with interruption allowed; the set is static, so this also clears
		// tasks added by any other instance.
		if (!runningTasks.isEmpty()) {
			for (final AsyncTask<String, Void, Boolean> task : runningTasks) {
				task.cancel(true);
			}
			runningTasks.clear();
		}
		super.onDestroy();
	}

	private void cancelAndFinish() {
		// In change mode with nothing submitted, the caller gets RESULT_OK. Once a change has been
		// submitted, a network refresh is requested and the caller gets RESULT_CANCELED, as in
		// every other mode.
		if (mode == 2) {
			if (!passwordChanged) {
				setResult(Activity.RESULT_OK, getIntent());
				finish();
				return;
			} else {

				SlinkNetworkManager.getInstance(this).requestRefresh();
			}
		}
		setResult(Activity.RESULT_CANCELED, getIntent());
		finish();
	}

	/**
	 * Checks the input for the current mode and sends it on. Every failed check returns before
	 * showProgress, so busy stays false and the user can retry.
	 */
	private void submitPassword() {
		// The fields are not wired while Bluetooth has not been enabled.
		if (passwordInputs.isEmpty()) {
			return;
		}
		Bundle args = new Bundle();
		switch (mode) {
		// Setup and recovery share one path: the new password and its confirmation are checked,
		// then handed straight to the secure-storage client.
		case 0:
		case 3:
			String password = passwordInput.getText().toString();
			String confirm = confirmPasswordInput.getText().toString();

			// Both inline errors are hidden first, so only the failure from this attempt is shown.
			if (isDialogMode) {
				TextView newError = (TextView) findViewById(R.id.password_error_new);
				newError.setVisibility(View.GONE);
				TextView confirmError = (TextView) findViewById(R.id.password_error_confirm);
				confirmError.setVisibility(View.GONE);

				// The pattern is checked before the match, so a password that fails the pattern
				// reports the character error even if the confirmation also differs.
				if (!isValidPassword(password)) {
					newError.setText(R.string.notification_password_characters_error);
					newError.setVisibility(View.VISIBLE);
					return;
				}
				if (!password.equals(confirm)) {
					confirmError.setText(R.string.notification_password_donotmatch_error);
					confirmError.setVisibility(View.VISIBLE);
					return;
				}
			} else {
				if (!isValidPassword(password)) {
					// On phones, showError empties every wired field before the dialog appears, so
					// the user retypes both.
					showError(R.string.notification_password_characters_error);
					return;
				}
				if (!password.equals(confirm)) {
					showError(R.string.notification_password_donotmatch_error);
					return;
				}
			}
			// The outcome comes back as a message to SecureStorageHandler, which also hides the
			// progress shown below.
			secureStorage.initPasswd(password);
			break;
		case 2:
			// Three checks run in order: the new password fits the pattern, it equals the
			// confirmation, and it differs from the old one. The old password is not checked
			// against the pattern here; verifyPassword checks it.
			String oldPassword = oldPasswordInput.getText().toString();
			String newPassword = passwordInput.getText().toString();
			confirm = confirmPasswordInput.getText().toString();

			if (isDialogMode) {
				TextView newError = (TextView) findViewById(R.id.password_error_new);
				newError.setVisibility(View.GONE);
				TextView confirmError = (TextView) findViewById(R.id.password_error_confirm);
				confirmError.setVisibility(View.GONE);

				if (!isValidPassword(newPassword)) {
					newError.setText(R.string.notification_password_characters_error);
					newError.setVisibility(View.VISIBLE);
					return;
				}
				if (!newPassword.equals(confirm)) {
					confirmError.setText(R.string.notification_password_donotmatch_error);
					confirmError.setVisibility(View.VISIBLE);
					return;
				}
				if (oldPassword.equals(newPassword)) {
					confirmError.setText(R.string.notification_password_oldnewsame_error);
					confirmError.setVisibility(View.VISIBLE);
					return;
				}
			} else {
				if (!isValidPassword(newPassword)) {
					showError(R.string.notification_password_characters_error);
					return;
				}
				if (!newPassword.equals(confirm)) {
					showError(R.string.notification_password_donotmatch_error);
					return;
				}
				if (oldPassword.equals(newPassword)) {
					showError(R.string.notification_password_oldnewsame_error);
					return;
				}
			}

			// the old password is verified first, the change itself follows in onAsyncTaskStateChanged
			final PasswordTaskFragment fragment = new PasswordTaskFragment();
			args.putString(INPUT_PASSWORD_KEY, oldPassword);
			fragment.setArguments(args);
			// Starts verifyPassword on the old password in the background under the change tag.
			fragment.start(this, PERFORM_WIFI_CHANGE_TASK_FRAGMENT_TAG);
			// Set as soon as verification starts, so a later cancel reports RESULT_CANCELED and
			// requests a refresh even if the old password turns out to be wrong.
			passwordChanged = true;

			break;
		// Device change and every confirm-style mode use one field and check only the pattern,
		// since there is no second entry to compare.
		case 4:
		default:
			String tmpPassword = confirmPasswordInput.getText().toString();

			if (isDialogMode) {
				TextView error = (TextView) findViewById(R.id.password_error_confirm);
				error.setVisibility(View.GONE);

				if (!isValidPassword(tmpPassword)) {
					error.setText(R.string.notification_password_characters_error);
					error.setVisibility(View.VISIBLE);
					return;
				}
			} else {
				if (!isValidPassword(tmpPassword)) {
					showError(R.string.notification_password_characters_error);
					return;
				}
			}
			// Mode 4 hands the password to the secure-storage client. Every other mode here, 1 and
			// unlisted ones alike, verifies it through LoginTask under the login tag.
			if (mode == 4) {
				secureStorage.deviceChanged(tmpPassword);
			} else {
				final PasswordTaskFragment newFragment = new PasswordTaskFragment();
				args = new Bundle();
				args.putString(INPUT_PASSWORD_KEY, tmpPassword);
				newFragment.setArguments(args);
				newFragment.start(this, PERFORM_WIFI_LOGIN_TASK_FRAGMENT_TAG);
			}
			break;
		}
		// Reached only once a request has been sent, so the progress overlay and busy flag always
		// have a reply to wait for.
		showProgress();
	}

	/**
	 * Checks that Bluetooth is available and enabled, optionally asking the user to enable it.
	 *
	 * @param enableIfNeeded whether to request enabling Bluetooth
	 * @param ret request code for the enable request
	 * @return true if Bluetooth is already enabled
	 */
	private boolean ensureBluetoothEnabled(boolean enableIfNeeded, int ret) {
		// Has three outcomes. No adapter shows an error. A disabled adapter either starts the
		// system enable request or shows an error. Only an enabled adapter returns true. After an
		// enable request it returns false, and the caller leaves the wiring to onActivityResult.
		boolean res = false;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter == null) {
			showErrorDialog(0, R.string.notification_bluetooth_available_error, true);
		} else if (!mBluetoothAdapter.isEnabled()) {
			if (enableIfNeeded) {
				Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Pins the current orientation while the enable request is on screen;
				// onActivityResult sets it back to unspecified.
				setRequestedOrientation(UiUtils.getScreenOrientation(this));
				startActivityForResult(enableBluetooth, ret);
			} else {
				showErrorDialog(0, R.string.notification_bluetooth_enable_error, true);
			}
		} else {
			res = true;
		}

		return res;
	}

	private void setupPasswordViews(boolean check) {
		// check is true from onCreate and false from onActivityResult, where Bluetooth has just
		// been enabled.
		if (check) {
			if (!ensureBluetoothEnabled(check, 1)) {
				return;
			}
		}

		passwordInput = (EditText) findViewById(R.id.et_password_setup_input);
		passwordInput.addTextChangedListener(this);

		confirmPasswordInput = (EditText) findViewById(R.id.et_password_setup_input_confirm);
		confirmPasswordInput.addTextChangedListener(this);

		// Cleared first so the list holds only this layout's fields if setup runs again.
		if (!passwordInputs.isEmpty()) {
			passwordInputs.clear();
		}
		passwordInputs.add(passwordInput);
		passwordInputs.add(confirmPasswordInput);

		CheckBox showPassword = (CheckBox) findViewById(R.id.cb_password_setup_show_password);
		// Changing the input type resets the cursor, so each field's selection is saved and
		// restored around the change.
		showPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {
					// Show Password
					int cursorPos = passwordInput.getSelectionStart();
					int cursorPosEnd = passwordInput.getSelectionEnd();
					// TYPE_CLASS_TEXT alone shows the characters; adding
					// TYPE_TEXT_VARIATION_PASSWORD masks them again.
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
					passwordInput.setSelection(cursorPos, cursorPosEnd);

					cursorPos = confirmPasswordInput.getSelectionStart();
					cursorPosEnd = confirmPasswordInput.getSelectionEnd();
					confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT);
					confirmPasswordInput.setSelection(cursorPos, cursorPosEnd);
				} else {
					// Hide Password
					int cursorPos = passwordInput.getSelectionStart();
					int cursorPosEnd = passwordInput.getSelectionEnd();
					passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					passwordInput.setSelection(cursorPos, cursorPosEnd);

					cursorPos = confirmPasswordInput.getSelectionStart();
					cursorPosEnd = confirmPasswordInput.getSelectionEnd();
					confirmPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					confirmPasswordInput.setSelection(cursorPos, cursorPosEnd);
				}
			}
		});
	}

	/**
	 * Wires the single confirmation field with no Bluetooth check, plus the forgot-password link
	 * and the show-password toggle.
	 */
	private void setupConfirmViews() {
		confirmPasswordInput = (EditText) findViewById(R.id.et_password_confirm_input);
		confirmPasswordInput.addTextChangedListener(this);

		if (!passwordInputs.isEmpty()) {
			passwordInputs.clear();
		}
		passwordInputs.add(confirmPasswordInput);

		TextView forgotPassword = (TextView) findViewById(R.id.tv_password_confirm_forgot);
		forgotPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the FAQ address from UiUtils in whatever app handles ACTION_VIEW for it.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(UiUtils.createFaqUrl(3)));
				startActivity(intent);
			}
		});

		CheckBox showConfirmPassword = (CheckBox) findViewById(R.id.cb_password_confirm_show_password);
		showConfirmPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {
					// Show Password
					int cursorPos = confirmPasswordInput.getSelectionStart();
					int cursorPosEnd = confirmPasswordInput.getSelectionEnd();
					confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT);
					confirmPasswordInput.setSelection(cursorPos, cursorPosEnd);
				} else {
					// Hide Password
					int cursorPos = confirmPasswordInput.getSelectionStart();
					int cursorPosEnd = confirmPasswordInput.getSelectionEnd();
					confirmPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					confirmPasswordInput.setSelection(cursorPos, cursorPosEnd);
				}
			}
		});
	}

	/**
	 * Uses request code 2 for the enable request and wires old, new and confirm fields in that
	 * order, which is the order afterTextChanged walks them.
	 */
	private void setupChangeViews(boolean check) {
		if (check) {
			if (!ensureBluetoothEnabled(check, 2)) {
				return;
			}
		}

		oldPasswordInput = (EditText) findViewById(R.id.et_password_change_input_old);
		oldPasswordInput.addTextChangedListener(this);

		passwordInput = (EditText) findViewById(R.id.et_password_change_input_new);
		passwordInput.addTextChangedListener(this);

		confirmPasswordInput = (EditText) findViewById(R.id.et_password_change_input_confirm);
		confirmPasswordInput.addTextChangedListener(this);

		if (!passwordInputs.isEmpty()) {
			passwordInputs.clear();
		}
		passwordInputs.add(oldPasswordInput);
		passwordInputs.add(passwordInput);
		passwordInputs.add(confirmPasswordInput);

		CheckBox showPassword = (CheckBox) findViewById(R.id.cb_password_change_show_password);
		showPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {
					// Show Password
					int cursorPos = oldPasswordInput.getSelectionStart();
					int cursorPosEnd = oldPasswordInput.getSelectionEnd();
					oldPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT);
					oldPasswordInput.setSelection(cursorPos, cursorPosEnd);

					cursorPos = passwordInput.getSelectionStart();
					cursorPosEnd = passwordInput.getSelectionEnd();
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
					passwordInput.setSelection(cursorPos, cursorPosEnd);

					cursorPos = confirmPasswordInput.getSelectionStart();
					cursorPosEnd = confirmPasswordInput.getSelectionEnd();
					confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT);
					confirmPasswordInput.setSelection(cursorPos, cursorPosEnd);
				} else {
					// Hide Password
					int cursorPos = oldPasswordInput.getSelectionStart();
					int cursorPosEnd = oldPasswordInput.getSelectionEnd();
					oldPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					oldPasswordInput.setSelection(cursorPos, cursorPosEnd);

					cursorPos = passwordInput.getSelectionStart();
					cursorPosEnd = passwordInput.getSelectionEnd();
					passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					passwordInput.setSelection(cursorPos, cursorPosEnd);

					cursorPos = confirmPasswordInput.getSelectionStart();
					cursorPosEnd = confirmPasswordInput.getSelectionEnd();
					confirmPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					confirmPasswordInput.setSelection(cursorPos, cursorPosEnd);
				}
			}
		});
	}

	/**
	 * Recovery password
	 */
	private void setupRecoveryViews(boolean check) {
		if (check) {
			if (!ensureBluetoothEnabled(check, 3)) {
				return;
			}
		}

		// Recovery starts on the secure-storage client as soon as Bluetooth is on, and progress
		// stays up until its handler message arrives. The fields are wired after that for the new
		// password.
		secureStorage.recoveryPasswd();
		showProgress();

		passwordInput = (EditText) findViewById(R.id.et_password_setup_input);
		passwordInput.addTextChangedListener(this);

		confirmPasswordInput = (EditText) findViewById(R.id.et_password_setup_input_confirm);
		confirmPasswordInput.addTextChangedListener(this);

		if (!passwordInputs.isEmpty()) {
			passwordInputs.clear();
		}
		passwordInputs.add(passwordInput);
		passwordInputs.add(confirmPasswordInput);

		CheckBox showPassword = (CheckBox) findViewById(R.id.cb_password_setup_show_password);
		showPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {
					// Show Password
					int cursorPos = passwordInput.getSelectionStart();
					int cursorPosEnd = passwordInput.getSelectionEnd();
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
					passwordInput.setSelection(cursorPos, cursorPosEnd);

					cursorPos = confirmPasswordInput.getSelectionStart();
					cursorPosEnd = confirmPasswordInput.getSelectionEnd();
					confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT);
					confirmPasswordInput.setSelection(cursorPos, cursorPosEnd);
				} else {
					// Hide Password
					int cursorPos = passwordInput.getSelectionStart();
					int cursorPosEnd = passwordInput.getSelectionEnd();
					passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					passwordInput.setSelection(cursorPos, cursorPosEnd);

					cursorPos = confirmPasswordInput.getSelectionStart();
					cursorPosEnd = confirmPasswordInput.getSelectionEnd();
					confirmPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					confirmPasswordInput.setSelection(cursorPos, cursorPosEnd);
				}
			}
		});
	}

	/**
	 * Same wiring as setupConfirmViews, but it first checks Bluetooth with request code 4.
	 */
	private void setupDeviceChangedView(boolean check) {
		if (check) {
			if (!ensureBluetoothEnabled(check, 4)) {
				return;
			}
		}

		confirmPasswordInput = (EditText) findViewById(R.id.et_password_confirm_input);
		confirmPasswordInput.addTextChangedListener(this);

		if (!passwordInputs.isEmpty()) {
			passwordInputs.clear();
		}
		passwordInputs.add(confirmPasswordInput);

		TextView forgotPassword = (TextView) findViewById(R.id.tv_password_confirm_forgot);
		forgotPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(UiUtils.createFaqUrl(3)));
				startActivity(intent);
			}
		});
		CheckBox showConfirmPassword = (CheckBox) findViewById(R.id.cb_password_confirm_show_password);
		showConfirmPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {
					// Show Password
					int cursorPos = confirmPasswordInput.getSelectionStart();
					int cursorPosEnd = confirmPasswordInput.getSelectionEnd();
					confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT);
					confirmPasswordInput.setSelection(cursorPos, cursorPosEnd);
				} else {
					// Hide Password
					int cursorPos = confirmPasswordInput.getSelectionStart();
					int cursorPosEnd = confirmPasswordInput.getSelectionEnd();
					confirmPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					confirmPasswordInput.setSelection(cursorPos, cursorPosEnd);
				}
			}
		});
	}

	/**
	 * Runs on LoginTask's background thread. It first asks the device how many attempts are left,
	 * clamps that to at most 5, and fails at once at 0 or below. For example, a reported 8 becomes
	 * 5, and a reported 0 returns false before any password check. Exceptions propagate, and
	 * LoginTask turns them into a null result.
	 */
	private boolean verifyPassword(String password) throws Exception {
		NTSUtils ntsClient = ServiceLocator.get(NTSUtils.class);
		try {
			JSONObject json = ntsClient.executeJSONGetRequest(device, "/api/pCloud/device/account/getLoginCount");

			// getInt throws if loginCount is missing or not a number; the exception reaches
			// LoginTask, which reports a connection error.
			device.setHomeSyncLoginAttemptsLeft(json.getInt("loginCount"));

			if (device.getHomeSyncLoginAttemptsLeft() > 5) {
				device.setHomeSyncLoginAttemptsLeft(5);
			} else if (device.getHomeSyncLoginAttemptsLeft() <= 0) {
				return false;
			}

			WifiPke wifiPke = WifiPke.getWifiPkeInstance();
			// Without a WifiPke instance this returns false, so the user sees the invalid-password
			// message even though no check took place.
			if (wifiPke == null) {
				return false;
			} else {

				String checkPasswdPath = wifiPke.verifyDSAPassword(password, accountName, "not used",
						device.getHomeSyncLoginAttemptsLeft(), AuthInfoHelper.getInstance().getToken());

				// Success resets the count to 5. A failure takes one off, so a reported 3 leaves
				// 2, and onAsyncTaskStateChanged puts that number into the invalid-password message.
				if (verifyWithServer(checkPasswdPath, false)) {
					device.setHomeSyncLoginAttemptsLeft(5);
					device.setHomeSyncVaultLogined(true);
					return true;
				} else {
					device.setHomeSyncLoginAttemptsLeft(device.getHomeSyncLoginAttemptsLeft() - 1);
					device.setHomeSyncVaultLogined(false);
					return false;
				}
			}
		} catch (Exception e) {
			// Rethrown unchanged so LoginTask's catch handles it.
			throw e;
		}
	}

	/**
	 * Sends the check path and lets WifiPke read the reply. "SUCCESS" returns true, first fetching
	 * and storing a token under the access token if none is stored yet. "FAILURE" returns false. Any other
	 * reply is parsed into a new path and sent once more with isParsed true, and in that nested
	 * call an unrecognised reply returns result, which is still true.
	 */
	private boolean verifyWithServer(String checkPasswdPath, boolean isParsed) throws Exception {
		boolean result = true;

		// Each call, including the nested one, builds its own client and shuts down its connection
		// manager in the finally block, so the nested client is closed before the outer one.
		SecureHttpClient httpClient = new SecureHttpClient(AuthInfoHelper.getInstance().getToken());

		NTSUtils ntsClient = ServiceLocator.get(NTSUtils.class);
		// One plain Exception object is thrown when there is no WifiPke instance or no local
		// access token. LoginTask turns any exception into a null result, which onAsyncTaskStateChanged
		// shows as a connection error.
		Exception wrongToken = new Exception();

		try {
			WifiPke wifiPke = WifiPke.getWifiPkeInstance();
			if (wifiPke == null) {
				throw wrongToken;
			}

			String url = ntsClient.buildNtsUrl(checkPasswdPath);
			HttpGet httpGetRequest = new HttpGet(url);

			String dsaToken = AuthInfoHelper.getInstance().getToken();
			if (dsaToken == null) {
				throw wrongToken;
			}

			HttpResponse response = httpClient.execute(httpGetRequest);
			// The attempts-left count passed here is the clamped value verifyPassword stored on
			// the device.
			String rt = wifiPke.processResponse(response.getEntity().getContent(), dsaToken, device.getHomeSyncLoginAttemptsLeft());
			if ("SUCCESS".equalsIgnoreCase(rt)) {
				// A failure while fetching or storing the token is only printed, and the call
				// still returns true, so a confirmed password counts as a success.
				try {
					// Skips the token request when one is already stored for this access token, so
					// repeated logins make just the one check request.
					if (!wifiPke.SpcIsTokenExist(dsaToken)) {
						// the account's unique id, stored at sign-in
						String uuid = ServiceLocator.get(ASPApplication.class).getGUID();

						url = ntsClient.buildNtsUrl(wifiPke.SPCGeneratorTokenReq(uuid, dsaToken));
						response = httpClient.execute(new HttpGet(url));
						wifiPke.SPCStoreToken(response.getEntity().getContent(), dsaToken);
					}

					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return true;
				}
			} else if ("FAILURE".equalsIgnoreCase(rt)) {
				return false;
			} else {
				if (isParsed) {
					return result;
				}
			}

			// neither success nor failure: parse the response into a new path and verify once more
			String parsedPath = wifiPke.parseDSAPassword(rt, AuthInfoHelper.getInstance().getToken(), device.getHomeSyncLoginAttemptsLeft());

			// Recursion goes one level deep at most, because the nested call returns on SUCCESS,
			// on FAILURE and on any other reply.
			result = verifyWithServer(parsedPath, true);
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs after success, failure and thrown exceptions alike, including the early throws
			// of wrongToken.
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	// 6 to 16 characters with at least one letter and at least one digit or symbol
	private static boolean isValidPassword(String password) {
		// Traces: "abc123" matches (6 characters, a letter, a digit); "abcdef" fails with no digit
		// or listed symbol; "123456!" fails with no letter; a 17-character string fails on length.
		// Only the listed symbols count, so "abcde&" fails, but any character counts toward the
		// length.
		String pattern = "^(?=.*[a-zA-Z]+)(?=.*[!@#$%^*+=-]|.*[0-9]+).{6,16}$";
		// The pattern is compiled again on every call.
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(password);
		return m.matches();
	}

	/**
	 * Holds its fragment weakly and yields Boolean.TRUE or FALSE from verifyPassword, or null when
	 * the fragment is gone or anything throws.
	 */
	private final class LoginTask extends AsyncTask {
		private final WeakReference<BaseTaskFragment> fragmentRef;

		private LoginTask(BaseTaskFragment fragment) {
			fragmentRef = new WeakReference<BaseTaskFragment>(fragment);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Boolean verified;
			try {
				final BaseTaskFragment fragment = fragmentRef.get();
				if (fragment == null) {
					verified = null;
				} else {
					// The password field was filled by createAsyncTask before this task was built.
					verified = verifyPassword(fragment.password);
				}
			} catch (Exception e) {
				verified = null;
			}
			return verified;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread. result and finished are both set before the notification,
			// because onAsyncTaskStateChanged reads finished to tell a finished task from a
			// running one.
			final Boolean verified = (Boolean) result;
			final BaseTaskFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.result = verified;
				fragment.finished = true;
				fragment.notifyStateChanged();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// do nothing
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (isDialogMode) {
			Button okButton = (Button) findViewById(R.id.ok_button);
			boolean allFilled = false;

			Iterator<EditText> iter = passwordInputs.iterator();
			if (iter.hasNext()) {
				allFilled = StringUtils.isNotEmpty(iter.next().getText());

				while (iter.hasNext()) {
					allFilled &= StringUtils.isNotEmpty(iter.next().getText());
				}
			}
			okButton.setEnabled(allFilled);
		}
	}

	private void showError(int messageId, Object... args) {
		// Passes no title, so the message and its format arguments are all that is shown.
		showErrorDialog(0, messageId, false, args);
	}

	private void showErrorDialog(int title, int messageId, boolean useTitle, Object... args) {
		// Empties every field that has been wired before the dialog appears, so after any error
		// the user types everything again.
		if (passwordInput != null) {
			passwordInput.setText("");
		}
		if (oldPasswordInput != null) {
			oldPasswordInput.setText("");
		}
		if (confirmPasswordInput != null) {
			confirmPasswordInput.setText("");
		}

		ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), messageId, args);
	}

	/**
	 * Does nothing in a layout without a progress bar, and then busy also stays false. The
	 * overlay, when present, is made clickable so it takes the taps while a request runs.
	 */
	private void showProgress() {
		View topOverlay = findViewById(R.id.top_overlay);
		View progressBar = findViewById(R.id.progressbar);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			busy = true;

			if (topOverlay != null) {
				progressBar.setVisibility(View.VISIBLE);
				topOverlay.setClickable(true);
			}
		}
	}

	/**
	 * Public because SecureStorageHandler calls it for every message it handles.
	 */
	public final void hideProgress() {
		View topOverlay = findViewById(R.id.top_overlay);
		View progressBar = findViewById(R.id.progressbar);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			busy = false;

			if (topOverlay != null) {
				progressBar.setVisibility(View.GONE);
				topOverlay.setClickable(false);
			}
		}
	}

	/**
	 * Static and holding the activity weakly, so a message that arrives after the activity is gone
	 * is dropped at the null check.
	 */
	private static final class SecureStorageHandler extends Handler {
		private final WeakReference<HomeSyncVaultLoginActivity> activityRef;

		/**
		 * The msg.what values this handler tells apart; any other value falls into the default
		 * branch and is shown as a server error.
		 */
		private static final int MSG_SUCCESS = 0;
		private static final int MSG_SERVER_ERROR = 1;
		private static final int MSG_NOOP = 2;
		private static final int MSG_TOKEN_ERROR = 3;
		private static final int MSG_BUSY = 4;
		private static final int MSG_RESULT_OK = 5;
		private static final int MSG_RECOVERY_ERROR = 6;
		private static final int MSG_BLUETOOTH_ERROR = 7;

		private SecureStorageHandler(HomeSyncVaultLoginActivity activity) {
			activityRef = new WeakReference<HomeSyncVaultLoginActivity>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			HomeSyncVaultLoginActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// Hidden for every message, MSG_NOOP included, so the busy flag is cleared before any
			// branch runs.
			activity.hideProgress();

			switch (msg.what) {
			case MSG_SUCCESS:
				activity.setResult(Activity.RESULT_OK, activity.getIntent());
				activity.device.setHomeSyncVaultLogined(true);
				activity.finish();
				break;
			case MSG_SERVER_ERROR:
				activity.device.setHomeSyncVaultLogined(false);
				// When Build.MODEL contains this string, the token-verification dialog is shown in
				// place of the server-error message.
				if (Build.MODEL.contains("P5200")) {
					activity.showErrorDialog(0, R.string.notification_token_verification_error, true);
				} else {
					activity.showError(R.string.notification_password_server_error);
				}
				break;
			case MSG_NOOP:
				break;
			case MSG_TOKEN_ERROR:
				activity.showErrorDialog(0, R.string.notification_token_verification_error, true);
				break;
			case MSG_BUSY:
				activity.device.setHomeSyncVaultLogined(false);
				activity.showError(R.string.notification_bluetooth_user_busy);
				break;
			case MSG_RESULT_OK:
				activity.setResult(Activity.RESULT_OK, activity.getIntent());
				activity.device.setHomeSyncVaultLogined(true);
				activity.finish();
				break;
			case MSG_RECOVERY_ERROR:
				// Each recovery error uses up one attempt. With 1 left, the count drops to 0 and
				// the recovery error dialog appears; with 3 left, it drops to 2 and the
				// invalid-password message shows 2.
				activity.device.setHomeSyncLoginAttemptsLeft(activity.device.getHomeSyncLoginAttemptsLeft() - 1);
				if (activity.device.getHomeSyncLoginAttemptsLeft() <= 0) {
					activity.showErrorDialog(0, R.string.notification_password_recovery_error, true);
				} else {
					activity.showError(R.string.notification_password_invalid_error,
						Integer.valueOf(activity.device.getHomeSyncLoginAttemptsLeft()));
				}
				break;
			case MSG_BLUETOOTH_ERROR:
				activity.device.setHomeSyncVaultLogined(false);
				activity.showError(R.string.notification_bluetooth_detect_error);
				break;
			default:
				activity.device.setHomeSyncVaultLogined(false);
				activity.showError(R.string.notification_password_server_error);
				break;
			}
		}
	}

	/**
	 * State shared between LoginTask and onAsyncTaskStateChanged: password is the input, result is
	 * null for an error, true or false for the check, and finished marks completion.
	 */
	public static abstract class BaseTaskFragment extends AsyncTaskFragment {
		protected String password;
		protected Boolean result;
		protected boolean finished = false;
	}

	public static final class PasswordTaskFragment extends BaseTaskFragment {
		@Override
		protected final AsyncTask<Bundle, ?, ?> createAsyncTask() {
			// The password is read before the task is built, and the cast requires the fragment to
			// be hosted by this activity, whose instance creates the inner LoginTask.
			password = getArguments().getString(INPUT_PASSWORD_KEY);
			return ((HomeSyncVaultLoginActivity) getActivity()).new LoginTask(this);
		}
	}

	@Override
	public final void onAsyncTaskStateChanged(AsyncTaskFragment fragment) {
		final BaseTaskFragment baseFrag = (BaseTaskFragment) fragment;
		final String fragTag = baseFrag.getTag();

		// A notification that comes before completion only shows progress.
		if (!baseFrag.finished) {
			showProgress();
		} else {
			// The fragment is removed before its result is acted on.
			baseFrag.remove(getFragmentManager());

			if (PERFORM_WIFI_CHANGE_TASK_FRAGMENT_TAG.equals(fragTag)) {
				// In the change path a good old password leaves progress up and calls changePasswd
				// with the fields' current text; SecureStorageHandler then hides progress and
				// reports the outcome.
				if (baseFrag.result == null) {
					hideProgress();
					showError(R.string.notification_homesync_connection_error);
				} else if (!baseFrag.result) {
					// With 0 or fewer attempts left, a verification error dialog is shown.
					// Otherwise the count goes into the message: after a failure that left 2, it
					// shows 2.
					if (device.getHomeSyncLoginAttemptsLeft() <= 0) {
						showErrorDialog(1, R.string.notification_password_verification_error, true);
					} else {
						showError(R.string.notification_password_invalid_error, Integer.valueOf(device.getHomeSyncLoginAttemptsLeft()));
					}
					hideProgress();
				} else {
					String oldPassword = oldPasswordInput.getText().toString();
					String newPassword = passwordInput.getText().toString();
					secureStorage.changePasswd(newPassword, oldPassword);
				}
			} else {
				// In the login path progress is hidden first; a true result then ends the activity
				// with RESULT_OK.
				hideProgress();
				if (baseFrag.result == null) {
					showError(R.string.notification_homesync_connection_error);
				} else if (!baseFrag.result) {
					if (device.getHomeSyncLoginAttemptsLeft() <= 0) {
						showErrorDialog(1, R.string.notification_password_verification_error, true);
					} else {
						showError(R.string.notification_password_invalid_error, Integer.valueOf(device.getHomeSyncLoginAttemptsLeft()));
					}
				} else {
					setResult(Activity.RESULT_OK, getIntent());
					finish();
				}
			}
		}
	}
}
