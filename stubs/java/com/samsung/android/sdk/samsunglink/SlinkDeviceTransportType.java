// Stand-in for the Samsung Link platform SDK's SlinkDeviceTransportType (com.samsung.android.sdk.samsunglink),
// which this app is a client of. Written from the app's callers; not the SDK's code.
package com.samsung.android.sdk.samsunglink;

import android.database.Cursor;

/**
 * How a device is reached: this device, a cloud storage, a registered Samsung Link device, or
 * unknown/unregistered.
 */
public enum SlinkDeviceTransportType {
    LOCAL,
    WEB_STORAGE,
    SLINK,
    UNKNOWN,
    UNREGISTERED;

    /** The type stored by name in a device row's "transport_type" column; UNKNOWN when absent or unknown. */
    public static SlinkDeviceTransportType getDeviceTransportType(Cursor cursor) {
        final int index = cursor.getColumnIndex("transport_type");
        if (index < 0 || cursor.isNull(index)) {
            return UNKNOWN;
        }
        try {
            return valueOf(cursor.getString(index));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
