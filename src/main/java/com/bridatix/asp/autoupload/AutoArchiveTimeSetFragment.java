/*
 * Shows a dialog where the user picks when auto-archiving starts: either from now on or for all
 * existing contents. It then passes that choice to the auto-upload settings fragment. The first
 * selection comes from the saved state if there is one, otherwise from the argument that names an
 * AutoUploadManager.StartOption. The inner adapter holds the selected row index, and
 * onSaveInstanceState writes it back under the same key. Apply maps the index to the enum,
 * dismisses the dialog and calls updateStartOption on a fragment chosen by host type. Cancel only
 * dismisses.
 */
package com.bridatix.asp.autoupload;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sec.pcw.R;

import java.util.ArrayList;

public class AutoArchiveTimeSetFragment extends DialogFragment implements
		DialogInterface.OnDismissListener {
	/**
	 * These values also serve as list positions: the adapter treats position 0 as from-now and
	 * position 1 as all-contents. The entries of R.array.auto_archive_time_set must follow that
	 * order.
	 */
	public static final int AUTO_ARCHIVE_FROM_NOW = 0;
    public static final int AUTO_ARCHIVE_ALL_CONTENTS = 1;

	/**
	 * The same key holds different types in two bundles: the enum name as a String in the fragment
	 * arguments, and the selected index as an int in the saved state.
	 */
	public static final String ARG_START_OPTION = "startOption";

	private StartOptionListAdapter startOptionListAdapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customChoiceView = View.inflate(getActivity(), R.layout.custom_alert_dialog_single_choice, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		TextView title = (TextView) customChoiceView.findViewById(R.id.title);
		ListView lv = (ListView) customChoiceView.findViewById(R.id.list);
        Button cancelButton = (Button) customChoiceView.findViewById(R.id.cancel_button);
        Button okButton = (Button) customChoiceView.findViewById(R.id.ok_button);
        View divider = customChoiceView.findViewById(R.id.single_choice_dialog_divider);

        okButton.setVisibility(View.VISIBLE);
		divider.setVisibility(View.VISIBLE);

		int dialogStartOption;
		if (savedInstanceState != null) {
			// getInt returns 0 when the key is absent, so a saved state without it falls back to
			// AUTO_ARCHIVE_FROM_NOW.
			dialogStartOption = savedInstanceState.getInt(ARG_START_OPTION);
		} else {
			// Enum.valueOf throws if the argument is null or is not exactly an enum constant name,
			// so callers must always pass StartOption.name().
			final AutoUploadManager.StartOption startOption = AutoUploadManager.StartOption.valueOf(getArguments().getString(
					ARG_START_OPTION));
			// Any option other than AUTO_ARCHIVE_ALL_CONTENTS, whatever the enum may hold,
			// preselects the from-now row.
			if (startOption.equals(AutoUploadManager.StartOption.AUTO_ARCHIVE_ALL_CONTENTS)) {
				dialogStartOption = AUTO_ARCHIVE_ALL_CONTENTS;
			} else {
				dialogStartOption = AUTO_ARCHIVE_FROM_NOW;
			}
		}

        startOptionListAdapter = new StartOptionListAdapter(getActivity(), getResources().getStringArray(R.array.auto_archive_time_set));
        // This has to happen before setAdapter so the first drawing of the list already checks the
        // right radio button.
        startOptionListAdapter.setStartOption(dialogStartOption);
        lv.setAdapter(startOptionListAdapter);

		builder.setView(customChoiceView);
		AlertDialog dialog = builder.create();
        startOptionListAdapter.setDialog(dialog);
        title.setText(R.string.auto_archive_time_popup_title);
        cancelButton.setText(R.string.common_popup_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okButton.setText(R.string.common_popup_apply);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int selectedStartOption = startOptionListAdapter.getStartOption();
                AutoUploadManager.StartOption startOption;
                // The default label shares the from-now branch, so any index other than 1 (for
                // example -1 or 2) applies AUTO_ARCHIVE_FROM_NOW.
                switch (selectedStartOption) {
                    default:
                    case AUTO_ARCHIVE_FROM_NOW:
                        startOption = AutoUploadManager.StartOption.AUTO_ARCHIVE_FROM_NOW;
                        break;
                    case AUTO_ARCHIVE_ALL_CONTENTS:
                        startOption = AutoUploadManager.StartOption.AUTO_ARCHIVE_ALL_CONTENTS;
                        break;
                }
                dialog.dismiss();

                // The host activity decides which fragment id receives the choice; any other host
                // (the tablet settings pane) gets it through the target fragment.
                if (getActivity() instanceof AutoUploadActivity) {
                    AutoUploadFragment autouploadfrag = (AutoUploadFragment) getFragmentManager()
                            .findFragmentById(R.id.auto_upload_fragment);
                    autouploadfrag.updateStartOption(startOption);
                } else if (getActivity() instanceof AutoUploadActivityHS) {
                    AutoUploadFragmentHS autouploadfraghs = (AutoUploadFragmentHS) getFragmentManager()
                            .findFragmentById(R.id.auto_upload_fragment_for_homesync);
                    autouploadfraghs.updateStartOption(startOption);
                } else if (getTargetFragment() instanceof AutoUploadFragment) {
                    // the settings pane (tablet) hosts the fragment itself
                    ((AutoUploadFragment) getTargetFragment()).updateStartOption(startOption);
                }
            }
        });
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the current index, not the argument, so a choice the user made but did not apply
		// survives rotation and is read back at the top of onCreateDialog.
		outState.putInt(ARG_START_OPTION, startOptionListAdapter.getStartOption());
	}

	/**
	 * Keeps the single-choice state itself instead of using ListView choice mode. The selected
	 * index is compared with each row position while the list is drawn.
	 */
	private class StartOptionListAdapter extends BaseAdapter {
		private Context mContext = null;
		private ArrayList<String> list;
		private int selectedStartOption = AUTO_ARCHIVE_FROM_NOW;
        private AlertDialog dialog;

		public StartOptionListAdapter(Context context, String[] list) {
			mContext = context;
			setList(list);
		}

		/**
		 * Copies the labels into a new list, so the row count is fixed at the array length.
		 */
		private void setList(String[] labels) {
			list = new ArrayList<String>();
			for (String label : labels) {
				list.add(label);
			}
		}

        public void setDialog(AlertDialog dialog) {
            this.dialog = dialog;
        }


		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public String getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			// With no labels it returns null.
			if (list != null && list.size() != 0) {
				// Recycled row views are reused. Every per-row value (checked state, tags and
				// listeners) is reset below, so nothing stale carries over from the row's previous
				// position.
				v = convertView;
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					v = vi.inflate(R.layout.custom_alert_dialog_sortlist_item, null);
				}
				String item = list.get(position);
				TextView tv = (TextView) v.findViewById(R.id.sort_text);
				RadioButton rb = (RadioButton) v.findViewById(R.id.sort_radio_btn);
				rb.setClickable(true);
				// Only the row whose position equals the selected index is checked, which makes
				// the radio buttons behave as one group.
				rb.setChecked(selectedStartOption == position ? true : false);
				// The position travels in the tag because the click handler reads it from the
				// clicked view. A tap on row 1 sets the selection to 1.
				rb.setTag(position);
				rb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedStartOption = (Integer) v.getTag();
						// Invalidating redraws every row, which unchecks the previously selected
						// radio button.
						notifyDataSetInvalidated();
					}
				});

				tv.setText(item);

				// The whole row carries the same tag and handler, so a tap anywhere on the row
				// selects it, not only a tap on the radio button.
				v.setTag(position);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedStartOption = (Integer) v.getTag();
						notifyDataSetInvalidated();
					}
				});
			}
			return v;
		}

		public void setStartOption(int startOption) {
			this.selectedStartOption = startOption;
		}

		public int getStartOption() {
            return selectedStartOption;
		}
	}
}
