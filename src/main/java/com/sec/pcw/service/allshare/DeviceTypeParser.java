/*
 * Turns type names into enum constants case-insensitively, and also accepts a device type name
 * given without its DEVICE_ prefix.
 */
package com.sec.pcw.service.allshare;

import com.sec.android.allshare.Device;
import com.sec.pcw.server.event.EnumLookup;

/** Device and media type names of the server's requests (e.g. "PROVIDER" or "DEVICE_PROVIDER"). */
public class DeviceTypeParser {

    public static Device.DeviceType toDeviceType(String name) {
        if (name == null) {
            return null;
        }
        Device.DeviceType type = EnumLookup.find(Device.DeviceType.class, name);
        // Example: "avplayer" matches no constant as given, so "DEVICE_avplayer" is tried next and
        // matches DEVICE_AVPLAYER.
        return type != null ? type : EnumLookup.find(Device.DeviceType.class, "DEVICE_" + name);
    }

    public static boolean isInvalidType(String name) {
        return toDeviceType(name) == null;
    }

    public static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
        return EnumLookup.find(type, name);
    }
}
