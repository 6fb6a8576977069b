/*
 * Shows a confirmation dialog over the lock screen, built from the userName, deviceName and
 * numOfFile extras, and reports the answer as a package-local OK, CANCEL or TIMEOUT broadcast. A
 * 30 second timer on a static handler sends TIMEOUT and swaps the prompt for a one-button timeout
 * notice. A DISMISS broadcast closes the activity. Dialog fragments cannot be shown or dismissed
 * after onSaveInstanceState, so stateSaved defers the timeout swap (pendingUpdate) and the dismiss
 * (dismissRequested) to onResume. resultSent keeps onDestroy from sending TIMEOUT once an answer
 * has gone out.
 */
package com.sec.pcw.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.sec.pcw.R;
import com.sec.pcw.util.Logger;

public class ConfirmDialogActivity extends Activity
{
    private static final String  logTag        = ConfirmDialogActivity.class.getSimpleName();

    private static final int     TIMEOUT = 30 * 1000; // 30 Seconds

    /**
     * Static, so it outlives any single instance. It is created in onCreate only when null and
     * reset to null in onDestroy. Message what 0 is the timeout.
     */
    private static Handler timeoutHandler;

    private String        userName    = null;
    private String        deviceName  = null;
    private int           numOfFile   = 0;
    /**
     * Set by sendResult or by the timeout notice's button. It stops onResume from re-arming the
     * timer and onDestroy from sending a second result.
     */
    private boolean       resultSent  = false;

    private        DialogFragment dialogFragment = null;
    /**
     * True from onSaveInstanceState until the next onResume, while fragment transactions would
     * fail.
     */
    boolean        stateSaved    = false;
    boolean        pendingUpdate = false;
    private boolean dismissRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Plain assignment, so any flags the window already had are replaced rather than combined
        // with these three.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        getWindow().setAttributes(layoutParams);

        setContentView(R.layout.dialog_activity_main);

        // Register receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sec.pcw.server.dialog.DISMISS");
        // Registered for the whole activity lifetime and unregistered in onDestroy.
        registerReceiver(dismissReceiver, intentFilter);

        userName   = getIntent().getStringExtra("userName");
        deviceName = getIntent().getStringExtra("deviceName");
        // A missing extra gives 0 files.
        numOfFile  = getIntent().getIntExtra("numOfFile", 0);

        buildDialog(userName, deviceName, numOfFile);

        // Timeout handling
        if (timeoutHandler == null) {
            // Built only when no handler exists; onDestroy clears it so a later instance builds a
            // fresh one.
            timeoutHandler = new Handler() {
                public final void handleMessage(Message msg) {
                    switch(msg.what) {
                        case 0:
                            // Timeout!!
                            sendResult("com.sec.pcw.server.dialog.TIMEOUT");
                            // The fragment cannot be replaced now, so onResume performs the swap
                            // later.
                            if (stateSaved) {
                                pendingUpdate = true;
                            } else {
                                dismissDialog();
                                // A null deviceName selects the timeout message and the type 1
                                // single-button layout.
                                buildDialog(null, null, 0);
                                showDialog();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        stateSaved = false;

        // A DISMISS that arrived while state was saved is honoured on return.
        if (dismissRequested == true) {
            finish();
        } else if (pendingUpdate) {
            dismissDialog();
            buildDialog(null, null, 0);
            pendingUpdate = false;
            showDialog();
        } else {
            showDialog();
            // Only arm the timer if no result was sent and none is pending, so returning to the
            // foreground does not restart the 30 second window.
            if (!resultSent && !timeoutHandler.hasMessages(0)) {
                timeoutHandler.sendEmptyMessageDelayed(0, TIMEOUT);
            }
        }
    }

    /**
     * Only creates the fragment; showDialog displays it. With deviceName and userName set, the
     * message takes three arguments. With only deviceName set, it takes two. With deviceName null,
     * it is the timeout text with type 1, as buildDialog(null, null, 0) uses.
     */
    final void buildDialog(String userName, String deviceName, int numOfFile) 
    {
        String msg = null;
        int type = 0;

        if (deviceName != null) {
            if (userName != null) {
                msg = getString(R.string.confirm_dialog_d2d_msg, userName, deviceName, numOfFile);
            } else {
                msg = getString(R.string.confirm_dialog_m2m_msg, deviceName, numOfFile);
            }
        } else {
            msg = getString(R.string.confirm_dialog_timeout_msg);
            type = 1;
        }

        dialogFragment = ConfirmDialogFragment.newInstance(type, msg);
    }
    
    final void showDialog() 
    {
        // Rebuilds from the stored extras if no fragment has been built yet.
        if (dialogFragment == null) {
            buildDialog(userName, deviceName, numOfFile);
        }
        
        try {
            // Failures such as showing after state is saved are logged and swallowed.
            dialogFragment.show(getFragmentManager(), "dialog");
        } catch (Exception e) {
            Logger.error(logTag, "mFragment.show() Fail");
        }
    }
    
    final void dismissDialog() 
    {
        try {
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        } catch (Exception e) {
            Logger.error(logTag, "mFragment.dismiss() Fail");
        }
    }
    
    /**
     * Marks the result sent and removes any pending timeout, so a later timer message cannot send
     * a second result.
     */
    final void sendResult(String action) 
    {
        resultSent = true; // Result sent !!
        if (timeoutHandler.hasMessages(0)) {
            timeoutHandler.removeMessages(0);
        }

        Intent it = new Intent(action);
        // setPackage limits delivery to receivers in this app's own package.
        it.setPackage(getPackageName());
        sendBroadcast(it);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Leaving without any answer is reported as TIMEOUT.
        if (!resultSent) {
            sendResult("com.sec.pcw.server.dialog.TIMEOUT");
        }
        dismissDialog();
        unregisterReceiver(dismissReceiver);
        timeoutHandler = null;
    }

    public static final class ConfirmDialogFragment extends DialogFragment
    {
        /**
         * Type and message go in the arguments bundle, so the framework can recreate the fragment
         * with them.
         */
        public static ConfirmDialogFragment newInstance(int type, String msg)
        {
            ConfirmDialogFragment f = new ConfirmDialogFragment();
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putString("msg", msg);
            f.setArguments(args);
            return f;
        }
        
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState)
        {
            int type = getArguments().getInt("type");
            String msg = getArguments().getString("msg");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirm_dialog_title);
            builder.setMessage(msg);

            // Type 0 offers OK and Cancel. Type 1 is the timeout notice with one neutral OK.
            switch(type) {
                case 0:
                    builder.setPositiveButton(R.string.confirm_dialog_ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            ConfirmDialogActivity act = (ConfirmDialogActivity)getActivity();
                            Logger.detail(logTag, "Positive click!");
                            act.sendResult("com.sec.pcw.server.dialog.OK");
                            act.finish();
                        }
                    });

                    builder.setNegativeButton(R.string.confirm_dialog_cancel, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            ConfirmDialogActivity act = (ConfirmDialogActivity)getActivity();
                            Logger.detail(logTag, "Negative click!");
                            act.sendResult("com.sec.pcw.server.dialog.CANCEL");
                            act.finish();
                        }
                    });
                    break;
                case 1:
                    builder.setNeutralButton(R.string.confirm_dialog_ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            ConfirmDialogActivity act = (ConfirmDialogActivity)getActivity();
                            Logger.detail(logTag, "Neutral click!");
                            // TIMEOUT was already broadcast by the handler, so this only marks the
                            // result sent and keeps onDestroy from sending another.
                            act.resultSent = true;
                            act.finish();
                        }
                    });
                    break;
            }
            
            return builder.create();
        }
    }

    // Receive Dismiss broadcast
    BroadcastReceiver dismissReceiver = new BroadcastReceiver() 
    {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sec.pcw.server.dialog.DISMISS".equals(action)) {

                // finish is deferred to onResume through dismissRequested.
                if (stateSaved) {
                    dismissRequested = true;
                } else {
                    finish();
                }
            }
        }
    };
}
