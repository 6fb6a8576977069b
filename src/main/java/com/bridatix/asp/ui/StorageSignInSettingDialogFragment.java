/*
 * Shows a dialog listing the active cloud storage providers and starts sign-in for the one the
 * user taps. Providers with an OAuth sign-in get a pending web-storage device, either reused or
 * newly added, plus a local broadcast; a loading layout then waits up to 30 seconds for the
 * result. Three broadcast receivers react to the outcome: open the OAuth web view, report an
 * unknown authentication result, or dismiss on success. Other providers launch a separate sign-in
 * activity instead. The selected device, loading flag and error-dialog flag are saved with the
 * instance state so onStart and onResume can restore the same screen.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.autoupload.AutoUploadActivity;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.sync.CloudStorageSyncManager;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StorageSignInSettingDialogFragment extends DialogFragment {
	/**
	 * Either the hosting activity or a fragment stored in the arguments; told when sign-in is
	 * canceled or succeeds.
	 */
	private SignInCallback callback = null;
	/**
	 * Built once per instance from the active providers, keeping only entries with a non-empty
	 * provider key; stays null when there are none, which the adapter reports as zero rows.
	 */
	private ArrayList<SignInInfo> services = null;
	/**
	 * Clickable row layouts, added by the adapter when it inflates a new row, so that showLoading
	 * can disable every one of them.
	 */
	private ArrayList<LinearLayout> signInButtons = null;
	private View contentView = null;
	private ListView listView = null;
	private SignInAdapter adapter = null;
	/**
	 * Created lazily by showLoading and reused, so each handler.removeCallbacks call cancels the
	 * single pending timeout.
	 */
	private Runnable timeoutTask;
	/**
	 * The web-storage device being signed in; every receiver acts only on broadcasts whose device
	 * id equals its id.
	 */
	private Device selectedDevice = null;
	// with OAuth1 the browser is launched first, and the broadcast carrying the
	// OAuth1 uri then opens the web view
	private boolean cloudLaunchBroadcastReceived = false;
	/**
	 * True while waiting for a sign-in result; saved with the instance state so onResume can show
	 * the loading layout again.
	 */
	private boolean loadingStatus = false;
	// true until the loading layout has been hidden for the first time
	private boolean firstStart = true;
	/**
	 * True while the network error dialog is shown; saved so onResume can recreate that dialog
	 * after recreation.
	 */
	private boolean networkDialogShowing = false;
	private boolean fromSettings = false;
	/**
	 * The bundle last passed to onSaveInstanceState; onStart reads the flags back from it when the
	 * fragment restarts without being recreated.
	 */
	private Bundle savedState = null;
	/**
	 * Keeps onResume from registering the three receivers a second time.
	 */
	private boolean receiversRegistered = false;
	private final BroadcastReceiver oauthBrowserReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (getActivity() == null) {
				return;
			}
			int deviceId;
			// The extras must hold a device id; the id is read before the action is checked.
			deviceId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");
			if ("com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER".equals(intent.getAction())) {
				if ((selectedDevice != null) && (deviceId == selectedDevice.getId())) {
					hideLoading();
					cloudLaunchBroadcastReceived = true;
					// Both branches dismiss the dialog; only a non-null OAuth1 uri goes on to open
					// the web view, which takes the whole intent.
					if (intent.getExtras().getString("OAUTH1_URI") == null) {
						dismissAllowingStateLoss();
					} else {
						dismissAllowingStateLoss();
						OAuthWebView.startOAuthWebView(intent);
					}
				}
			}
		}
	};
	private final Handler handler = new Handler();
	/**
	 * Static so only one unknown-auth dialog shows across all instances; it is cleared when that
	 * dialog is confirmed or the fragment is destroyed.
	 */
	private static boolean unknownAuthDialogShown = false;
	private final BroadcastReceiver unknownAuthReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Skipped once the OAuth1 browser broadcast has arrived, since the flow has then moved
			// on to the web view.
			if (!cloudLaunchBroadcastReceived && !unknownAuthDialogShown) {
				final int deviceId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");
				if ((selectedDevice != null) && (deviceId == selectedDevice.getId())) {
					// The device stays pending no longer; confirming the dialog also removes it
					// from the data model so no half-configured storage is left behind.
					selectedDevice.setPendingSetup(false);
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.common_popup_notification);
					builder.setMessage(getResources().getString(R.string.cloud_auth_unknown));
					builder.setCancelable(false);
					builder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
							selectedDevice.setPendingSetup(false);
							DataModel.getInstance().removeDevice(selectedDevice);
							unknownAuthDialogShown = false;
							dialog.cancel();
							StorageSignInSettingDialogFragment.this.dismiss();
						}
					});
					// Set before show() so a second broadcast arriving meanwhile is ignored.
					unknownAuthDialogShown = true;
					builder.create().show();
				}
			}
		}
	};
	private final BroadcastReceiver authSuccessReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (selectedDevice != null) {
				final int deviceId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");
				// The device must still exist in the data model as well as match the selected id
				// before the dialog is closed.
				final IDevice device = DataModel.getInstance().getDeviceById(deviceId);
				if ((device != null) && (deviceId == selectedDevice.getId())) {
					selectedDevice.setPendingSetup(false);
					if (callback != null) {
						callback.onDeviceRemoved();
					}
					// Allows state loss because the broadcast may arrive after the host has saved
					// its state.
					StorageSignInSettingDialogFragment.this.dismissAllowingStateLoss();
				}
			}
		}
	};

	public StorageSignInSettingDialogFragment() {
		super();
	}

	/**
	 * Any byte value marks the dialog as opened from settings; the value itself is not read.
	 */
	public StorageSignInSettingDialogFragment(final byte cameFromSettings) {
		super();
		fromSettings = true;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// restore the selected device
		if (savedInstanceState != null) {
			// onSaveInstanceState stores -1 when no device was selected, so only positive ids are
			// looked up again.
			int devId = savedInstanceState.getInt("selected_device_key");
			if (devId > 0) {
				selectedDevice = (Device) DataModel.getInstance().getDeviceById(devId);
			} else {
				selectedDevice = null;
			}
			cloudLaunchBroadcastReceived = savedInstanceState.getBoolean("cloud_launch_broadcast_recd");
			fromSettings = savedInstanceState.getBoolean("from_settings_key");
		}
		// The hosting activity wins when it implements SignInCallback; otherwise the callback is
		// the fragment saved in the arguments under "calling_delegate_key".
		if (getActivity() instanceof SignInCallback) {
			if ((SignInCallback) getActivity() != null) {
				callback = (SignInCallback) getActivity();
			}
		} else {
			final Bundle args = getArguments();
			if (args != null) {
				callback = (SignInCallback) getFragmentManager().getFragment(args, "calling_delegate_key");
			}
		}
		if (services == null) {
			final List<SignInInfo> unsortedServices = ServiceLocator.get(CloudServiceManager.class).getActiveProviders();
			if ((unsortedServices != null) && (unsortedServices.size() > 0)) {
				services = new ArrayList<SignInInfo>();
				for (SignInInfo si : unsortedServices) {
					if (!StringUtils.isEmpty(si.getProviderKey())) {
						services.add(si);
					}
				}
			}
		}
		if ((services != null) && (services.size() > 0)) {
			// A display name equal to "sugarsync", ignoring case, sorts first and the rest sort by
			// display name; for example Dropbox, SugarSync and Box come out as SugarSync, Box,
			// Dropbox.
			Collections.sort(services, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					final SignInInfo item1 = (SignInInfo) o1;
					final SignInInfo item2 = (SignInInfo) o2;
					if (!item1.getDisplayName().equals(item2.getDisplayName())) {
						// A positive result puts item2 ahead of item1, so the sugarsync entry
						// moves forward.
						if ("sugarsync".equalsIgnoreCase(item2.getDisplayName())) {
							return Integer.MAX_VALUE;
						} else if ("sugarsync".equalsIgnoreCase(item1.getDisplayName())) {
							return -1;
						}
					}
					return item1.getDisplayName().compareTo(item2.getDisplayName());
				}
			});
		}
		contentView = View.inflate(getActivity(), R.layout.dialog_frag_list, null);
		adapter = new SignInAdapter();
		listView = (ListView) contentView.findViewById(R.id.list_id);
		listView.setAdapter(adapter);
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		dialogBuilder.setView(contentView);
		dialogBuilder.setTitle(R.string.add_service);
		// Only the two flags are read here; onStart and onResume act on them once the content view
		// exists.
		if (savedInstanceState != null) {
			restoreLoadingState(savedInstanceState);
		}
		final AlertDialog retval = dialogBuilder.create();
		retval.setCanceledOnTouchOutside(false);
		return retval;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept so onStart can restore the loading flags if the fragment is started again without
		// going through onCreateDialog.
		savedState = outState;
		if (selectedDevice == null) {
			outState.putInt("selected_device_key", -1);
		} else {
			outState.putInt("selected_device_key", selectedDevice.getId());
		}
		outState.putBoolean("cloud_launch_broadcast_recd", cloudLaunchBroadcastReceived);
		outState.putBoolean("from_settings_key", fromSettings);
		outState.putBoolean("loading_status", loadingStatus);
		outState.putBoolean("network_dialog_status", networkDialogShowing);
	}

	private void restoreLoadingState(final Bundle savedInstanceState) {
		loadingStatus = savedInstanceState.getBoolean("loading_status");
		networkDialogShowing = savedInstanceState.getBoolean("network_dialog_status");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Resetting firstStart makes the hideLoading call below keep loadingStatus, so onResume
		// still sees whether loading was in progress.
		if (savedState != null) {
			firstStart = true;
			restoreLoadingState(savedState);
		}
		hideLoading();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Receivers are registered on the first resume and unregistered only in onDestroy, so they
		// keep listening while paused.
		if (!receiversRegistered) {
			receiversRegistered = true;
			CloudStorageSyncManager.enableOAuthLaunch(getActivity(), oauthBrowserReceiver);
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(authSuccessReceiver,
					new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_SUCCESS"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(unknownAuthReceiver,
					new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_UNKNOWN"));
		}
		// Loading takes priority; otherwise a network error dialog that was showing is rebuilt
		// with the message matching the local device's presence.
		if (loadingStatus) {
			showLoading();
		} else if (networkDialogShowing) {
			if (!DataModel.getInstance().getLocalDevice().isPresence()) {
				showErrorDialog(getResources().getString(R.string.home_noti_check_connection));
			} else {
				showErrorDialog(getResources().getString(R.string.home_noti_check_network));
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the 30 second timeout while paused, so it cannot show a dialog on a hidden
		// fragment.
		if (timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CloudStorageSyncManager.disableOAuthLaunch(getActivity(), oauthBrowserReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(authSuccessReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(unknownAuthReceiver);
		// Clears the static flag so a later instance can show the unknown-auth dialog again.
		unknownAuthDialogShown = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private final class SignInAdapter extends BaseAdapter {
		private SignInAdapter() {
			super();
			// Each new adapter starts with an empty button list; rows are added as getView
			// inflates them.
			signInButtons = new ArrayList<LinearLayout>();
		}

		@Override
		public final boolean isEnabled(int position) {
			// No row is enabled as a list item; clicks are handled by the inner layout's own
			// listener.
			return false;
		}

		@Override
		public final int getCount() {
			// getItem indexes services directly and relies on this count to stay within range.
			return services == null ? 0 : services.size();
		}

		@Override
		public final Object getItem(final int position) {
			return services.get(position);
		}

		@Override
		public final long getItemId(final int position) {
			return 0;
		}

		@Override
		public final int getItemViewType(final int position) {
			return 0;
		}

		@Override
		public final View getView(final int position, View convertView, final ViewGroup parent) {
			final SignInInfo si = (SignInInfo) getItem(position);
			final ViewHolder viewHolder;
			boolean newView = false;
			if (convertView == null) {
				newView = true;
				convertView = View.inflate(getActivity(), R.layout.settings_storage_signup_item, null);
				viewHolder = new ViewHolder();
				viewHolder.text = (TextView) convertView.findViewById(R.id.settings_storage_list_item_text_id);
				viewHolder.message = (TextView) convertView.findViewById(R.id.settings_storage_signin_service_msg_id);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.settings_storage_list_item_img_id);
				convertView.setTag(viewHolder);
			} else {
				if (convertView.getTag() == null) {
					// A recycled view without a ViewHolder tag is returned unchanged, without
					// being bound to this position.
					return convertView;
				}
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.text.setText(si.getDisplayName());
			viewHolder.message.setEllipsize(TextUtils.TruncateAt.END);
			viewHolder.message.setVisibility(View.GONE);
			StorageTypeHelper storageHelper = new StorageTypeHelper();
			// The icon is looked up by the provider's service name, not its display name.
			storageHelper.loadStorageImage(StorageTypeHelper.ImgType.ICON_LARGE, si.getServiceName(), viewHolder.icon);
			final LinearLayout linearLayout = (LinearLayout) convertView
					.findViewById(R.id.settings_storage_signin_linear_layout_id);
			UiUtils.setupFragmentButtonBackgroundSelector(linearLayout, getResources());
			if (getActivity() != null) {
				// The SignInInfo is stored on the layout so the click handler reads the provider
				// from the clicked view, not from the adapter position.
				linearLayout.setTag(si);
				linearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (getActivity() != null) {
							// Without a network only a toast is shown; no device is created or
							// changed.
							if (!NetworkUtil.isNetworkAvailable()) {
								UiUtils.showToast(getActivity(), R.string.common_no_network);
								return;
							}
							SignInInfo si = (SignInInfo) view.getTag();
							if ((si != null) && StringUtils.isNotEmpty(si.getSignInUrl())) {
								if (si.isOAuthSignIn()) {
									final IDataModel deviceManager = DataModel.getInstance();
									// A web-storage device whose storage type matches this service
									// is reused; otherwise a new pending device is created below.
									selectedDevice = findDeviceByName(si.getServiceName());
									if (selectedDevice != null) {
										selectedDevice.setPendingSetup(true);
										deviceManager.updateDevice(selectedDevice);
										// Tells listeners the existing device is now pending
										// setup.
										Intent intent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
										intent.putExtra("DEVICE_ID_EXTRA_KEY", selectedDevice.getId());
										ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);
									} else {
										selectedDevice = new Device();
										selectedDevice.setWebStorageType(si.getServiceName());
										selectedDevice.setDeviceTransportType(SlinkDeviceTransportType.WEB_STORAGE);
										selectedDevice.setAliasName(si.getDisplayName());
										selectedDevice.setPendingSetup(true);
										// The device is added on a pool thread; the CLOUD_SIGNIN
										// broadcast is sent afterwards on the main thread so it
										// carries the id the add assigned.
										new AsyncTask() {
											@Override
											protected Object doInBackground(final Object[] params) {
												final Device newDevice = ((Device[]) params)[0];
												deviceManager.addDevice(newDevice);
												return newDevice;
											}

											@Override
											protected void onPostExecute(final Object result) {
												final Device device = (Device) result;
												Intent intent = new Intent("com.bridatix.asp.sync.CLOUD_SIGNIN");
												intent.putExtra("DEVICE_ID_EXTRA_KEY", device.getId());
												ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(intent);
											}
										}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Device[]{selectedDevice});
									}
									// Starts the 30 second timeout for both the reused and the new
									// device.
									showLoading();
								} else {
									Intent intent = new Intent(getActivity(), StorageServiceSignInActivity.class);
									intent.putExtra("target_sign_in_key", si.getServiceName());
									// Inside the auto-upload screen, or in settings when opened
									// from there, the auto-upload fragment starts the sign-in
									// activity so result code 13 comes back to that fragment;
									// otherwise the activity receives it.
									if (getActivity() instanceof AutoUploadActivity) {
										Fragment autoFrag = getActivity()
												.getFragmentManager().findFragmentById(R.id.auto_upload_fragment);
										autoFrag.startActivityForResult(intent, 13);
									} else if ((getActivity() instanceof SettingsActivity) && fromSettings) {
										Fragment autoFrag = getActivity()
												.getFragmentManager().findFragmentByTag(String.valueOf(R.id.settings_auto_upload));
										autoFrag.startActivityForResult(intent, 13);
									} else {
										getActivity().startActivityForResult(intent, 13);
									}
									// The sign-in activity carries on by itself, so this dialog is
									// no longer needed.
									dismiss();
								}
							} else {
								// A provider without a sign-in url gets a notice whose confirm
								// button closes the dialog.
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(getActivity().getResources().getString(R.string.common_list_2))
										.setCancelable(false)
										.setPositiveButton(getActivity().getResources().getString(R.string.common_popup_confirm),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dismiss();
													}
												});
								builder.create().show();
							}
						}
					}
				});
				// Only newly inflated rows are recorded; one inflated while loading starts out
				// disabled to match the rows already disabled.
				if (newView) {
					if (loadingStatus) {
						linearLayout.setEnabled(false);
					}
					signInButtons.add(position, linearLayout);
				}
			}
			return convertView;
		}
	}

	private static final class ViewHolder {
		public TextView text;
		public TextView message;
		public ImageView icon;
	}

	/**
	 * Returns the first web-storage device in the data model whose storage type equals the given
	 * service name, or null when none matches.
	 */
	private static Device findDeviceByName(final String name) {
		final IDataModel deviceManager = DataModel.getInstance();
		final ArrayList<Device> deviceItems = new ArrayList<Device>();
		final List<IDevice> devices = deviceManager.getDevicesByType(SlinkDeviceTransportType.WEB_STORAGE);
		deviceItems.clear();
		for (final IDevice deviceItem : devices) {
			deviceItems.add((Device) deviceItem);
		}
		for (final Device deviceItem : deviceItems) {
			if (deviceItem.getWebStorageType().equals(name)) {
				return deviceItem;
			}
		}
		return null;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		// if a device for the selected service already exists, sign it out after canceling
		final boolean removed = (selectedDevice != null) ? (findDeviceByName(selectedDevice.getWebStorageType()) != null) : false;
		if (callback != null) {
			callback.onSignInCanceled();
		}
		if (selectedDevice != null) {
			selectedDevice.setPendingSetup(false);
		}
		if (removed) {
			// Signing out runs on a background thread after the callback has been told of the
			// cancel.
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					new StorageSignInOutHelper().signOut(selectedDevice);
				}
			});
		}
	}

	/**
	 * Holds the fragment through a weak reference, so a pending timeout does not keep a destroyed
	 * fragment in memory.
	 */
	private static final class TimeoutTask implements Runnable {
		private final WeakReference<StorageSignInSettingDialogFragment> fragmentRef;

		public TimeoutTask(final StorageSignInSettingDialogFragment frag) {
			fragmentRef = new WeakReference<StorageSignInSettingDialogFragment>(frag);
		}

		@Override
		public final void run() {
			final StorageSignInSettingDialogFragment frag = fragmentRef.get();
			// Does nothing once the fragment is gone or detached; otherwise loading ends and an
			// error dialog picks its message from the local device's presence.
			if ((frag != null) && (frag.getActivity() != null)) {
				frag.hideLoading();
				if (!DataModel.getInstance().getLocalDevice().isPresence()) {
					frag.showErrorDialog(frag.getResources().getString(R.string.home_noti_check_connection));
				} else {
					frag.showErrorDialog(frag.getResources().getString(R.string.home_noti_check_network));
				}
			}
		}
	}

	/**
	 * Shows the loading layout, disables every recorded sign-in row and arms the timeout; the
	 * handler runs TimeoutTask after 30000 ms, which is 30 seconds.
	 */
	public final void showLoading() {
		contentView.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
		loadingStatus = true; // keep the flag for onResume
		for (int i = 0; i < signInButtons.size(); i++) {
			signInButtons.get(i).setEnabled(false); // disable the sign in function while looking for network status
		}
		if (timeoutTask == null) {
			timeoutTask = new TimeoutTask(this);
		}
		handler.postDelayed(timeoutTask, 30000L);
	}

	public final void hideLoading() {
		// The first call after a start only hides the layout and keeps loadingStatus, so onResume
		// can show loading again; every later call also clears the flag.
		if (firstStart) {
			firstStart = false;// on the first start only hide the layout and keep the loading flag
			contentView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
		} else {
			firstStart = false;
			loadingStatus = false;
			contentView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	private void showErrorDialog(final String msg) {
		// Cancels any pending timeout so a second error dialog is not shown when the timeout
		// itself called this.
		if (timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
		}
		if (selectedDevice != null) {
			// The pending device is removed from the data model because its sign-in did not
			// finish.
			DataModel.getInstance().removeDevice(selectedDevice);
		}
		// Set before showing, so onResume recreates this dialog after a restart until the user
		// confirms it.
		networkDialogShowing = true;
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.common_popup_notification);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int id) {
				networkDialogShowing = false;
				dialog.cancel();
				StorageSignInSettingDialogFragment.this.dismiss();
			}
		});
		// Posted to the UI thread because this may also run from other callers than the main
		// thread's own click handling.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				builder.create().show();
			}
		});
	}

	/**
	 * Implemented by the host activity or the delegate fragment passed in the arguments;
	 * onDeviceRemoved is called when authentication succeeds.
	 */
	interface SignInCallback {
		void onSignInCanceled();
		void onDeviceRemoved();
	}
}
