/*
 * Shows a non-cancelable progress dialog while a background task asks UpgradeManager whether a
 * platform update is needed, then finishes the activity. The dialog fragment creates an
 * UpdateTaskFragment to run the check. When that task reports a state change, a true result opens
 * the market update before the activity closes, a false one just closes it, and a missing result
 * keeps waiting.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.bridatix.asp.util.UpgradeManager;
import com.sec.pcw.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeActivity extends Activity {
	private static final Logger logger = LoggerFactory.getLogger(UpgradeActivity.class);
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog is shown only on first creation; after recreation the restored dialog
		// fragment is used instead of showing a second one.
		if (savedInstanceState == null) {
			UpdateProgressDialogFragment progressDialogFragment = new UpdateProgressDialogFragment();
			progressDialogFragment.show(getFragmentManager(), "progressDialog");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned result, whatever its code, ends the activity.
		finish();
	}

    public static class UpdateTaskFragment extends AsyncTaskFragment {
    	public Boolean status;
    	
		@Override
		protected AsyncTask<Bundle, ?, ?> createAsyncTask() {
			return new AsyncTask<Bundle, Integer, Void>() {
				@Override
				protected Void doInBackground(Bundle... params) {
					// The result is stored before notifyStateChanged so the watcher sees a
					// non-null status. Until the check returns, status stays null.
					status = UpgradeManager.getInstance().updatePlatformCheck();
					notifyStateChanged();
					return null;
				}
			};
		}
    }
    
    public static class UpdateProgressDialogFragment extends AsyncTaskWatcherDialogFragment {
    	@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState) {
    		// Both the fragment and its dialog refuse cancel, including outside touches, so the
    		// user cannot leave before the check ends.
    		setCancelable(false);
    		Dialog progressDialog = new Dialog(getActivity(), R.style.loadingDialogStyle);
    		progressDialog.addContentView(
    				new ProgressBar(getActivity(), null, android.R.attr.progressBarStyle),
    				new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
    		progressDialog.setCancelable(false);
    		progressDialog.setCanceledOnTouchOutside(false);
    		return progressDialog;		
    	}
    	
        @Override
        protected AsyncTaskFragment createAsyncTaskFragment() {
    		return new UpdateTaskFragment();
    	}

    	@Override
    	public void onAsyncTaskStateChanged(AsyncTaskFragment asyncTaskFragment) {
    		UpdateTaskFragment taskFragment = (UpdateTaskFragment) asyncTaskFragment;
    		Dialog progressDialog = getDialog();
	        if (progressDialog == null) {
	        	logger.error("::onAsyncTaskStateChanged::progressDialog is null");
	        } else if (taskFragment.status == null) {
	        	logger.debug("::onAsyncTaskStateChanged::status is null");
	        } else if (taskFragment.status) {
	        	logger.debug("::onAsyncTaskStateChanged::status is true");
	        	UpgradeManager.getInstance().updatePlatfromFromMarket(getActivity());
	        	dismiss();
	        	getActivity().finish();
	        } else {
	        	logger.debug("::onAsyncTaskStateChanged::status is false");
	        	dismiss();
	        	getActivity().finish();
	        }
    	}
    }
}
