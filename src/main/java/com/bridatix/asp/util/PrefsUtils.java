package com.bridatix.asp.util;

import android.content.SharedPreferences;

/**
 * Preference helpers.
 */
public class PrefsUtils {

    private PrefsUtils() {
    }

    /**
     * Applies the edits in memory now and writes them to disk in the background.
     */
    public static void apply(final SharedPreferences.Editor editor) {
        editor.apply();
    }
}
