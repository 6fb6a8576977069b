/*
 * Binds to ShareViaAgentService while the screen is in the foreground and shows the service's list
 * adapter in a ListView. onCreate must run first so that listView exists when onServiceConnected
 * sets the adapter. onResume binds and onPause unbinds, and the bound flag keeps unbindService
 * from being called twice.
 */
package com.sec.pcw.sva.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sec.pcw.R;
import com.sec.pcw.sva.service.ShareViaAgentService;

/**
 * Shows the list adapter provided by the share via agent service.
 */
public class CommandManagerActivity extends Activity {
    private ShareViaAgentService service;
    private ListView listView;
    /**
     * True between a bindService call in onResume and the matching unbindService in onPause.
     */
    private boolean bound = false;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast holds only for the in-process LocalBinder that ShareViaAgentService.onBind
            // returns.
            ShareViaAgentService.LocalBinder binder = (ShareViaAgentService.LocalBinder) rawBinder;
            service = binder.getService();
            ListAdapter list = service.getAdapter();
            listView.setAdapter(list);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sva_command_manager_list);
        listView = (android.widget.ListView) findViewById(R.id.list);
        // The empty view is shown in place of the list while the adapter has no items.
        listView.setEmptyView(findViewById(R.id.empty));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(this, ShareViaAgentService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onPause();
    }

}
