/*
 * Builds the display strings for a search result row from the cursor's current position. The first
 * line is the title for audio and video, falling back to the display name. The second line depends
 * on the keyword type and media type: joined geo-location fields, the folder name, the artist,
 * playback position over duration, or a date formatted for the context's locale. A companion check
 * tells whether that second line may be highlighted, and a formatter turns milliseconds into
 * hours, minutes and seconds.
 */
package com.bridatix.asp.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Files.FileColumns;
import android.text.format.DateFormat;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SearchUtils {

    /**
     * Joined in this order, from country down to sub-locality, by getSecondLineForSearchResults.
     */
    public static final String[] GEO_LOCATION_SEARCHABLE_FIELDS = new String[] { 
        "geo_loc_country",
        "geo_loc_province",
        "geo_loc_locality",
        "geo_loc_sub_locality",
    };

    public static String getFirstLineForSearchResults(Context context, Cursor cursor) {
        int mediaType = CursorUtils.getInt(cursor, "media_type");
        
        String firstString = null;
        // 2 = music, 3 = video
        if (mediaType == FileColumns.MEDIA_TYPE_AUDIO || mediaType == FileColumns.MEDIA_TYPE_VIDEO) {
            firstString = CursorUtils.getString(cursor, "title");
        }
        // Covers both non-media rows and media rows whose title is null or empty.
        if (StringUtils.isEmpty(firstString)) {
            firstString = CursorUtils.getString(cursor, "_display_name");
        }
        
        return firstString;
    }

    /**
     * Unlike getSecondLineForSearchResults, video here always shows position over duration, even a
     * zero duration as "00:00:00".
     */
    public static String getSecondLineForSearchAllResults(Context context, Cursor cursor) {
        int mediaType = CursorUtils.getInt(cursor, "media_type");
        
        String secondLine;
        if (mediaType == FileColumns.MEDIA_TYPE_AUDIO) {
            secondLine = CursorUtils.getString(cursor, "artist");
        } else if (mediaType == FileColumns.MEDIA_TYPE_VIDEO) {
            long bookmark = CursorUtils.getLong(cursor, "bookmark");
            long duration = CursorUtils.getLong(cursor, "duration");
            secondLine = getHourMinuteSecondsString(bookmark) + " / " + getHourMinuteSecondsString(duration);
        } else {
            // date_added is in seconds while Date takes milliseconds, so 1000 s becomes 1,000,000
            // ms.
            long timeMS = CursorUtils.getLong(cursor, "date_added") * 1000;
            Date dateModified = new Date(timeMS);
            secondLine = DateFormat.getDateFormat(context).format(dateModified);
        }
        
        return secondLine;
    }

    public static String getSecondLineForSearchResults(Context context, Cursor cursor) {

        int mediaType = CursorUtils.getInt(cursor, "media_type");
        int keywordType = CursorUtils.getInt(cursor, "keyword_type");
        
        String secondLine = "";
        
        // keyword_type decides first; media type matters only in the default branch.
        switch (keywordType) {
            // geo location keyword
            case ASPMediaStore.KeywordColumns.KEYWORD_TYPE_GEO_LOC: {
                StringBuilder geoLocationResults = new StringBuilder();
                for (int i = 0; i < GEO_LOCATION_SEARCHABLE_FIELDS.length; i++) {
                    String subresult = CursorUtils.getString(cursor, GEO_LOCATION_SEARCHABLE_FIELDS[i]);
                    if (StringUtils.isNotEmpty(subresult)) {
                        // Non-empty fields are joined with a comma and no space, for example
                        // country "A" and locality "B" give "A,B".
                        if (geoLocationResults.length() > 0) {
                            geoLocationResults.append(',');
                        }
                        geoLocationResults.append(subresult);
                    }
                }
    
                secondLine = geoLocationResults.toString();
                break;
            }
            // folder keyword
            case ASPMediaStore.KeywordColumns.KEYWORD_TYPE_BUCKET:
                secondLine = "/" + CursorUtils.getString(cursor, "bucket_display_name");
                break;
            default:
                if (mediaType == FileColumns.MEDIA_TYPE_AUDIO) {
                    secondLine = CursorUtils.getString(cursor, "artist");
                } else if (mediaType == FileColumns.MEDIA_TYPE_VIDEO) {
                    long bookmark = CursorUtils.getLong(cursor, "bookmark");
                    long duration = CursorUtils.getLong(cursor, "duration");
                    // A video with zero duration gets no time string and falls through to the date
                    // below.
                    if (duration > 0) {
                        secondLine = getHourMinuteSecondsString(bookmark) + " / " + getHourMinuteSecondsString(duration);
                    }
                }
                if (StringUtils.isEmpty(secondLine)) {
                    // datetaken is used directly as milliseconds; when it is 0, date_added is read
                    // in seconds and multiplied by 1000.
                    long timeMS = CursorUtils.getLong(cursor, "datetaken");
                    if (timeMS == 0) {
                        timeMS = CursorUtils.getLong(cursor, "date_added") * 1000;
                    }
                    Date dateModified = new Date(timeMS);
                    secondLine = DateFormat.getDateFormat(context).format(dateModified);
                }
                break;
        }
        return secondLine;
    }

    /**
     * True for geo-location and folder keywords, and otherwise only for audio rows, whose second
     * line is the artist.
     */
    public static boolean canHighlightSecondLineForSearchResult(Cursor cursor) {
        boolean canHighlightSecondLine;
        switch (CursorUtils.getInt(cursor, "keyword_type")) {
            case ASPMediaStore.KeywordColumns.KEYWORD_TYPE_GEO_LOC:
            case ASPMediaStore.KeywordColumns.KEYWORD_TYPE_BUCKET:
                canHighlightSecondLine = true;
                break;
            default:
                canHighlightSecondLine = CursorUtils.getInt(cursor, "media_type") == FileColumns.MEDIA_TYPE_AUDIO;
                break;
        }
        return canHighlightSecondLine;
    }

    /**
     * Example: 3,725,000 ms gives 1 hour, a remainder of 125,000 ms gives 2 minutes, then 5 s, so
     * "1:02:05"; leftover milliseconds are dropped, and zero alone returns "00:00:00" with a
     * two-digit hour.
     */
    public static String getHourMinuteSecondsString(long millis) {
        if (millis == 0) {
            return ("00:00:00");
        }
        long hour = millis / (1000 * 60 * 60);
        millis %= (1000 * 60 * 60);
        long minutes = millis / (1000 * 60);
        millis %= (1000 * 60);
        long seconds = millis / (1000);

        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%d:%02d:%02d", hour, minutes, seconds);
    }
}
