package com.bridatix.asp.util;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * Makes sure the directory exists, creating it and its parents as needed; false when it could
     * not be made.
     */
    public static boolean prepareDirectory(final File directory) {
        return directory.isDirectory() || directory.mkdirs() || directory.isDirectory();
    }
}
