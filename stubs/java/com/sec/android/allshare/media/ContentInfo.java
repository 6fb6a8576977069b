// Stand-in for the DLNA framework's play options (com.sec.android.allshare.media.ContentInfo); outside SDK.
package com.sec.android.allshare.media;

public class ContentInfo {

    private final long mStartingPosition;

    private ContentInfo(long startingPosition) {
        mStartingPosition = startingPosition;
    }

    /** Seconds from the start of the content. */
    public long getStartingPosition() {
        return mStartingPosition;
    }

    public static class Builder {
        private long mStartingPosition;

        public Builder setStartingPosition(long seconds) {
            mStartingPosition = seconds;
            return this;
        }

        public ContentInfo build() {
            return new ContentInfo(mStartingPosition);
        }
    }
}
