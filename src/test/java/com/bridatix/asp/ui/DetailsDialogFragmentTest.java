/*
 * Checks that the details dialog shows the values of a single cursor row. The test builds a
 * one-row MatrixCursor for a local video, moves to that row and shows DetailsDialogFragment for
 * it. It then reads the dialog's fields: file name, resolution, play time, creation date and
 * device name.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The details dialog shows the values of the selected row. */
@RunWith(RobolectricTestRunner.class)
public class DetailsDialogFragmentTest {

    /**
     * Reads a TextView in the dialog as a string.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void videoDetails() throws Exception {
        StartedServices.runMediaSync();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IDevice local = DataModel.getInstance().getLocalDevice();
        MatrixCursor row = new MatrixCursor(new String[] {"device_id", "_display_name", "date_added", "_size", "width", "height",
                "media_type", "datetaken", "duration"});
        // Width and height are given as text, while the date columns are 0 and the duration is
        // 3725000 ms.
        row.addRow(new Object[] {local.getId(), "trip.mp4", 0, 2048, "1280", "720", 3, 0, 3725000});
        // The cursor must sit on the row before it is handed to the fragment.
        row.moveToFirst();

        DetailsDialogFragment.newInstance(activity, row, true).show(activity.getFragmentManager(), "details");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("trip.mp4", text(dialog, R.id.file_name_text));
        // Width 1280 and height 720 are joined as "1280x720".
        assertEquals("1280x720", text(dialog, R.id.resolution_text));
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, so the play time reads "01:02:05".
        assertEquals("01:02:05", text(dialog, R.id.play_time_text));
        // With datetaken set to 0, the date field is expected to show the "unknown" string.
        assertEquals(activity.getString(R.string.setting_unknown), text(dialog, R.id.gen_date_text));
        // The row's device_id is the local device, so the device name block is shown with that
        // device's name.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.device_name_layout).getVisibility());
        assertEquals(local.getDisplayName(), text(dialog, R.id.device_name_text));
    }
}
