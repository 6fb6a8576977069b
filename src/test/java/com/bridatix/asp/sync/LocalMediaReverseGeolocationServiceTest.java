/*
 * Tests that LocalMediaReverseGeolocationService, started with the photo intent that media sync
 * queued, writes country and locality from the geocoder. The names must reach the image row, a
 * geo-location row and the image's geo keywords. A Robolectric shadow replaces Geocoder for every
 * instance, so the names depend only on the coordinates. The test picks the queued intent out of
 * the started services, creates the service with it by hand, and then polls the provider.
 */
package com.bridatix.asp.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A synced photo with a position gets its place names from the phone's geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalMediaReverseGeolocationServiceTest.GeocoderOfThisPhone.class)
public class LocalMediaReverseGeolocationServiceTest {

    /** The host's geocoding service (Robolectric's own answers per Geocoder instance, which the service makes itself). */
    @Implements(Geocoder.class)
    public static class GeocoderOfThisPhone {
        /**
         * Makes Geocoder.isPresent() report true for the whole test.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address place = new Address(Locale.getDefault());
            place.setCountryName(latitude > 33 && latitude < 39 && longitude > 124 && longitude < 132 ? "South Korea" : "Elsewhere");
            place.setLocality("Seoul");
            return List.of(place);
        }
    }

    @Test
    public void aSyncedPhotoGetsItsPlaceNames() throws Exception {
        TestHost.installMediaStore();
        StartedServices.runMediaSync();
        Intent photos = null;
        // Drains every started service and keeps the last intent for this service with media type
        // 1. Intents without a component are passed over.
        for (Intent started; (started = shadowOf(TestHost.app()).getNextStartedService()) != null;) {
            if (LocalMediaReverseGeolocationService.class.getName().equals(started.getComponent() == null ? null
                    : started.getComponent().getClassName()) && started.getIntExtra("mfl_MEDIA_TYPE", 0) == 1) {
                photos = started;
            }
        }
        // create() only sets the service up; startCommand hands it the intent.
        Robolectric.buildService(LocalMediaReverseGeolocationService.class, photos).create().startCommand(0, 1);

        final ContentResolver cr = TestHost.app().getContentResolver();
        final String[] place = { "geo_loc_country", "geo_loc_locality" };
        // Polls until any image row has a country; placeOf reads the first such row.
        TestHost.waitFor(() -> placeOf(cr, ASPMediaStore.Images.Media.CONTENT_URI, place) != null);
        assertEquals("South Korea/Seoul", placeOf(cr, ASPMediaStore.Images.Media.CONTENT_URI, place));
        // the place is also kept for other media taken there
        assertEquals("South Korea/Seoul", placeOf(cr, ASPMediaStore.GeoLocation.CONTENT_URI, place));
        // and the place names are the photo's location keywords, which search finds it by
        TestHost.waitFor(() -> "Seoul, South Korea".equals(locationKeywords(cr)));
        // Keywords are sorted and joined with a comma and a space, which here puts the locality
        // before the country.
        assertEquals("Seoul, South Korea", locationKeywords(cr));
    }

    /**
     * Reads every geo-type keyword sorted by keyword and joins them. With no rows it returns an
     * empty string, so the wait above keeps polling.
     */
    private static String locationKeywords(ContentResolver cr) {
        try (Cursor c = cr.query(ASPMediaStore.Images.Keywords.CONTENT_URI, new String[] { "keyword" }, "keyword_type=?",
                new String[] { Integer.toString(ASPMediaStore.KeywordColumns.KEYWORD_TYPE_GEO_LOC) }, "keyword")) {
            List<String> keywords = new java.util.ArrayList<String>();
            while (c.moveToNext()) {
                keywords.add(c.getString(0));
            }
            return String.join(", ", keywords);
        }
    }

    /**
     * Returns country/locality of the first row that has a country, or null when none does; null
     * is what the wait polls on.
     */
    private static String placeOf(ContentResolver cr, android.net.Uri uri, String[] place) {
        Cursor c = cr.query(uri, place, "geo_loc_country IS NOT NULL", null, null);
        try {
            return c.moveToFirst() ? c.getString(0) + "/" + c.getString(1) : null;
        } finally {
            c.close();
        }
    }
}
