/*
 * Builds a list dialog of share targets from an adapter and shows it on the given activity. The
 * item names are copied out of the adapter when the task runs. A tap passes the item index to the
 * click listener, and cancelling goes to the cancel listener.
 */
package com.sec.pcw.sva.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.sec.pcw.R;
import com.sec.pcw.sg.model.ShareTarget;

final class ShowTargetDialogRunnable implements Runnable {
    final ShareViaAgentActivity activity;
    final ArrayAdapter adapter;
    final DialogInterface.OnClickListener clickListener;
    final DialogInterface.OnCancelListener cancelListener;

    ShowTargetDialogRunnable(final ShareViaAgentActivity activity,
            final ArrayAdapter adapter,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        this.activity = activity;
        this.adapter = adapter;
        this.clickListener = clickListener;
        this.cancelListener = cancelListener;
    }

    @Override
    public final void run () {
        try {
            int size = adapter.getCount();
            String[] names = new String[size];
            for (int i = 0; i < size; i++) {
                // Each adapter item is cast to ShareTarget; any other item throws here, and the
                // catch below skips the dialog.
                names[i] = ((ShareTarget) adapter.getItem(i)).name;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.sva_app_name)
                    .setItems(names, clickListener)
                    .setOnCancelListener(cancelListener);

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
