package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.sec.pcw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** B1 J12: the delete screen confirms, then deletes the items it is given from this phone and the provider. */
@RunWith(RobolectricTestRunner.class)
public class DeleteActivityTest {

    @Test
    public void deletesTheGivenPhoto() throws Exception {
        StartedServices.runMediaSync();
        File photo = File.createTempFile("beach", ".jpg");
        ContentValues values = new ContentValues();
        values.put("_display_name", "beach.jpg");
        values.put("_data", photo.getAbsolutePath());
        values.put("media_type", 1);
        values.put("device_id", DataModel.getInstance().getLocalDevice().getId());
        Uri row = TestHost.app().getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, values);

        SingleMediaTypeContentAdapter items = new SingleMediaTypeContentAdapter();
        items.setQueryParams(row, new String[] {"_id", "media_type", "_data", "_display_name", "device_id", "source_media_id"}, null, null, null);
        Intent intent = new Intent(TestHost.app(), DeleteActivity.class).putExtra("CONTENT_ADAPTER", items);
        ActivityController<DeleteActivity> controller = Robolectric.buildActivity(DeleteActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();

        DeleteActivity activity = controller.get();
        TestHost.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());
        assertFalse(photo.exists());
        try (Cursor left = TestHost.app().getContentResolver().query(row, null, null, null, null)) {
            assertEquals(0, left.getCount());
        }
    }
}
