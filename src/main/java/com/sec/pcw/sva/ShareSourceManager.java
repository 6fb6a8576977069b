package com.sec.pcw.sva;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The share requests of the agent, listed for the command manager screen: one line per request (service, files,
 * state), kept until the process ends.
 */
public class ShareSourceManager {

    /** Told when the agent's workers have no request left. */
    public interface ShareSourceListener {
        void onWorkersDone();
    }

    private static ShareSourceManager instance;
    private final List<String> lines = new ArrayList<String>();
    private final ArrayAdapter<String> adapter;
    private final Handler main = new Handler(Looper.getMainLooper());

    private ShareSourceManager(Context context) {
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, lines);
    }

    public static synchronized ShareSourceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShareSourceManager(context.getApplicationContext());
        }
        return instance;
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    /** Adds or replaces (same position) a request's line; on the main thread. */
    public void show(final int position, final String line) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (position < adapter.getCount()) {
                    lines.set(position, line);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.add(line);
                }
            }
        });
    }

    public int nextPosition() {
        return adapter.getCount();
    }
}
