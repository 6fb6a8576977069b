// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.imageloader.SlinkImageRequest:
// which image to load (from a media store row: its thumbnail, its file or its URI), at most how large,
// with what priority, and the orientation to show it in.
package com.samsung.android.sdk.samsunglink.imageloader;

import android.database.Cursor;

public class SlinkImageRequest {
    final String thumbnailUri;
    final String data;
    final String fullUri;
    final int mediaType;
    final int maxWidth;
    final int maxHeight;
    final int priority;
    private final int orientation;

    private SlinkImageRequest(String thumbnailUri, String data, String fullUri, int mediaType, int orientation,
            int maxWidth, int maxHeight, int priority) {
        this.thumbnailUri = thumbnailUri;
        this.data = data;
        this.fullUri = fullUri;
        this.mediaType = mediaType;
        this.orientation = orientation;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.priority = priority;
    }

    /** The image of the cursor's current row. */
    public static SlinkImageRequest createFromCursor(Cursor cursor, int maxWidth, int maxHeight, int priority) {
        return new SlinkImageRequest(string(cursor, "thumbnail_uri"), string(cursor, "_data"),
                string(cursor, "full_uri"), integer(cursor, "media_type"), integer(cursor, "orientation"),
                maxWidth, maxHeight, priority);
    }

    /** The same image at another size or priority. */
    public static SlinkImageRequest createFromRequest(SlinkImageRequest request, int maxWidth, int maxHeight,
            int priority) {
        return new SlinkImageRequest(request.thumbnailUri, request.data, request.fullUri, request.mediaType,
                request.orientation, maxWidth, maxHeight, priority);
    }

    /** Degrees clockwise the image is shown rotated by. */
    public int getOrientation() {
        return orientation;
    }

    String getCacheKey() {
        return thumbnailUri + "|" + data + "|" + fullUri + "|" + maxWidth + "x" + maxHeight;
    }

    private static String string(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return (i < 0 || c.isNull(i)) ? null : c.getString(i);
    }

    private static int integer(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return (i < 0 || c.isNull(i)) ? 0 : c.getInt(i);
    }
}
