/*
 * Fills place-name columns for image and video rows in the app's media store by reverse geocoding
 * each row's latitude and longitude. processBatch picks the content URI from the first item's
 * media type and starts a row query through processBatchByCursor2. collectOperations handles one
 * cursor row at a time and looks for an address in this order: an in-memory map keyed by encoded
 * locale and coordinates, the GeoLocation table, the platform media store's saved address, the
 * platform Geocoder, and finally the Google Maps geocoding web service. When any place field is
 * set, it queues an entry update and a journal update. onQueryComplete then inserts new addresses
 * into the GeoLocation table, writes geocoded addresses back to the platform media store and
 * broadcasts the changed source ids. Per-batch state lives in instance fields that processBatch
 * resets and onQueryComplete clears.
 */
package com.bridatix.asp.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Pair;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.MediaJournalUtil;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsCategory;
import com.sec.pcw.analytics.AnalyticsLogger.AnalyticsItemCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalMediaReverseGeolocationService extends BatchMediaProcessingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalMediaReverseGeolocationService.class);

    /**
     * Rows whose geo_loc_last_timestamp is at most this long ago are skipped by the query in
     * processBatch. For example, at a clock of 100,000,000 ms the selection argument is
     * 13,600,000, so only rows stamped at or before that time, or never stamped, come back.
     */
    private static final long RECHECK_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(24);

    /**
     * Bundle keys used by notifySFinder for the provider URI string and the list of changed source
     * media ids.
     */
    public final String mediaProviderUriKey = "media_provider_uri";
    public final String mediaIdsKey = "media_ids";
    public final String convertTypeKey = "media_convert_type";

    /**
     * Columns read by name from the GeoLocation table when an address is rebuilt from a cached
     * row. They match the nine Address fields that collectOperations writes to the entry and that
     * onQueryComplete inserts.
     */
    private static final String[] GEO_LOC_COLUMNS = {
            "geo_loc_country",
            "geo_loc_province",
            "geo_loc_sub_province",
            "geo_loc_locality",
            "geo_loc_sub_locality",
            "geo_loc_feature",
            "geo_loc_thoroughfare",
            "geo_loc_sub_thoroughfare",
            "geo_loc_premises"
    };

    /**
     * Read by position in collectOperations: 0 is the id, 1 latitude, 2 longitude, 4 the source media
     * id and 5 the stored encoded key. Reordering or inserting columns shifts those reads.
     */
    private static final String[] MEDIA_PROJECTION = {
            "_id",
            "latitude",
            "longitude",
            "device_id",
            "source_media_id",
            "geo_loc_locale"
    };

    /**
     * Columns queried on the platform media store to reuse a saved address. addr holds nine
     * pipe-separated fields in the order written by updateMediaDbRecords, and langagecode must
     * equal the current locale string for the row to match.
     */
    private static final String[] ADDRESS_PROJECTION = {
            "_id",
            "addr",
            "langagecode",
    };

    /**
     * Counts empty Geocoder results per exact (latitude, longitude) pair. The map is static, so it
     * is shared by every instance in the process and lasts as long as the process does.
     * collectOperations treats a pair whose count has reached 2 as invalid and skips it without a
     * lookup.
     */
    private static final HashMap<Pair<Double, Double>, Integer> COORD_INVALID_COUNTS = new HashMap<Pair<Double, Double>, Integer>();

    /**
     * Each array lists response component types that fill one Address field. Earlier entries are
     * preferred, because assignAddressComponent keeps the value whose type has the lowest index
     * within its group.
     */
    private static final String[] COUNTRY_TYPES = {"country"};
    private static final String[] ADMIN_AREA_1_TYPES = {"administrative_area_level_1"};
    private static final String[] ADMIN_AREA_2_TYPES = {"administrative_area_level_2"};
    private static final String[] LOCALITY_TYPES = {"locality"};
    private static final String[] SUBLOCALITY_TYPES = {
            "sublocality",
            "sublocality_level_1",
            "sublocality_level_2",
            "sublocality_level_3",
            "sublocality_level_4",
            "sublocality_level_5",
            "neighborhood",
            "administrative_area_level_3"};
    private static final String[] THOROUGHFARE_TYPES = {
            "route",
            "street_address",
            "intersection"};
    private static final String[] SUB_THOROUGHFARE_TYPES = {
            "street_number",
            "premises",
            "post_box"
    };
    private static final String[] POSTAL_CODE_TYPES = {"postal_code"};
    private static final String[] FEATURE_TYPES = {
            "premises",
            "colloquial_area",
            "natural_feature",
            "point_of_interest",
            "airport",
            "park",
            "establishment",
            "street_number"};
    private static final String[] POI_TYPES = {
            "colloquial_area",
            "natural_feature",
            "point_of_interest",
            "airport",
            "park",
            "establishment"
    };

    /**
     * The position of each group here is the case number in assignAddressComponent's switch.
     * Reordering or inserting groups changes which Address setter receives which component. Group
     * 8, FEATURE_TYPES, sets premises, and group 9, POI_TYPES, sets the feature name.
     */
    private static final String[][] TYPE_GROUPS = {
            COUNTRY_TYPES,
            ADMIN_AREA_1_TYPES,
            ADMIN_AREA_2_TYPES,
            LOCALITY_TYPES,
            SUBLOCALITY_TYPES,
            THOROUGHFARE_TYPES,
            SUB_THOROUGHFARE_TYPES,
            POSTAL_CODE_TYPES,
            FEATURE_TYPES,
            POI_TYPES
    };

    /**
     * Builds the key that marks which locale and coordinates an entry was last geocoded for. Each
     * coordinate is floored to two decimals, and a null locale becomes the text "null". For
     * example, Locale.US with 37.7749 and -122.4194 gives "en_US:37.77:-122.42", because -12241.94
     * floors to -12242. Floor, not rounding, is used, so negative values move away from zero.
     */
    public static String encodeLocation(Locale locale, Double lat, Double lon) {
        return (locale==null ? "null" : locale.toString())+ ':' +floorToHundredths(lat) + ':' +floorToHundredths(lon);
    }

    /**
     * Rebuilds a key with coordinates floored to three decimals, keeping only the locale part of
     * the given key. It returns null unless the key splits into exactly three colon-separated
     * parts.
     */
    public static String roundEncodedKey(String encoded, double lat, double lon) {
        final String[] parts = StringUtils.split(encoded, ':');
        if (parts == null || parts.length != 3) {
            return null;
        }
        return parts[0] + ':' + floorToThousandths(lat) + ':' + floorToThousandths(lon);
    }

    /**
     * Same as roundEncodedKey, but floors to two decimals, giving the same coordinate form as
     * encodeLocation.
     */
    public static String truncateEncodedKey(String encoded, double lat, double lon) {
        final String[] parts = StringUtils.split(encoded, ':');
        if (parts == null || parts.length != 3) {
            return null;
        }
        return parts[0] + ':' + floorToHundredths(lat) + ':' + floorToHundredths(lon);
    }

    private static Double floorToThousandths(Double d) {
        return Math.floor(d * 1000) / 1000;
    }

    private static Double floorToHundredths(Double d) {
        return Math.floor(d * 100) / 100;
    }

    /**
     * Ends processing of one row early. It is caught at the end of collectOperations and logged as a
     * warning, and nothing is queued for that row.
     */
    private static class ShortCircuitException extends Exception {
        private static final long serialVersionUID = 3618897490130152130L;

        ShortCircuitException(String msg) {
            super(msg);
        }
    }

    /**
     * Holds one address found for a row, together with the row's raw coordinates and its encoded
     * key. Entries are gathered in geoLocations during collectOperations and turned into
     * GeoLocation inserts by onQueryComplete.
     */
    public final class GeolocationData {
        /**
         * Provide location details. eg: latitude: 80.5, longitude: 80.7, Address{}
         */
        private final double latitude;
        private final double longitude;
        private final String encodedLocale;
        private final Address address;

        public GeolocationData(double lat, double lon, String enLocale, Address addr) {
            LOGGER.trace("::GeolocationData()");
            latitude = lat;
            longitude = lon;
            encodedLocale = enLocale;
            address = addr;
        }

        public final double getLatitude() {
            return latitude;
        }

        public final double getLongitude() {
            return longitude;
        }

        public final String getEncodedLocale() {
            return encodedLocale;
        }

        public final Address getAddress() {
            return address;
        }
    }

    /**
     * Monitor for the optional wait in collectOperations. onDestroy notifies it so that a waiting
     * worker thread wakes at once.
     */
    private final Object lock = new Object();
    private final long waitMillis = 0;
    /**
     * Set for the rest of a batch once the Geocoder is missing or reports that its service is
     * unavailable. While it is set, rows go straight to the web service lookup. processBatch
     * resets it for each batch.
     */
    private boolean geocoderUnavailable = false;
    /**
     * Set when at least one entry update is queued in the batch, so that processBatch asks for
     * re-indexing and sends a location-updated notice.
     */
    private boolean hasPendingUpdates = false;
    private ASPMediaStore.JournalColumns journalColumns;
    private ASPMediaStore.UriProvider uriProvider;
    /**
     * Address found for each encoded key, so that later rows rounding to the same key skip every
     * lookup. Nothing in this class clears it, so entries carry over between batches handled by
     * the same instance.
     */
    private final HashMap<String, Address> addressByEncodedLocale = new HashMap<>();
    private int mediaType = 0;
    /**
     * List containing Geolocation data like Address of a providing location.
     */
    private final ArrayList<GeolocationData> geoLocations = new ArrayList<>();
    /**
     * Addresses to write back to the platform media store, keyed by source media id. Only
     * addresses that were not read from the media store and that led to a queued update are added
     * here. onQueryComplete clears it.
     */
    private final HashMap<String, Address> recordAddresses = new HashMap<>();

    /**
     * Reused per row: collectOperations clears it and then fills in the new key and place fields
     * before building the entry update.
     */
    private final ContentValues values = new ContentValues();
    private Locale locale;
    private Geocoder geocoder;

    public LocalMediaReverseGeolocationService() {
        super("LocalMediaReverseGeolocationService");
    }

    @Override
    public void onDestroy() {
        // wake up the worker thread so we can terminate immediately
        synchronized (lock) {
            lock.notify();
        }
        super.onDestroy();
    }

    @Override
    protected final void processBatch(ArrayList<MediaItem> fileMods) {

        // Priority 3 is below the default of 5, so this work yields to normal-priority threads.
        Thread.currentThread().setPriority(3);

        if (!Geocoder.isPresent()) {
            return;
        }
        // An empty batch returns here, before fileMods.get(0) below is reached.
        if (fileMods.size() == 0) {
            return;
        }
        uriProvider = null;
        journalColumns = null;
        // The whole batch is treated as the first item's media type, which selects both the entry
        // URI and the journal columns.
        mediaType = fileMods.get(0).mediaType;
        switch (fileMods.get(0).mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                uriProvider = new ASPMediaStore.Images.Media();
                journalColumns = new ASPMediaStore.Images.Journal();
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                uriProvider = new ASPMediaStore.Video.Media();
                journalColumns = new ASPMediaStore.Video.Journal();
                break;
        }

        /* No URI provider for this media type: nothing to do. */
        if (uriProvider == null) {
            return;
        }

        // The locale is taken once per batch. It goes into every encoded key, into the Geocoder
        // and into the web service's language parameter, so a locale change makes every row's
        // stored key differ and forces a new lookup.
        locale = Locale.getDefault();
        values.clear();
        hasPendingUpdates = false;
        geocoder = Geocoder.isPresent() ? new Geocoder(getApplicationContext(), locale) : null;
        geocoderUnavailable = geocoder == null;
        try {
            // Selection argument for the 24-hour recheck window described at
            // RECHECK_INTERVAL_MILLIS.
            String notSinceMillis = Long.toString(System.currentTimeMillis() - RECHECK_INTERVAL_MILLIS);
            String[] selectionArgs = new String[]{notSinceMillis};

            processBatchByCursor2(fileMods, uriProvider.getContentUri(), MEDIA_PROJECTION,
                    "geo_loc_last_timestamp IS NULL OR geo_loc_last_timestamp<=?",
                    selectionArgs, "latitude,longitude");

            // Runs only when collectOperations queued at least one entry update during the query
            // above.
            if (hasPendingUpdates) {
                // the place names become the files' location keywords
                ServiceLocator.get(MediaIndexer.class).requestUpdate();
                /*
                 * Notify that location data was updated.
                 */
                ServiceLocator.get(LocationUpdateNotifier.class).notifyLocationUpdated();
            }

        } catch (Exception e) {
            // Any failure in the batch is logged here and not passed on to the caller.
            LOGGER.error("Failed to process media batch.", e);
        }
    }

    @Override
    protected final void collectOperations(ArrayList<ContentProviderOperation> operations, Cursor cursor) {

        if (waitMillis > 0) {
            // Throttle requests before querying.
            try {
                synchronized (lock) {
                    lock.wait(waitMillis);
                }
            } catch (InterruptedException e) {
                // Eat exception and carry on.
            }
            if (isStopped()) {
                return;
            }
        }

        // Reads depend on the column positions listed in MEDIA_PROJECTION.
        final int id = cursor.getInt(0);

        // 5000 is outside both valid ranges, so a row with a null coordinate fails the range check
        // below and is skipped.
        double latitude = 5000;
        double longitude = 5000;
        if (!cursor.isNull(1)) {
            latitude = cursor.getDouble(1);
        }
        if (!cursor.isNull(2)) {
            longitude = cursor.getDouble(2);
        }

        final String sourceMediaId = cursor.getString(4);
        final String oldEncodedLocale = cursor.getString(5);

        Address addr = null;
        List<Address> addresses = null;
        // Addresses taken from the media DB are already stored there and need no write-back.
        boolean addressFromMediaDb = false;

        try {
            boolean isValidLatLong = false;
            // Keyed on the exact doubles, not the floored ones, so COORD_INVALID_COUNTS only
            // matches rows with identical raw coordinates.
            final Pair<Double, Double> pair = new Pair<Double, Double>(latitude, longitude);
            // A longitude of 200 or the pair (0, 0) is rejected. A pair that has already had two
            // empty Geocoder results is rejected as well, because its count is no longer below 2.
            if (longitude > 180 || longitude < -180 || latitude > 90 || latitude < -90 || latitude ==0 && longitude==0) {
                // Out of range or (0, 0): the coordinates are invalid.
            } else {
                Integer count = COORD_INVALID_COUNTS.get(pair);
                LOGGER.trace("Enter ::isMapCoordinateValid() count:" + count);
                if (null == count || count < 2) {
                    isValidLatLong = true;
                }
            }
            if (!isValidLatLong) {
                throw new ShortCircuitException("Latitude and/or longitude are invalid." + " Lat:" + latitude + " long:" + longitude);
            }

            final String newEncodedLocale = encodeLocation(locale, latitude, longitude);
            LOGGER.trace("oldEncodedValue:{} newEncodedValue:{}", oldEncodedLocale, newEncodedLocale);
            // When the stored key already equals the new one, this row was geocoded for the same
            // locale and floored coordinates. For example, 37.771 and 37.779 both floor to 37.77,
            // so the row is skipped.
            if (newEncodedLocale.equals(oldEncodedLocale)) {
                throw new ShortCircuitException("No need to re-do reverse geolocation. Encoded values are the same:" + newEncodedLocale);
            }

            // values now holds only the new key. Each putIfChanged call below therefore compares
            // against an absent key and reports a change exactly when the trimmed address field is
            // non-blank.
            values.clear();
            values.put("geo_loc_locale", newEncodedLocale);

            addr = addressByEncodedLocale.get(newEncodedLocale);
            if (addr != null) {
                LOGGER.trace("Found matching record in memory for encoding:{} for MediaType:{}",
                        newEncodedLocale, mediaType);
            } else {
                // Second source: a GeoLocation row saved under the same encoded key by an earlier
                // batch.
                final Cursor c = getContentResolver().query(
                        ASPMediaStore.GeoLocation.CONTENT_URI, GEO_LOC_COLUMNS,
                        "geo_loc_locale=?",
                        new String[]{newEncodedLocale},
                        null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            addr = new Address(locale);
                            addr.setCountryName(CursorUtils.getString(c, "geo_loc_country"));
                            addr.setAdminArea(CursorUtils.getString(c, "geo_loc_province"));
                            addr.setSubAdminArea(CursorUtils.getString(c, "geo_loc_sub_province"));
                            addr.setLocality(CursorUtils.getString(c, "geo_loc_locality"));
                            addr.setSubLocality(CursorUtils.getString(c, "geo_loc_sub_locality"));
                            addr.setFeatureName(CursorUtils.getString(c, "geo_loc_feature"));
                            addr.setThoroughfare(CursorUtils.getString(c, "geo_loc_thoroughfare"));
                            addr.setSubThoroughfare(CursorUtils.getString(c, "geo_loc_sub_thoroughfare"));
                            addr.setPremises(CursorUtils.getString(c, "geo_loc_premises"));
                            LOGGER.trace("Found matching record in DB for encoding:{} for MediaType:{}",
                                    newEncodedLocale, mediaType);
                        }
                    } finally {
                        c.close();
                    }
                }

                // Third source: an address already saved on the source item in the platform media
                // store for the current locale.
                if (addr == null) {
                    LOGGER.trace("Enter ::getAddressFromMediaDb() mediaType:{} sourceMediaId:{} ", mediaType, sourceMediaId);

                    Uri mediaTableUri = null;
                    if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                        mediaTableUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                        mediaTableUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    }

                    if (mediaTableUri != null) {
                        // Matches the source item's id only when it has a non-null addr saved
                        // under the current locale string.
                        String where = ADDRESS_PROJECTION[0] + " == ? AND (addr IS NOT NULL AND langagecode == ?)";
                        String[] selectionArgs = new String[]{sourceMediaId, locale.toString()};
                        LOGGER.debug("::getAddressFromMediaDb() target:{} where:{} whereArgs:{}", mediaTableUri, where, selectionArgs);
                        final Cursor dbCursor = getApplicationContext().getContentResolver().query(
                                mediaTableUri,
                                ADDRESS_PROJECTION,
                                where,
                                selectionArgs,
                                null);

                        if (dbCursor != null) {
                            if (dbCursor.moveToFirst()) {
                                String formattedAddress = CursorUtils.getString(dbCursor, "addr");
                                // The pipe is escaped because split takes a regular expression.
                                // Fewer than nine parts, or a first part (country) that is missing
                                // or the literal "null", makes the address invalid, and addr stays
                                // null.
                                String[] addressParts = formattedAddress.split("\\|");
                                LOGGER.debug("::getAddressFromMediaDb() formattedAddress:{} Address Parts:{}", formattedAddress, addressParts.length);

                                if (addressParts.length < 9) {
                                    LOGGER.error("::getAddressFromMediaDb() Invalid Address");
                                } else if (addressParts[0] == null || addressParts[0].equalsIgnoreCase("null")) {
                                    LOGGER.error("::getAddressFromMediaDb() Invalid Address");
                                } else {
                                    addr = new Address(locale);
                                    addr.setCountryName(nullIfLiteralNull(addressParts[0]));
                                    addr.setAdminArea(nullIfLiteralNull(addressParts[1]));
                                    addr.setSubAdminArea(nullIfLiteralNull(addressParts[2]));
                                    addr.setLocality(nullIfLiteralNull(addressParts[3]));
                                    addr.setSubLocality(nullIfLiteralNull(addressParts[4]));
                                    addr.setFeatureName(nullIfLiteralNull(addressParts[5]));
                                    addr.setThoroughfare(nullIfLiteralNull(addressParts[6]));
                                    addr.setSubThoroughfare(nullIfLiteralNull(addressParts[7]));
                                    addr.setPremises(nullIfLiteralNull(addressParts[8]));
                                    LOGGER.debug(":: getAddressFromMediaDb() Found matching record in Media DB for sourceMediaId:{} address:{}", sourceMediaId, addr);
                                }
                            }
                            dbCursor.close();
                        }
                    }

                    // Addresses from the media store are queued for insertion into the GeoLocation
                    // table, but they are flagged so they are not written back to where they came
                    // from.
                    if (addr != null) {
                        GeolocationData geoLocationData = new GeolocationData(latitude, longitude, newEncodedLocale, addr);
                        geoLocations.add(geoLocationData);
                        addressFromMediaDb = true;
                    }
                }
            }

            // A cached or stored address is wrapped in a one-item list, which skips both remote
            // lookups below.
            if (addr != null) {
                addresses = new ArrayList<Address>(1);
                addresses.add(addr);
            }
            if (addresses == null && !geocoderUnavailable) {
                IOException exception = null;

                LOGGER.trace("Doing far call using Geocoder");
                try {
                    /** Call analytics count for Geocoder API call */
                    LOGGER.trace("Enter logAnalyticsDataForGeocoderCall mediaType:{}", mediaType);
                    switch (mediaType) {
                        case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                            AnalyticsLogger.log(this.getApplicationContext(), AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS, AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO);
                            break;
                        case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                            AnalyticsLogger.log(this.getApplicationContext(), AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS, AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO);
                            break;
                    }
                    // Asks for at most one result for the exact raw coordinates.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    // An empty or null result leaves addresses as it is. Because the web service
                    // fallback below runs only when addresses is null and the Geocoder is marked
                    // unavailable, an empty list means no further lookup for this row.
                    if (addresses == null || addresses.size() <= 0) {
                        /** Geocoder found nothing for these coordinates; count repeated misses. */
                        Integer count = COORD_INVALID_COUNTS.get(pair);
                        LOGGER.trace("::handleEmptyAddressFromGeocoderAPI() entryId:{} count:{}", id, count);
                        // The first empty result only records a count of 1. From the second one
                        // on, the count grows and the row's lookup time is stamped.
                        if (count == null) {
                            count = 1;
                            COORD_INVALID_COUNTS.put(pair, count);
                        } else if (count > 0) {
                            count = count + 1;
                            COORD_INVALID_COUNTS.put(pair, count);
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace("::handleEmptyAddressFromGeocoderAPI() invalid coord for entry:{} newCount:{}", id, count);
                            }
                            // FILES has no validity column; stamping the lookup time keeps the
                            // row out of the next 24 hours of lookups.
                            ContentValues cv = new ContentValues();
                            cv.put("geo_loc_last_timestamp", System.currentTimeMillis());
                            getContentResolver().update(ASPMediaStore.Files.CONTENT_URI, cv, "_id=?", new String[]{String.valueOf(id)});
                        }

                        /** Call analytics count for Geocoder returning empty for GeoLocation service */
                        LOGGER.trace("Enter logAnalyticsDataForGeocoderCallReturnEmpty mediaType:{}", mediaType);
                        switch (mediaType) {
                            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                                AnalyticsLogger.log(this.getApplicationContext(),
                                        AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                                        AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_RETURN_EMPTY);
                                break;
                            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                                AnalyticsLogger.log(this.getApplicationContext(),
                                        AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                                        AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_RETURN_EMPTY);
                                break;
                        }

                    } else {
                        // Geocoder results are queued both for insertion into the GeoLocation
                        // table and, through recordAddresses below, for write-back to the media
                        // store.
                        Address geocodedAddress = addresses.get(0);
                        GeolocationData geoLocationData = new GeolocationData(latitude, longitude, newEncodedLocale, geocodedAddress);
                        geoLocations.add(geoLocationData);

                        /** Call analytics count for Geocoder return Success for GeoLocation service . */
                        LOGGER.trace("Enter logAnalyticsDataForGeocoderCallSuccess mediaType:{}", mediaType);
                        switch (mediaType) {
                            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                                AnalyticsLogger.log(this.getApplicationContext(),
                                        AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                                        AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_RETURN_SUCCESS);
                                break;
                            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                                AnalyticsLogger.log(this.getApplicationContext(),
                                        AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                                        AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_RETURN_SUCCESS);
                                break;
                        }
                    }
                } catch (IOException e) {
                    exception = e;
                    LOGGER.error("Exception : {}", exception);
                    // The service-unavailable message marks the Geocoder unusable for the rest of
                    // the batch. addresses stays null, so this row falls through to the web
                    // service lookup.
                    if (StringUtils.indexOf(exception.getMessage(), "Service not Available") >= 0) {
                        geocoderUnavailable = true;
                        /** Call analytics count for GeoLocation service not available */
                        LOGGER.trace("Enter logAnalyticsDataForGeocoderCallExcServiceNotAvail mediaType:{}", mediaType);
                        switch (mediaType) {
                            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                                AnalyticsLogger.log(this.getApplicationContext(),
                                        AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                                        AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_EXC_SERVICE_NOT_AVAIL);
                                break;
                            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                                AnalyticsLogger.log(this.getApplicationContext(),
                                        AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                                        AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_EXC_SERVICE_NOT_AVAIL);
                                break;
                        }

                    } else {
                        /** Call analytics count for other Geocoder I/O errors, then give up on this record */
                        LOGGER.trace("Enter logAnalyticsDataForGeocoderCallExcOthers mediaType:{}", mediaType);
                        switch (mediaType) {
                            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                                AnalyticsLogger.log(this.getApplicationContext(),
                                        AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                                        AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_EXC_OTHERS);
                                break;
                            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                                AnalyticsLogger.log(this.getApplicationContext(),
                                        AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                                        AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_EXC_OTHERS);
                                break;
                        }
                        // Any other I/O error is rethrown to the IOException handler at the end of
                        // this method, which logs it and queues nothing for this row.
                        throw exception;
                    }
                }
            }

            // Also reached when the Geocoder was missing from the start. An IOException thrown
            // here is logged by the same handler at the end of this method.
            if (addresses == null && geocoderUnavailable) {
                LOGGER.trace("Doing far call using Google Maps Api");
                addresses = fetchGoogleMapsAddresses(latitude, longitude, locale);
            }

            // Checked after the lookups and before anything is queued, so a stopped service adds
            // no operations for a row it has already looked up.
            if (isStopped()) {
                throw new ShortCircuitException("Service is destroyed. Bailing out.");
            }

            if (addresses != null && addresses.size() > 0) {
                addr = addresses.get(0);
                // Cached under the new key so that later rows with the same key skip every lookup.
                addressByEncodedLocale.put(newEncodedLocale, addr);
                LOGGER.info("Geocoder location for ID:{}", id);
                boolean hasUpdates;
                hasUpdates = putIfChanged("geo_loc_country", addr.getCountryName(), values);
                hasUpdates |= putIfChanged("geo_loc_province", addr.getAdminArea(), values);
                hasUpdates |= putIfChanged("geo_loc_sub_province", addr.getSubAdminArea(), values);
                hasUpdates |= putIfChanged("geo_loc_locality", addr.getLocality(), values);
                hasUpdates |= putIfChanged("geo_loc_sub_locality", addr.getSubLocality(), values);
                // When the feature name equals the sub-thoroughfare, for example both "12", null
                // is passed. Because values has no feature key at that point, nothing is put and
                // the feature column is not written.
                if (ObjectUtils.equals(addr.getFeatureName(), addr.getSubThoroughfare())) {
                    hasUpdates |= putIfChanged("geo_loc_feature", null, values);
                } else {
                    hasUpdates |= putIfChanged("geo_loc_feature", addr.getFeatureName(), values);
                }
                hasUpdates |= putIfChanged("geo_loc_thoroughfare", addr.getThoroughfare(), values);
                hasUpdates |= putIfChanged("geo_loc_sub_thoroughfare", addr.getSubThoroughfare(), values);
                hasUpdates |= putIfChanged("geo_loc_premises", addr.getPremises(), values);
                // Queued only when at least one place field is non-blank. The entry update and the
                // journal update for the source media id are added together.
                if (hasUpdates) {
                    operations.add(ContentProviderOperation.newUpdate(uriProvider.getEntryUri(id)).withValues(values).build());
                    operations.add(MediaJournalUtil.newJournalUpdate(journalColumns, sourceMediaId));
                    hasPendingUpdates = true;
                    // Only addresses found remotely are recorded for write-back, so media-store
                    // addresses are not written to the place they were read from.
                    if (!addressFromMediaDb) {
                        recordAddresses.put(sourceMediaId, addr);
                    }
                }
            }
        } catch (ShortCircuitException sce) {
            LOGGER.warn(sce.getMessage());
        } catch (IOException e) {
            LOGGER.error("Failed to get geo-location for file id: " + id, e);
        }
    }

    @Override
    protected final void onQueryComplete(ContentResolver contentResolver) throws RemoteException, OperationApplicationException {
        LOGGER.trace("Enter ::postProcessBatchByCursor()");

        try {
            ArrayList<GeolocationData> locationDataList = geoLocations;

            /** Update GeoLocation table with the geo location. */
            LOGGER.trace("Enter ::updateGeoLocationTableWithLocation() - geoLocations size:{}", locationDataList.size());
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(locationDataList.size());

            for (GeolocationData locationData : locationDataList) {
                // A fresh ContentValues per entry, so each non-blank address field is put, and
                // blank ones are left out of the insert.
                ContentValues values = new ContentValues();
                Address addr = locationData.getAddress();
                double latitude = locationData.getLatitude();
                double longitude = locationData.getLongitude();
                String encodedLocale = locationData.getEncodedLocale();
                LOGGER.trace("Enter ::updateContentValuesForGeoLocColumns()");
                values.put("latitude", latitude);
                values.put("longitude", longitude);
                values.put("geo_loc_locale", encodedLocale);
                putIfChanged("geo_loc_country", addr.getCountryName(), values);
                putIfChanged("geo_loc_province", addr.getAdminArea(), values);
                putIfChanged("geo_loc_sub_province", addr.getSubAdminArea(), values);
                putIfChanged("geo_loc_locality", addr.getLocality(), values);
                putIfChanged("geo_loc_sub_locality", addr.getSubLocality(), values);
                putIfChanged("geo_loc_feature", addr.getFeatureName(), values);
                putIfChanged("geo_loc_thoroughfare", addr.getThoroughfare(), values);
                putIfChanged("geo_loc_sub_thoroughfare", addr.getSubThoroughfare(), values);
                putIfChanged("geo_loc_premises", addr.getPremises(), values);

                operations.add(ContentProviderOperation.newInsert(ASPMediaStore.GeoLocation.CONTENT_URI).withValues(values).build());

            }
            if (operations.size() > 0) {
                LOGGER.trace("::updateGeoLocationTableWithLocation() - No of records:{}", operations.size());
                // All GeoLocation inserts are applied in one batch under the app's provider
                // authority.
                contentResolver.applyBatch("com.bridatix.asp.provider.ASPMedia", operations);
                operations.clear();
            }

            updateMediaDbRecords(recordAddresses, contentResolver);
        } finally {
            geoLocations.clear();
            recordAddresses.clear();
        }
    }

    /**
     * Turns the "null" placeholder written by emptyToNullLiteral back into a real null when a
     * stored address is parsed.
     */
    private static String nullIfLiteralNull(String string) {
        return "null".equals(string) ? null : string;
    }

    /**
     * Builds one update per source media id that sets addr and langagecode on the platform media
     * store item, applies them in one batch and then broadcasts the ids. When the batch's media
     * type is neither image nor video and the map is not empty, it returns on the first entry with
     * nothing applied and nothing broadcast.
     */
    private void updateMediaDbRecords(HashMap<String, Address> recordIdAddressMap, ContentResolver contentResolver)
            throws RemoteException, OperationApplicationException {
        LOGGER.trace("Enter ::updateMediaDbRecordWithLocation - recordIdAddressMap Size:{}", recordIdAddressMap.size());

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(recordIdAddressMap.size());
        ArrayList<Integer> sourceIds = new ArrayList<>();

        for (Map.Entry<String, Address> entry : recordIdAddressMap.entrySet()) {
            ContentValues values = new ContentValues();
            Address addr = entry.getValue();
            StringBuilder builder = new StringBuilder();
            // Serializes the nine fields in the fixed order that collectOperations splits on. Empty
            // fields become the literal "null" so that String.split, which drops trailing empty
            // strings, still yields nine parts. For example, country "X" and admin area "Y" alone
            // give "X|Y|null|null|null|null|null|null|null".
            builder.append(emptyToNullLiteral(addr.getCountryName())).append("|")
                    .append(emptyToNullLiteral(addr.getAdminArea())).append("|")
                    .append(emptyToNullLiteral(addr.getSubAdminArea())).append("|")
                    .append(emptyToNullLiteral(addr.getLocality())).append("|")
                    .append(emptyToNullLiteral(addr.getSubLocality())).append("|")
                    .append(emptyToNullLiteral(addr.getFeatureName())).append("|")
                    .append(emptyToNullLiteral(addr.getThoroughfare())).append("|")
                    .append(emptyToNullLiteral(addr.getSubThoroughfare())).append("|")
                    .append(emptyToNullLiteral(addr.getPremises()));
            putIfChanged("addr", builder.toString(), values);
            // Saved with the address so that later lookups in collectOperations reuse it only for
            // the same locale.
            putIfChanged("langagecode", locale.toString(), values);

            Uri uri = null;
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Targets the item by source media id appended to the external content URI. The
                // key is also parsed as an Integer for the broadcast, so it must be numeric.
                uri = uri.buildUpon().appendPath(entry.getKey()).build();
                sourceIds.add(Integer.valueOf(entry.getKey()));
            } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                uri = uri.buildUpon().appendPath(entry.getKey()).build();
                sourceIds.add(Integer.valueOf(entry.getKey()));
            } else {
                return;
            }

            ContentProviderOperation update = ContentProviderOperation.newUpdate(uri).withValues(values).build();
            operations.add(update);
        }

        if (operations.size() > 0) {
            LOGGER.trace("::updateMediaDbRecordWithLocation() Number of record:{}", operations.size());
            contentResolver.applyBatch(MediaStore.AUTHORITY, operations);
            operations.clear();
        }
        // notifySFinder returns without broadcasting when no ids were collected.
        notifySFinder(sourceIds, mediaType);
    }

    /**
     * Broadcasts the changed source ids with the matching platform media provider URI string.
     * Nothing is sent for an empty list or for a media type other than image or video.
     */
    private void notifySFinder(ArrayList<Integer> sourceIds, int type) {
        LOGGER.trace("Enter notifySFinder sourceIds:{} mediaType:{}", sourceIds, type);
        if (sourceIds.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.samsung.android.app.galaxyfinder.tag.media_location_update_action");
        Bundle bundle = new Bundle();
        switch (type) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                bundle.putString(mediaProviderUriKey, "content://media/external/images/media");
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                bundle.putString(mediaProviderUriKey, "content://media/external/video/media");
                break;
            default:
                return;
        }

        bundle.putIntegerArrayList(mediaIdsKey, sourceIds);
        intent.putExtras(bundle);
        sendBroadcast(intent);
        LOGGER.debug("::notifySFinder() sendBroadcast MEDIA_IDS:{} bundle:{} intent:{}", sourceIds, bundle, intent);
    }

    /**
     * Writes "null" for a null or empty field so that every pipe-separated slot has text.
     */
    private static String emptyToNullLiteral(String string) {
        return (string == null || string.isEmpty()) ? "null" : string;
    }

    /**
     * Stores the trimmed value, or null when it is blank, only if it differs from what values
     * already holds for the key, and reports whether it did. For example, "  Paris " against an
     * absent key puts "Paris" and returns true, while a blank value against an absent key puts
     * nothing and returns false.
     */
    private static boolean putIfChanged(String key, String value, ContentValues values) {
        value = StringUtils.trimToNull(value);
        if (!ObjectUtils.equals(value, values.getAsString(key))) {
            values.put(key, value);
            return true;
        }
        return false;
    }

    /**
     * Queries the Google Maps geocoding web service over HTTP for the coordinates, in the given
     * locale's language. A non-200 status, a body that is not JSON or a status field other than
     * "OK" all raise IOException. The connection manager is shut down whether or not the request
     * succeeds. It returns null when the response has no results array, and otherwise a list
     * holding at most one address.
     */
    private static List<Address> fetchGoogleMapsAddresses(double latitude, double longitude, Locale locale) throws IOException {
        String uri = "https://maps.googleapis.com/maps/api/geocode/json?latlng=";
        uri += latitude + "," + longitude + "&sensor=true&language=" + locale.toString();
        HttpGet httpGet = new HttpGet(uri);
        HttpClient client = new DefaultHttpClient();
        String results;
        try {
            HttpResponse resultGet = client.execute(httpGet);
            int statusCodeGet = resultGet.getStatusLine().getStatusCode();
            if (statusCodeGet != HttpStatus.SC_OK) //200 OK success call
            {
                //invalid result
                throw new IOException("Result status code is:" + resultGet.getStatusLine());
            }
            results = EntityUtils.toString(resultGet.getEntity(), "UTF-8");
        } finally {
            client.getConnectionManager().shutdown();
        }
        JSONObject googleResult = null;
        try {
            googleResult = new JSONObject(results);
            final String status = googleResult.getString("status");
            if (!"OK".equals(status)) {
                throw new IOException("JSON result is invalid:" + status);
            }
        } catch (JSONException e) {
            throw new IOException("Not valid JSON response.");
        }

        JSONArray resultsArray = googleResult.optJSONArray("results");
        List<Address> addresses = null;
        if (resultsArray != null) {
            addresses = new ArrayList<Address>(resultsArray.length());
            // The loop stops after the first result that has an address_components array. Results
            // without components are skipped and add nothing.
            for (int i = 0; i < resultsArray.length() && addresses.size() <= 0; i++) {
                JSONObject result = resultsArray.optJSONObject(i);
                if (result != null) {
                    final Address address = new Address(locale);
                    JSONArray componentsArray = result.optJSONArray("address_components");
                    if (componentsArray != null) {
                        applyAddressComponents(address, componentsArray);
                        addresses.add(address);
                    }
                }
            }
        }

        return addresses;
    }

    /**
     * Fills the address from the response components, preferring long_name and falling back to
     * short_name. Components with neither name are ignored. types may be an array or a single
     * string, and each type is offered to assignAddressComponent separately.
     */
    private static void applyAddressComponents(Address address, JSONArray components) {
        // One best-index slot per entry in TYPE_GROUPS. Each starts at Integer.MAX_VALUE, so the
        // first matching type in a group is always accepted.
        final int[] indices = new int[10];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = Integer.MAX_VALUE;
        }

        for (int i = 0; i < components.length(); i++) {
            final JSONObject component = components.optJSONObject(i);
            if (component != null) {
                String value = component.optString("long_name");
                if (StringUtils.isEmpty(value)) {
                    value = component.optString("short_name");
                }
                if (StringUtils.isNotEmpty(value)) {
                    JSONArray componentTypes = component.optJSONArray("types");
                    if (componentTypes != null) {
                        for (int j = 0; j < componentTypes.length(); j++) {
                            assignAddressComponent(address, indices, value, componentTypes.optString(j));
                        }
                    } else {
                        assignAddressComponent(address, indices, value, component.optString("types"));
                    }
                }
            }
        }
    }

    /**
     * Offers one typed value to every group, so a single type can fill several fields. For
     * example, "street_number" is index 0 in SUB_THOROUGHFARE_TYPES and index 7 in FEATURE_TYPES,
     * so "12" sets both the sub-thoroughfare and the premises.
     */
    private static void assignAddressComponent(Address address, int[] indices, String value, String componentType) {
        if (!StringUtils.isEmpty(componentType)) {
            // within each type group, keep the value of the most preferred type seen so far
            for (int typeGroup = 0; typeGroup < TYPE_GROUPS.length; typeGroup++) {
                final int index = ArrayUtils.indexOf(TYPE_GROUPS[typeGroup], componentType);
                // A lower index wins, and ties go to the later component. For example, after
                // "sublocality_level_1" (index 1), a "neighborhood" (index 6) is ignored, but a
                // later "sublocality" (index 0) replaces it.
                if (index >= 0 && index <= indices[typeGroup]) {
                    indices[typeGroup] = index;
                    switch (typeGroup) {
                        case 0:
                            address.setCountryName(value);
                            break;
                        case 1:
                            address.setAdminArea(value);
                            break;
                        case 2:
                            address.setSubAdminArea(value);
                            break;
                        case 3:
                            address.setLocality(value);
                            break;
                        case 4:
                            address.setSubLocality(value);
                            break;
                        case 5:
                            address.setThoroughfare(value);
                            break;
                        case 6:
                            address.setSubThoroughfare(value);
                            break;
                        case 7:
                            address.setPostalCode(value);
                            break;
                        case 8:
                            address.setPremises(value);
                            break;
                        case 9:
                            address.setFeatureName(value);
                            break;
                    }
                }
            }
        }
    }
}
