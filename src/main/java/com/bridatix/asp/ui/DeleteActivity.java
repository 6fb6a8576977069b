/*
 * Confirms and runs a delete of the items in the launching intent, then finishes with a result. On
 * the first window focus it asks for confirmation. A positive answer shows
 * DeleteProgressDialogFragment, whose DeleteTaskFragment picks a delete task by media type and
 * runs it. The task fragment stores each listener callback and calls notifyStateChanged. The
 * dialog fragment reads those fields in onAsyncTaskStateChanged to update the bar or to end the
 * activity with RESULT_OK or RESULT_CANCELED.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bridatix.asp.media.DeleteProgressListener;
import com.bridatix.asp.media.AudioDeleteTask;
import com.bridatix.asp.media.DeleteTask;
import com.bridatix.asp.media.DocumentDeleteTask;
import com.bridatix.asp.media.ImageDeleteTask;
import com.bridatix.asp.media.VideoDeleteTask;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.ui.dialog.DialogHelper;
import com.sec.pcw.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.Executor;

public class DeleteActivity extends Activity implements BasicDialogListener {
    static final Logger logger = LoggerFactory.getLogger(DeleteActivity.class);

    /**
     * Saved and restored with the instance state, so a recreated activity does not ask for
     * confirmation again.
     */
    private boolean confirmationShown = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("showedConfirmationDialog", confirmationShown);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        confirmationShown = savedInstanceState.getBoolean("showedConfirmationDialog");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only the first focus gain shows the dialog; later focus changes find the flag set.
        if (hasFocus && !confirmationShown) {
            confirmationShown = true;
            final BasicDialogBuilder builder = new BasicDialogBuilder();
            builder.setTitle(R.string.common_popup_notification);
            builder.setMessage(R.string.play_noti_del_perm);
            builder.setNegativeButton(R.string.common_popup_cancel);
            builder.setPositiveButton(R.string.option_delete);
            // The string id serves as both request code and dialog tag, and onDialogResult
            // switches on it.
            builder.showForResult(this, R.string.play_noti_del_perm, String.valueOf(R.string.play_noti_del_perm));
        }
    }

    @Override
    public final void onDialogResult(final int reqeustCode, final int resultCode, final Bundle extras) {
        switch (reqeustCode) {
            case R.string.play_noti_del_perm: {
                // Confirmation starts the determinate progress dialog; any other answer finishes
                // as cancelled.
                if (resultCode == Activity.RESULT_OK) {
                    final DeleteProgressDialogFragment dialog = new DeleteProgressDialogFragment();
                    final Bundle args = new Bundle();
                    args.putBoolean("indeterminate", false);
                    dialog.setArguments(args);
                    dialog.show(getFragmentManager(), "progressDialog");
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Starts the delete for {@link DeleteActivity} and keeps its progress and result.
     */
    public static class DeleteTaskFragment extends AsyncTaskFragment implements DeleteProgressListener {
        private String fileName;
        private int fileCount;
        private int progress;
        /**
         * After onFinished this holds the delete result, not the item total, and
         * onAsyncTaskStateChanged reads it that way.
         */
        private int total;
        private boolean done;
        private boolean cancelled;

        @Override
        protected final AsyncTask<Bundle, ?, ?> createAsyncTask() {
            final DeleteActivity activity = (DeleteActivity) getActivity();
            final Intent intent = activity.getIntent();
            // The intent must carry a ContentAdapter under CONTENT_ADAPTER, and it gets the
            // application context before any data is loaded.
            final ContentAdapter contentAdapter = (ContentAdapter) intent.getParcelableExtra("CONTENT_ADAPTER");
            final Context applicationContext = activity.getApplicationContext();
            contentAdapter.initContext(applicationContext);

            return new AsyncTask() {
                @Override
                protected final Object doInBackground(final Object[] params) {
                    logger.debug("Starting delete task");
                    contentAdapter.loadDataSynchronously();
                    // An empty adapter is reported as null name, count 1 and result 0. With a null
                    // name the dialog fragment reaches its last branch and shows the
                    // unknown-result message.
                    if (!contentAdapter.moveToFirst()) {
                        logger.warn("Failed to moveToFirst on contentAdapter {}", contentAdapter);
                        DeleteTaskFragment.this.onFileInfo(null, 1);
                        DeleteTaskFragment.this.onFinished(0);
                        return null;
                    }

                    // The first row's media_type picks one task for the whole batch: 1 image, 2
                    // audio, 3 video, 15 document. Any other value throws.
                    final int mediaType = CursorUtils.getIntOrThrow(contentAdapter, "media_type");
                    final DeleteTask deleteTask;
                    switch (mediaType) {
                        case 1:
                            deleteTask = new ImageDeleteTask();
                            break;
                        case 2:
                            deleteTask = new AudioDeleteTask();
                            break;
                        case 3:
                            deleteTask = new VideoDeleteTask();
                            break;
                        case 15:
                            deleteTask = new DocumentDeleteTask();
                            break;
                        default:
                            throw new IllegalStateException("No delete task for media type " + mediaType);
                    }
                    deleteTask.configure("_id", contentAdapter, DeleteTaskFragment.this);

                    // Run the delete task on the calling thread
                    deleteTask.executeOnExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            command.run();
                        }
                    }, new Context[]{applicationContext});

                    return null;
                }
            };

        }

        @Override
        public final void onFileInfo(String fileName, int fileCount) {
            this.fileName = fileName;
            this.fileCount = fileCount;
            notifyStateChanged();
        }

        @Override
        public final void onProgress(int progress, int total) {
            this.progress = progress;
            this.total = total;
            notifyStateChanged();
        }

        @Override
        public final void onFinished(int result) {
            this.total = result;
            this.done = true;
            notifyStateChanged();
        }

        @Override
        public final void onCancelled() {
            this.cancelled = true;
            notifyStateChanged();
        }
    }

    public static class DeleteProgressDialogFragment extends AsyncTaskWatcherDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Back presses and outside touches cannot close this dialog.
            setCancelable(false);
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.delete_inprogress));
            if (!getArguments().getBoolean("indeterminate")) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }
            progressDialog.setIndeterminate(getArguments().getBoolean("indeterminate"));
            progressDialog.setCancelable(false);
            return progressDialog;
        }

        @Override
        protected final AsyncTaskFragment createAsyncTaskFragment() {
            return new DeleteTaskFragment();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            Activity activity = getActivity();
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }

        @Override
        public final void onAsyncTaskStateChanged(final AsyncTaskFragment task) {
            final DeleteTaskFragment fragment = (DeleteTaskFragment) task;
            final int maxForDialog = 10000;

            // When done, a result of 0 with a file name shows the no-delete message with count and
            // name filled in, and the activity stays open. A result of at least fileCount with a
            // name finishes with RESULT_OK. A negative result shows file-not-exist, and anything
            // else shows the unknown-result message.
            if (fragment.done) {
                dismiss();
                if (fragment.total == 0 && fragment.fileName != null) {
                    // Show the "no delete" message with the file name.
                    final String mformat = getString(R.string.play_noti_no_del).replace("{fileCount}", Integer.toString(fragment.fileCount)).replace("{file_name}", fragment.fileName);
                    new BasicDialogBuilder().setMessage(mformat).show(getFragmentManager(), String.valueOf(R.string.play_noti_no_del));
                } else if (fragment.total >= fragment.fileCount && fragment.fileName != null) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else if (fragment.total < 0) {
                    DialogHelper.showMessage(getFragmentManager(), 0, R.string.file_not_exist, new Object[0]);
                } else {
                    DialogHelper.showMessage(getFragmentManager(), 0, R.string.unknown_delete_result, new Object[0]);
                }
            } else if (fragment.cancelled) {
                dismiss();
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            } else {
                // update the dialog status if not indeterminate
                final ProgressDialog dialog = (ProgressDialog) getDialog();

                if (dialog != null && !dialog.isIndeterminate()) {
                    int total = fragment.total;
                    int progress = fragment.progress;
                    // Scales both values so the bar has at most 10000 steps. Total 25000 and
                    // progress 5000 give ratio 0.4, so max 10000 and progress 2000.
                    if (total > maxForDialog) {
                        final float ratio = (float) maxForDialog / total;
                        progress = (int) (progress * ratio);
                        total = (int) (total * ratio);
                    }

                    dialog.setMax(total);
                    dialog.setProgress(progress);
                }
            }
        }
    }
}
