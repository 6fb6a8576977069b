/*
 * Shows the license page bundled in the app's assets inside a WebView, but only when the launching
 * intent's "from" extra equals AboutActivity's simple name; any other caller gets an empty view
 * and a debug log. A nested WebViewClient hands mailto, geo and tel links to other apps through
 * intents and loads every other link in the same view. It also shows the loading layout from each
 * page start until that page finishes. The back key walks back through the WebView history before
 * leaving, while the up arrow finishes at once.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;
import com.sec.pcw.util.Log;

public class LicenseInfoActivity extends PasswordCheckActivity {

    private static final String TAG = "mfl_LicenseInfoActivity";

    private WebView webview;
    /**
     * Asset URL of the license page; it is loaded only on the AboutActivity path in onCreate.
     */
    private static final String LOCAL_LICENSE = "file:///android_asset/license.html";;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_info);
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

        // The extra is compared to the simple class name, so a caller must pass "AboutActivity"; a
        // missing extra (null) or any other value skips loadUrl and leaves the view blank.
        if (AboutActivity.class.getSimpleName().equals(fromActivity)) {
            webview.loadUrl(LOCAL_LICENSE);
        } else {
            Log.d(TAG, "Calling activity not found");
        }
        // Focus stays off here and is restored by the Runnable below, which the Handler posts to
        // the looper of the thread running onCreate after 50 ms.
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
            // This is the up arrow enabled on the action bar in onCreate; it closes the screen
            // regardless of WebView history.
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
        // With history, back steps one page back, so a page reached through a tapped link returns
        // to the previous page instead of closing the screen.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public class LicenseWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each of the three schemes starts an external activity; only the mailto branch then
            // reloads the current page.
            if (url.startsWith("mailto:")) {
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(mail);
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

            // Returning true keeps WebView from loading the URL itself; plain links still load
            // because the else branch calls loadUrl directly.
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
