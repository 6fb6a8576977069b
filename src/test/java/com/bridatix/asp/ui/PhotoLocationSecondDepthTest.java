/*
 * Sets up this phone's synced photos and gives the synced one place names. It adds a second photo
 * taken at another place, then opens the photo tab of ContentsActivity, sorts it by location and
 * follows one place into its second-depth fragment. The sync manager's private handler is reached
 * by reflection, so the test can wait until every queued sync step has run before it edits rows.
 * The lists load asynchronously, so each step polls with TestHost.waitFor until the expected views
 * and rows are present. The asserts check the number of places, the place's label, the action
 * bar's title and subtitle, and that the second depth lists only that place's photo.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.sync.SingleThreadedSyncManager;
import com.bridatix.asp.sync.SyncManager3;
import com.sec.pcw.R;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sorted by location, the photo tab groups this phone's photos by place; a place opens its photos in the second depth. */
@RunWith(RobolectricTestRunner.class)
public class PhotoLocationSecondDepthTest {

    @Test
    public void placeOpensItsPhotos() throws Exception {
        // The update below expects exactly one image row to come out of this synced setup.
        ContentListsTest.synced(ASPMediaStore.Images.Media.CONTENT_URI);
        // the media sync the start ran is over (it keeps only what the phone's media store holds)
        Field handler = SingleThreadedSyncManager.class.getDeclaredField("handler");
        // The field is private, so it is made accessible before it is read.
        handler.setAccessible(true);
        CountDownLatch synced = new CountDownLatch(1);
        ((Handler) handler.get(ServiceLocator.get(SyncManager3.class))).post(synced::countDown);
        // Blocks until the countdown has run, for at most 60 seconds.
        synced.await(60, TimeUnit.SECONDS);
        // the places as the app's reverse geolocation names them; another photo was taken elsewhere
        ContentValues place = new ContentValues();
        place.put("geo_loc_country", "Korea");
        place.put("geo_loc_province", "Seoul");
        place.put("geo_loc_locality", "Jongno");
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // With no selection the update changes every image row, so a count of 1 shows that the
        // store holds a single photo, which now gets all three place levels.
        assertEquals(1, cr.update(ASPMediaStore.Images.Media.CONTENT_URI, place, null, null));
        ContentValues other = new ContentValues();
        other.put("_display_name", "harbour.jpg");
        other.put("title", "harbour");
        other.put("_data", "/sdcard/DCIM/harbour.jpg");
        other.put("mime_type", "image/jpeg");
        // This photo has a country and a province but no locality, so it forms a place of its own,
        // separate from the Jongno photo.
        other.put("date_added", 1400000000);
        other.put("device_id", DataModel.getInstance().getLocalDevice().getId());
        other.put("geo_loc_country", "Korea");
        other.put("geo_loc_province", "Busan");
        cr.insert(ASPMediaStore.Images.Media.CONTENT_URI, other);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsActivity.class)
                .putExtra("INTENT_DEVICE_ID", DataModel.getInstance().getLocalDevice().getId()).putExtra("jumpto_mediaType", "Photo");
        final ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
        final PhotoListFragment tab = (PhotoListFragment) contents.getSelectedTab();
        tab.onSortByChoiceMade(2); // the sort dialog's "location"
        // Polls until the list has rows and row 0 has a country_state view, which shows that the
        // tab now lists places.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = tab.getListView();
                return list.getAdapter() != null && list.getAdapter().getCount() > 0
                        && list.getAdapter().getView(0, null, list).findViewById(R.id.country_state) != null;
            }
        });
        ListView places = tab.getListView();
        // Two places: one for the Jongno photo and one for the harbour photo.
        assertEquals(2, places.getAdapter().getCount());
        // Row 1 is read, because the Jongno place is the second of the two.
        View cell = places.getAdapter().getView(1, null, places);
        // first line the most specific place
        assertEquals("Jongno", ((TextView) cell.findViewById(R.id.country_state)).getText().toString());
        // Clicking the place's cell image opens the second depth.
        cell.findViewById(R.id.cell_image).performClick();

        // The second-depth fragment is found under the tag photo_second and loads on its own, so
        // the wait covers the fragment, its view and a non-empty adapter.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PhotoListSecondDepthFragment second = (PhotoListSecondDepthFragment) contents.getFragmentManager().findFragmentByTag("photo_second");
                return second != null && second.getView() != null && second.getListView().getAdapter() != null
                        && second.getListView().getAdapter().getCount() > 0;
            }
        });
        PhotoListSecondDepthFragment second = (PhotoListSecondDepthFragment) contents.getFragmentManager().findFragmentByTag("photo_second");
        // The title shows the locality and the subtitle the province.
        assertEquals("Jongno", contents.getActionBar().getTitle().toString());
        assertEquals("Seoul", contents.getActionBar().getSubtitle().toString());
        // only the photo taken there
        ListView photos = second.getListView();
        assertEquals(1, photos.getAdapter().getCount());
        View row = photos.getAdapter().getView(0, null, photos);
        // The one row is identified by its cell image's content description.
        assertEquals("beach.jpg", row.findViewById(R.id.cell_image).getContentDescription());
    }
}
