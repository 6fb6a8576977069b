/*
 * Runs a sign-up form for the cloud storage service chosen by the launching intent. It checks the
 * email, password, confirmation and terms agreement on the device, then sends a sign-up request on
 * a background thread. Results come back only as local broadcasts, caught by five receivers that
 * are registered in onResume and unregistered in onPause. A sign-up success creates a pending
 * web-storage Device and inserts it into the data model; matching authentication success, failure
 * or unknown-result broadcasts then end the flow. errorState, termsAgreed, signingIn, signingUp
 * and spinnerShown are saved in onSaveInstanceState and restored in onCreate, so a recreated
 * screen shows the same error and loading state.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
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
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AuthInfoHelper;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.cloud.CloudLogoutService;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.connectivity.DeviceOnlineChecker;
import com.bridatix.asp.cloudstorage.CloudStorageFactory;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageAppDelegate;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.StorageGatewayHelper;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.media.cloud.CloudDeviceStorageMap;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Activity that also acts as the storage delegate. The sync object built on sign-up receives this
 * instance through setStorageAppDelegate, and sendBroadcastMessage below passes its intents to the
 * local broadcast manager.
 */
public class StorageServiceSignUpActivity extends Activity implements CloudStorageAppDelegate {
	
	/**
	 * Log tag made of "mfl_" and the simple class name, which gives
	 * "mfl_StorageServiceSignUpActivity".
	 */
	static final String logTag = "mfl_" + StorageServiceSignUpActivity.class.getSimpleName();
	/**
	 * Compared against android.util.Log priorities. A guarded message is logged only when
	 * logLevel.value() is at or below that call's priority, so a higher level silences the debug
	 * and info lines.
	 */
	static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * Stops a second unknown-authentication broadcast from stacking another alert. It is set just
	 * before the alert is shown and cleared by its confirm button.
	 */
	private boolean dialogShown = false;
	/**
	 * Set when a sign-up request is sent and cleared by every result receiver. It is saved and
	 * restored with the instance state.
	 */
	private boolean signingUp;
	/**
	 * True from the sign-up success broadcast until an authentication result arrives. While it is
	 * set, cancelSignUp removes the pending device instead of simply finishing.
	 */
	private boolean signingIn;
	/**
	 * Tracks whether the loading overlay is up. Only showLoading and hideLoading write it, so
	 * onSaveInstanceState can bring the overlay back after recreation.
	 */
	private boolean spinnerShown;
	/**
	 * True between onSaveInstanceState and the next onResume. The sign-in receivers check it and
	 * skip showing a dialog fragment once the state is saved, because the fragment manager rejects
	 * a commit after that point.
	 */
	private boolean configurationChanging;
	/**
	 * Makes the success dialog appear at most once per activity instance, even if the success
	 * broadcast arrives twice.
	 */
	private boolean signUpCompleted;

	/**
	 * Loaded in onCreate from CloudServiceManager for the key in the intent. It supplies the
	 * display name, the service name and the remember-me flag used throughout.
	 */
	private SignInInfo signInInfo = null;
	/**
	 * Null until sign-up succeeds. After that it is the pending device: its id filters the
	 * authentication broadcasts, and cancelSignUp removes it.
	 */
	private Device device = null;
	
	private MenuItem saveMenuItem;
	private MenuItem cancelMenuItem;
	
	private Button signUpButton;
	private Button cancelButton;
	
	/**
	 * Custom edit text whose edit-key listener keeps keyboardShown in step with the soft keyboard.
	 */
	private CSoftkeyEditText emailField;
	private CSoftkeyEditText passwordField;
	private CSoftkeyEditText confirmPasswordField;
	
	/**
	 * Each error view matches one ErrorState value in showError, and hideAllErrors sets all eleven
	 * to GONE.
	 */
	private TextView emailRequiredError;
	private TextView userExistsError;
	private TextView generalSignInError;
	private TextView invalidEmailError;
	private TextView invalidDomainError;
	private TextView notActivatedError;
	private TextView alreadyRegisteredError;
	private TextView passwordRequiredError;
	private TextView passwordFormatError;
	private TextView passwordsNotMatchedError;
	private TextView termsNotAgreedError;	
	
	private CheckBox termsCheckBox;
	private CheckBox rememberCheckBox;
	
	/**
	 * Package-private. The terms click listener and the loading helpers null-check it because it
	 * is assigned near the end of onCreate.
	 */
	TextView termsText;

	
	// Keep track of strings
	String email = "";
	/**
	 * Together with email above, holds the field values copied when Sign Up is pressed. The
	 * sign-up success receiver reads both later to build the device, so they must keep those
	 * values until then.
	 */
	String password = "";
	
	/**
	 * Mirrors the terms checkbox. Its click listener sets it, it is restored from
	 * "checkbox_state", and it is cleared along with the checkbox after a failed sign-up.
	 */
	private boolean termsAgreed = false;

	private InputMethodManager inputMethodManager;
	/**
	 * Whether the soft keyboard should be up; onPause uses it to hide the keyboard and
	 * onWindowFocusChanged to show it again. A fresh start and edit-key touches set it true; Done,
	 * the back key, sign-up and cancel set it false.
	 */
	private boolean keyboardShown;

	/**
	 * Last validation or server error. It is saved as a Serializable and drawn again by showError
	 * after recreation.
	 */
	private ErrorState errorState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared here and again in onResume, so the sign-in receivers may show dialogs once the
		// activity is live.
		configurationChanging = false;
		
		// Keeps the soft keyboard hidden when the window first opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Tablets show the form as a dialog-style window that closes on an outside touch and has
		// its own title text and buttons. Phones use the full-screen layout.
		if (ServiceLocator.get(ASPApplication.class).isTablet()) {
			setFinishOnTouchOutside(true);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.settings_storage_sugarsync_signup_dialog_layout);
		} else {
			// Phones whose smallest width is at least 480dp get the ASP theme before the content
			// view is set.
			if (getResources().getConfiguration().smallestScreenWidthDp >= 480) {
				setTheme(R.style.ASP_Theme);
			}
			setContentView(R.layout.settings_storage_sugarsync_signup);
		}

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Runs before the view fields are looked up, so only the overlay and spinnerShown change
		// here. The null checks in hideLoading skip the widgets that are not yet assigned.
		hideLoading();

		// The launching intent must carry extras holding "target_sign_in_key". That key picks the
		// SignInInfo the whole screen works on.
		final String targetCloudStorageType = getIntent().getExtras().getString("target_sign_in_key");
		signInInfo = ServiceLocator.get(CloudServiceManager.class).getSignInInfo(targetCloudStorageType);

		// Standard actionbar layout
		ActionBar actionBar = getActionBar();
		// On tablets the bottom button row is hidden and the title and buttons inside the dialog
		// layout are used instead. Phones put the title in the action bar with an up arrow.
		if (ServiceLocator.get(ASPApplication.class).isTablet()) {
			findViewById(R.id.linearLayout_cancel_signup_btns_id).setVisibility(View.GONE);

			TextView tv = (TextView) findViewById(R.id.title_text);
			// The title is the service display name, a space, then the localized registration
			// string.
			tv.setText(signInInfo.getDisplayName() + " " + getResources().getString(R.string.home_reg));

			Button cancelBtn = (Button) findViewById(R.id.cancel_button);
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cancelSignUp();
				}

			});

			// Sign-up button in the tablet dialog header. Its handler runs the same checks, in the
			// same order, as the handler attached further down.
			signUpButton = (Button) findViewById(R.id.signup_button);
			signUpButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hide everything first
					email = emailField.getText().toString();
					// Values are copied before validation because the checks below may clear the
					// password fields.
					password = passwordField.getText().toString();
					String confirmedPassword = confirmPasswordField.getText().toString();

					String testEmail = email;
					String testPassword = password;

					// Every error view is reset first, so only the first failing check below ends
					// up visible.
					hideAllErrors();
					errorState = ErrorState.NO_ERROR;

					hideKeyboard();

					showEmailHint();
					showPasswordHint();
					showConfirmPasswordHint();

					// Begin error checking
					boolean allFieldsAreOK = false;
					// No email entered?
					if (testEmail.isEmpty()) {
						// Empty email shows the required error and wipes both password fields and
						// the stored password.
						emailRequiredError.setVisibility(View.VISIBLE);
						// Clear out the password fields
						passwordField.setText("");
						confirmPasswordField.setText("");
						password = "";

						errorState = ErrorState.NO_EMAIL_ENTERED;
					} else {
						// Otherwise, hide the email required error
						emailRequiredError.setVisibility(View.GONE);

						ValidateEmailAddressHelper emailValidator = new ValidateEmailAddressHelper();

						// Now check the validity of the email by domain
						int atPos = testEmail.indexOf("@");
						String domainPart = testEmail.substring(atPos + 1);
						// The domain is checked before the full address, so an address that fails
						// both shows only the domain error.
						if (emailValidator.isValidDomain(domainPart)) {
							invalidDomainError.setVisibility(View.GONE);

							// Domain is valid, now check the format of the
							// address
							if (emailValidator.isValidEmail(testEmail)) {
								invalidEmailError.setVisibility(View.GONE);

								// OK, validate password next
								if (testPassword.isEmpty()) {
									passwordRequiredError.setVisibility(View.VISIBLE);
									errorState = ErrorState.NO_PASSWORD;
								} else {
									passwordRequiredError.setVisibility(View.GONE);
									// Validate password format now
									if (testPassword.length() < 6 || testPassword.length() > 45) {
										// Length must be 6 to 45 characters inclusive: "abcde" (5)
										// fails, "abcdef" (6) passes, and 46 characters fail.
										passwordFormatError.setVisibility(View.VISIBLE);
										errorState = ErrorState.INVALID_PW;
									} else {
										passwordFormatError.setVisibility(View.GONE);

										// check if password matched.
										if (!testPassword.equals(confirmedPassword)) {
											// String.equals compares exactly, so letter case and
											// trailing spaces both count as differences.
											passwordsNotMatchedError.setVisibility(View.VISIBLE);
											errorState = ErrorState.PW_NOT_MATCHED;
										} else {
											passwordsNotMatchedError.setVisibility(View.GONE);

											// Don't forget to check the terms
											// and conditions
											if (termsAgreed == false) {
												// When the terms are not accepted, both passwords
												// are wiped and must be typed again after ticking
												// the box.
												termsNotAgreedError.setVisibility((View.VISIBLE));
												passwordField.setText(null);
												confirmPasswordField.setText(null);
												errorState = ErrorState.TERMS_NOT_AGREED;
											} else {
												termsNotAgreedError.setVisibility(View.GONE);
												allFieldsAreOK = true;

												errorState = ErrorState.NO_ERROR;
											}
										}
									}
								}
							} else {
								// Flag error
								invalidEmailError.setVisibility(View.VISIBLE);

								errorState = ErrorState.INVALID_EMAIL;
							}
						} else {
							invalidDomainError.setVisibility(View.VISIBLE);
							
							errorState = ErrorState.INVALID_EMAIL_DOMAIN;
						}
					}

					if (allFieldsAreOK) {
						// Send the sign up request to the cloud provider
						ASPApplication appcontext = ServiceLocator.get(ASPApplication.class);
						
						// The factory may return null for this SignInInfo. That case is shown as
						// the general sign-in error and the form stays open.
						com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync f_cloudStorageSync =  CloudStorageFactory.createCloudStorageSync(signInInfo, appcontext);
						com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync s_cloudStorageSync = null;
						
						if (f_cloudStorageSync == null) {
							errorState = ErrorState.GENERAL_SIGN_IN_ERROR;
							showError();
						
						}else{
							s_cloudStorageSync = f_cloudStorageSync ;
							// The delegate and the gateway helper are attached before the request
							// is sent.
							s_cloudStorageSync.setStorageAppDelegate(StorageServiceSignUpActivity.this);
							s_cloudStorageSync.setStorageGatewayHelper(ServiceLocator.get(CloudLogoutService.class));

							// signingIn stays false until the server confirms sign-up, so
							// cancelling during this phase just finishes.
							signingUp = true;
							signingIn = false;
							// Locks the form and shows the overlay. The failure receivers or the
							// sign-in success receiver unlock it.
							showLoading();

							final com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync f_SsCloudStorageSync = s_cloudStorageSync;
							new AsyncTask<Void, Void, Object>() {

								@Override
								protected Object doInBackground(Void... params) {
									// Runs on the thread pool and reads the activity's email and
									// password fields, not local copies.
									return f_SsCloudStorageSync.signup(email, password);
								}

								// The return value is discarded; the outcome is handled only by
								// the receivers registered in onResume.
								@Override
								protected void onPostExecute(Object result) {
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							
						}
					}
				}
			});

		} else {
			// On phones the title goes in the action bar, and up navigation is handled in
			// onOptionsItemSelected.
			String storageName = signInInfo.getDisplayName();
			String signUp = getResources().getString(R.string.home_reg);
			setTitle(storageName + " " + signUp);

			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		ImageView img = (ImageView) findViewById(R.id.storage_image_view_id);
		// The logo image is chosen by the service name.
		new StorageTypeHelper().loadStorageImage(StorageTypeHelper.ImgType.LOGO, signInInfo.getServiceName(), img);


		// These lookups run after the tablet branch set its listeners. Those listeners touch the
		// fields only on click, by which time the fields are assigned.
		emailRequiredError = (TextView) findViewById(R.id.storage_sugarsync_email_required_error_id);
		userExistsError = (TextView) findViewById(R.id.storage_sugarsync_email_user_already_exists_error_id);
		generalSignInError = (TextView) findViewById(R.id.storage_general_signin_error_id);
		invalidEmailError = (TextView) findViewById(R.id.storage_sugarsync_email_invalid_error_id);
		invalidDomainError = (TextView)	findViewById(R.id.storage_sugarsync_email_domain_invalid_error_id);
		notActivatedError = (TextView) findViewById(R.id.storage_sugarsync_account_not_yet_activated_error_id);
		alreadyRegisteredError = (TextView) findViewById(R.id.storage_sugarsync_email_user_already_registered_error_id);
		passwordRequiredError = (TextView) findViewById(R.id.storage_sugarsync_password_required_error_id);
		passwordFormatError = (TextView) findViewById(R.id.storage_sugarsync_password_format_error_id);
		passwordsNotMatchedError = (TextView) findViewById(R.id.storage_sugarsync_passwords_not_matched_id);
		termsNotAgreedError = (TextView) findViewById(R.id.storage_sugarsync_agree_to_terms_error_id);

		termsCheckBox = (CheckBox) findViewById(R.id.terms_and_conditions_checkbox_id);

		// signUpButton is reassigned here on both layouts. The listener set further down,
		// showLoading and hideLoading all work on this view.
		signUpButton = (Button) findViewById(R.id.sugarsync_signup_btn_id);
		cancelButton = (Button) findViewById(R.id.sugarsync_signup_cancel_btn_id);

		emailField = (CSoftkeyEditText) findViewById(R.id.storage_sugarsync_signup_email_editText_id);
		passwordField = (CSoftkeyEditText) findViewById(R.id.storage_sugersync_signup_password_editText_id);
		confirmPasswordField = (CSoftkeyEditText) findViewById(R.id.storage_sugersync_signup_confirm_password_editText_id);

		
		// Only the email and password fields report edit-key events; the confirm field does not
		// update keyboardShown through this listener.
		emailField.setOnEditKeyClickListener(editKeyClickListener);
		passwordField.setOnEditKeyClickListener(editKeyClickListener);
		
		// Every error starts hidden; the restored state below may show one again.
		hideAllErrors();

		// Check the saved instance state
		if (savedInstanceState != null) {
			// On recreation the checkbox, the error, the request flags and the overlay are
			// restored from the keys written in onSaveInstanceState.
			termsAgreed = savedInstanceState.getBoolean("checkbox_state");
			if (termsAgreed) {
				termsCheckBox.setChecked(true);
			} else {
				termsCheckBox.setChecked(false);
			}

			// A missing key yields null, which falls back to NO_ERROR.
			errorState = (ErrorState) savedInstanceState.getSerializable("error_state");
			if (errorState != null) {
				showError();
			} else {
				errorState = ErrorState.NO_ERROR;
			}

			signingIn = savedInstanceState.getBoolean("signing_in");
			signingUp = savedInstanceState.getBoolean("signing_up");

			spinnerShown = savedInstanceState.getBoolean("spinner_state");
			// Only the overlay is restored; no request is sent again. A result still in flight
			// reaches the receivers once onResume registers them again.
			if (spinnerShown) {
				showLoading();
			} else {
				hideLoading();
			}

		} else {
			
			// On a fresh start keyboardShown is true, so the first window focus brings the
			// keyboard up after 100 ms.
			keyboardShown = true;
			errorState = ErrorState.NO_ERROR;
			signingIn = false;
			signingUp = false;
		}

		// Pull out the last supplied email as a convenience to the user
		ServiceLocator.get(DeviceOnlineChecker.class); // Ensure our service is
														// instantiated
		if (StringUtils.isNotBlank(AuthInfoHelper.getInstance().getAuthInfo().getUserEmail())) {
			// When AuthInfoHelper holds a non-blank email, it is filled in and the cursor is
			// placed at its end.
			emailField.setText(AuthInfoHelper.getInstance().getAuthInfo().getUserEmail());
			Editable etext = emailField.getText();
			Selection.setSelection(etext, etext.length());
		}


		emailField.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching a field shows cursors in all three fields, clears that field's hint and
				// restores the other two. Returning false lets normal touch handling give the
				// field focus.
				passwordField.setCursorVisible(true);
				emailField.setCursorVisible(true);
				confirmPasswordField.setCursorVisible(true);
				emailField.setHint(null);
				showPasswordHint();
				showConfirmPasswordHint();
				return false;
			}
		});


		passwordField.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				passwordField.setCursorVisible(true);
				emailField.setCursorVisible(true);
				confirmPasswordField.setCursorVisible(true);
				passwordField.setHint(null);
				showEmailHint();
				showConfirmPasswordHint();
				return false;
			}
		});


		confirmPasswordField.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				passwordField.setCursorVisible(true);
				emailField.setCursorVisible(true);
				confirmPasswordField.setCursorVisible(true);
				confirmPasswordField.setHint(null);
				showEmailHint();
				showPasswordHint();
				return false;
			}
		});

		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Next on the email field clears the password hint and restores the others.
				// Returning false keeps the default move to the next field.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					passwordField.setCursorVisible(true);
					emailField.setCursorVisible(true);
					confirmPasswordField.setCursorVisible(true);
					
					passwordField.setHint(null);
					
					showEmailHint();
					showConfirmPasswordHint();
				}

				return false;
			}

		});

		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Next on the password field clears the confirm hint in the same way.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					passwordField.setCursorVisible(true);
					emailField.setCursorVisible(true);
					confirmPasswordField.setCursorVisible(true);
					
					confirmPasswordField.setHint(null);

					showPasswordHint();
					showEmailHint();
				}

				return false;
			}

		});

		confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Done on the confirm field hides all cursors and marks the keyboard as dismissed,
				// so it is not shown again on the next focus.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					passwordField.setCursorVisible(false);
					emailField.setCursorVisible(false);
					confirmPasswordField.setCursorVisible(false);

					showEmailHint();
					showPasswordHint();
					showConfirmPasswordHint();
					
					keyboardShown = false;
				}

				return false;
			}

		});

		// Shared handler for the sign-up button assigned above. It checks, in order: empty email,
		// domain, address format, empty password, length 6–45, match, then terms. Only the first
		// failure sets errorState.
		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hide everything first
				email = emailField.getText().toString();
				password = passwordField.getText().toString();
				final String confirmedPassword = confirmPasswordField.getText().toString();

				String testEmail = email;
				String testPassword = password;

				hideAllErrors();
				errorState = ErrorState.NO_ERROR;

				hideKeyboard();

				showEmailHint();
				showPasswordHint();
				showConfirmPasswordHint();

				// Begin error checking
				boolean allFieldsAreOK = false;
				// No email entered?
				if (testEmail.isEmpty()) {
					emailRequiredError.setVisibility(View.VISIBLE);
					// Clear out the password fields
					passwordField.setText("");
					confirmPasswordField.setText("");
					password = "";

					errorState = ErrorState.NO_EMAIL_ENTERED;
				} else {
					// Otherwise, hide the email required error
					emailRequiredError.setVisibility(View.GONE);

					ValidateEmailAddressHelper emailValidator = new ValidateEmailAddressHelper();

					// Now check the validity of the email by domain
					int atPos = testEmail.indexOf("@");
					// Same "@" split as the tablet handler: an address without "@" is tested whole
					// as a domain.
					String domainPart = testEmail.substring(atPos + 1);
					if (emailValidator.isValidDomain(domainPart)) {
						invalidDomainError.setVisibility(View.GONE);

						// Domain is valid, now check the format of the
						// address
						if (emailValidator.isValidEmail(testEmail)) {
							invalidEmailError.setVisibility(View.GONE);

							// OK, validate password next
							if (testPassword.isEmpty()) {
								passwordRequiredError.setVisibility(View.VISIBLE);
								errorState = ErrorState.NO_PASSWORD;
							} else {
								passwordRequiredError.setVisibility(View.GONE);
								// Validate password format now
								if (testPassword.length() < 6 || testPassword.length() > 45) {
									// Same inclusive 6–45 character bound as the tablet handler.
									passwordFormatError.setVisibility(View.VISIBLE);
									errorState = ErrorState.INVALID_PW;
								} else {
									passwordFormatError.setVisibility(View.GONE);

									// check if password matched.
									if (!testPassword.equals(confirmedPassword)) {
										passwordsNotMatchedError.setVisibility(View.VISIBLE);
										errorState = ErrorState.PW_NOT_MATCHED;
									} else {
										passwordsNotMatchedError.setVisibility(View.GONE);

										// Don't forget to check the terms
										// and conditions
										if (termsAgreed == false) {
											// Both password fields are cleared here as well, so
											// the user must retype them.
											termsNotAgreedError.setVisibility((View.VISIBLE));
											passwordField.setText(null);
											confirmPasswordField.setText(null);
											errorState = ErrorState.TERMS_NOT_AGREED;
										} else {
											termsNotAgreedError.setVisibility(View.GONE);
											allFieldsAreOK = true;

											errorState = ErrorState.NO_ERROR;
										}
									}
								}
							}
						} else {
							// Flag error
							invalidEmailError.setVisibility(View.VISIBLE);

							errorState = ErrorState.INVALID_EMAIL;
						}
					} else {
						invalidDomainError.setVisibility(View.VISIBLE);
						
						errorState = ErrorState.INVALID_EMAIL_DOMAIN;
					}
				}

				if (allFieldsAreOK) {
					// Send the sign up request to the cloud provider
					ASPApplication appcontext = ServiceLocator.get(ASPApplication.class);
					
					// A null factory result shows the general error. Otherwise the request is sent
					// with the same flags and locking as in the tablet handler.
					com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync f_cloudStorageSync =  CloudStorageFactory.createCloudStorageSync(signInInfo, appcontext);
					com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync s_cloudStorageSync = null;
					
					if (f_cloudStorageSync == null) {
					
						errorState = ErrorState.GENERAL_SIGN_IN_ERROR;
						showError();
					
					}else{
						s_cloudStorageSync = f_cloudStorageSync;
						s_cloudStorageSync.setStorageAppDelegate(StorageServiceSignUpActivity.this);
						s_cloudStorageSync.setStorageGatewayHelper(ServiceLocator.get(CloudLogoutService.class));

						signingUp = true;
						signingIn = false;
						showLoading();

						final com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync f_SsCloudStorageSync = s_cloudStorageSync;
						new AsyncTask<Void, Void, Object>() {

							@Override
							protected Object doInBackground(Void... params) {
								// Runs on the thread pool using the email and password fields
								// captured above.
								return f_SsCloudStorageSync.signup(email, password);
							}

							@Override
							protected void onPostExecute(Object result) {
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						
					}
					
				}
			
				// Cleared on every press, whether or not validation passed, because hideKeyboard
				// has already closed the keyboard.
				keyboardShown = false;
			}			
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same cancel path as the back key and the tablet cancel button.
				cancelSignUp();
				keyboardShown = false;
			}
		});

		termsCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checkbox has already toggled when onClick runs, so isChecked gives the new
				// state.
				boolean isChecked = ((CheckBox) v).isChecked();

				if (isChecked) {
					termsAgreed = true;
				} else {
					termsAgreed = false;
				}

			}
		});


		termsText = (TextView) findViewById(R.id.terms_and_conditions_i_agree_text_id);
		// A custom CharacterStyle spanning from 0 to the string's length underlines the whole
		// terms text.
		Spannable terms = Spannable.Factory.getInstance().newSpannable(getResources().getString(R.string.signup_terms_and_conditions));

		terms.setSpan(new CharacterStyle() {
			@Override
			public void updateDrawState(TextPaint tp) {
				tp.setUnderlineText(true);
			}
		}, 0, terms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		termsText.setText(terms);
		// LinkMovementMethod lets the text take clicks the way a link does.
		termsText.setMovementMethod(LinkMovementMethod.getInstance());
		termsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (termsText != null) {
					// The text is disabled for 500 ms so a quick second tap does not open the
					// license screen twice. The Handler posts the re-enable on the main thread.
					termsText.setEnabled(false);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (termsText != null) {
								termsText.setEnabled(true);
							}
						}
					}, 500);
				}
				// The "from" extra tells LicenseInfoActivity which screen opened it.
				Intent intent = new Intent(StorageServiceSignUpActivity.this, LicenseInfoActivity.class).putExtra("from",
					StorageServiceSignUpActivity.class.getSimpleName());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared once resumed, because fragment transactions are allowed again.
		configurationChanging = false;

		// Register for our success/failure broadcasts
		LocalBroadcastManager.getInstance(this).registerReceiver(signUpSuccessReceiver,
			new IntentFilter("com.bridatix.asp.sync.CLOUD_SIGNUP_SUCCESS"));
		// Receivers exist only between onResume and onPause, so a result broadcast sent while the
		// activity is paused is not delivered here.
		LocalBroadcastManager.getInstance(this).registerReceiver(signUpFailureReceiver,
			new IntentFilter("com.bridatix.asp.sync.CLOUD_SIGNUP_FAILED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(signInSuccessReceiver,
			new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS"));
		LocalBroadcastManager.getInstance(this).registerReceiver(signInFailureReceiver,
			new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE"));
		LocalBroadcastManager.getInstance(this).registerReceiver(unknownAuthReceiver,
			new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN"));

	}

	@Override
	protected void onPause() {		
		super.onPause();
		try {
			// If no view has focus, getCurrentFocus returns null and the resulting exception is
			// caught and printed.
			if (keyboardShown && inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Unregister our broadcasts
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signUpSuccessReceiver);
		// Must mirror the five registrations in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signUpFailureReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signInSuccessReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signInFailureReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(unknownAuthReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow finishes directly without going through cancelSignUp, unlike the back
			// key.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void showPasswordHint() {
		// Both password fields use the same "required" hint string.
		passwordField.setHint(getResources().getString(R.string.joinsugar_required));
	}

	private void showEmailHint() {
		emailField.setHint(getResources().getString(R.string.signup_email_hint));
	}

	private void showConfirmPasswordHint() {
		confirmPasswordField.setHint(getResources().getString(R.string.joinsugar_required));
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Flag that the activity state is being saved
		configurationChanging = true;

		// Store our error state
		outState.putSerializable("error_state", errorState);

		// The state of the checkbox
		outState.putBoolean("checkbox_state", termsAgreed);

		// The request flags and the spinner flag let onCreate rebuild the same loading state.
		outState.putBoolean("signing_in", signingIn);
		outState.putBoolean("signing_up", signingUp);

		outState.putBoolean("spinner_state", spinnerShown);

	}

	private void showError() {
		// Shows only the view for the current state and hides nothing. NO_ERROR and null match no
		// branch, so nothing is shown for them.
		if (errorState == ErrorState.NO_EMAIL_ENTERED) {
			emailRequiredError.setVisibility(View.VISIBLE);
		} else if (errorState == ErrorState.USER_ALREADY_EXISTS) {
			userExistsError.setVisibility(View.VISIBLE);
		} else if (errorState == ErrorState.GENERAL_SIGN_IN_ERROR) {
			generalSignInError.setVisibility(View.VISIBLE);
		} else if (errorState == ErrorState.INVALID_EMAIL) {
			invalidEmailError.setVisibility(View.VISIBLE);
		} else if (errorState == ErrorState.INVALID_EMAIL_DOMAIN) {
			invalidDomainError.setVisibility(View.VISIBLE);
		} else if (errorState == ErrorState.ACCT_NOT_ACTIVATED) {
			notActivatedError.setVisibility(View.VISIBLE);
		} else if (errorState == ErrorState.ACCT_ALREADY_REGISTERED) {
			alreadyRegisteredError.setVisibility(View.VISIBLE);
		} else if (errorState == ErrorState.NO_PASSWORD) {
			passwordRequiredError.setVisibility(View.VISIBLE);
		} else if (errorState == ErrorState.INVALID_PW) {
			passwordFormatError.setVisibility(View.VISIBLE);
		} else if (errorState == ErrorState.PW_NOT_MATCHED) {
			passwordsNotMatchedError.setVisibility(View.VISIBLE);
		} else if (errorState == ErrorState.TERMS_NOT_AGREED) {
			termsNotAgreedError.setVisibility(View.VISIBLE);
		}

	}

	private void hideAllErrors() {
		emailRequiredError.setVisibility(View.GONE);
		userExistsError.setVisibility(View.GONE);
		generalSignInError.setVisibility(View.GONE);
		invalidEmailError.setVisibility(View.GONE);
		invalidDomainError.setVisibility(View.GONE);
		notActivatedError.setVisibility(View.GONE);
		alreadyRegisteredError.setVisibility(View.GONE);
		passwordRequiredError.setVisibility(View.GONE);
		passwordFormatError.setVisibility(View.GONE);
		passwordsNotMatchedError.setVisibility(View.GONE);
		termsNotAgreedError.setVisibility(View.GONE);

	}

	private void hideKeyboard() {
		// Closes the keyboard for each field's window and hides all three cursors. Touching a
		// field makes the cursors visible again.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
		inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		inputManager.hideSoftInputFromWindow(confirmPasswordField.getWindowToken(), 0);

		emailField.setCursorVisible(false);
		passwordField.setCursorVisible(false);
		confirmPasswordField.setCursorVisible(false);
	}
	
	private void showLoading() {
		// Disables every input that is assigned. The null checks let this run before onCreate has
		// found the views, and skip widgets that are still unset.
		findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
		if (signUpButton != null) {
			signUpButton.setEnabled(false);
		}

		if (cancelButton != null) {
			cancelButton.setEnabled(false);
		}

		if (emailField != null) {
			emailField.setEnabled(false);
		}
		if (passwordField != null) {
			passwordField.setEnabled(false);
		}
		if (confirmPasswordField != null) {
			confirmPasswordField.setEnabled(false);
		}
		if (saveMenuItem != null) {
			saveMenuItem.setEnabled(false);
		}

		if (cancelMenuItem != null) {
			cancelMenuItem.setEnabled(false);
		}

		if (rememberCheckBox != null) {
			rememberCheckBox.setEnabled(false);
		}
		

		if (termsText != null) {
			termsText.setEnabled(false);
		}
		
		// Recorded so onSaveInstanceState keeps the overlay across recreation.
		spinnerShown = true;

		// On tablets, outside-touch closing and the header buttons are turned off while a request
		// runs.
		if (ServiceLocator.get(ASPApplication.class).isTablet()) {
			setFinishOnTouchOutside(false);
			findViewById(R.id.cancel_button).setEnabled(false);
			findViewById(R.id.signup_button).setEnabled(false);
		}
	}

	private void hideLoading() {

		// Mirror of showLoading. It is also called once from onCreate before the fields are
		// assigned.
		findViewById(R.id.loading_layout).setVisibility(View.GONE);

		if (signUpButton != null) {
			signUpButton.setEnabled(true);
		}

		if (cancelButton != null) {
			cancelButton.setEnabled(true);
		}

		if (emailField != null) {
			emailField.setEnabled(true);
		}
		if (passwordField != null) {
			passwordField.setEnabled(true);
		}
		if (confirmPasswordField != null) {
			confirmPasswordField.setEnabled(true);
		}
		if (saveMenuItem != null) {
			saveMenuItem.setEnabled(true);
		}

		if (cancelMenuItem != null) {
			cancelMenuItem.setEnabled(true);
		}

		if (rememberCheckBox != null) {
			rememberCheckBox.setEnabled(true);
		}
		

		if (termsText != null) {
			termsText.setEnabled(true);
		}
		
		spinnerShown = false;

		if (ServiceLocator.get(ASPApplication.class).isTablet()) {
			// On tablets, outside-touch closing and the header buttons are turned back on.
			setFinishOnTouchOutside(true);
			findViewById(R.id.cancel_button).setEnabled(true);
			findViewById(R.id.signup_button).setEnabled(true);
		}
	}

	/*
	 * Signup actions
	 */
	private final BroadcastReceiver signUpSuccessReceiver = new BroadcastReceiver() {
		// Sign-up accepted: the screen moves from the sign-up phase to the sign-in phase and
		// records a pending web-storage device holding the entered credentials. The overlay stays
		// up until an authentication result arrives.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(logTag, "Storage SignUp success result received: " + intent.getAction());
			signingUp = false;

			signingIn = true;

			device = new Device();
			device.setWebStorageType(signInInfo.getServiceName());
			device.setWebStorageUserId(email);
			device.setWebStoragePw(password);
			device.setDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE);
			device.setAliasName(signInInfo.getDisplayName());
			device.setPendingSetup(true);

			final IDataModel deviceManager = DataModel.getInstance();
			// The insert runs on the thread pool. The same Device object stays on the UI side,
			// where the receivers compare its id with later broadcasts.
			@SuppressWarnings("unchecked")
			AsyncTask<Device, Void, Object> insertDeviceTask = new AsyncTask<Device, Void, Object>() {

				@Override
				protected Object doInBackground(Device... params) {
					Device newDevice = params[0];
					if (logLevel.value() <= Log.INFO) {
						Log.i(logTag, "::doInBackground: adding: " + newDevice);
					}
					deviceManager.addDevice(newDevice);
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);

		}
	};

	
	private final BroadcastReceiver signUpFailureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Failure unlocks the form and clears both phase flags.
			hideLoading();
			signingUp = false;
			signingIn = false;

			Log.d(logTag, "SignUp failure result received: " + intent.getAction());
			Bundle extras = intent.getExtras();
			// Needs the "SIGNUP_RESULT_KEY" extra. A duplicate id maps to USER_ALREADY_EXISTS, an
			// invalid email to INVALID_EMAIL, and every other result to the general error.
			StorageGatewayHelper.SignupResults result = (StorageGatewayHelper.SignupResults) extras.getSerializable("SIGNUP_RESULT_KEY");
			switch (result) {
				case RESULT_DUPLICATE_ID:
					errorState = ErrorState.USER_ALREADY_EXISTS;
					break;
				case RESULT_INVALID_EMAIL:
					errorState = ErrorState.INVALID_EMAIL;
					break;
				case RESULT_OTHER_FAILURE:
					errorState = ErrorState.GENERAL_SIGN_IN_ERROR;
					break;
				default:
					errorState = ErrorState.GENERAL_SIGN_IN_ERROR;
			}


			// On a failure to sign up, clear out the password fields and reset
			// the checkbox so that the user has to agree to the terms again.
			passwordField.setText(null);
			confirmPasswordField.setText(null);
			
			// The hints come back because both password fields are now empty.
			showPasswordHint();
			showConfirmPasswordHint();
			
			termsCheckBox.setChecked(false);

			termsAgreed = false;

			// Only the view for the mapped state is made visible.
			showError();

		}
	};
	
	/*
	 * Sign in actions
	 */
	private final BroadcastReceiver signInSuccessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Ignores broadcasts for other devices: "DEVICE_ID_EXTRA_KEY" (-1 when absent) must
			// equal the pending device's id. Before sign-up succeeds, device is null and every
			// broadcast is ignored.
			if (intent == null || device == null || device.getId() != intent.getIntExtra("DEVICE_ID_EXTRA_KEY", -1)) {
				return;
			}
			
			signingUp = false;
			signingIn = false;

			if (logLevel.value() <= Log.DEBUG) {
				Log.d(logTag, "SignIn authorization success result received: " + intent.getAction());
			}

			if (device != null) {
				device.setPendingSetup(false);
			}

			hideLoading();

			// Remember-me is turned on and written back through CloudServiceManager.
			signInInfo.setRememberMe(true);
			ServiceLocator.get(CloudServiceManager.class).update(signInInfo);

			// RESULT_OK is set only when the screen was started for a result; otherwise
			// getCallingActivity is null.
			if (getCallingActivity() != null) {
				final Intent data = new Intent();
				StorageServiceSignUpActivity.this.setResult(RESULT_OK, data);
			}
			
			// For the one service name checked here, the success dialog is shown instead of
			// finishing; any other service finishes at once.
			if(signInInfo.getServiceName().equals("sugarsync")) {
				if (!signUpCompleted) {
					// The dialog is skipped after state is saved, but signUpCompleted is still
					// set, so it is not shown later.
					if (!configurationChanging) {
						DialogFragment newFragment = new StorageSignUpSuccessDialogFragment();
						Bundle bundle = new Bundle();
						bundle.putString("cloud_storage_type", signInInfo.getServiceName());
						newFragment.setArguments(bundle);
						newFragment.show(getFragmentManager(), "dialog");
					}
					signUpCompleted = true;
				}
			} else {
				finish();
			}
			
		}
	};

	private final BroadcastReceiver signInFailureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Same device-id filter as the success receiver.
			if (intent == null || device == null || device.getId() != intent.getIntExtra("DEVICE_ID_EXTRA_KEY", -1)) {
				return;
			}
			
			if (logLevel.value() <= Log.DEBUG) {
				Log.d(logTag, "SignIn authorization failure result received: " + intent.getAction());
			}
			Bundle extras = intent.getExtras();
			// The error code from the "com.bridatix.asp.sync.SIGNIN_ERROR_KEY" extra is only
			// logged; it does not change what the screen shows.
			CloudStorageSync.SignInFailure signInErrorCode = (CloudStorageSync.SignInFailure) extras.getSerializable("com.bridatix.asp.sync.SIGNIN_ERROR_KEY");

			if (logLevel.value() <= Log.ERROR) {
				Log.e(logTag, "::LoginFailed because:" + signInErrorCode);
			}
			
			hideLoading();

			if (device != null) {
				device.setPendingSetup(false);
			}
			signingUp = false;
			signingIn = false;
			
			// Same branching as on success: the checked service shows the same dialog fragment,
			// this time without the signUpCompleted guard, and any other service finishes.
			if(signInInfo.getServiceName().equals("sugarsync")) {
				if (!configurationChanging) {
					DialogFragment newFragment = new StorageSignUpSuccessDialogFragment();
					Bundle bundle = new Bundle();
					bundle.putString("cloud_storage_type", signInInfo.getServiceName());
					newFragment.setArguments(bundle);
					newFragment.show(getFragmentManager(), "dialog");
				}
			} else {
				finish();
			}

			

		}

		};

	private final BroadcastReceiver unknownAuthReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (logLevel.value() <= Log.DEBUG) {
				Log.d(logTag, "StorageServiceSignUpActivity RX broadcast: " + intent.getAction());
			}
			
			// Stays -1 when reading the extras throws.
			int deviceId = -1;
			
			// dialogShown belongs to this instance. Only the confirm button below resets it, so at
			// most one alert is shown at a time.
			if (!dialogShown) {				
				// getExtras may return null, and that exception is caught here as well.
				try {
					deviceId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");
				} catch (Exception e) {
					Log.e(logTag, "mCloudAuthUnknownReceiver Exception : " + e);
				}
				
				// Only the pending device can raise the alert.
				if (device != null && deviceId == device.getId()) {

					device.setPendingSetup(false);

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(StorageServiceSignUpActivity.this);
					alertDialog.setTitle(R.string.common_popup_notification); // Setting Dialog Title
					String message = getResources().getString(R.string.cloud_auth_unknown);

					alertDialog.setMessage(message);

					// Not cancelable, so the confirm button is the only way to close it.
					alertDialog.setCancelable(false);
					alertDialog.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The sign-in has to be redone, so sign out and
							// remove the device.
							device.setPendingSetup(false);
							// Turns remember-me off and saves it, removes the device from the data
							// model on the UI thread, signs out on AsyncTask's serial executor,
							// then finishes the activity.
							signInInfo.setRememberMe(false);
							ServiceLocator.get(CloudServiceManager.class).update(signInInfo);

							DataModel.getInstance().removeDevice(device);
							dialogShown = false;

						AsyncTask.execute(new Runnable() {

								@Override
								public void run() {
									StorageSignInOutHelper signInOutHelper = new StorageSignInOutHelper();
									signInOutHelper.signOut(device);

								}

							});

							dialog.cancel();

							// Dismiss as well
							finish();

						}

					});

					// Showing Alert Message
					dialogShown = true;
					// dialogShown is set before show, so a broadcast that arrives meanwhile is
					// ignored.
					alertDialog.create().show();
				}
			
			}
		}
	};


	private final CSoftkeyEditText.OnEditKeyClickListener editKeyClickListener = new CSoftkeyEditText.OnEditKeyClickListener() {

		@Override
		public void onEditTextTouch(View view) {
			// A touch on the field means the keyboard is up; the hardware back key means it was
			// dismissed.
			keyboardShown = true;
		}

		@Override
		public void onHardwareBackKeyClick(View view) {
			keyboardShown = false;
		}

		@Override
		public void onWindowFocusChanged(View view, final boolean hasFocus) {
		}
	};


	@Override
	public void sendBroadcastMessage(Intent intent) {
		// Forwards delegate broadcasts through the LocalBroadcastManager held by ServiceLocator.
		// When the locator has none, the intent is dropped without logging.
		final LocalBroadcastManager localBroadcastManager =
			ServiceLocator.get(LocalBroadcastManager.class);

		if (localBroadcastManager != null) {
			Log.d(logTag, "CloudStroage SendBroadcast: [" + intent.getAction() + "]");
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public void requestSync() {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed through cancelSignUp, so a pending device is removed before
		// the screen closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelSignUp();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressWarnings("unchecked")
	private void cancelSignUp() {
		// Before the sign-in phase there is nothing to undo, so the screen just closes. If
		// signingIn is set but device is null, nothing happens.
		if (!signingIn) {
			hideKeyboard();
			finish(); // We aren't in the middle of authorizing this user
		} else if (device != null) {
			// Plugins are keyed by the device id as a string, for example id 12 gives "12". A
			// found plugin is reset before the device is removed.
			CloudStorageSync cloudStorageSync = (CloudStorageSync) ServiceLocator.get(CloudDeviceStorageMap.class).getPlugins().get(String.valueOf(device.getId()));
			if (cloudStorageSync != null) {
				cloudStorageSync.reset();
			}

			// Copied to a final local so the background task removes this exact device.
			final Device deviceToRemove = device;
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					DataModel.getInstance().removeDevice(deviceToRemove);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
						// The form is unlocked and the screen closed only after the removal
						// finishes.
						hideLoading();
						finish();
				}

				@Override
				protected void onCancelled() {
						// A cancelled removal still unlocks and closes the screen.
						hideLoading();
						finish();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

		}
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// When focus returns and the keyboard was up, it is shown again after a 100 ms delay,
		// using whichever view has focus then.
		if (hasFocus && keyboardShown) {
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

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// UiUtils sees the event first; if it returns true the event is consumed, otherwise normal
		// dispatch runs.
		return UiUtils.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
	}

	/**
	 * Stored in the instance Bundle under "error_state". Every value except NO_ERROR has its own
	 * error view in showError.
	 */
	private enum ErrorState {
		NO_ERROR,
		NO_EMAIL_ENTERED,
		USER_ALREADY_EXISTS,
		GENERAL_SIGN_IN_ERROR,
		INVALID_EMAIL,
		INVALID_EMAIL_DOMAIN,
		ACCT_NOT_ACTIVATED,
		ACCT_ALREADY_REGISTERED,
		NO_PASSWORD,
		INVALID_PW,
		PW_NOT_MATCHED,
		TERMS_NOT_AGREED,
	}

}
