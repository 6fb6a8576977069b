/*
 * Routes intents that other apps or launchers send to this screen. Share intents go to
 * SendFileBaseActivity after sign-in and network checks. Skip-to-contents requests wait for the
 * target device's first sync or for the network traversal core, then open ContentsActivity. An
 * "action" extra drives sending a file to a peer device. onResume inspects the launch intent and
 * picks the path; when it must wait it sets waitingForCore or waitingForLogin and shows progress,
 * and ssoReceiver, registered from onStart to onStop, continues the flow when sign-in, device sync
 * or core initialization is broadcast. Each armed progress carries a 30-second timeout that ends
 * in an error dialog whose button finishes the activity.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.AuthInfoHelper;
import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.nts.LifecycleManagingNetworkTraversal;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkNetworkManager;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.R;

import java.lang.ref.WeakReference;

import pcloud.net.nat.NetworkTraversal;

public class ExternalIntentActivity extends FragmentActivity {

	private static final String LOG_TAG = "mfl_" + ExternalIntentActivity.class.getSimpleName();
	/**
	 * Created lazily by showProgress and reused; onPause and showErrorDialog remove it from the
	 * handler so a pending timeout does not fire after the wait has ended.
	 */
	private Runnable timeoutRunnable;
	/**
	 * Set when contents are requested for an absent device while the core is not ready; the
	 * NTS-initialized broadcast then tries to open the contents.
	 */
	private boolean waitingForCore = false;
	/**
	 * Set when a send must wait for sign-in or the core; the NTS-initialized broadcast then
	 * retries sendFileFromHomeSync after 3 seconds.
	 */
	private boolean waitingForLogin = false;
	/**
	 * True only between onResume and onPause; showErrorDialog shows its dialog only while this
	 * holds.
	 */
	private boolean resumed = false;

	/**
	 * Handles the four local actions registered in onStart; every branch reads getIntent(), so it
	 * acts on the request that launched this activity.
	 */
	protected BroadcastReceiver ssoReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.bridatix.asp.AccessManager.BROADCAST_SSO_TOKEN_SUCCESS".equals(action)) {

				// The returned auth info is discarded.
				ServiceLocator.get(AuthInfoHelper.class).getAuthInfo();

				// Outside launch-to-content mode the success broadcast leaves the activity open.
				if (UiUtils.isLaunchToContentMode(getIntent())) {
					finish();
				}
			} else if ("com.bridatix.asp.AccessManager.BROADCAST_SSO_TOKEN_FAIL".equals(action)) {
				hideProgress();
				showErrorDialog(getResources().getString(R.string.main_cert));
			} else if ("BROADCAST_ACTION_DEVICE_SYNC_COMPLETE".equals(action)) {
				// A missing extra yields -1, so any negative ID is ignored.
				int devID = intent.getIntExtra("BROADCAST_EXTRA_INT_DEVICE_ID", -1);

				if (devID < 0) {
					return;
				}

				final Intent savedIntent = getIntent();
				IDataModel devMgr = DataModel.getInstance();

				// Only syncs of the device named by the launch intent's peer ID go on; without
				// that extra, sync events are ignored.
				String peerId = savedIntent.getStringExtra("skipToContentsPeerID");
				if (peerId == null) {
					return;
				}

				IDevice dev = devMgr.getDeviceById(devID);
				if (dev != null) {
					if (peerId.equals(dev.getPeerId())) {
						// Waits 3 seconds after the sync, then opens contents unless
						// verifySamsungAccount reports that verification has taken over.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (verifySamsungAccount() == false) {
									jumpToContents(savedIntent);
								}
							}
						}, 3000);
					}
				}
			} else if (LifecycleManagingNetworkTraversal.BROADCAST_NTS_INITIALIZED.equals(action)) {
				final Intent savedIntent = getIntent();

				// waitingForCore is checked first, so if both flags are set only the contents path
				// runs.
				if (waitingForCore) {
					if (verifySamsungAccount() == false) {
						jumpToContents(savedIntent);
					}
				} else if (waitingForLogin) {
					// Progress is hidden at once, while the send retry runs 3 seconds later.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							sendFileFromHomeSync(savedIntent);
						}
					}, 3000);

					hideProgress();
					return;
				}

			}
		}
	};
	/**
	 * Created with the activity on the main thread, so its delayed tasks run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set once the verification screen is launched; verifySamsungAccount then returns true without
	 * launching again until onActivityResult clears it after a selected account.
	 */
	private boolean accountVerifyRequested = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sva_main);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registered in onStart and removed in onStop, so broadcasts sent while the activity is
		// stopped are missed.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bridatix.asp.AccessManager.BROADCAST_SSO_TOKEN_SUCCESS");
		filter.addAction("com.bridatix.asp.AccessManager.BROADCAST_SSO_TOKEN_FAIL");

		filter.addAction("BROADCAST_ACTION_DEVICE_SYNC_COMPLETE");

		filter.addAction(LifecycleManagingNetworkTraversal.BROADCAST_NTS_INITIALIZED);

		LocalBroadcastManager.getInstance(this).registerReceiver(ssoReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		Intent intent = getIntent();
		IDataModel devMgr = DataModel.getInstance();

		// if called from other app
		if (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {

			// check sign-in
			if (!isSignedIn()) {
				showErrorDialog(getResources().getString(R.string.unable_to_send_file_sign_in));

			} else if (!NetworkUtil.isNetworkAvailable()) {
				showErrorDialog(getResources().getString(R.string.common_no_network));

			} else {
				// Forwards the action and all extras unchanged, then closes this screen.
				Intent sendIntent = new Intent(this, SendFileBaseActivity.class);
				sendIntent.setAction(intent.getAction());
				sendIntent.putExtras(intent.getExtras());
				startActivity(sendIntent);

				finish();
			}
		}
		// check SkipToContents
		else if (intent.hasExtra("skipToContentsPeerID")) {
			String peerId = intent.getStringExtra("skipToContentsPeerID");
			// With no device record for this peer, sign-in is started; the sync-complete broadcast
			// continues once that device syncs.
			IDevice device = devMgr.getDeviceByPeerId(peerId);

			if (device == null) {
				autoLoginBySpc(peerId);

			} else {
				// First sync check (no sync key for any media type yet)
				boolean isFirstSync = false;
				// First sync means no sync key for images, videos or audio; a device holding only
				// an image key is not a first sync.
				if (device != null && device.getSyncKey(Device.SyncedMediaType.IMAGES) == null && device.getSyncKey(Device.SyncedMediaType.VIDEOS) == null && device.getSyncKey(Device.SyncedMediaType.AUDIO) == null) {
					isFirstSync = true;
				}

				if (isFirstSync) {
					// check network
					if (!NetworkUtil.isNetworkAvailable()) {
						showErrorDialog(getResources().getString(R.string.common_no_network));
						return;
					}

					// show progress
					String syncMessage = getResources().getString(R.string.loading_contents_file_list);
					// The sync-complete broadcast handled in ssoReceiver continues this path;
					// otherwise the 30-second timeout ends it.
					showProgress(syncMessage);

					// start the initial sync
					SlinkNetworkManager.getInstance(this).requestRefresh();

				} else if (!device.isPresence()) {
					// check whether NTS is initialized
					NetworkTraversal networkTraversal = NetworkTraversal.getInstance();

					// For an absent device: a core already up means a connection error is shown; a
					// core still initializing is awaited through the NTS-initialized broadcast.
					if (networkTraversal.isNTSInitialized()) {
						showErrorDialog(getResources().getString(R.string.notification_homesync_connection_error));
					} else if (networkTraversal.isInitializing()) {
						waitingForCore = true;

						String syncMessage = getResources().getString(R.string.loading_contents_file_list);
						showProgress(syncMessage);
					} else if (!networkTraversal.isNTSInitialized() && !networkTraversal.isInitializing()) {
						// Neither ready nor initializing: the core is started on a background
						// thread, and its broadcast or the failure branches below continue the
						// flow.
						waitingForCore = true;

						String syncMessage = getResources().getString(R.string.loading_contents_file_list);
						showProgress(syncMessage);

						// Start NTS core.
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									NetworkTraversal networkTraversal = NetworkTraversal.getInstance();
									networkTraversal.initialize();
								} catch (Exception e) {
									e.printStackTrace();

									// A "-98" message goes straight to opening contents; any other
									// failure hides progress and shows a network error.
									if ("-99".equals(e.getMessage())) {
										// core is initializing

									} else if ("-98".equals(e.getMessage())) {
										Intent intent = getIntent();
										if (verifySamsungAccount() == false) {
											jumpToContents(intent);
										}
									} else {
										hideProgress();
										showErrorDialog(getResources().getString(R.string.home_noti_check_network));
									}
								}
							}
						}).start();
					} else {
						showErrorDialog(getResources().getString(R.string.home_noti_check_network));
					}
				} else {
					// Device present and already synced, so there is nothing to wait for.
					finish();
				}

			}
		} else if (intent.hasExtra("action")) {
			String action = intent.getStringExtra("action");

			if (!isSignedIn()) {
				// Not signed in: sign-in starts and the send waits for the NTS-initialized
				// broadcast.
				waitingForLogin = true;

				autoLoginBySpc(null);
			} else {
				// Only send_file_from_homesync is handled; any other value leaves the activity
				// open with nothing shown.
				if ("send_file_from_homesync".equals(action)) {
					sendFileFromHomeSync(intent);
				}
			}
		} else if (UiUtils.isLaunchToContentMode(intent)) {
			// No peer ID, so only the spinner is shown; the SSO success broadcast then finishes
			// the activity.
			autoLoginBySpc(null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;

		if (null != timeoutRunnable) {
			handler.removeCallbacks(timeoutRunnable);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(ssoReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows an error once the connection attempt has timed out.
	 */
	private static final class ConnectionTimeoutTask implements Runnable {
		/**
		 * Held weakly so the pending 30-second post does not keep a finished activity reachable;
		 * if it is gone the task does nothing.
		 */
		private final WeakReference<ExternalIntentActivity> activityRef;

		public ConnectionTimeoutTask(final ExternalIntentActivity activity) {
			activityRef = new WeakReference<ExternalIntentActivity>(activity);
		}

		@Override
		public final void run() {
			final ExternalIntentActivity activity = activityRef.get();
			if (null != activity) {
				// The message depends on state at timeout: not signed in, local device absent, or
				// otherwise a network message.
				activity.hideProgress();

				if (!activity.isSignedIn()) {
					activity.showErrorDialog(activity.getResources().getString(R.string.main_cert));

				} else if (!DataModel.getInstance().getLocalDevice().isPresence()) {
					activity.showErrorDialog(activity.getResources().getString(R.string.home_noti_check_connection));

				} else {
					activity.showErrorDialog(activity.getResources().getString(R.string.home_noti_check_network));
				}

			}
		}
	}

	/**
	 * Signs in automatically and starts the content aggregator service.
	 */
	private void autoLoginBySpc(String peerId) {
		// check network
		if (!NetworkUtil.isNetworkAvailable()) {
			showErrorDialog(getResources().getString(R.string.common_no_network));
			return;
		}

		// show progress
		if (peerId != null) {
			// A peer ID means a contents request, so the file-list loading text is shown; without
			// one only the spinner appears.
			String message = getResources().getString(R.string.loading_contents_file_list);
			showProgress(message);
		} else {
			showProgress(null);
		}

		SharedPreferences prefs = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("al", Integer.MAX_VALUE);
		// commit() writes synchronously, so the value is stored before the service starts below.
		editor.commit();

		// setPackage limits the sign-in intent to this app's own package.
		Intent startService = new Intent("com.bridatix.asp.ContentAggregatorService.SIGNIN").setPackage(getPackageName());
		startService(startService);

	}

	/**
	 * Moves to the contents of the requested device.
	 * 
	 * @param intent
	 */
	private void jumpToContents(final Intent intent) {
		// Does nothing unless the intent is in launch-to-content mode.
		if (UiUtils.isLaunchToContentMode(intent) == false) {
			return;
		}
		if (intent == null) {
			return;
		}

		String peerId = intent.getStringExtra("skipToContentsPeerID");
		String mediaType = intent.getStringExtra("skipToContentsContentType");

		IDataModel devMgr = DataModel.getInstance();
		IDevice device = devMgr.getDeviceByPeerId(peerId);

		if (device == null) {
			// An unknown peer ID falls back to the local device's ID.
			device = devMgr.getLocalDevice();
		}

		// go next
		Intent startAct = new Intent(this, ContentsActivity.class);
		// CLEAR_TOP removes activities above an existing ContentsActivity in its task.
		startAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Original extras are copied first, then the resolved device ID and media type are added.
		startAct.putExtras(intent.getExtras());
		startAct.putExtra("INTENT_DEVICE_ID", device.getId());
		startAct.putExtra("jumpto_mediaType", mediaType);
		startAct.putExtra("stop_dlna_sync_mgr", true);

		startActivity(startAct);

		// remove transition effect
		overridePendingTransition(0, 0);

		// remove progress
		hideProgress();

		finish();

	}

	/**
	 * Needs all four extras or does nothing; no sign-in or unknown device shows an error, an
	 * absent device waits via waitingForLogin only while the core is uninitialized, and a present
	 * device hands off to SendFileBaseActivity.
	 */
	private void sendFileFromHomeSync(final Intent intent) {
		// extract extras
		String targetPeerId;
		Boolean isFromMyFiles;
		String subTarget;
		if (!(intent.hasExtra("targetPeerId") && intent.hasExtra("isMultiple") && intent.hasExtra("subTarget") && intent.hasExtra(Intent.EXTRA_STREAM))) {
			return;
		}
		targetPeerId = intent.getStringExtra("targetPeerId");
		isFromMyFiles = intent.getBooleanExtra("isMultiple", false);
		subTarget = intent.getStringExtra("subTarget");

		IDevice device = DataModel.getInstance().getDeviceByPeerId(targetPeerId);
		if (!isSignedIn() || device == null) {
			showErrorDialog(getResources().getString(R.string.unable_to_send_file_sign_in));
		} else if (!device.isPresence()) {
			if (!NetworkTraversal.getInstance().isNTSInitialized()) {
				waitingForLogin = true;

				showProgress(null);
			} else {
				// The core is up but the device is still absent, so a refresh message is shown
				// instead of waiting.
				showErrorDialog(getResources().getString(R.string.common_refresh));
			}
		} else {
			Intent sendIntent = new Intent(this, SendFileBaseActivity.class);
			sendIntent.setAction(intent.getAction());
			sendIntent.putExtras(intent.getExtras());
			startActivity(sendIntent);

			finish();
		}
	}

	private void showProgress(final String toastMessage) {
		// skipLoadingProgress suppresses progress and the timeout, since returning here skips
		// arming it.
		if ((getIntent() != null) && getIntent().getBooleanExtra("skipLoadingProgress", false)) {
			hideProgress();
			return;
		}

		View toastProgressLayout = findViewById(R.id.toast_progressbar_layout);
		View progressBar = findViewById(R.id.progressbar);
		View toastTopOverlay = findViewById(R.id.toast_top_overlay);

		// Missing views return before the timeout is armed.
		if ((toastProgressLayout == null) || (progressBar == null) || (toastTopOverlay == null)) {
			return;
		}

		toastTopOverlay.setClickable(false);

		// A null message or launch-to-content mode shows only the spinner; otherwise the text
		// toast shows and the overlay becomes clickable.
		if ((toastMessage == null) || UiUtils.isLaunchToContentMode(getIntent())) {
			toastProgressLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
			((TextView) findViewById(R.id.toast_message)).setText(toastMessage);

			toastProgressLayout.setVisibility(View.VISIBLE);
			toastTopOverlay.setClickable(true);
		}

		if (null == timeoutRunnable) {
			timeoutRunnable = new ConnectionTimeoutTask(this);
		}
		// Each call posts another 30-second run of the shared task; removeCallbacks removes all
		// pending posts of it.
		handler.postDelayed(timeoutRunnable, 30000L);
	}

	public final void hideProgress() {
		// Runs on the UI thread because it is also called from the core-start thread.
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				View progressBar = findViewById(R.id.progressbar);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}

				View progressLayout = findViewById(R.id.toast_progressbar_layout);
				if (progressLayout != null) {
					progressLayout.setVisibility(View.GONE);
				}

				View toastTopOverlay = findViewById(R.id.toast_top_overlay);
				if (toastTopOverlay != null) {
					toastTopOverlay.setClickable(false);
				}
			}
		});
	}

	private void showErrorDialog(String message) {

		// Cancelling the timeout first stops a second error dialog from following this one.
		if (null != timeoutRunnable) {
			handler.removeCallbacks(timeoutRunnable);
		}

		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.common_popup_notification);
		alert.setMessage(message);
		// Not cancelable, so the button, which finishes the activity, is the only way out.
		alert.setCancelable(false);

		alert.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

				finish();
			}
		});
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// While not resumed the dialog is dropped and the activity stays open.
				if (resumed) {
					alert.create().show();
				}
			}
		});
	}

	public final boolean isSignedIn() {
		return SlinkSignInUtils.getInstance(this).isSignedIn();
	}

	/**
	 * Returns true when verification was already requested, has just been launched, or failed to
	 * launch, telling callers not to open contents; returns false when the lock setting is off.
	 */
	private boolean verifySamsungAccount() {
		boolean result = false;
		if (accountVerifyRequested) {
			return true;
		}

		boolean verficationNeeded = ((IASPApplication) ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication")).isLockSettingEnabled();

		if (verficationNeeded) {
			Intent intent = new Intent();
			intent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView");
			intent.putExtra("client_id", "YOUR_CLIENT_ID");
			intent.putExtra("client_secret", "YOUR_CLIENT_SECRET");
			intent.putExtra("OSP_VER", "OSP_02");
			intent.putExtra("account_mode", "ACCOUNT_VERIFY");

			try {
				// Request code 100 is matched in onActivityResult.
				startActivityForResult(intent, 100);
			} catch (ActivityNotFoundException e) {
				showErrorDialog(getResources().getString(R.string.samsung_account_disable));
				// True stops callers from opening contents; the dialog button finishes the
				// activity.
				return true;
			}
			accountVerifyRequested = true;
			result = true;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 100) {
			if (resultCode == RESULT_OK && data != null) {
				boolean accountSelected = false;
				SharedPreferences prefs = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
				// A non-empty stored GUID opens contents; otherwise, or on cancel or null data,
				// the activity finishes.
				String currentGuid = prefs.getString("GUID", "");
				if (!currentGuid.isEmpty()) {
					jumpToContents(getIntent());
					accountSelected = true;
				}
				if (accountSelected == false) {
					finish();
				} else {
					// Clearing the flag lets a later request launch verification again.
					accountVerifyRequested = false;
				}
			} else {
				finish();
			}
		}
	}
}
