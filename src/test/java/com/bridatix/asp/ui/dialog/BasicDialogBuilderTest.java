/*
 * Tests the dialog builders with a minimal host activity that records the request code and the
 * button reported through BasicDialogListener. Each test shows a dialog, then idles the main
 * looper through the shown helper so the show has run. It then presses a button, presses back, or
 * asks the helper for a second dialog with the same message.
 */
package com.bridatix.asp.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The shared dialog builder shows its texts and routes the pressed button back. */
@RunWith(RobolectricTestRunner.class)
public class BasicDialogBuilderTest {

    /**
     * Both fields start at -100, which marks that no result has arrived yet.
     */
    public static class Host extends Activity implements BasicDialogListener {
        int requestCode = -100;
        int which = -100;

        @Override
        public void onDialogResult(int requestCode, int which, Bundle extras) {
            this.requestCode = requestCode;
            this.which = which;
        }
    }

    /**
     * Idles the main looper before reading the latest dialog, so any posted show has run. Returns
     * null when no dialog was created.
     */
    private static Dialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void resultReachesTheActivity() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // setMessageArgs fills the message's format argument, giving "2000" in the text checked
        // below. The request code 7 must come back unchanged to the host.
        ErrorDialogBuilder.create().setMessage(R.string.send_noti_maximum).setMessageArgs(2000)
                .showForResult(host, 7, "tag");
        Dialog dialog = shown();
        assertEquals("You can send up to 2000 items at a time.",
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        // Pressing OK must dismiss the dialog and report BUTTON_POSITIVE with request code 7.
        // Idling lets both happen before the checks.
        dialog.findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(7, host.requestCode);
        assertEquals(DialogInterface.BUTTON_POSITIVE, host.which);
    }

    @Test
    public void notCancelableStaysOnBack() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        new BasicDialogBuilder().setMessage("m").setPositiveButton(R.string.common_popup_confirm).setCancelable(false)
                .showForResult(host, 1, "tag");
        Dialog dialog = shown();
        // With setCancelable(false), back neither closes the dialog nor reports a result, so which
        // stays at -100.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals(-100, host.which);
    }

    @Test
    public void helperShowsOneDialogPerMessage() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DialogHelper.showMessage(host.getFragmentManager(), R.string.common_no_network);
        Dialog first = shown();
        // The same message asked for a second time, this time through the activity rather than its
        // fragment manager, must leave the first dialog as the latest one. No second dialog
        // appears.
        DialogHelper.showDialog(host, R.string.common_no_network);
        assertEquals(first, shown());
        // The title comes out as the common notification string even though neither call passed a
        // title.
        assertEquals(host.getString(R.string.common_popup_notification),
                ((TextView) first.findViewById(R.id.title)).getText().toString());
    }
}
