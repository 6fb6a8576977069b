/*
 * Runs the old home screen on a signed-in phone whose media store has been filled by a media sync.
 * The test first waits until the video table has a row, then builds HomeActivity. It checks the
 * pager's two titles, the fragment type on each page, the recent list's three titles and a guide
 * launch with type 0.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.sec.pcw.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The old home screen opens on its "Recent" page with this phone's newest items and offers the first-use guide. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void opensOnTheRecentPageWithThePhonesItems() throws Exception {
        HostApps.ready(30059);
        HostApps.signIn();
        TestHost.installMediaStore();
        StartedServices.runMediaSync();
        // try-with-resources closes the cursor on every poll; waiting on videos alone is enough
        // here because the later wait on the recent list covers the other items.
        TestHost.waitFor(() -> {
            try (Cursor c = TestHost.app().getContentResolver().query(ASPMediaStore.Video.Media.CONTENT_URI, null, null, null, null)) {
                return c.getCount() > 0;
            }
        });

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
        assertEquals("RECENT CONTENTS", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("STORAGES AND DEVICES", pager.getAdapter().getPageTitle(1).toString());
        // Fragment pager adapters tag their pages as android:switcher:<pager id>:<position>, so
        // this tag finds the page at position 1 without going through the adapter.
        assertTrue(home.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1") instanceof HomeFragment);

        RecentFragment recent = (RecentFragment) home.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        // Waits for exactly three rows; the titles are then checked by membership, so their order
        // does not matter.
        TestHost.waitFor(() -> recent.getListAdapter().getCount() == 3);
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < recent.getListAdapter().getCount(); i++) {
            titles.add(recent.getListAdapter().getItem(i));
        }
        assertTrue(titles.toString(), titles.contains("beach") && titles.contains("Song") && titles.contains("clip"));

        // Only the next started activity is read, so the guide must be the first launch
        // HomeActivity recorded.
        Intent guide = shadowOf(home).getNextStartedActivity();
        assertEquals(GuidePopupActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(0, guide.getIntExtra("type", -1));
    }
}
