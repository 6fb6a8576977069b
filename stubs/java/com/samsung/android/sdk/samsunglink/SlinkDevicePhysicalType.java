// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType:
// what kind of machine a device is. Stored by name in the DEVICES table of the app's provider.
// Callers sort device lists by declaration order.
package com.samsung.android.sdk.samsunglink;

import android.database.Cursor;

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

    /** Reads the "physical_type" column of a DEVICES row; a missing or unknown value gives UNKNOWN. */
    public static SlinkDevicePhysicalType getDevicePhysicalType(Cursor cursor) {
        return SlinkEnums.read(cursor, "physical_type", SlinkDevicePhysicalType.class, UNKNOWN);
    }
}
