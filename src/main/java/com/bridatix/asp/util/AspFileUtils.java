package com.bridatix.asp.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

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
     * Whether the path lies in the app's private data folder, whose files are not sent. Both are
     * compared canonically; a path that can't be resolved counts as inside.
     */
    public static boolean isInPrivateDataDir(final Context context, final String path) {
        try {
            return new File(path).getCanonicalPath().startsWith(
                    new File(context.getApplicationInfo().dataDir).getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Writes the edits synchronously; returns false when the write failed.
     */
    public static boolean commitSharedPreference(final SharedPreferences.Editor editor) {
        return editor.commit();
    }
}
