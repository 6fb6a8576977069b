package com.sec.pcw.hybrid.securityframework;

/**
 * Base64 of byte arrays, without line breaks, so that an encoded digest can serve as a key.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] input) {
        return android.util.Base64.encode(input, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] input) {
        return android.util.Base64.decode(input, android.util.Base64.NO_WRAP);
    }
}
