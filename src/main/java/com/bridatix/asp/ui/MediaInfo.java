/*
 * Plain mutable holder for one media item. The constructor sets the source id, MIME type, path and
 * display name; the URI, remote device, source media id, orientation, type and image size are
 * assigned afterwards.
 */
package com.bridatix.asp.ui;

public class MediaInfo {
    public String contentURI;

    public int sourceId;

    public String mimeType;

    public String sourceMediaId;

    public String fullPath;

    public String displayName;

    public int orientation;

    public int remoteDeviceId;

    public int mediaType;

    public int imageWidth;
    public int imageHeight;

    public MediaInfo(int sourceId, String mimeType, String fullPath, String displayName) {
        this.sourceId = sourceId;
        this.mimeType = mimeType;
        this.fullPath = fullPath;
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        // Reports only the constructor fields plus contentURI.
        return "MediaInfo [sourceId=" + sourceId + ", mimeType=" + mimeType + ", fullPath=" + fullPath + ", displayName=" + displayName + ", contentURI=" + contentURI + "]";
    }

    public void setRemoteDeviceId(int remoteDeviceId) {
        this.remoteDeviceId = remoteDeviceId;
    }

    public void setSourceMediaId(String sourceMediaId) {
        this.sourceMediaId = sourceMediaId;
    }

}
