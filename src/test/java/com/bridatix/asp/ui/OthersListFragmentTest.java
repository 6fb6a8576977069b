/*
 * Hosts an OthersListFragment for this phone inside a ContentsActivity, then checks the rows of
 * its ListView and the local broadcast that tapping a row sends. The fragment is added by a
 * transaction that is committed, executed at once and followed by a looper drain, so its list
 * exists before getListView is called. A receiver registered for the tab-change action collects
 * every SELECTED_TAB_EXTRA_KEY value, so the final equality check also fails if a tap sends extra
 * broadcasts.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.datamodel.DataModel;
import com.sec.pcw.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "others" list shows its three fixed rows and a tapped row asks for the tab of its position. */
@RunWith(RobolectricTestRunner.class)
public class OthersListFragmentTest {

    @Test
    public void listsSharedPersonalEncryptedAndTapSendsTab() throws Exception {
        // Host apps, sign-in and media sync are set up before ContentsActivity is built on the
        // local device id.
        HostApps.ready(30059);
        HostApps.signIn();
        StartedServices.runMediaSync();
        int localId = DataModel.getInstance().getLocalDevice().getId();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsActivity.class).putExtra("INTENT_DEVICE_ID", localId);
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
        OthersListFragment others = new OthersListFragment();
        Bundle args = new Bundle();
        args.putInt("INTENT_DEVICE_ID", localId);
        others.setArguments(args);
        // Adding to android.R.id.content places the fragment in the activity's root content view,
        // so it needs no container of its own.
        contents.getFragmentManager().beginTransaction().add(android.R.id.content, others, "others").commit();
        // Runs the commit now rather than on a later pass of the main loop, so the fragment's view
        // exists when getListView is called.
        contents.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        final List<Integer> tabs = new ArrayList<Integer>();
        LocalBroadcastManager.getInstance(contents).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // -1 stands for a broadcast without the extra, and it would make the final check
                // fail.
                tabs.add(i.getIntExtra("SELECTED_TAB_EXTRA_KEY", -1));
            }
        }, new IntentFilter("com.bridatix.asp.ui.HomeSyncFileListFragment.BROADCAST_TAB_CHANGE"));

        ListView list = others.getListView();
        assertEquals(3, list.getCount());
        String[] labels = { "Shared", "Personal", "Encrypted" };
        for (int i = 0; i < 3; i++) {
            // Each row is built fresh from the adapter, with no view to reuse, and its name view
            // is read.
            assertEquals(labels[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        // LocalBroadcastManager delivers through the main looper, so the looper is drained before
        // the collected tabs are checked.
        list.getAdapter().getView(2, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(2), tabs);
    }
}
