/*
 * Gives intent services a flag saying whether they have been destroyed, plus a batch that collects
 * media ids and sends them to a service. MediaIdBatch accumulates ids and starts a service with
 * its action, media type and id array once 500 are held or when flush is called, then clears the
 * ids. Callers must flush after their last addId, or a partial batch is never sent.
 */
package com.bridatix.asp.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.bridatix.asp.util.IntVector;

public abstract class BatchMediaProcessingIntentService extends IntentService {
    public BatchMediaProcessingIntentService(final String name) {
        super(name);
    }

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker
     * thread, which can poll isDestroyed.
     */
    private volatile boolean destroyed = false;

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    protected final boolean isDestroyed() {
        return destroyed;
    }

    public final static class MediaIdBatch {
        private final IntVector ids = new IntVector(500, 50);
        private final String action;
        private final int mediaType;

        public MediaIdBatch(final int mediaType, final String action) {
            this.mediaType = mediaType;
            this.action = action;
        }

        public final void addId(final Context context, final int id) {
            ids.insert(id);
            // Reaching 500 ids triggers a send, so each started intent carries at most 500 ids.
            if (ids.size() >= 500) {
                flush(context);
            }
        }

        public final int size() {
            return ids.size();
        }

        public final void flush(final Context context) {
            // An empty batch sends nothing; clearing after the send lets the same batch collect
            // the next ids.
            if (ids.size() != 0) {
                final Intent fileHashtIntent = new Intent();
                fileHashtIntent.setAction(action);
                fileHashtIntent.putExtra("mfl_MEDIA_TYPE", mediaType);
                fileHashtIntent.putExtra("mfl_MEDIA_IDS", ids.toArray());
                context.startService(fileHashtIntent);
                ids.clear();
            }
        }
    }
}
