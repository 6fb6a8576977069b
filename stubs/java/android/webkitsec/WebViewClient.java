// Stand-in for the vendor's secure web view client (android.webkitsec.WebViewClient); outside SDK.
// Same defaults as the stock android.webkit.WebViewClient.
package android.webkitsec;

import android.graphics.Bitmap;

public class WebViewClient {

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }
}
