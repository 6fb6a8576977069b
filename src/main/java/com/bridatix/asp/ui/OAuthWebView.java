/*
 * Runs an OAuth1 sign-in for one device inside a WebView and reports the callback URL back to the
 * app through local broadcasts. The static startOAuthWebView copies the caller's extras into a
 * new-task intent, and the static launching flag blocks further launches until onStop clears it.
 * setupWebView builds the WebView once, loads the sign-in URL and intercepts each navigation. A
 * URL that matches the callback filter is broadcast as CLOUD_OAUTH1_RESPONSE, marks the device's
 * storage service as signed in, and closes the activity. Pressing back with no page history signs
 * the device out in the background. deviceListReceiver then closes the activity once the device
 * has left the data model.
 */
package com.bridatix.asp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.sec.pcw.R;

import java.net.URISyntaxException;

/**
 * An Activity for handling OAuth1 logins.
 *
 */
public class OAuthWebView extends Activity {
	private static final String TAG = "mfl_" + OAuthWebView.class.getSimpleName();
	private IntentFilter callbackFilter;
	private boolean pageLoading = false;
	private boolean abortingSignin = false;
	private int deviceId;
	private WebView webView;
	private FrameLayout webViewContainer;
	private static boolean launching = false;

	/**
	 * The device id, URI, clear-cache flag and callback filter are copied one for one from the
	 * source extras. While launching is true, further calls do nothing, so repeated requests open
	 * a single screen.
	 */
	public static final void startOAuthWebView(Intent source) {
		// Guard against multiple calls with multiple intents
		if (!launching) {
			launching = true;
			ASPApplication context = ServiceLocator.get(ASPApplication.class);
			Intent intent = new Intent(context, OAuthWebView.class);
			final Bundle extras = source.getExtras();
			final int deviceId = extras.getInt("DEVICE_ID_EXTRA_KEY");
			String url = extras.getString("OAUTH1_URI");
			boolean clearCache = extras.getBoolean("OAUTH1_CLEAR_CACHE", false);
			final Parcelable callbackFilter = source.getParcelableExtra("OAUTH1_CALLBACK_FILTER");
			intent.putExtra("DEVICE_ID_EXTRA_KEY", deviceId);
			intent.putExtra("OAUTH1_URI", url);
			intent.putExtra("OAUTH1_CLEAR_CACHE", clearCache);
			intent.putExtra("OAUTH1_CALLBACK_FILTER", callbackFilter);
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait is forced everywhere except in car UI mode.
		if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_CAR) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.oauth_webveiw);
		showLoading();
		setupWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		webViewContainer = (FrameLayout) findViewById(R.id.webViewPlaceholder);
		// The WebView is created only once per activity instance. When setupWebView runs again
		// after a configuration change, the existing WebView keeps its page and history and is
		// only reattached.
		if (webView == null) {
			webView = new WebView(this);

			// Turn on JS
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setSavePassword(false);

			webView.setInitialScale(1);
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					hideLoading();
					// The flag becomes true when a page finishes and false when one starts, so
					// setupWebView reads true as "page ready, hide the overlay".
					pageLoading = true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					showLoading();
					pageLoading = false;
				}

				@Override
				public void onReceivedError(WebView view, int errCode, String desc, String failingUri) {
					super.onReceivedError(view, errCode, desc, failingUri);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try {
						// parseUri turns the URL into an Intent so that the IntentFilter can test
						// its action and scheme. With the default filter, an "aspoauth:" URL
						// matches, while ordinary https pages give a negative match result and
						// fall through.
						final Intent intent = Intent.parseUri(url, 0);
						if (callbackFilter.match(getContentResolver(), intent, true, TAG) >= 0) {
							// callback to web app
							final LocalBroadcastManager brm = ServiceLocator.get(LocalBroadcastManager.class);
							Intent response = new Intent("com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE");
							response.putExtra("DEVICE_ID_EXTRA_KEY", deviceId);
							response.putExtra("OAUTH1_RESPONSE_URI", url);
							brm.sendBroadcast(response);

							// After the broadcast, the storage sign-in info for the device's web
							// storage type is marked as signed in and saved. A device that is no
							// longer in the data model is skipped, but the activity still
							// finishes.
							IDevice device = DataModel.getInstance().getDeviceById(getDeviceId());

							if (device != null) {
								CloudServiceManager cloudServiceManager = ServiceLocator.get(CloudServiceManager.class);
								SignInInfo selectedStorageService = cloudServiceManager.getSignInInfo(device.getWebStorageType());
								
								selectedStorageService.setSignedIn(true);
								cloudServiceManager.update(selectedStorageService);
							}

							finish();

							return false;
						} else if (url.contains("allshareplay.com/storage/oAuthPcLogin.do") &&
								url.contains("&oauth_token=") && url.contains("&oauth_verifier=")) {
							final LocalBroadcastManager brm = ServiceLocator.get(LocalBroadcastManager.class);
							Intent response = new Intent("com.bridatix.asp.sync.CLOUD_OAUTH1_RESPONSE");
							response.putExtra("DEVICE_ID_EXTRA_KEY", deviceId);
							response.putExtra("OAUTH1_RESPONSE_URI", url);
							brm.sendBroadcast(response);
							return true;
						} else if (url.startsWith("market://")) {
							view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							return true;
						}

					} catch (URISyntaxException e) {
						// Not parseable as an intent; load it as a normal URL.
					}
					// Every other URL is loaded explicitly in this WebView, including URLs that
					// parseUri rejects. Returning true reports that the navigation has been
					// handled.
					view.loadUrl(url);
					return true;
				}
			});

			final Intent intent = getIntent();
			deviceId = intent.getIntExtra("DEVICE_ID_EXTRA_KEY", 0);
			final String oauthUrl = intent.getStringExtra("OAUTH1_URI");
			callbackFilter = (IntentFilter) intent.getParcelableExtra("OAUTH1_CALLBACK_FILTER");
			// If the caller gives no filter, the fallback matches ACTION_VIEW with the "aspoauth"
			// scheme.
			if (callbackFilter == null) {
				callbackFilter = new IntentFilter();
				callbackFilter.addAction(Intent.ACTION_VIEW);
				callbackFilter.addDataScheme("aspoauth");
			}

			final boolean clearCache = intent.getBooleanExtra("OAUTH1_CLEAR_CACHE", false);
			// Clearing the cache, cookies, form data and stored credentials forces a fresh login.
			// Any exception is ignored, and the sign-in URL is loaded anyway.
			if (clearCache && (webView != null)) {
				try {
					webView.clearCache(true);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
					WebViewDatabase db = WebViewDatabase.getInstance(this);
					db.clearFormData();
					db.clearHttpAuthUsernamePassword();
					db.clearUsernamePassword();
				} catch (Exception e) {
					// Failures while clearing WebView data are ignored.
				}
			}
			webView.loadUrl(oauthUrl);
		}
		// The placeholder is looked up on every call because onConfigurationChanged replaces the
		// layout before calling this method again.
		webViewContainer.addView(webView);
		if (pageLoading) {
			hideLoading();
		} else {
			showLoading();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		final LocalBroadcastManager brm = LocalBroadcastManager.getInstance(this);
		// The receiver is registered only between onStart and onStop, so device list changes made
		// while the activity is stopped are not seen.
		brm.registerReceiver(deviceListReceiver, new IntentFilter("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		final LocalBroadcastManager brm = LocalBroadcastManager.getInstance(this);
		brm.unregisterReceiver(deviceListReceiver);
		hideLoading();
		// launching is cleared here rather than in onDestroy, so startOAuthWebView can open a new
		// screen as soon as this one is no longer visible.
		launching = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The WebView must be detached from the old container before the new layout is set,
		// because a view can have only one parent. setupWebView then adds it to the new
		// placeholder.
		if (webView != null) {
			webViewContainer.removeView(webView);
		}
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.oauth_webveiw);
		setupWebView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView history is saved together with deviceId and abortingSignin.
		// onRestoreInstanceState runs after onCreate, so by then setupWebView has already created
		// the WebView.
		webView.saveState(outState);
		outState.putBoolean("aborting_signin", abortingSignin);
		outState.putInt("save_instance_device_id", deviceId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		webView.restoreState(savedInstanceState);
		abortingSignin = savedInstanceState.getBoolean("aborting_signin");
		deviceId = savedInstanceState.getInt("save_instance_device_id");
	}

	private final BroadcastReceiver deviceListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// The activity closes only while a sign-out started from back is pending and the
			// device can no longer be found. All other list changes are ignored.
			if (abortingSignin) {
				IDevice device = DataModel.getInstance().getDeviceById(deviceId);
				if (device == null) {
					abortingSignin = false;
					hideLoading();
					finish();
				}
			}
		}
	};

	public final int getDeviceId() {
		return deviceId;
	}

	private void showLoading() {
		findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		findViewById(R.id.loading_layout).setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
	    // Back first steps through the WebView's page history.
	    if (webView.canGoBack()) {
	        webView.goBack();
	    } else {
	        showLoading();
            IDevice device = DataModel.getInstance().getDeviceById(deviceId);
            // If the device is not yet signed in, the overlay stays up while the sign-out runs,
            // and deviceListReceiver closes the screen when it ends. If the device is signed in or
            // missing, back behaves normally.
            if (device != null && !device.isWebStorageSignedIn()) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        new StorageSignInOutHelper();
                        
                        // The device is looked up again on the worker thread, and abortingSignin
                        // is set only when a sign-out is actually started.
                        Device device = (Device) DataModel.getInstance().getDeviceById(deviceId);
                        if (device != null) {
                            abortingSignin = true;
                            StorageSignInOutHelper.signOut(device);
                        }
                    }
                });
            } else {
                super.onBackPressed();
            }
	    }
	}
}
