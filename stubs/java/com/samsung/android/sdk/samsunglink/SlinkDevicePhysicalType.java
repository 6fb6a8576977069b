// Stand-in for the Samsung Link platform SDK's SlinkDevicePhysicalType (com.samsung.android.sdk.samsunglink),
// which this app is a client of. Written from the app's callers; not the SDK's code.
package com.samsung.android.sdk.samsunglink;

import android.database.Cursor;

/**
 * What kind of machine a device is.
 */
public enum SlinkDevicePhysicalType {
    PC,
    SPC,
    DEVICE_PHONE,
    DEVICE_TAB,
    DEVICE_PHONE_WINDOWS,
    BLURAY,
    CAMERA,
    TV,
    WEARABLE_DEVICE,
    UNKNOWN;

    /** The type stored by name in a device row's "physical_type" column; UNKNOWN when absent or unknown. */
    public static SlinkDevicePhysicalType getDevicePhysicalType(Cursor cursor) {
        final int index = cursor.getColumnIndex("physical_type");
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
