/*
 * Shows a registration-request message. After three seconds it dismisses the message, asks the
 * activity's share manager to start registration and finishes the activity. The finally block
 * makes the activity finish even when starting registration throws.
 */
package com.sec.pcw.sva.activity;

import android.app.AlertDialog;

import com.sec.pcw.R;
import com.sec.pcw.sg.util.Logger;

final class RegisterRequestRunnable implements Runnable {
    final ShareViaAgentActivity activity;

    RegisterRequestRunnable(ShareViaAgentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.msg_request_register))
                    .create();
            dialog.show();
            // wait 3 secs and then finish.
            activity.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    try {
                        dialog.dismiss();
                        activity.shareManager.startRegistration();
                    } catch (Exception e) {
                        Logger.error("ShareViaAgentActivity", "pCloud app dose not exist.");
                    } finally {
                        activity.finish();
                    }
                }
            }, 3000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
