package com.samsung.magnet.codec;

import android.os.Bundle;

/**
 * Carries a multi-part payload (byte[][]) in a Bundle: the number of parts under
 * "payload_count" and each part under "payload_0", "payload_1", ...
 */
public final class BundleCodec {

    public static final String COUNT = "payload_count";
    public static final String PART = "payload_";

    public static byte[][] decode(Bundle bundle) {
        byte[][] parts = new byte[bundle.getInt(COUNT)][];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = bundle.getByteArray(PART + i);
        }
        return parts;
    }

    public static void encode(byte[][] parts, Bundle bundle) {
        bundle.putInt(COUNT, parts.length);
        for (int i = 0; i < parts.length; i++) {
            bundle.putByteArray(PART + i, parts[i]);
        }
    }

    private BundleCodec() {
    }
}
