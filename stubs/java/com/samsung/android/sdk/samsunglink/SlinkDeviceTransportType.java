// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType:
// how a device is reached. The value is stored by name in the DEVICES table of the app's provider.
package com.samsung.android.sdk.samsunglink;

import android.database.Cursor;

public enum SlinkDeviceTransportType {
    LOCAL,
    SLINK,
    WEB_STORAGE,
    UNREGISTERED,
    UNKNOWN;

    /** Reads the "transport_type" column of a DEVICES row; a missing or unknown value gives UNKNOWN. */
    public static SlinkDeviceTransportType getDeviceTransportType(Cursor cursor) {
        return SlinkEnums.read(cursor, "transport_type", SlinkDeviceTransportType.class, UNKNOWN);
    }
}
