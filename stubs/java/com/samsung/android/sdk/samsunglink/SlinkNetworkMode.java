// Stand-in for the Samsung Link platform SDK's SlinkNetworkMode (com.samsung.android.sdk.samsunglink),
// which this app is a client of. Written from the app's callers; not the SDK's code.
package com.samsung.android.sdk.samsunglink;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * How a device is connected right now; OFF when it is not.
 */
public enum SlinkNetworkMode {
    WIFI,
    MOBILE_LTE,
    MOBILE_3G,
    MOBILE_2G,
    BLUETOOTH,
    OFF;

    private static final String COLUMN = "network_mode";

    /** The mode stored by name in a device row's "network_mode" column; OFF when absent or unknown. */
    public static SlinkNetworkMode getNetworkMode(Cursor cursor) {
        final int index = cursor.getColumnIndex(COLUMN);
        if (index < 0 || cursor.isNull(index)) {
            return OFF;
        }
        try {
            return valueOf(cursor.getString(index));
        } catch (IllegalArgumentException e) {
            return OFF;
        }
    }

    public void toContentValues(ContentValues values) {
        values.put(COLUMN, name());
    }
}
