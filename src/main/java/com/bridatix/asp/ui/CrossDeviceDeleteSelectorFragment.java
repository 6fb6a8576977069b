/*
 * Shows a dialog listing the devices that hold a piece of content and lets the user tick which of
 * them to delete it from. The content adapter passed in the arguments is loaded in
 * onActivityCreated, re-registered in onStart and deregistered in onStop. Its callbacks land in
 * the inner list adapter, which rebuilds the device list from the loaded rows, drops selections
 * whose devices no longer appear, and sizes the list view. The chosen device ids, or a cancel, go
 * back to the hosting activity through the listener interface along with the fragment's argument
 * bundle. The selection set and whether the user has touched it are kept across recreation through
 * the saved-instance bundle.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.IntVector;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.pcw.R;

import java.util.ArrayList;
import java.util.Collections;

public class CrossDeviceDeleteSelectorFragment extends DialogFragment {
	
	/**
	 * Bundle keys for the ticked device ids and for whether the default preselection of local
	 * devices still applies.
	 */
	private static final String SAVE_STATE_SELECTED_IDS 			= "SAVE_STATE_SELECTED_IDS";
	private static final String SAVE_STATE_SELECT_ALL_FIRST_TIME 	= "SAVE_STATE_SELECT_ALL_FIRST_TIME";

	/**
	 * Argument key under which the caller supplies the parcelable content adapter; onCreate reads
	 * it with no fallback, so the fragment assumes it is present.
	 */
	public final static String ARG_CONTENT_ADAPTER = "CONTENT_ADAPTER";

	private CrossDeviceDeleteSelectorAdapter mAdapter;
	private ListView mList;
	private CrossDeviceDeleteSelectorFragmentListener mListener;

	private Button mDeleteButton;
	private SingleMediaTypeContentAdapter mContentAdapter;
	/**
	 * Wall-clock time of the last onStop, handed to registerListener in onStart; stays 0 until the
	 * fragment has been stopped once.
	 */
	private long mLastDeregister = 0;
	/**
	 * Loading indicator from the dialog layout; null until onCreateDialog runs, which is why
	 * showLoading checks it.
	 */
	private View mProgress = null;

	private void showLoading(final boolean show) {
		if (mProgress != null) {
			mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Callbacks to the hosting activity; both receive the fragment's argument bundle so the caller
	 * can recover the context it passed in.
	 */
	public interface CrossDeviceDeleteSelectorFragmentListener {
		public abstract void onCrossDeviceDeleteSelection(int[] deviceIds, Bundle args);

		public abstract void onCrossDeviceDeleteCancelled(Bundle arguments);
	}

	@Override
	public void onAttach(Activity activity) {
		// Rejects hosts that don't implement the listener, so mListener can be cast once here and
		// used without further checks.
		if (!(activity instanceof CrossDeviceDeleteSelectorFragmentListener)) { throw new IllegalStateException("The owning Activity of "
			+ getClass().getSimpleName() + " must implement " + CrossDeviceDeleteSelectorFragmentListener.class.getSimpleName() + "."); }

		mListener = (CrossDeviceDeleteSelectorFragmentListener) activity;
		super.onAttach(activity);
	}

	/**
	 * The dialog body is a custom layout rather than builder buttons, so Delete and Cancel are
	 * plain views wired here; this runs after onCreate, so mAdapter and mContentAdapter already
	 * exist.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// create a view to display in an AlertDialog
		final View deviceListView = View.inflate(getActivity(), R.layout.cross_device_delete_selector, null);

		TextView title = (TextView) deviceListView.findViewById(R.id.title);
		mList = (ListView) deviceListView.findViewById(android.R.id.list);
		mList.setAdapter(mAdapter);

		mProgress = deviceListView.findViewById(R.id.loading_layout);

		mDeleteButton = (Button) deviceListView.findViewById(R.id.button_delete);
		// Delete starts enabled only when data is loaded and at least one id is selected, e.g.
		// after recreation with restored ids.
		mDeleteButton.setEnabled(mContentAdapter.isDataLoaded() && mAdapter.mSelectedDeviceIds.size() > 0);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the selection before dismissing, then reports it together with the
				// arguments.
				int selectedDeviceIds[] = mAdapter.mSelectedDeviceIds.toArray();
				dismiss();
				if (mListener != null) {
					mListener.onCrossDeviceDeleteSelection(selectedDeviceIds, getArguments());
				}
			}
		});

		Button cancelButton = (Button) deviceListView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null) {
					mListener.onCrossDeviceDeleteCancelled(getArguments());
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		title.setText(R.string.common_popup_notification);
		builder.setView(deviceListView);
		// Enter and D-pad center click the focused row so keys can toggle a checkbox; Back reports
		// a cancel but returns false, so the dialog still handles the key itself.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
						View selectedItem = mList.getSelectedView();
						if(selectedItem != null) {
							selectedItem.performClick();
						}
					} else if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (mListener != null) {
							mListener.onCrossDeviceDeleteCancelled(getArguments());
						}
					}
				}
				return false;
			}
		});
		return builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContentAdapter = getArguments().getParcelable(ARG_CONTENT_ADAPTER);

		mAdapter = new CrossDeviceDeleteSelectorAdapter();
		// Restores the user's ticks and the default-selection flag; the rows are reloaded anyway,
		// and onDataLoaded prunes ids that no longer appear.
		if (savedInstanceState != null) {
			mAdapter.mIsDefaultSelection = savedInstanceState.getBoolean(SAVE_STATE_SELECT_ALL_FIRST_TIME);
			int[] selectedDevices = savedInstanceState.getIntArray(SAVE_STATE_SELECTED_IDS);
			if (selectedDevices != null) {
				for (int i = 0; i < selectedDevices.length; i++) {
					mAdapter.mSelectedDeviceIds.insert(selectedDevices[i]);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVE_STATE_SELECT_ALL_FIRST_TIME, mAdapter.mIsDefaultSelection);
		// With nothing selected the key is left out, and onCreate's null check then leaves the set
		// empty.
		if (mAdapter.mSelectedDeviceIds.size() > 0) {
			outState.putIntArray(SAVE_STATE_SELECTED_IDS, mAdapter.mSelectedDeviceIds.toArray());
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContentAdapter.initContext(getActivity());
		// First registration passes 0 as the last-deregister time, then an explicit load is
		// started with the spinner shown.
		mContentAdapter.registerListener(mAdapter, 5000, 0);
		mContentAdapter.loadData();
		showLoading(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-registers on every start; only when registerListener returns false and data is
		// already loaded is the spinner hidden without reloading, otherwise a fresh load starts.
		if (!mContentAdapter.registerListener(mAdapter, 5000, mLastDeregister) && mContentAdapter.isDataLoaded()) {
			showLoading(false);
		} else {
			mContentAdapter.loadData();
			showLoading(true);
		}
	}

	@Override
	public void onStop() {
		// The stop time is recorded before deregistering so the next onStart can pass it to
		// registerListener.
		mLastDeregister = System.currentTimeMillis();
		mContentAdapter.deregisterListener(mAdapter);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		mContentAdapter.destroy();
		super.onDestroy();
	}

	/**
	 * Serves the device rows to the ListView and also receives the content adapter's load
	 * callbacks, so the selection state lives here.
	 */
	private class CrossDeviceDeleteSelectorAdapter extends BaseAdapter implements ContentAdapter.ContentAdapterListener {
		/**
		 * Ticked device ids, shared with the fragment's save/restore and the Delete handler.
		 */
		private final IntVector mSelectedDeviceIds = new IntVector(10, 10, true, true);
		private final ArrayList<IDevice> mDeviceList = new ArrayList<IDevice>(10);
		/**
		 * True until the user toggles any row; while true, each load preselects devices whose
		 * transport type is LOCAL.
		 */
		private boolean mIsDefaultSelection = true;

		@Override
		public int getCount() {
			return mDeviceList.size();
		}

		@Override
		public Object getItem(int i) {
			return mDeviceList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return mDeviceList.get(i).getId();
		}

		@Override
		public boolean isEmpty() {
			// Always reports non-empty, so an empty view set on the ListView is never shown, even
			// with zero devices.
			return false;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Activity activity = getActivity();
			final ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				convertView = inflater.inflate(R.layout.cross_device_delete_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final IDevice device = mDeviceList.get(position);
			// The holder carries the current row's id, and the click listeners read it at click
			// time, so a recycled row toggles the device it now shows.
			holder.mDeviceId = device.getId();
			holder.mDeviceName.setText(device.getDisplayName());
			
			// Row and checkbox get the same toggle listener, so tapping either flips the
			// selection.
			setViewOnClickListener(convertView, holder);
			setViewOnClickListener(holder.mCheckbox, holder);
			
			// Clears the previous device's icon from a recycled row before the new one is set.
			holder.mDeviceImage.setImageDrawable(null);
			if (device.getDeviceTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
				SlinkImageLoaderSingleton.getInstance(activity).loadDeviceIcon(
						device.getId(), SlinkMediaStore.Device.IconSize.SMALL, SlinkMediaStore.Device.IconTheme.LIGHT, new int[] {}, holder.mDeviceImage);
			} else {
				holder.mDeviceImage.setImageResource(DeviceHelper.getSendToIconByType(device.getDevicePhysicalType(),
						device.isPresence()));
			}
			
			// The tick comes from the id set rather than the view, so recycled rows show the right
			// state.
			holder.mCheckbox.setChecked(mSelectedDeviceIds.contains(holder.mDeviceId));
					
			// Absent devices and Blu-ray players are drawn disabled with the "not connected" label
			// shown.
			if (!device.isPresence() || device.getDevicePhysicalType() == SlinkDevicePhysicalType.BLURAY) {
				convertView.setEnabled(false);
				holder.mDeviceName.setTextColor(getResources().getColorStateList(R.drawable.device_off_text_color_selector));
				holder.mCheckbox.setEnabled(false);
				holder.mNotConnected.setVisibility(View.VISIBLE);
			} else {
				convertView.setEnabled(true);
				holder.mDeviceName.setTextColor(0xff1e1e1e);
				holder.mCheckbox.setEnabled(true);
				holder.mNotConnected.setVisibility(View.GONE);
			}

			return convertView;
		}

		private void setViewOnClickListener(View view, final ViewHolder holder) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips membership, mirrors it in the checkbox, recomputes Delete from the set
					// size, and ends default preselection for later loads.
					final boolean isSelected = mSelectedDeviceIds.contains(holder.mDeviceId);
					if (isSelected) {
						mSelectedDeviceIds.remove(holder.mDeviceId);
					} else {
						mSelectedDeviceIds.insert(holder.mDeviceId);
					}
					holder.mCheckbox.setChecked(!isSelected);
					mDeleteButton.setEnabled(mSelectedDeviceIds.size() > 0);
					mIsDefaultSelection = false;
				}
			});
		}

		@Override
		public void onDataLoaded(ContentAdapter<?> adapter) {
			// deviceIdsToRemove starts with the selected ids and each id seen in the cursor is
			// struck off, so the rest are selections with no row, e.g. selected {3,7} and rows 3
			// and 5 leave {7}.
			mDeviceList.clear();
			IntVector deviceIdsToRemove = new IntVector(mSelectedDeviceIds);

			final IDataModel dataModel = DataModel.getInstance();
			if (adapter.moveToFirst()) {
				do {
					final int deviceId = CursorUtils.getInt(adapter, "device_id");
					deviceIdsToRemove.remove(deviceId);
					IDevice device = dataModel.getDeviceById(deviceId);

					// Rows whose device id is unknown to the data model are neither selected nor
					// listed, and Blu-ray devices are kept out of the list.
					if (mIsDefaultSelection && device != null && (device.getDeviceTransportType() == SlinkDeviceTransportType.LOCAL)) {
						mSelectedDeviceIds.insert(deviceId);
					}
					if (device != null
							&& (device.getDevicePhysicalType() != SlinkDevicePhysicalType.BLURAY)) {
						mDeviceList.add(device);
					}
				} while (adapter.moveToNext());
			}
			
			// If no listed device is present, including when the list is empty, the dialog closes
			// and reports a cancel with "isAllDisconnected" set in the arguments.
			boolean allDevicesDisconnected = true;
			for (IDevice d : mDeviceList) {
				if (d.isPresence()) {
					allDevicesDisconnected = false;
					break;
				}
			}
			
			if (allDevicesDisconnected) {
				dismiss();
				if (mListener != null) {
					Bundle arg = getArguments();
					arg.putBoolean("isAllDisconnected", true);
					mListener.onCrossDeviceDeleteCancelled(arg);
				}
			} else {
				// Stale selections are pruned and the list sorted only on this path.
				mSelectedDeviceIds.remove(deviceIdsToRemove);
				Collections.sort(mDeviceList, DeviceSorter.ALL_DEVICE_COMPARATOR);
				
				mDeleteButton.setEnabled(mSelectedDeviceIds.size() > 0);
				
				// The list height grows with the row count up to a cap, e.g. 5 rows of 60px give
				// 300px unless the list-height dimension is smaller; the cast requires a
				// RelativeLayout parent.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mList.getLayoutParams();
				params.height = Math.min(getResources().getDimensionPixelOffset(R.dimen.cross_device_delete_cell_height) * mDeviceList.size(),
						getResources().getDimensionPixelOffset(R.dimen.cross_device_delete_list_height));
				mList.setLayoutParams(params);
				
				showLoading(false);
				notifyDataSetChanged();
			}
		}

		@Override
		public void onDataSetChanged(ContentAdapter<?> adapter) {
			// A change notice triggers a full reload with the spinner shown; the result arrives
			// again through onDataLoaded.
			showLoading(true);
			adapter.loadData();
		}

		@Override
		public void onDataSetInvalidated(ContentAdapter<?> adapter) {
			// Invalidation is passed on to the ListView without reloading.
			notifyDataSetInvalidated();
		}

		@Override
		public void onLoadFailed(ContentAdapter<?> adapter) {
			// On failure only the spinner is hidden; the list keeps its previous rows.
			showLoading(false);
		}
	}

	/**
	 * Row view lookups cached on the row's tag; mDeviceId is rebound in each getView and read by
	 * the click listeners.
	 */
	private static class ViewHolder {
		public final CheckBox mCheckbox;
		public final ImageView mDeviceImage;
		public final TextView mDeviceName;
		public final TextView mNotConnected;
		public int mDeviceId;

		public ViewHolder(View v) {
			mCheckbox = (CheckBox) v.findViewById(R.id.checkbox);
			mDeviceImage = (ImageView) v.findViewById(R.id.device_image);
			mDeviceName = (TextView) v.findViewById(R.id.device_name);
			mNotConnected = (TextView) v.findViewById(R.id.not_connected);
		}
	}
}
