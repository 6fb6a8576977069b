/*
 * Ends the share activity when the dialog it is attached to is cancelled, for example by the back
 * key.
 */
package com.sec.pcw.sva.activity;

import android.content.DialogInterface;

final class CancelFinishListener implements DialogInterface.OnCancelListener {
    final ShareViaAgentActivity activity;
    CancelFinishListener(ShareViaAgentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
