/*
 * Shows the bundled license page in a WebView from the android.webkitsec package, and only when
 * the launching intent's "from" extra equals AboutActivity's simple name. It extends Activity
 * directly and inflates the license_info_kk layout. Its nested client sends mailto, geo and tel
 * links to other apps through intents, catching ActivityNotFoundException when no app can take
 * one, and loads all other links in place. A loading layout is shown from each page start until
 * that page finishes. Back walks the WebView history before closing, and the up arrow finishes at
 * once.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkitsec.WebSettings;
import android.webkitsec.WebView;
import android.webkitsec.WebViewClient;

import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

public class LicenseInfoKKActivity extends Activity {

    private static final String TAG = "mfl_LicenseInfoKKActivity";

    private WebView webview;
    /**
     * Asset URL of the license page, loaded only on the AboutActivity path in onCreate.
     */
    private static final String LOCAL_LICENSE = "file:///android_asset/license.html";;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_info_kk);
        setTitle(R.string.setting_right2);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        UiUtils.setMarginLeftUpIcon(this);
        actionBar.setDisplayShowHomeEnabled(false);

        webview = (WebView) findViewById(R.id.licenseInfoWebView);

        LicenseWebViewClient clientView = new LicenseWebViewClient();
        webview.setWebViewClient(clientView);

        WebSettings webSettings = webview.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true); // allow webView to fit content to view's width
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        String fromActivity = getIntent().getStringExtra("from");

        // A missing or different "from" extra fails this equals check and leaves the view empty
        // with only a debug log.
        if (AboutActivity.class.getSimpleName().equals(fromActivity)) {
            webview.loadUrl(LOCAL_LICENSE);
        } else {
            Log.d(TAG, "Calling activity not found");
        }
        // Focus is off until the posted Runnable turns it back on 50 ms later, on the looper of
        // the thread running onCreate.
        webview.setFocusable(false);


        // Make the web view focusable again after a short delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webview.setFocusable(true);
            }
        }, 50);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }



    private void showLoading() {
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow finishes the activity directly, without unwinding WebView history as
            // the back key does.
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back first pops WebView history, so pages reached through links are unwound one at a
        // time before the activity closes.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public class LicenseWebViewClient extends WebViewClient {

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The try covers the three startActivity calls; if no app handles, say, a tel link,
            // the catch logs it and the method still returns true, so the tap has no visible
            // effect.
            try {
                if (url.startsWith("mailto:")) {
                    Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(mail);
                    // Only the mailto branch reloads the current page after starting the mail app.
                    view.reload();
                } else if (url.startsWith("geo:")) {
                    Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(searchAddress);
                } else if (url.startsWith("tel:")) {
                    Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(tel);
                } else {
                    view.loadUrl(url);
                }
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "No activity found for url");
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            showLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideLoading();
        }

    }

}
