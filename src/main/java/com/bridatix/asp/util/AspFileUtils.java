package com.bridatix.asp.util;

import android.content.SharedPreferences;

import java.io.File;

/**
 * File and preference helpers for the app's own storage.
 */
public class AspFileUtils {

    private AspFileUtils() {
    }

    /**
     * Deletes a file, or everything inside a directory (the directory itself stays). A null or
     * missing file is ignored.
     */
    public static void deletePrivateFile(final File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                deleteChildrenRecursive(file);
            } else {
                file.delete();
            }
        }
    }

    /**
     * Deletes everything below the directory and keeps the directory itself.
     */
    public static void deleteChildrenRecursive(final File directory) {
        final File[] children = directory != null ? directory.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteChildrenRecursive(child);
                }
                child.delete();
            }
        }
    }

    /**
     * Writes the edits synchronously; returns false when the write failed.
     */
    public static boolean commitSharedPreference(final SharedPreferences.Editor editor) {
        return editor.commit();
    }
}
