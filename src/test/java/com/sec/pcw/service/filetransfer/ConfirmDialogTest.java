/*
 * Follows an incoming-file confirmation end to end. FileTransferPlugin.showConfirmDialog blocks on
 * a worker thread while the app starts ConfirmDialogActivity. The test then builds that activity
 * from the started intent and presses the positive button, and the blocked call returns 1. Both
 * loops drain the main looper, because the activity start and the answer pass through it while the
 * worker waits.
 */
package com.sec.pcw.service.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sec.pcw.server.ConfirmDialogActivity;
import com.sec.pcw.server.NodeServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    /** A peer's send request waits for the user's answer in the confirm dialog; accepting answers 1. */
    @Test
    public void userAcceptsTheIncomingFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(NodeServerService.class).create();
        FutureTask<Integer> ask = new FutureTask<Integer>(new Callable<Integer>() {
            public Integer call() {
                // The JSON sender details and the count "3" are what the dialog message checked
                // further down is built from.
                return FileTransferPlugin.showConfirmDialog("{\"userName\":\"Kim\",\"deviceName\":\"Galaxy Tab\"}", "3", 30);
            }
        });
        new Thread(ask).start();
        Intent shown = null;
        // Polls because the start is made from the worker thread and appears only after some
        // delay.
        while (shown == null) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = shadowOf(app).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals(ConfirmDialogActivity.class.getName(), shown.getComponent().getClassName());
        // While the first request still waits, a second call returns -2 and the test continues
        // without any answer being given.
        assertEquals(-2, FileTransferPlugin.showConfirmDialog("Phone", "1", 30));

        // setup runs the activity through create, start and resume, which shows the dialog that
        // getLatestDialog then picks up.
        Robolectric.buildActivity(ConfirmDialogActivity.class, shown).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Kim wants to send 3 file(s) from Galaxy Tab. Accept?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (!ask.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Integer.valueOf(1), ask.get());
    }
}
