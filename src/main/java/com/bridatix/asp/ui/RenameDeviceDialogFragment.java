/*
 * Dialog for renaming a device chosen by id in its arguments. onCreateDialog builds a custom alert
 * view, loads the device from DataModel, fills the field with the display name or saved text, and
 * limits input to 40 characters with a toast. The text watcher callbacks and onResume enable Save
 * only when the trimmed entry differs from the current display name, and an empty entry counts as
 * the current name. onStart attaches the Save handler, which validates the name, makes it unique
 * in doDeviceRename, logs analytics by invocation source and dismisses. onPause and
 * onSaveInstanceState carry selection and keyboard state across recreation.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.CSoftkeyEditText.OnEditKeyClickListener;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsCategory;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsItemCode;
import com.sec.pcw.util.Log;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.Collection;

public class RenameDeviceDialogFragment extends DialogFragment implements TextWatcher {
	private Button cancelButton;
	private Button okButton;
	private TextView message;
	private TextView title;
	private InputMethodManager mInputMethodManager;
	public static final String ARG_DEVICE_ID = "device_id";
	public static final String ARG_INVOKE_METHOD = "invoke_method";
	public static final int INVOKE_FROM_SETTINGS_MY_DEVICE = 1;
	public static final int INVOKE_FROM_LONG_PRESS_ON_DEVICE_NAME = 2;
	public static final String SAVE_STATE_TEXT = "rename_device_entered_text";
	/**
	 * Set from ARG_INVOKE_METHOD and used by logAnalyticsData to pick the analytics item; any
	 * other value logs nothing.
	 */
	private int mInvokeMethod = INVOKE_FROM_SETTINGS_MY_DEVICE;
	private static final String TAG = "mfl_RenameDeviceDialogFragment";
	private Toast mToast;
	private IDevice mDevice;
	private CSoftkeyEditText mEditText;
	/**
	 * True while the field is switched to the no-suggestions type at the length limit, so the
	 * plain type is restored only once when the text drops below it.
	 */
	private boolean isRenameViewInputTypeNoSugg = false;
	private static String HAS_SELECTED_TEXT = "has_selected_text";
	private static String IS_INPUT_METHOD_SHOWN = "is_input_method_shown";
	private static String SELECTED_TEXT_FIRST = "selected_text_first";
	private static String SELECTED_TEXT_LAST = "selected_text_last";
	/**
	 * True when the whole text was selected at pause; onResume then selects all instead of
	 * restoring a range.
	 */
	private boolean hasSelectedText = true;
	/**
	 * Whether the keyboard should be up: set on touch and on first open, cleared by Done or the
	 * hardware back key. It decides whether onPause hides the keyboard and whether regaining focus
	 * reopens it.
	 */
	private boolean isInputMethodShown = false;
	private AlertDialog mAlertDialog = null;
	/**
	 * -1 means no selection has been recorded yet, so onResume restores nothing until onPause or
	 * saved state fills these in.
	 */
	private int selectedTextFirstPosition = -1;
	private int selectedTextLastPosition = -1;
	private View customView;
	private static final int NAME_MAX_LENGTH = 40;

	private final OnEditorActionListener editorActionListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returning false keeps the default Done handling; the listener only records that the
			// keyboard is going away.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				isInputMethodShown = false;
			}
			return false;
		}

	};

	private final OnEditKeyClickListener editKeyClickListener = new OnEditKeyClickListener() {
		@Override
		public void onWindowFocusChanged(View view, boolean hasFocus) {
			// When the window regains focus while the keyboard was expected, it is reopened 100 ms
			// later.
			if (hasFocus && isInputMethodShown) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mInputMethodManager != null) {
							mInputMethodManager.showSoftInput(mEditText, 0);
						}
					}
				}, 100L);
			}
		}

		@Override
		public void onHardwareBackKeyClick(View view) {
			isInputMethodShown = false;
		}

		@Override
		public void onEditTextTouch(View view) {
			isInputMethodShown = true;
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Log.e(TAG, "onCreateDialog: : ");
		customView = View.inflate(getActivity(), R.layout.custom_alert_dialog_basic, null);

		title = (TextView) customView.findViewById(R.id.title);
		message = (TextView) customView.findViewById(R.id.message);
		message.setVisibility(View.GONE);

		cancelButton = (Button) customView.findViewById(R.id.cancel_button);
		okButton = (Button) customView.findViewById(R.id.ok_button);

		mEditText = (CSoftkeyEditText) customView.findViewById(R.id.edit);
		mEditText.setVisibility(View.VISIBLE);
		title.setText(R.string.device_name_setting);

		final Bundle args = getArguments();
		// getArguments() must be set for this dialog, since it is dereferenced directly, and the
		// id must resolve to a device because mDevice is used without a null check.
		final int deviceId = args.getInt(ARG_DEVICE_ID);

		mDevice = DataModel.getInstance().getDeviceById(deviceId);

		mInvokeMethod = args.getInt(ARG_INVOKE_METHOD);

		mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		mEditText.setFocusable(true);
		mEditText.setOnEditorActionListener(editorActionListener);
		mEditText.setOnEditKeyClickListener(editKeyClickListener);
		mEditText.setFocusableInTouchMode(true);

		if (UiUtils.isJellyBeanOrLater()) {
			mEditText.setShowSoftInputOnFocus(true);
		}

		final InputFilter[] filter = new InputFilter[] { new InputFilter.LengthFilter(NAME_MAX_LENGTH) {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// LengthFilter returns non-null only when it trims or rejects input. For example,
				// pasting 45 characters into an empty field keeps the first 40 and shows the
				// toast. The toast is built once and reused, so repeated hits don't stack.
				CharSequence res = super.filter(source, start, end, dest, dstart, dend);
				if (res != null) {
					if (mToast == null) {
						mToast = Toast.makeText(getActivity(), String.format(getResources().getString(R.string.max_char_reached), NAME_MAX_LENGTH),
								Toast.LENGTH_SHORT);
					}
					mToast.show();
				}
				return res;
			}
		} };
		mEditText.setFilters(filter);
		mEditText.addTextChangedListener(this);

		mEditText.setSingleLine(true);
		mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		String text = mDevice.getDisplayName();
		// Text from saved state takes precedence over the device's display name; the display name
		// remains the default if the key is missing.
		if (savedInstanceState != null) {
			text = savedInstanceState.getString(RenameDeviceDialogFragment.SAVE_STATE_TEXT, text);
			hasSelectedText = savedInstanceState.getBoolean(HAS_SELECTED_TEXT);
			isInputMethodShown = savedInstanceState.getBoolean(IS_INPUT_METHOD_SHOWN);
			selectedTextFirstPosition = savedInstanceState.getInt(SELECTED_TEXT_FIRST);
			selectedTextLastPosition = savedInstanceState.getInt(SELECTED_TEXT_LAST);
		}

		mEditText.setText(text);
		mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		builder.setView(customView);
		cancelButton.setText(R.string.common_popup_cancel);
		okButton.setText(R.string.common_popup_save);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mEditText.clearFocus();
				// dismissAllowingStateLoss avoids an IllegalStateException if state was already
				// saved; the alert itself is then dismissed directly as well.
				dismissAllowingStateLoss();
				mAlertDialog.dismiss();
			}
		});
		// Save has no handler here; onStart attaches it.
		okButton.setOnClickListener(null);

		// Only a fresh open selects all, marks the keyboard as expected and shows it after 100 ms.
		// On recreation, the restored flags and onResume handle selection instead.
		if (savedInstanceState == null) {
			mEditText.setSelectAllOnFocus(hasSelectedText);
			isInputMethodShown = true;
			mEditText.requestFocus();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					im.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);

				}
			}, 100L);
		}
		mAlertDialog = builder.create();
		return mAlertDialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (StringUtils.isEmpty(mEditText.getText())) {
			mEditText.setHint(mDevice.getDeviceModelName());
		}

		// The setText in onCreateDialog fires afterTextChanged before mAlertDialog is assigned, so
		// the Save button state is first computed here.
		if (mAlertDialog != null && okButton != null) {
			CharSequence text = mEditText.getText();
			if (StringUtils.isEmpty(text)) {
				mEditText.setHint(mDevice.getDeviceModelName());
			}

			String newName = null;
			if (!StringUtils.isEmpty(text)) {
				newName = text.toString().trim();
			}

			// Whitespace-only input such as "   " trims to empty and falls back to the display
			// name, so Save stays disabled.
			if (newName == null || newName.isEmpty()) {
				newName = mDevice.getDisplayName();
			}

			boolean sameName = StringUtils.equals(newName, mDevice.getDisplayName());
			okButton.setEnabled(!sameName);
		}

		// Restores either a full selection or the exact range recorded at pause or in saved state.
		if (selectedTextFirstPosition != -1) {
			if (hasSelectedText) {
				mEditText.selectAll();
			} else {
				mEditText.setSelection(selectedTextFirstPosition, selectedTextLastPosition);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isInputMethodShown) {
			mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
		// Records the selection so onResume can restore it. A selection from 0 to the text length
		// counts as a full selection.
		selectedTextFirstPosition = mEditText.getSelectionStart();
		selectedTextLastPosition = mEditText.getSelectionEnd();
		if (mEditText != null && selectedTextFirstPosition == 0 && selectedTextLastPosition == mEditText.getText().length()) {
			hasSelectedText = true;
		} else {
			hasSelectedText = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Selection bounds are read live here rather than taken from the values stored in onPause.
		outState.putString(SAVE_STATE_TEXT, mEditText.getText().toString());
		outState.putBoolean(HAS_SELECTED_TEXT, hasSelectedText);
		outState.putBoolean(IS_INPUT_METHOD_SHOWN, isInputMethodShown);
		outState.putInt(SELECTED_TEXT_FIRST, mEditText.getSelectionStart());
		outState.putInt(SELECTED_TEXT_LAST, mEditText.getSelectionEnd());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// At 40 characters the field switches to a visible-password, no-suggestions type. Dropping
		// below 40 restores plain TYPE_CLASS_TEXT, without the cap-words flag set at creation.
		if (mEditText.length() >= NAME_MAX_LENGTH) {
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			isRenameViewInputTypeNoSugg = true;
		} else if (isRenameViewInputTypeNoSugg) {
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			isRenameViewInputTypeNoSugg = false;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Applies the same Save-enable rule as onResume, but only after the dialog exists.
		CharSequence text = mEditText.getText();
		if (StringUtils.isEmpty(text)) {
			mEditText.setHint(mDevice.getDeviceModelName());
		}

		String newName = null;
		if (!StringUtils.isEmpty(text)) {
			newName = text.toString().trim();
		}

		if (newName == null || newName.isEmpty()) {
			newName = mDevice.getDisplayName();
		}

		boolean sameName = StringUtils.equals(newName, mDevice.getDisplayName());
		if (mAlertDialog != null && okButton != null) {
			okButton.setEnabled(!sameName);
		}
	}

	private IDevice getDevice() {
		return mDevice;
	}

	/**
	 * Appends a counter until the name clashes with no other registered device. Example: entering
	 * "TV" when another device is named "TV" gives count 1, so the name becomes "TV (2)". If "TV
	 * (2)" is also taken, count 2 strips " (2)" and the result is "TV (3)". A name equal to the
	 * samsung_tv string clashes as long as another registered device exists. Unregistered devices
	 * are ignored.
	 */
	private void doDeviceRename(String newName) {

		IDataModel dataModel = DataModel.getInstance();

		int count = 0;
		boolean duplicated = false;
		IDevice deviceToChange = getDevice();
		String displayName = newName;
		String countName = "";
		do {
			final Collection<IDevice> devices = dataModel.getDevices();
			for (IDevice otherDevice : devices) {
				if (otherDevice.getDeviceTransportType() == SlinkDeviceTransportType.UNREGISTERED) {
					duplicated = false;
					continue;
				}
				if (ObjectUtils.notEqual(deviceToChange, otherDevice)
						&& (StringUtils.equals(displayName, otherDevice.getDisplayName()) || StringUtils.equals(displayName, getString(R.string.samsung_tv)))) {
					count++;
					// Strips an existing trailing " (n)" so counters replace each other instead of
					// piling up.
					if (displayName.matches(".*(\\s+\\([0-9]+\\))$")) {
						displayName = displayName.substring(0, displayName.lastIndexOf(" ("));
					}
					countName = " (" + (count + 1) + ")";
					displayName = displayName + countName;
					duplicated = true;
					break;
				} else {
					duplicated = false;
				}
			}
		} while (duplicated);

		// If the suffix pushes the name past 40, the suffix is removed. Example: a 39-character
		// name plus " (2)" is 43 characters, so 43 - 4 leaves the 39-character name.
		if (displayName.length() > NAME_MAX_LENGTH && StringUtils.isNotEmpty(countName)) {
			displayName = displayName.substring(0, displayName.length() - countName.length());
		}
		// Blu-ray device names use underscores instead of spaces
		if (deviceToChange.getDevicePhysicalType() == SlinkDevicePhysicalType.BLURAY) {
			displayName = displayName.replace(" ", "_");
		}
		// The final name, possibly suffixed or with underscores, is handed to
		// SettingsActivity.changeDeviceName.
		SettingsActivity.changeDeviceName(getActivity(), displayName, deviceToChange);
	}

	void logAnalyticsData() {
		switch (mInvokeMethod) {
		case INVOKE_FROM_SETTINGS_MY_DEVICE:
			AnalyticsLogger.log(getActivity(), AnalyticsCategory.CHANGE_SETTINGS, AnalyticsItemCode.CHANGING_DEVICE_NAME_FROM_SETTINGS);
			break;
		case INVOKE_FROM_LONG_PRESS_ON_DEVICE_NAME:
			AnalyticsLogger.log(getActivity(), AnalyticsCategory.DRAWER, AnalyticsItemCode.CHANGE_DEVICE_NAME_BY_DROP_DOWN_MENU);
			break;
		default:
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Attaches the real Save handler here, after onCreateDialog has built the buttons and
		// assigned mAlertDialog.
		if (okButton != null) {
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String oldName = getDevice().getDisplayName();
					if (!StringUtils.isEmpty(oldName)) {
						oldName = oldName.trim();
					}
					String newName = mEditText.getText().toString();
					if (!StringUtils.isEmpty(newName)) {
						newName = newName.trim();
					}
					// An invalid name shows an error dialog and leaves this dialog open for
					// editing.
					if (!SettingsActivity.isValidDeviceName(newName)) {
						ErrorDialogBuilder.showSimpleErrorDialog(getFragmentManager(), R.string.emoticon_error, (Object[]) null);
					} else {
						// When the trimmed names match, the rename is skipped, but analytics are
						// still logged and the dialog closes.
						if (!StringUtils.equals(oldName, newName)) {
							doDeviceRename(newName);
						}

						logAnalyticsData();

						mEditText.clearFocus();
						mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
						mAlertDialog.dismiss();
					}
				}
			});
		}
	}
}
