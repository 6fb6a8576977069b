package com.samsung.allshare.presenter;

/**
 * Log tags of the presenter: "Presenter." plus the class's simple name, cut to the 23 characters
 * android.util.Log accepts.
 */
public final class LogTags {
    private static final int MAX_TAG_LENGTH = 23;

    private LogTags() {
    }

    public static String tagFor(Class<?> cls) {
        String tag = "Presenter." + cls.getSimpleName();
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    public static String forClass(Class<?> cls) {
        return tagFor(cls);
    }
}
