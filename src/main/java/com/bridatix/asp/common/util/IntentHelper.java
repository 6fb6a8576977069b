/*
 * Builds a one-line log form of an Intent by appending its extras, as key=value pairs, to
 * Intent.toString().
 */
package com.bridatix.asp.common.util;

import android.content.Intent;
import android.os.Bundle;

/**
 * Log text for intents.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    /** The intent with its extras spelled out, e.g. "Intent { act=X } extras={id=3}". */
    public static String intentToString(final Intent intent) {
        // A null intent gives the text "null" instead of throwing.
        if (intent == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder(intent.toString());
        final Bundle extras = intent.getExtras();
        // Without extras nothing is appended, so the result equals intent.toString().
        if (extras != null) {
            sb.append(" extras={");
            boolean first = true;
            for (String key : extras.keySet()) {
                // The first flag puts ", " between entries but not before the first; an empty
                // bundle gives " extras={}".
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                // StringBuilder.append prints a null value as "null" and any other value through
                // its toString.
                sb.append(key).append('=').append(extras.get(key));
            }
            sb.append('}');
        }
        return sb.toString();
    }
}
