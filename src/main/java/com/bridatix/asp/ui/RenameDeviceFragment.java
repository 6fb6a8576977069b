/*
 * Inline rename form for the local device. onActivityCreated fills the field with the current
 * display name, limits it to 40 characters, and shows the Save/Cancel row only while the field has
 * focus. It opens with the keyboard forced up. Save passes the trimmed entry to
 * SettingsActivity.changeDeviceName only when it differs from the trimmed current name, and Cancel
 * restores the current name. Both buttons clear focus, which hides the keyboard and the button row
 * through the focus listener.
 */
package com.bridatix.asp.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.sec.pcw.R;

import org.apache.commons.lang3.StringUtils;

public class RenameDeviceFragment extends Fragment {
	/**
	 * True while the field uses the no-suggestions type at the limit, so the plain type is
	 * restored only once when the length drops.
	 */
	private boolean isInputTypeNoSugg = false;
	private static final int NAME_MAX_LENGTH = 40;

	public RenameDeviceFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.rename_device, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View main = getView();
		// Always edits the local device, whatever the arguments.
		final IDevice device = DataModel.getInstance().getLocalDevice();
		final InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		final EditText name = (EditText) main.findViewById(R.id.rename_edit);
		final View renameButtons = main.findViewById(R.id.rename_button_layout);

		// Selecting all on focus lets typing replace the whole name.
		name.setSelectAllOnFocus(true);
		name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		final InputFilter[] filter = new InputFilter[] { new InputFilter.LengthFilter(NAME_MAX_LENGTH) };
		name.setFilters(filter);

		name.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// At 40 characters, suggestions are turned off with a visible-password type. Going
				// below 40 restores plain TYPE_CLASS_TEXT, without the cap-words flag.
				if (s.length() >= NAME_MAX_LENGTH) {
					name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					isInputTypeNoSugg = true;
				} else if (isInputTypeNoSugg) {
					name.setInputType(InputType.TYPE_CLASS_TEXT);
					isInputTypeNoSugg = false;
				}
				// An emptied field shows the device model name as a hint.
				if (StringUtils.isEmpty(name.getText())) {
					name.setHint(device.getDeviceModelName());
				}
			}

		});
		name.setSingleLine(true);
		name.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// This setText runs the watcher before the focus listener exists, so no buttons appear
		// yet.
		name.setText(device.getDisplayName());

		name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus, including from either button's clearFocus, hides the keyboard and
				// the button row.
				if (hasFocus) {
					renameButtons.setVisibility(View.VISIBLE);
				} else {
					im.hideSoftInputFromWindow(name.getWindowToken(), 0);
					renameButtons.setVisibility(View.GONE);
				}
			}
		});

		final Button cancel = (Button) main.findViewById(R.id.rename_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Cancel restores the stored name, discarding edits.
				name.setText(device.getDisplayName());
				name.clearFocus();
			}
		});

		final Button save = (Button) main.findViewById(R.id.rename_save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String oldName = device.getDisplayName();
				if (!StringUtils.isEmpty(oldName)) {
					oldName = oldName.trim();
				}
				String newName = name.getText().toString();
				if (!StringUtils.isEmpty(newName)) {
					newName = newName.trim();
				}
				// Names are trimmed before comparing, so "Phone " against "Phone" saves nothing.
				if (StringUtils.equals(oldName, newName)) {
					name.clearFocus();
				} else {
					SettingsActivity.changeDeviceName(getActivity(), newName, device);
					name.clearFocus();
				}
			}
		});

		// Opens with the field focused and the keyboard forced up. onPause and onStop both
		// hide it.
		name.requestFocus();
		im.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		final InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void onStop() {
		super.onStop();
		final InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
}
