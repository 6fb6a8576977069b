/*
 * Turns a list of share sources into one send intent aimed at a single package, and runs these
 * sends one at a time on a background thread. Each request first shows a "waiting" line in the
 * shared list, then replaces that same line with "sent" or "failed". A counter of pending requests
 * tells the listener when it drops to zero.
 */
package com.sec.pcw.sva.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sec.pcw.sg.util.Logger;
import com.sec.pcw.sva.ShareSource;
import com.sec.pcw.sva.ShareSourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shares files with a service provider's app (package spName): one ACTION_SEND (one file) or ACTION_SEND_MULTIPLE
 * per request, of the files' common media type, one request after the other; each request's state goes to the
 * {@link ShareSourceManager} list, and the listener hears when none is left.
 */
public class ShareWorker {
    private static final String TAG = "ShareWorker";
    private final Context context;
    /**
     * The single thread runs requests in the order they were added.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Counts queued plus running requests.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private volatile ShareSourceManager.ShareSourceListener listener;

    public ShareWorker(Context context) {
        this.context = context;
    }

    public void setListener(ShareSourceManager.ShareSourceListener listener) {
        this.listener = listener;
    }

    /** Takes no more requests; those already added still run, then the worker's thread ends. */
    public void stop() {
        queue.shutdown();
    }

    public int getWorkerCount() {
        return pending.get();
    }

    public void addRequest(final String spName, final List<ShareSource> sources, final String displaySpName, final int fullType) {
        final ShareSourceManager manager = ShareSourceManager.getInstance(context);
        // The request's line goes at the end of the list, and show later replaces it in place at
        // this position.
        final int position = manager.nextPosition();
        // For example, a null display name, spName "p" and two sources give "p: 2 file(s)".
        final String label = (displaySpName != null ? displaySpName : spName) + ": " + sources.size() + " file(s)";
        manager.show(position, label + " - waiting");
        // Counted before the task is queued, so the task's decrement can never run ahead of its
        // increment.
        pending.incrementAndGet();
        queue.execute(new Runnable() {
            @Override
            public void run() {
                String state;
                try {
                    // A missing matching activity and any other runtime failure both mark the
                    // request failed without stopping the queue.
                    context.startActivity(shareIntent(spName, sources));
                    state = "sent";
                } catch (ActivityNotFoundException e) {
                    Logger.error(TAG, "no app " + spName);
                    state = "failed";
                } catch (RuntimeException e) {
                    Logger.error(TAG, "share failed " + spName);
                    state = "failed";
                }
                manager.show(position, label + " - " + state);
                // Read once, so a concurrent setListener cannot change it between the null check
                // and the call.
                ShareSourceManager.ShareSourceListener current = listener;
                // Fires only when no other request is queued or running at that moment.
                if (pending.decrementAndGet() == 0 && current != null) {
                    current.onWorkersDone();
                }
            }
        });
    }

    public static Intent shareIntent(String spName, List<ShareSource> sources) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String type = null;
        for (ShareSource source : sources) {
            // A source without a uri falls back to a file uri built from its path.
            uris.add(source.uri != null ? source.uri : Uri.parse("file://" + source.path));
            String each = source.mediaType == null ? "*/*" : source.mediaType;
            type = type == null || type.equals(each) ? each
                    : type.split("/")[0].equals(each.split("/")[0]) ? type.split("/")[0] + "/*" : "*/*";
        }
        Intent intent;
        // Exactly one uri uses ACTION_SEND with a single stream; zero or several uris use
        // ACTION_SEND_MULTIPLE with a list.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // The type stays null only when sources is empty.
        intent.setType(type == null ? "*/*" : type);
        intent.setPackage(spName);
        // NEW_TASK lets the intent start from a non-activity context, and READ_URI lets the
        // receiving app read content uris.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
