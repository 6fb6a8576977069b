package com.bridatix.asp.media;

/**
 * One media row of the app's provider as needed to open its content: the device it lives on, the
 * file path on that device and its MIME type.
 */
public class MediaRecord {

    private final long id;
    private final int deviceId;
    private final String path;
    private final String mimeType;

    public MediaRecord(long id, int deviceId, String path, String mimeType) {
        this.id = id;
        this.deviceId = deviceId;
        this.path = path;
        this.mimeType = mimeType;
    }

    public long getId() {
        return id;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }
}
