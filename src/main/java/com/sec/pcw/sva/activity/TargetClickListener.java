/*
 * Handles a tap on a target in the target dialog. It closes the dialog, shares to the chosen
 * target's id under the activity's spName, shows a start message naming the target and finishes
 * the activity.
 */
package com.sec.pcw.sva.activity;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.sec.pcw.R;
import com.sec.pcw.sg.model.ShareTarget;

final class TargetClickListener implements DialogInterface.OnClickListener {
    final ShareViaAgentActivity activity;
    final ArrayAdapter adapter;

    TargetClickListener(ShareViaAgentActivity activity, ArrayAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            // A failure to close the dialog is ignored, so the share still goes ahead.
            activity.closeDialog(dialog);
        } catch (Exception e) {
            // ignore
        }

        activity.shareManager.share(
                ((ShareTarget) adapter.getItem(which)).id,
                activity.spName, ((ShareTarget) adapter.getItem(which)).name);
        String msg = activity.getString(R.string.sva_send_single_start, ((ShareTarget) adapter.getItem(which)).name);
        activity.showMessage(msg);
        activity.finish();
    }
}
