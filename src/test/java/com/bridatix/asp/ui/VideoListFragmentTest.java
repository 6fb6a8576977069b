/*
 * Exercises the video tab of the contents screen. After the host sign-in, an installed media store
 * and a media sync, the screen is launched for the local device's id with "Video" as the jump-to
 * type. The VideoListFragment is found among its fragments, and the test waits until the shadow
 * list view has built rows. It checks that there is a single row, then clicks that row's first
 * cell and reads the player intent it started.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.view.View;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.datamodel.DataModel;
import com.sec.pcw.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The video tab lists the device's videos and plays the one tapped in the full-screen player. */
@RunWith(RobolectricTestRunner.class)
public class VideoListFragmentTest {

    @Test
    public void listsTheVideosAndPlaysTheTappedOne() throws Exception {
        HostApps.signIn();
        TestHost.installMediaStore();
        StartedServices.runMediaSync();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsActivity.class)
                .putExtra("INTENT_DEVICE_ID", DataModel.getInstance().getLocalDevice().getId()).putExtra("jumpto_mediaType", "Video");
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
        VideoListFragment tab = null;
        // The loop keeps the last matching fragment. If none matches, tab stays null and
        // getListView throws.
        for (android.app.Fragment page : contents.getFragmentManager().getFragments()) {
            if (page instanceof VideoListFragment) {
                tab = (VideoListFragment) page;
            }
        }
        // Final because the anonymous Callable reads it.
        final ListView rows = tab.getListView();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A ListView builds no child views without a layout pass. populateItems makes the
                // shadow build them from the adapter, and it is repeated on each poll because the
                // adapter may fill only after the media query returns.
                shadowOf(rows).populateItems();
                return rows.getChildCount() > 0;
            }
        });
        // the phone's one video (clip.mp4) fills the first cell of the first row
        assertEquals(1, rows.getCount());
        // Rows are made of cells and cell0 is the first, so the row's first cell must be showing a
        // video name.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.cell0).findViewById(R.id.video_name).getVisibility());

        rows.getChildAt(0).findViewById(R.id.cell0).performClick();
        Intent player = shadowOf(contents).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The extra must be 2. The -1 is only the fallback for a missing extra, so a missing extra
        // fails the check instead of passing it.
        assertEquals(2, player.getIntExtra("PLAYER_CONTROLLER_TYPE", -1));
    }
}
