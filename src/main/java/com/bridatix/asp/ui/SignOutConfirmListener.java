/*
 * Dialog button handler that carries out a confirmed sign-out. On the positive button it logs an
 * analytics event and stops with a no-network dialog if the network is down. Otherwise it marks
 * the fragment as loading capacities and starts a SignOutTask. Any other button does nothing.
 */
package com.bridatix.asp.ui;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;
import com.sec.pcw.analytics.AnalyticsLogger;

final class SignOutConfirmListener implements DialogInterface.OnClickListener {
    final SignOutClickListener clickListener;

    SignOutConfirmListener(SignOutClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                final ASPApplication app = ServiceLocator.get(ASPApplication.class);
                AnalyticsLogger.log(app.getApplicationContext(), AnalyticsLogger.AnalyticsCategory.LONG_PRESS_ON_MAINPAGE, AnalyticsLogger.AnalyticsItemCode.SIGNING_OUT_STORAGE_MAIN_PAGE_LONG_PRESS);

                // The event is logged before the network check, so it is recorded even when the
                // sign-out is refused.
                if (!NetworkUtil.isNetworkAvailable()) {
                    UiUtils.showDialog(clickListener.fragment.getActivity(), R.string.common_no_network);
                    return;
                }

                // The indicator and flag set here are cleared by SignOutTask.onPostExecute, which
                // hides the indicator only once all capacities are known.
                clickListener.fragment.showCapacityLoading(true);
                clickListener.fragment.loadingCapacities = true;
                // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks
                // instead of queuing on the default serial executor.
                new SignOutTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
                // Do nothing
                break;
        }
    }
}
