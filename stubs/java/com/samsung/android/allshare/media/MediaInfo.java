// Stand-in for the DLNA framework's media information (com.samsung.android.allshare.media.MediaInfo); outside SDK.
package com.samsung.android.allshare.media;

public class MediaInfo {

    private final long mDuration;

    MediaInfo(long durationSeconds) {
        mDuration = durationSeconds;
    }

    /** Seconds; 0 when the renderer does not know it. */
    public long getDuration() {
        return mDuration;
    }
}
