/*
 * Supplies file-name helpers for sorting the photos and audio of a presentation. getFileName takes
 * the part after the last '/', and the is*File checks compare what follows the last dot,
 * case-insensitively, with fixed lists.
 */
package com.samsung.allshare.presenter.util;

import java.util.Locale;

/**
 * File-name checks for the media a presentation is made of.
 */
public final class MediaUtils {
    /**
     * Written in lower case because the extension is lower-cased before comparison.
     */
    private static final String[] IMAGE_EXTENSIONS = {"webp", "gif", "jpg", "jpeg", "png", "bmp"};
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "m4a", "aac", "wav", "ogg", "amr", "3ga", "flac", "mid", "wma"};

    private MediaUtils() {
    }

    /** The last segment of a path, e.g. "slides.zip" for "/a/b/slides.zip"; null for null. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // With no '/' the index is -1, so the whole string is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isAudioFile(String path) {
        return hasExtension(path, AUDIO_EXTENSIONS);
    }

    public static boolean isImageFile(String path) {
        return hasExtension(path, IMAGE_EXTENSIONS);
    }

    private static boolean hasExtension(String path, String[] extensions) {
        if (path == null) {
            return false;
        }
        String name = getFileName(path);
        // Example: "Song.MP3" gives "mp3". With no dot, ext is the whole name.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        for (String e : extensions) {
            // The dot check stops a bare name such as "mp3" from matching as its own extension.
            if (e.equals(ext) && name.indexOf('.') >= 0) {
                return true;
            }
        }
        return false;
    }
}
