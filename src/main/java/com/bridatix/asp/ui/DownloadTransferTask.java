/*
 * Runs the download for DownloadTaskFragment. The background thread creates the handler thread if
 * needed, registers a transfer listener and a media content observer, and starts or resumes a
 * transfer with scanning. It then opens initLatch and waits on finishLatch until cleanUp.
 * Transfer, scanner and observer callbacks run on the handler thread and wait for initLatch first.
 * They send state changes as Runnables through publishProgress, so those writes happen on the UI
 * thread before the dialog is notified. checkScanResult finishes the run once all files have
 * scanned and the local query finds them.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.filetransfer.TransferListener;
import com.bridatix.asp.filetransfer.TransferStatus;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.util.HandlerFactory;

import java.io.File;
import java.util.concurrent.CountDownLatch;

final class DownloadTransferTask extends AsyncTask<Bundle, Runnable, Void> {

    final ChangeDisplayActivity.DownloadTaskFragment fragment;
    final Context context;
    final ContentAdapter<?> adapter;
    /**
     * Opened in the finally block whether setup succeeds or fails, so early callbacks never see an
     * unset transfer or transferId.
     */
    final CountDownLatch initLatch = new CountDownLatch(1);
    /**
     * Keeps doInBackground running until cleanUp counts it down; the callbacks stay live only for
     * that time.
     */
    private final CountDownLatch finishLatch = new CountDownLatch(1);
    private ContentObserver observer;
    private TransferListener transferListener;

    DownloadTransferTask(final ChangeDisplayActivity.DownloadTaskFragment fragment, final Context context,
            final ContentAdapter<?> adapter) {
        super();
        this.fragment = fragment;
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    protected final Void doInBackground(final Bundle... params) {
        return transfer();
    }

    @Override
    protected final void onCancelled(final Void result) {
        // Removes the session by its saved id after releasing the listeners.
        cleanUp();
        fragment.transferManager.removeTransfer(fragment.transferId);
    }

    @Override
    protected final void onProgressUpdate(final Runnable... params) {
        // Each call publishes a single Runnable; running it before notifying lets the watcher read
        // the new state.
        params[0].run();
        fragment.notifyStateChanged();
    }

    private Void transfer() {
        // Created once per fragment, so retries reuse the same handler thread.
        if (fragment.handler == null) {
            try {
                fragment.handler = new HandlerFactory().start();
            } catch (InterruptedException e) {
                ChangeDisplayActivity.logger.warn("Interrupted while trying to create a handler", e);
                publishProgress(new Runnable() {
                    @Override
                    public void run() {
                        fragment.state = ChangeDisplayActivity.DownloadTaskFragment.State.ERROR_FATAL;
                    }
                });
                return null;
            }
        }

        // Failed statuses become ERROR_RETRYABLE or ERROR_FATAL, and in-progress ones become
        // DOWNLOADING with their progress. Any other status moves to SCANNING only from INITIAL or
        // DOWNLOADING, so an error or COMPLETE is not overwritten.
        transferListener = new TransferListener() {
            @Override
            public final void onTransferStateChanged(final TransferStatus transferStatus) {
                fragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            initLatch.await();
                        } catch( InterruptedException e ) {
                            ChangeDisplayActivity.logger.warn("Interrupted while waiting for initialization to complete", e);
                            return;
                        }

                        publishProgress(new Runnable() {
                            @Override
                            public void run() {
                                if (transferStatus.isFailed()) {
                                    if (transferStatus.isRetryable()) {
                                        fragment.state = ChangeDisplayActivity.DownloadTaskFragment.State.ERROR_RETRYABLE;
                                    } else {
                                        fragment.state = ChangeDisplayActivity.DownloadTaskFragment.State.ERROR_FATAL;
                                    }
                                } else if (transferStatus.isInProgress()) {
                                    fragment.state = ChangeDisplayActivity.DownloadTaskFragment.State.DOWNLOADING;
                                    fragment.progress = transferStatus.getProgress();
                                } else if (fragment.state == ChangeDisplayActivity.DownloadTaskFragment.State.INITIAL
                                        || fragment.state == ChangeDisplayActivity.DownloadTaskFragment.State.DOWNLOADING) {
                                    fragment.state = ChangeDisplayActivity.DownloadTaskFragment.State.SCANNING;
                                }
                            }
                        });
                    }
                });
            }
        };
        fragment.transferManager.addCallback(transferListener);

        // Any change under the media store root triggers a check while SCANNING. A check that
        // returned null because rows were not yet queryable can therefore succeed on a later
        // change.
        observer = new ContentObserver(fragment.handler) {
            @Override
            public final void onChange(final boolean selfChange, final Uri uri) {
                try {
                    initLatch.await();
                } catch (InterruptedException e) {
                    ChangeDisplayActivity.logger.warn("Interrupted while waiting for initialization to complete", e);
                    return;
                }

                if (fragment.state == ChangeDisplayActivity.DownloadTaskFragment.State.SCANNING) {
                    checkScanResult(DownloadTransferTask.this);
                }
            }
        };
        context.getContentResolver().registerContentObserver(ASPMediaStore.buildContentUri(""), true, observer);

        try {
            // On a retry, the old session is looked up by id; if it is gone, a new transfer is
            // started below.
            if (fragment.transfer != null) {
                ChangeDisplayActivity.logger.debug("retrying download");
                fragment.transfer = fragment.transferManager.findSession(fragment.transferId);
            }
            if (fragment.transfer == null) {
                ChangeDisplayActivity.logger.debug("starting new download");
                fragment.transfer =
                        fragment.transferManager.startTransferFromCursorWithScan(adapter, fragment.device,
                                (Device) DataModel.getInstance().getLocalDevice(), fragment.scanListener);
            }
            // Setting the listener releases scanner callbacks held in scanListener, and each one
            // is re-posted to the handler thread.
            fragment.scanListener.setListener(new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(final String path, final Uri uri) {
                    fragment.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                initLatch.await();
                            } catch( InterruptedException e ) {
                                ChangeDisplayActivity.logger.warn("Interrupted while waiting for initialization to complete", e);
                                return;
                            }

                            ChangeDisplayActivity.logger.debug("onScanCompleted {}, {}", path, uri);
                            fragment.scannedUris.put(new File(path), uri);
                            // Each callback counts once, and then the whole file set is checked
                            // again.
                            fragment.completedCount++;
                            checkScanResult(DownloadTransferTask.this);
                        }
                    });
                }
            });
            fragment.transferId = fragment.transfer.getUuid();

            publishProgress(new Runnable() {
                @Override
                public void run() {
                    // Moves to DOWNLOADING only if no callback has already set a state.
                    if (fragment.state == ChangeDisplayActivity.DownloadTaskFragment.State.INITIAL) {
                        fragment.state = ChangeDisplayActivity.DownloadTaskFragment.State.DOWNLOADING;
                    }
                }
            });
        } catch (Exception e) {
            // Any setup failure ends this run as fatal; the finally block still opens initLatch
            // for callbacks already posted.
            ChangeDisplayActivity.logger.warn("transferFiles: Exception: ", e);
            publishProgress(new Runnable() {
                @Override
                public void run() {
                    fragment.state = ChangeDisplayActivity.DownloadTaskFragment.State.ERROR_FATAL;
                }
            });
            cleanUp();
            return null;
        } finally {
            initLatch.countDown();
        }

        try {
            // An interrupt is treated like a finish, and the task returns normally.
            finishLatch.await();
        } catch (InterruptedException e) {
            // ignore -- treat as normal finish
        }

        return null;
    }

    /**
     * May run more than once, for example from checkScanResult and then onCancelled; counting down
     * an open latch again has no effect.
     */
    final void cleanUp() {
        ChangeDisplayActivity.logger.debug("DownloadTaskFragment cleaning up");
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        if (transferListener != null) {
            fragment.transferManager.removeCallback(transferListener);
        }
        fragment.scanListener.setListener(null);
        finishLatch.countDown();
    }

    /**
     * A null adapter means the files are not all scanned or queryable yet, so nothing changes. A
     * missing URI ends the run as fatal. Otherwise the listeners are released and the adapter and
     * COMPLETE are set together on the UI thread.
     */
    static void checkScanResult(final DownloadTransferTask task) {
        SingleMediaTypeContentAdapter completedAdapter;
        try {
            completedAdapter = ChangeDisplayActivity.DownloadTaskFragment.buildCompletedAdapter(task.fragment);
            if (completedAdapter == null) {
                return;
            }
        } catch (ChangeDisplayActivity.ScanningFailedException e) {
            task.cleanUp();
            ChangeDisplayActivity.logger.warn("Trouble with download", e);
            task.publishProgress(new Runnable() {
                @Override
                public void run() {
                    task.fragment.state = ChangeDisplayActivity.DownloadTaskFragment.State.ERROR_FATAL;
                }
            });
            return;
        }

        task.cleanUp();
        task.publishProgress(new Runnable() {
            @Override
            public void run() {
                task.fragment.completedAdapter = completedAdapter;
                task.fragment.state = ChangeDisplayActivity.DownloadTaskFragment.State.COMPLETE;
            }
        });
    }

}
