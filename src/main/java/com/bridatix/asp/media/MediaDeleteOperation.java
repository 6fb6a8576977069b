package com.bridatix.asp.media;

import android.content.Context;
import android.os.AsyncTask;

/**
 * A delete running as an AsyncTask; its progress, result and cancellation reach the listener on
 * the main thread.
 */
public abstract class MediaDeleteOperation extends AsyncTask<Context, Integer, Integer> {
    protected DeleteProgressListener listener;

    @Override
    protected final void onProgressUpdate(Integer... values) {
        listener.onProgress(values[0], values[1]);
    }

    @Override
    protected final void onPostExecute(Integer result) {
        listener.onFinished(result);
    }

    @Override
    protected final void onCancelled(Integer result) {
        listener.onCancelled();
    }
}
