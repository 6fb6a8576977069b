package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1: the full-screen player pages through the provider's photos and hands the shown one back. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void photo(String name, long date) {
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("title", name);
        values.put("_data", "/sdcard/DCIM/" + name);
        values.put("datetaken", date);
        values.put("media_type", 1);
        values.put("mime_type", "image/jpeg");
        values.put("device_id", DataModel.getInstance().getLocalDevice().getId());
        app.getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, values);
    }

    /** The adapter a photo list hands to the player, with the tapped row selected. */
    private ContentAdapter<?> photos(int selectedRow) {
        SingleMediaTypeContentAdapter list = new SingleMediaTypeContentAdapter();
        list.setQueryParams(ASPMediaStore.Images.Media.CONTENT_URI, null, null, null, "datetaken");
        list.initContext(app);
        list.loadDataSynchronously();
        list.setSingleSelectedRow(selectedRow);
        return list.createFilteredAdapter(false);
    }

    @Test
    public void pagesThroughThePhotosAndReturnsTheShownOne() throws Exception {
        StartedServices.runMediaSync();
        photo("a.jpg", 1000);
        photo("b.jpg", 2000);
        photo("c.jpg", 3000);
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("PLAYER_MODE", 0)
                .putExtra("PLAYER_CONTROLLER_TYPE", 0).putExtra("CONTENT_ADAPTER", photos(1));
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity player = controller.get();
        idle();

        PlayerViewPager pager = (PlayerViewPager) player.findViewById(com.sec.pcw.R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(player.getCurrentPage() instanceof PhotoPlayerFragment);

        pager.setCurrentItem(2, false);
        idle();
        assertEquals(2, player.getCurrentPage().getCurrentIndex());
        assertEquals(2, player.getContentAdapter().getSingleSelectedRow());

        player.onBackPressed();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(shadowOf(player).getResultIntent().hasExtra("RETURN_CONTENT_ID"));
    }
}
