/*
 * Shows a dialog after a cloud-storage sign-up that embeds a web page chosen by the device
 * language. It has skip and download buttons that both close the dialog and finish the host
 * activity. onCreateDialog reads the storage type from the fragment arguments and inflates the
 * layout kept in rootView. It then attaches the inner WebViewClient, which shows and hides the
 * loading overlay in that same rootView as pages start and finish. Cancelling the dialog also
 * finishes the activity, so every way out of the dialog ends the host screen.
 */
package com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.cloud.CloudServiceManager;
import com.bridatix.asp.cloud.SignInInfo;
import com.sec.pcw.R;

import java.util.Locale;

public class StorageSignUpSuccessDialogFragment extends DialogFragment {
	/**
	 * Set in onCreateDialog and read by the web client's page callbacks, so those callbacks rely
	 * on the dialog having been created first.
	 */
	View rootView = null;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() returns null when no arguments bundle was set, so this line throws unless
		// the fragment was created with one.
		final String type = getArguments().getString("cloud_storage_type");
		final SignInInfo signInInfo = ServiceLocator.get(CloudServiceManager.class).getSignInInfo(type);
		rootView = View.inflate(getActivity(), R.layout.storage_signup_success_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.storage_sugarsync);
		builder.setView(rootView);
		final WebView webView = (WebView) rootView.findViewById(R.id.storage_success_webview_id);
		webView.setWebViewClient(new SignUpSuccessWebViewClient());
		
		// Lowercased with a fixed locale so the result does not depend on locale case rules. A
		// German device yields "de", and the LANG placeholder becomes "de", giving index_de.html.
		String language = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
		// English and unsupported languages use the default page without a language suffix.
		if (!language.equals("en") && (language.equals("es") || language.equals("de")
				|| language.equals("it")  || language.equals("fr") || language.equals("ko")
				|| language.equals("ja")  || language.equals("ru")	|| language.equals("zh"))) {
			webView.loadUrl("http://www.sugarsync.com/offers/samsungmobile/index_LANG.html".replace("LANG", language));
		} else {
			// Removing "_LANG" rather than "LANG" also drops the underscore, so the default page
			// is index.html.
			webView.loadUrl("http://www.sugarsync.com/offers/samsungmobile/index_LANG.html".replace("_LANG", ""));
		}
		
		builder.setNegativeButton(R.string.joinsugar_skip,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
						getActivity().finish();
					}
				});
		builder.setPositiveButton(R.string.joinsugar_download,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The download is started before the activity finishes, while
						// getActivity() still returns the host.
						new StorageServiceDownloadHelper(getActivity())
								.startDownload();
						dismiss();
						getActivity().finish();
					}
				});
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		dismiss();
		getActivity().finish();
	}


	public class SignUpSuccessWebViewClient extends WebViewClient {
		
		public SignUpSuccessWebViewClient () {};
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every followed link loads in this same WebView rather than in another app; returning
			// true tells the WebView the navigation was handled here.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The overlay is shown at every page start and hidden on finish, so it also covers
			// links followed inside the page.
			rootView.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
		}
		
	}

}
