/*
 * Checks the delete screen end to end. The helper inserts a photo row, opens DeleteActivity on an
 * adapter for that single row, gives the window focus and presses OK in the confirmation dialog.
 * For a photo of this phone, the screen must finish with RESULT_OK after the file and its row are
 * gone. For a photo of another device, the file and row must stay, and a dialog must report the
 * item that could not be deleted while the screen stays open.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The delete screen confirms, then deletes the items it is given from this phone and the provider. */
@RunWith(RobolectricTestRunner.class)
public class DeleteActivityTest {

    /** The delete screen for the given photo, confirmed by the user. */
    private static DeleteActivity confirmDelete(File photo, int deviceId, Uri[] row) throws Exception {
        // The row points at the given file and owner device, so the same helper serves both the
        // local case and the other-device case.
        ContentValues values = new ContentValues();
        values.put("_display_name", "beach.jpg");
        values.put("_data", photo.getAbsolutePath());
        values.put("media_type", 1);
        values.put("device_id", deviceId);
        // The new row's URI is written into row[0], because the method already returns the
        // activity.
        row[0] = TestHost.app().getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, values);

        SingleMediaTypeContentAdapter items = new SingleMediaTypeContentAdapter();
        // The adapter's query URI is the single new row, so the screen is handed exactly one item
        // with the columns listed.
        items.setQueryParams(row[0], new String[] {"_id", "media_type", "_data", "_display_name", "device_id", "source_media_id"}, null, null, null);
        Intent intent = new Intent(TestHost.app(), DeleteActivity.class).putExtra("CONTENT_ADAPTER", items);
        ActivityController<DeleteActivity> controller = Robolectric.buildActivity(DeleteActivity.class, intent).setup();
        // Window focus is given before waiting for the confirmation dialog.
        controller.windowFocusChanged(true);
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Confirms the deletion; the returned activity is then still running the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        return controller.get();
    }

    /**
     * Counts the rows left at the given URI; 0 means the provider row was deleted. The cursor is
     * closed by try-with-resources.
     */
    private static int rows(Uri row) {
        try (Cursor left = TestHost.app().getContentResolver().query(row, null, null, null, null)) {
            return left.getCount();
        }
    }

    @Test
    public void deletesTheGivenPhoto() throws Exception {
        StartedServices.runMediaSync();
        File photo = File.createTempFile("beach", ".jpg");
        Uri[] row = new Uri[1];
        // The photo belongs to the local device, so the screen may delete both the file and the
        // row.
        DeleteActivity activity = confirmDelete(photo, DataModel.getInstance().getLocalDevice().getId(), row);

        // Finishing marks the end of the delete, so the result and the file are checked only after
        // it.
        TestHost.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(photo.exists());
        assertEquals(0, rows(row[0]));
    }

    /** A photo of another device is that device's to delete: it stays, and the screen says it could not be deleted. */
    @Test
    public void keepsAnotherDevicesPhotoAndSaysSo() throws Exception {
        StartedServices.runMediaSync();
        File photo = File.createTempFile("beach", ".jpg");
        Uri[] row = new Uri[1];
        ContentValues pc = new ContentValues();
        pc.put("transport_type", SlinkDeviceTransportType.SLINK.name());
        pc.put("physical_type", SlinkDevicePhysicalType.PC.name());
        pc.put("alias_name", "Office PC");
        // Registers a PC straight in the device table; its id is taken from the returned URI and
        // becomes the photo's owner.
        Uri pcUri = TestHost.app().getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, pc);
        DeleteActivity activity = confirmDelete(photo, Integer.parseInt(pcUri.getLastPathSegment()), row);

        // The confirmation dialog is also an AlertDialog, so the wait also requires a non-empty
        // message and a dialog on screen, which is the report.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).length() > 0
                && ShadowDialog.getLatestDialog().isShowing());
        // One item could not be deleted, and beach.jpg is named as the first of them.
        assertEquals("Could not delete 1 item(s), starting with beach.jpg.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        assertTrue(photo.exists());
        assertEquals(1, rows(row[0]));
    }
}
