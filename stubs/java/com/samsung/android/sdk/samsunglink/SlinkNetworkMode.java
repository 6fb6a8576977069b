// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkNetworkMode:
// the network a device is reachable over, kept by name in the "network_mode" column of a DEVICES row.
package com.samsung.android.sdk.samsunglink;

import android.content.ContentValues;
import android.database.Cursor;

public enum SlinkNetworkMode {
    WIFI,
    MOBILE_LTE,
    MOBILE_3G,
    MOBILE_2G,
    BLUETOOTH,
    OFF;

    public static final String COLUMN = "network_mode";

    /** A row without a network mode (or a cursor without the column) reads as OFF. */
    public static SlinkNetworkMode getNetworkMode(Cursor cursor) {
        return SlinkEnums.read(cursor, COLUMN, SlinkNetworkMode.class, OFF);
    }

    public void toContentValues(ContentValues values) {
        values.put(COLUMN, name());
    }
}
