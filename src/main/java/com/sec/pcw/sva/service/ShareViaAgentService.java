/*
 * Background service that takes share requests from intents and hands them to a ShareWorker. Bound
 * clients can also read the shared adapter of ShareSourceManager through it. A request needs a
 * shareSourceList extra. After each intent, and each time the worker reports it is done, the
 * service stops itself if the worker count is zero. On destroy it detaches its listener before
 * stopping the worker, so the worker keeps no listener pointing at a destroyed service.
 */
package com.sec.pcw.sva.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.ListAdapter;

import com.sec.pcw.sg.util.Logger;
import com.sec.pcw.sva.ShareSource;
import com.sec.pcw.sva.ShareSourceList;
import com.sec.pcw.sva.ShareSourceManager;

import java.util.List;

/**
 * The background service for the Share Via Agent.
 */
public class ShareViaAgentService extends Service implements
        ShareSourceManager.ShareSourceListener {
    private ShareWorker worker;
    private final IBinder binder = new LocalBinder();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        Logger.debug("CloudFileSystemService", "onCreate()");
        super.onCreate();
        this.worker = new ShareWorker(this);
        worker.setListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("CloudFileSystemService", "onStartCommand()");
        if (intent != null) {
            handleIntent(intent);
        }
        // START_STICKY asks the system to restart the service after it is killed, and that restart
        // may bring a null intent, which is skipped above.
        return Service.START_STICKY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Logger.debug("CloudFileSystemService", "onStart()");
        if (intent != null) {
            handleIntent(intent);
        }
    }

    private void handleIntent(final Intent intent) {
        ShareSourceList shareSourceList = intent.getParcelableExtra("shareSourceList");
        if (shareSourceList != null) {
            String spName = intent.getStringExtra("spname");
            String displaySpName = intent.getStringExtra("displaySpName");
            // fullType is -1 when the intent carries no such extra.
            int fullType = intent.getIntExtra("fullType", -1);
            List<ShareSource> fileList = shareSourceList.getSources();
            worker.addRequest(spName, fileList, displaySpName, fullType);
        }
        // This runs even when no list was given, so an intent with no work can still stop an idle
        // service.
        stopIfIdle();
    }

    public final ListAdapter getAdapter() {
        return ShareSourceManager.getInstance(this).getAdapter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        Logger.debug("CloudFileSystemService", "onDestroy()");
        worker.setListener(null);
        worker.stop();
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public final void onWorkersDone() {
        stopIfIdle();
    }

    private void stopIfIdle() {
        // For example, two pending jobs give a count of 2 and the service keeps running; at 0 it
        // calls stopSelf.
        int jobCount = worker.getWorkerCount();
        if (jobCount == 0) {
            Logger.debug("CloudFileSystemService", "worker is empty");
            stopSelf();
        }
    }

    /** {@inheritDoc} */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Class used for the client Binder.
     */
    public final class LocalBinder extends Binder {
        /**
         * @return this instance of the service.
         */
        public final ShareViaAgentService getService() {
            return ShareViaAgentService.this;
        }
    }

}
