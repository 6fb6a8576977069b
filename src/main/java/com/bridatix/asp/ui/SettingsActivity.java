/*
 * Runs the settings screen, which has rows for storages, auto upload, video optimization, a
 * password lock, the account and information. On phones most row clicks start a separate activity.
 * On tablets a click marks the row in the left pane and shows a fragment in the content pane,
 * tagged with the row's id. reload() refreshes the row labels and both switches from the
 * auto-upload manager, the user settings and one shared preference file. It runs on each resume
 * and one second after each watched local broadcast. Leaving an auto-upload fragment that refuses
 * back navigation shows a notice dialog, and its result may finish the activity.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.autoupload.AutoUploadActivity;
import com.bridatix.asp.autoupload.AutoUploadFragment;
import com.bridatix.asp.autoupload.AutoUploadManager;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.datamodel.UIContext;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkFrameworkUserPortal;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.samsung.android.sdk.samsunglink.SlinkUserSettings;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.server.NativeCall;
import com.sec.pcw.util.Log;

import org.apache.commons.lang3.StringUtils;

public class SettingsActivity extends PasswordCheckActivity implements View.OnClickListener, BasicDialogListener {

	private static final String TAG = "mfl_SettingsActivity";

	/**
	 * One of three local broadcast actions watched between onStart and onStop; each one schedules
	 * a delayed reload().
	 */
	public static final String BROADCAST_MEDIA_STATE_CHANGE = "com.bridatix.asp.ExternalStorageBroadcastReciever.BROADCAST_MEDIA_STATE_CHANGE";
	
	/**
	 * Keys for the instance-state bundle; they are written and read only on tablets.
	 */
	private static String SELECTED_RES_ID = "selected_res_id";
	private static String IS_INPUT_TYPE_NO_SUGG = "is_in_type_no_sugg";
	private static String AUTO_UPLOAD_TOGGLE = "auto_upload_toggle_key";
	
	/**
	 * The fragment now in the content pane; it stays null on phones, where no pane is ever
	 * attached.
	 */
	private Fragment currentFragment = null;
	/**
	 * The tablet selection, set by activateSelection and restored after recreation; it defaults to
	 * the storages row.
	 */
	private int selectedResId = R.id.settings_storages;
	
	private boolean isInputTypeNoSugg = false;
	/**
	 * Read once, when the activity object is built; every layout branch below depends on it.
	 */
	private final boolean isTablet = ServiceLocator.get(ASPApplication.class).isTablet();
	private final EditText dialogName = null;

	/**
	 * Preference key whose value is stored through NativeCall encryption. A decrypted text of
	 * "true" means the lock is off; Boolean.parseBoolean treats any other result as false, so the
	 * lock counts as on.
	 */
	public static final String LOCK_ASP_DISABLED = "lad";
	public static final String LOCK_ASP_DISABLED_DEFAULT = "_K5El8z-CBDIPKe6RLjHYQ";
	
	/**
	 * Id of the view focused during the latest key dispatch, overwritten on every key event.
	 */
	private int mFocusId = R.id.settings_storages;
	private final boolean mKeyBoardpress = false;
	
	public SettingsActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this precedes the layout
		// call.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// The window flags change only when the application supplies a private flag value:
		// layout-in-screen is cleared, the bits are added, and setAttributes applies the edited
		// params.
		if (ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION != null) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// OR sets these bits in the window's current private flags.
			lp.privateFlags |= ASPApplication.PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION.intValue();
			getWindow().setAttributes(lp);
		}
		setTitle(R.string.setting_set);
		setContentView(R.layout.settings);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		UiUtils.setMarginLeftUpIcon(this);
		actionBar.setDisplayShowHomeEnabled(false);
		
		// The same preference file reload() reads, so listener writes and refreshes agree.
		final SharedPreferences pref = getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);

		Switch videoSwitch = (Switch) findViewById(R.id.settings_video_quality).findViewById(R.id.settings_switch);
		videoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				Log.d(TAG, "Switch changed");

				// The user setting is written first. The older preference value then decides
				// whether to log, which happens only on an off-to-on change, and after that the
				// preference is overwritten.
				SlinkUserSettings.getInstance(SettingsActivity.this)
						.setVideoOptimizationEnabled(isChecked);
				
				boolean oldValue = pref.getBoolean(VIDEO_OPTIMIZATION_ENABLED, false);
				if (isChecked && !oldValue) {
					AnalyticsLogger.log(
							SettingsActivity.this,
							AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS,
							AnalyticsLogger.AnalyticsItemCode.TURNING_ON_VIDEO_OPTIMIZATION_FROM_SETTINGS);
				}
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean(VIDEO_OPTIMIZATION_ENABLED, isChecked);
				edit.commit();
			}
		});
		// reload() calls setChecked on this switch, which fires the listener whenever the state
		// differs, so a refresh can also write both stores.
		UiUtils.addClickListener(videoSwitch);
		
		Switch pwSwitch = (Switch) findViewById(R.id.settings_password_lock).findViewById(R.id.pw_settings_switch);
		pwSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d(TAG, "Switch changed");
				
				boolean lock_asp = false;
				// lock_asp becomes true when the stored value does not decrypt to "true", i.e. the
				// lock was already on; the event is logged only when the lock goes from off to on.
				if(!Boolean.parseBoolean(NativeCall.decryptNativeAESUrl(pref.getString(LOCK_ASP_DISABLED, LOCK_ASP_DISABLED_DEFAULT)))) {
					lock_asp = true;
				}
				if (isChecked && !lock_asp) 
				{
					AnalyticsLogger.log(
							SettingsActivity.this,
							AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS,
							AnalyticsLogger.AnalyticsItemCode.SETTING_A_LOCK_FROM_SETTINGS);
				}
				
				SharedPreferences.Editor edit = pref.edit();
				// The value is inverted: checked stores "false" (not disabled) and unchecked
				// stores "true", both encrypted.
				edit.putString(LOCK_ASP_DISABLED, NativeCall.encryptNativeAESUrl(Boolean.toString(isChecked?false:true)));
				edit.commit();
				UIContext.getInstance().mReleaseLockSetting = isChecked;
				
				// On tablets the lock fragment is tagged with this row's id, so an open pane gets
				// its image updated in place.
				final LockASPFragment lockFragment = (LockASPFragment)
						getFragmentManager().findFragmentByTag(String.valueOf(R.id.settings_password_lock));
				if ((lockFragment != null) && lockFragment.isVisible()) {
					lockFragment.updateLockImage(isChecked);
				}
			}
		});
		UiUtils.addClickListener(pwSwitch);
		
        final ViewGroup leftpane = (ViewGroup) findViewById(R.id.left_pane);
		// The left pane may be absent from the inflated layout, hence the null check; its own
		// clicks reach onClick's default branch.
		if (leftpane != null) {
            leftpane.setOnClickListener(this);
		}
		
		// Phones have no content pane. Tablets either restore the saved row or open the default
		// storages pane.
		if (isTablet) {
			if (savedInstanceState != null) {
				restoreStateOnOrientationChange(savedInstanceState);
			}
			else {
				activateSelection(selectedResId);
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (isTablet) {
			// Save the user's current selection.
			outState.putInt(SELECTED_RES_ID, selectedResId);
			outState.putBoolean(IS_INPUT_TYPE_NO_SUGG, isInputTypeNoSugg);
		}
	}

	private void restoreStateOnOrientationChange(final Bundle bundle) {
		// Both keys are written in onSaveInstanceState under the same tablet check, so the stored
		// values are present here.
		selectedResId = bundle.getInt(SELECTED_RES_ID);
		isInputTypeNoSugg = bundle.getBoolean(IS_INPUT_TYPE_NO_SUGG);
		activateSelection(selectedResId);
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_MEDIA_STATE_CHANGE);
		filter.addAction("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
		filter.addAction("com.bridatix.asp.autoupload.AutoUploadManager.BROADCAST_AUTO_UPLOAD_SETTINGS_CHANGED");
		try {
			// If registration fails the error is only printed, and broadcasts will then never
			// trigger reload().
			ServiceLocator.get(LocalBroadcastManager.class).registerReceiver(mediaChangedBroadcastReceiver, filter);
		}
		catch (Exception e) {
			//something went wrong in registering for local broadcasts
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onStart, so broadcasts are handled only while the
		// activity is started.
		ServiceLocator.get(LocalBroadcastManager.class).unregisterReceiver(mediaChangedBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When no account exists on the device, a sign-out broadcast is sent before the screen
		// refreshes.
		if (!SlinkSignInUtils.getInstance(this).samsungAccountExists()) { //Samsung account signout
			Intent samsungAccountRemoved_intent = new Intent();
			samsungAccountRemoved_intent.setAction("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED");
			sendBroadcast(samsungAccountRemoved_intent);
		}
		if (dialogName != null) {
			final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		reload();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (dialogName != null) {
			final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Builds the auto-upload subtext and resets both switches. For example, when auto upload is
	 * enabled and the device is SPC-type named "Hub" with the private folder in use, the subtext
	 * is "Hub" followed by a space and the personal-folder string.
	 */
	private void reload() {
		final SharedPreferences pref = getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);

		String autoUploadDeviceName = getResources().getString(R.string.not_selected);
		AutoUploadManager aum = AutoUploadManager.getInstance(this);
		IDataModel dm = DataModel.getInstance();
		IDevice autoUploadDevice = aum.getAutoUploadDevice();
		if (aum.isEnabled()) {
			// Enabled with no device: auto upload is switched off and the row reads as storage not
			// used.
			if (autoUploadDevice == null) {
				AutoUploadManager.Settings sets = aum.edit();
				sets.enabled = false;
				aum.commitSettings(sets);
				autoUploadDeviceName = getResources().getString(R.string.storage_no_use);
			}
			else {
				if (dm.getDeviceById(autoUploadDevice.getId()) == null) {
					// The device is no longer in the data model, so settings are reset and the
					// subtext stays "not selected".
					aum.reset();
				}
				else {
					if (autoUploadDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC) {
						if (aum.getUseHomesyncPrivateFolder()) {
							autoUploadDeviceName = autoUploadDevice.getDisplayName() + " " + getString(R.string.homesync_others_personal);
						}
						else {
							autoUploadDeviceName = autoUploadDevice.getDisplayName() + " " + getString(R.string.homesync_others_shared);
						}
					}
					else {
						autoUploadDeviceName = autoUploadDevice.getDisplayName();
					}
				}
			}
		}
		setSettingsText(R.id.settings_storages, R.string.registered_storages, null);

		setSettingsText(R.id.settings_auto_upload, R.string.settings_auto_upload, autoUploadDeviceName);

		// Only phones show the video body text, and only there may it wrap to several lines.
		if (isTablet) {
			setSettingsText(R.id.settings_video_quality, R.string.settings_video_qual, null);
		}
		else {
			setSettingsText(R.id.settings_video_quality, R.string.settings_video_qual, getString(R.string.settings_video_body_text), true);
		}

		Switch videoSwitch = (Switch) findViewById(R.id.settings_video_quality).findViewById(R.id.settings_switch);
		videoSwitch.setChecked(SlinkUserSettings.getInstance(this).getVideoOptimizationEnabled());
		
		setSettingsText(R.id.settings_password_lock,R.string.settings_password_lock,null);
		Switch pwlockSwitch = (Switch) findViewById(R.id.settings_password_lock).findViewById(R.id.pw_settings_switch);
		
		boolean isLockEnabled = true;
		// Mirrors the listener's encoding: only a decrypted "true" unchecks the switch.
		if (Boolean.parseBoolean(NativeCall.decryptNativeAESUrl(pref.getString(
				LOCK_ASP_DISABLED, LOCK_ASP_DISABLED_DEFAULT)))) {
			isLockEnabled = false;
		}
		pwlockSwitch.setChecked(isLockEnabled);

		setSettingsText(R.id.settings_my_account, R.string.app_menu_myaccount, null);
		setSettingsText(R.id.settings_information, R.string.app_menu_info, null);
	}

	private void setSettingsText(int res, int textId, String subtext) {
		setSettingsText(res, textId, subtext, false);
	}

	/**
	 * Sets one row's title and subtext and makes the row clickable. On tablets the subtext is
	 * always hidden, and on phones a null subtext also hides it.
	 */
	private void setSettingsText(int res, int textId, String subtext, boolean allowMultiLine) {
		// Attach the click listener to this setting's row.
		final View layout = findViewById(res);
		// On phones every row opens its own screen; on tablets every row selects its pane.
		layout.setOnClickListener(this);

		final TextView textText = (TextView) layout.findViewById(R.id.settings_text);
		textText.setText(textId);
		final TextView subtextText = (TextView) layout.findViewById(R.id.settings_subtext);

		if (isTablet) {
			subtextText.setVisibility(View.GONE);
		}
		else if (null != subtext) {
			subtextText.setVisibility(View.VISIBLE);
			subtextText.setText(subtext);
			if (allowMultiLine) {
				subtextText.setSingleLine(false);
				final TextView rText = subtextText;
				ViewTreeObserver vto = subtextText.getViewTreeObserver();
				// The line count is known only after layout, so this waits for the text to lay
				// out. The listener removes itself once the text has been laid out. It only grows
				// the row, once the subtext wraps past one line.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						Layout rLayout = rText.getLayout();
						if (rLayout != null) {
							rText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							int rlineCount = rLayout.getLineCount();
							if (rlineCount > 1) {
								ViewGroup.LayoutParams param = layout.getLayoutParams();
								param.height = getResources().getDimensionPixelSize(R.dimen.settings_height_for_multiline_subtext);
								layout.setLayoutParams(param);
							}
						}
					}
				});
			}
		}
		else {
			subtextText.setVisibility(View.GONE);
		}
	}

	/**
	 * Marks only the matching left-pane child as activated; it runs on tablets only, where the
	 * left pane exists.
	 */
	private void activateSelection(int resId) {
		// Save the final selection.
		selectedResId = resId;

		final ViewGroup left = (ViewGroup) findViewById(R.id.left_pane);
		final int childCount = left.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = left.getChildAt(i);
			final int childId = child.getId();

			if (childId == resId) {
				child.setActivated(true);
			}
			else {
				child.setActivated(false);
			}
		}

		attachSplitView(resId);
	}

	/**
	 * Reuses the fragment found under the row-id tag, or instantiates the class chosen by
	 * getFragmentName.
	 */
	private void attachSplitView(int resId) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		String tag = String.valueOf(resId);
		Fragment frag = getFragmentManager().findFragmentByTag(tag);

		boolean fragIsAttached = true;
		if (null == frag) {
			fragIsAttached = false;
		}

		if (!fragIsAttached) {
			String name = getFragmentName(resId);
			frag = Fragment.instantiate(this, name, null);
		}

		// When switching away from an auto-upload pane, its onBackPressed is asked first. A false
		// result shows the notice without finishing, and the rows are refreshed either way.
		if (null != currentFragment && !currentFragment.equals(frag)) {
			if (currentFragment instanceof AutoUploadFragment) {
				if (!((AutoUploadFragment) currentFragment).onBackPressed()) {
					showExitDialog(false);
				}
				reload();
			}
		}

		// Only a new fragment replaces the pane; for one already found by tag the commit carries
		// no change.
		if (!fragIsAttached) {
			ft.replace(R.id.content_pane, frag, tag);
		}

		currentFragment = frag;
		ft.commit();
	}

	/**
	 * The default case falls through to the storages fragment, so unknown ids get that fragment.
	 * The account id leaves the name null (it opens the account app instead of a pane).
	 */
	private String getFragmentName(int selectedResId) {
		String name = null;
		switch (selectedResId) {
		default:
		case R.id.settings_storages:
			name =  SettingsRegisteredStorageFragment.class.getName();
			break;
		case R.id.settings_auto_upload:
			name = AutoUploadFragment.class.getName();
			break;
		case R.id.settings_video_quality:
			name = VideoQualitySettingsFragment.class.getName();
			break;
		case R.id.settings_password_lock:
			name =  LockASPFragment.class.getName();
			break;
		case R.id.settings_my_account:
			break;
		case R.id.settings_information:
			name = AboutFragment.class.getName();
			break;
		}
		return name;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		boolean result = false;
		switch (id) {
		// The up arrow goes through onBackPressed, so the auto-upload check also applies there.
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onClick(View view) {
		int targetId = view.getId();
		// Each case either selects a tablet pane or starts the row's activity with SINGLE_TOP. The
		// account row always launches an external action instead.
		switch (targetId) {
		case R.id.settings_storages:
			if (isTablet) {
				activateSelection(R.id.settings_storages);
			}
			else {
				Intent intent = new Intent(this, SettingsRegisteredStorageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			break;
		case R.id.settings_auto_upload:
			if (isTablet) {
				activateSelection(R.id.settings_auto_upload);
			}
			else {
				Intent intent = new Intent(this, AutoUploadActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			break;
		case R.id.settings_video_quality:
			if (isTablet) {
				activateSelection(R.id.settings_video_quality);
			}
			else {
				Intent intent = new Intent(this, VideoQualitySettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			break;
		case R.id.settings_password_lock:
			if(isTablet) {
				activateSelection(R.id.settings_password_lock);
			}
			else {
				Intent intent = new Intent(this, LockASPActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			break;
		case R.id.settings_my_account: {
			AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS, AnalyticsLogger.AnalyticsItemCode.ENTER_SAMSUNG_ACCOUNT_INFORMATION_FROM_SETTINGS);
			final String samsungAcc = "com.solvalor.action.samsungaccount.accountsetting"; // Samsung Account Activity
			Intent intent = new Intent(samsungAcc);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			try {
				// If no activity handles the action, an error dialog is shown instead of crashing.
				startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				// Samsung account disabled (ErrorDialog)
				final int message = R.string.samsung_account_disable;
				ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), message);
			}

			break;
		}
		case R.id.settings_information: {
			// Logged on both phones and tablets, before the layout choice.
			AnalyticsLogger.log(this, AnalyticsLogger.AnalyticsCategory.CHANGE_SETTINGS, AnalyticsLogger.AnalyticsItemCode.ENTER_SERVICE_INFORMATTION_FROM_SETTINGS_INFORMATION);

			if (isTablet) {
				activateSelection(R.id.settings_information);
			}
			else {
				Intent intent = new Intent(this, InformationActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			break;
		}
		default:
			// Clicks on the left pane itself, which onCreate also registers, end up here.
			Log.e(TAG, "Unknown settings selection");
			break;
		}
	}

	/**
	 * Returns false if the name contains surrogate characters.
	 */
	public static boolean isValidDeviceName(CharSequence name) {
		// Null or empty names count as valid. For example "ab" passes, while any text holding a
		// surrogate pair, such as an emoji, returns false at its first half.
		if (!StringUtils.isEmpty(name)) {
			for (int i = 0; i < name.length(); i++) {
				final char currChar = name.charAt(i);
				if (Character.isHighSurrogate(currChar) || Character.isLowSurrogate(currChar)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sends the rename to the server off the main thread. The device alias changes only after the
	 * server confirms.
	 */
	final static public void changeDeviceName(final Context context, final String name, final IDevice device) {
		final String newName = name;
		final Context mContext = context;
		// The IMEI is read on the caller's thread before the task starts.
		final String deviceImei = device.getImei();
		AsyncTask<Void, Void, Boolean> saveNameTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean ret = false;
				try {
					ret = SlinkFrameworkUserPortal.getInstance(mContext).updateuserDeviceName(newName, deviceImei);
				}
				catch (Exception e) {
					// An exception leaves ret false, so it is reported the same way as a rejected
					// rename.
					Log.e(TAG, "Trouble saving settings to server", e);
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// Runs on the main thread; ret is a primitive, so the boxed result is never null
				// here.
				if (success) {
					device.setAliasName(newName);
				}
				else {
					UiUtils.showDialog(null, R.string.home_noti_check_network);
				}
			}
		};
		// The thread-pool executor lets this task run alongside other AsyncTasks instead of
		// waiting in the serial queue.
		saveNameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	private final BroadcastReceiver mediaChangedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Handler handle = new Handler(Looper.getMainLooper());
			// Every broadcast posts its own reload one second later on the main thread, so a burst
			// of broadcasts causes several refreshes.
			handle.postDelayed(new Runnable() {
				@Override
				public void run() {
					reload();
				}
			}, 1000);
		}
	};

	@Override
	public void onBackPressed() {
		if (currentFragment instanceof AutoUploadFragment) {
			// An auto-upload fragment that refuses back shows the notice and finishes only after
			// it is dismissed; any other case finishes at once.
			boolean result = !((AutoUploadFragment) currentFragment).onBackPressed();
			if (result) {
				showExitDialog(true);
			}
			else {
				finish();
			}
		}
		else {
			finish();
		}
	}

	/**
	 * Set by showExitDialog and read in onDialogResult, since the dialog callback carries no such
	 * flag.
	 */
	private boolean finishOnExitDialog = true;

	private void showExitDialog(boolean finishActivity) {
		finishOnExitDialog = finishActivity;

		// The message string id serves as both the request code and the dialog tag, which
		// onDialogResult matches against.
		new BasicDialogBuilder().setTitle(R.string.common_popup_notification)

		.setMessage(R.string.quick_panel_auto_upload_no_storage).setPositiveButton(R.string.common_popup_confirm)

		// specify a callback so we can handle the result
		.showForResult(this,
				R.string.quick_panel_auto_upload_no_storage,
				String.valueOf(R.string.quick_panel_auto_upload_no_storage));
	}


	@Override
	public void onDialogResult(int requestCode, int which, Bundle extras) {

		// The request code is the dialog's message string id, and any button finishes the
		// activity when the dialog was shown to finish it.
		if (requestCode == R.string.quick_panel_auto_upload_no_storage && finishOnExitDialog) {
			finish();
		}
	}

	/**
	 * Preference key for the last video-optimization state, used only to detect off-to-on changes
	 * for logging.
	 */
	private static final String VIDEO_OPTIMIZATION_ENABLED = "video_optimization_enabled";
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{	
		// The next-focus ids are set before the default dispatch, so focus search on this same key
		// already uses them.
		FocusMoveFromKey(event);
		return super.dispatchKeyEvent(event);
	}
		
	/**
	 * Links each switch with its row and the rows next to it for D-pad moves. For example, DOWN
	 * from the video switch goes to the password-lock row, and RIGHT from the video row goes to
	 * its switch.
	 */
	private void FocusMoveFromKey(KeyEvent event)
	{			
		View videoOnoffSww;
		View pwOnoffSww;
		
		// Nothing is focused, so there is no view whose next-focus ids could be set.
		if(getCurrentFocus() == null){
				return;
		}

		videoOnoffSww = findViewById(R.id.settings_video_quality).findViewById(R.id.settings_switch);
		pwOnoffSww = findViewById(R.id.settings_password_lock).findViewById(R.id.pw_settings_switch);
			
		mFocusId = getCurrentFocus().getId();
		if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			if(mFocusId == videoOnoffSww.getId())
			{
				View v  = getCurrentFocus();
				v.setNextFocusDownId(R.id.settings_password_lock);				
			}
			else if(mFocusId == pwOnoffSww.getId())
			{			
				getCurrentFocus().setNextFocusDownId(R.id.settings_my_account);
			}			
		}
		else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
		{
			if(mFocusId == videoOnoffSww.getId())
			{
				getCurrentFocus().setNextFocusUpId(R.id.settings_auto_upload);
			}
			else if(mFocusId == pwOnoffSww.getId())
			{			
				View v = getCurrentFocus();
				v.setNextFocusUpId(R.id.settings_video_quality);
				
			}
		}
		else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			// RIGHT compares against the row ids themselves, since focus then rests on a row
			// rather than on a switch.
			if(mFocusId == R.id.settings_video_quality)
			{
				View v = getCurrentFocus();
				v.setNextFocusRightId(videoOnoffSww.getId());
			}
			else if(mFocusId == R.id.settings_password_lock)
			{			
				View v = getCurrentFocus();
				v.setNextFocusRightId(pwOnoffSww.getId());				
			}
		}
		else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
		{
			if(mFocusId == videoOnoffSww.getId())
			{
				View v = getCurrentFocus();
				v.setNextFocusLeftId(R.id.settings_video_quality);							
			}
			else if(mFocusId == pwOnoffSww.getId())
			{			
				View v = getCurrentFocus();
				v.setNextFocusLeftId(R.id.settings_password_lock);
			}
		}	
	}	
}
