/*
 * Lists the titles of recent content in a plain text list read from a cursor snapshot. onCreate
 * builds the RecentContentCursor, and onActivityCreated shows its current snapshot before asking
 * it to refresh. Each change notified on a snapshot closes that snapshot and takes a new one. A
 * snapshot is only taken while the fragment has a view, and onDestroyView closes it.
 */
package com.bridatix.asp.ui;

import android.app.ListFragment;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Page 0 of HomeActivity: the newest photos, videos and songs of this phone and its registered
 * devices, as RecentContentCursor merges them. Each new snapshot of the cursor replaces the list.
 */
public class RecentFragment extends ListFragment {
    /** Position of the title in every row of a RecentContentCursor snapshot. */
    private static final int TITLE = 6;

    private RecentContentCursor recent;
    /**
     * Null before the first snapshot, after onDestroyView, or whenever a change arrives with no
     * view; getCount then reports 0 rows.
     */
    private Cursor snapshot;

    /**
     * The Handler binds to the looper of the thread that constructs the fragment, and onChange is
     * delivered there.
     */
    private final ContentObserver snapshotObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(final boolean selfChange) {
            showSnapshot();
        }
    };

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return snapshot == null ? 0 : snapshot.getCount();
        }

        @Override
        public Object getItem(final int position) {
            // Moves the single shared cursor; getView calls this for each row, so the position is
            // always set just before the title is read.
            snapshot.moveToPosition(position);
            return snapshot.getString(TITLE);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
            view.setText((String) getItem(position));
            return view;
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recent = new RecentContentCursor(getActivity());
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(adapter);
        showSnapshot();
        // Shows what the cursor holds now, before asking it to refresh.
        recent.refresh();
    }

    private void showSnapshot() {
        // The old snapshot is unregistered and closed before a new one is taken, so at most one
        // cursor is open and one observer is registered at a time.
        closeSnapshot();
        if (getView() != null) {
            snapshot = recent.createSnapshot();
            snapshot.registerContentObserver(snapshotObserver);
        }
        // Notified even without a view, so the list then empties instead of reading a closed
        // cursor.
        adapter.notifyDataSetChanged();
    }

    private void closeSnapshot() {
        if (snapshot != null) {
            snapshot.unregisterContentObserver(snapshotObserver);
            snapshot.close();
            snapshot = null;
        }
    }

    @Override
    public void onDestroyView() {
        closeSnapshot();
        super.onDestroyView();
    }
}
