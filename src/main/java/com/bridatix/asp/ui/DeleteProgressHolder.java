/*
 * Shows a progress dialog for a MediaDeleteOperation and turns its listener callbacks into bar
 * updates, a toast and a refresh call. The constructor builds the dialog and shows it through the
 * application. onFileInfo only stores the name and count that onFinished later uses to choose its
 * message. onFinished and onCancelled both dismiss the dialog and then notify the refresh target.
 * That target is held through a WeakReference, so it can be collected, and a collected target is
 * skipped.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.media.MediaDeleteOperation;
import com.bridatix.asp.media.DeleteProgressListener;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.R;

import java.lang.ref.WeakReference;

public class DeleteProgressHolder implements DialogInterface.OnClickListener, DeleteProgressListener {
    private ProgressDialog dialog;
    // cancelled from onClick when the dialog is cancellable.
    private final MediaDeleteOperation task;
    private final WeakReference<DeleteProgressHolderRefresh> refreshRef;
    private String fileName;
    private int fileCount;
    private final boolean cancellable;

    public DeleteProgressHolder(final Context context, final MediaDeleteOperation task, final boolean indeterminate, final DeleteProgressHolderRefresh refresh) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.delete_inprogress));
        if (!indeterminate) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(false);
        // Only a determinate dialog is cancellable, and only then does it get a Cancel button
        // routed to onClick.
        cancellable = !indeterminate;
        if (cancellable) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
        }

        this.task = task;
        this.refreshRef = new WeakReference<DeleteProgressHolder.DeleteProgressHolderRefresh>(refresh);
        ASPApplication asp = ServiceLocator.get(ASPApplication.class);
        asp.showDialog(dialog);
    }

    @Override
    public final void onProgress(final int progress, final int total) {
        final int maxForDialog = 10000;
        if (dialog != null && !dialog.isIndeterminate()) {
            int adjustedTotal = total;
            int adjustedProgress = progress;
            if (adjustedTotal > maxForDialog) {
                final float ratio = (float) maxForDialog / total;
                adjustedProgress = (int) (progress * ratio);
                adjustedTotal = (int) (total * ratio);
            }

            dialog.setMax(adjustedTotal);
            dialog.setProgress(adjustedProgress);
        }
    }

    @Override
    public final void onFinished(final int result) {
        dismissDialog();
        String msg = null;

        final Context appContext = ServiceLocator.get(ASPApplication.class);

        // A result of 0 with a name toasts the no-delete text. At least fileCount with a name
        // shows nothing. A negative result toasts file-not-exist, and the rest toast the
        // unknown-result text.
        if (result == 0 && this.fileName != null) {
            // Display "no delete" toast w/ filename.
            msg = appContext.getString(R.string.play_noti_no_del).replace("{fileCount}", Integer.toString(fileCount)).replace("{file_name}", this.fileName);
        } else if (result >= fileCount && this.fileName != null) {
            msg = null;
        } else if (result < 0) {
            msg = appContext.getString(R.string.file_not_exist);
        } else {
            msg = appContext.getString(R.string.unknown_delete_result);
        }

        if (msg != null) {
            UiUtils.showToast((Activity) null, msg);
        }
        notifyRefresh();
    }

    private void notifyRefresh() {
        final DeleteProgressHolderRefresh refreshTarget = this.refreshRef.get();
        if (refreshTarget != null) {
            refreshTarget.onRefresh();
        }
    }

    private void dismissDialog() {
        if (this.dialog != null) {
            final ASPApplication asp = ServiceLocator.get(ASPApplication.class);
            asp.dismissDialog(dialog);
        }
        // With dialog null, a second dismiss and any later onProgress do nothing.
        dialog = null;
    }

    @Override
    public final void onCancelled() {
        dismissDialog();
        notifyRefresh();
    }

    public interface DeleteProgressHolderRefresh {
        public void onRefresh();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (cancellable) {
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                // cancel(false) does not interrupt a running thread, and an already finished task
                // is left alone.
                task.cancel(false);
            }
        } else {
            dismissDialog();
        }
    }

    @Override
    public final void onFileInfo(final String fileName, final int fileCount) {
        this.fileName = fileName;
        this.fileCount = fileCount;
    }
}
