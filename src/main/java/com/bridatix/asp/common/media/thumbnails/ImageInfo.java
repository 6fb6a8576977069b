/*
 * Describes one media item whose thumbnail is to be loaded, usually filled from a content cursor
 * row. The media type decides which extra columns are read. An audio row is stored as album art
 * (type 12), keyed by its album. The object holds two sizes: the size to fetch and the size to
 * render, and the render size falls back to the fetch size while it is 0. Equality and hashing use
 * only contentId, artistId and mediaType, so the same item asked for at different sizes compares
 * equal.
 */
package com.bridatix.asp.common.media.thumbnails;

import android.database.Cursor;

import com.bridatix.asp.common.util.CursorUtils;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ImageInfo implements Serializable {
    /**
     * Previously serialized instances only deserialize while this value, and the field layout,
     * stay compatible.
     */
    private static final long serialVersionUID = 6354722878048243070L;

    public enum ThumbnailSize {
        MICRO, MINI, FULL_SCREEN
    }

    private int artistId;
    private int mediaType;
    private int contentId;
    private int orientation;
    private int deviceId;
    private String sourceMediaId;
    private String sourceAlbumId;
    private String remoteUri;
    /**
     * The fromCursor methods never set this field, so items read from a cursor stay MINI until a
     * setter is called. The copy constructor carries the value over.
     */
    private ThumbnailSize thumbnailSize = ThumbnailSize.MINI;
    private String data;
    private String fileName;
    /**
     * The render size. A value of 0 means "use the fetch size"; see getDesiredBitmapWidth and
     * getDesiredBitmapHeight.
     */
    private int desiredBitmapWidth;
    private int desiredBitmapHeight;
    private int desiredWidth;
    private int desiredHeight;
    /**
     * Only read from the cursor for images (type 1). For every other type it stays 0.
     */
    private int fullWidth;
    private int fullHeight;

    public ImageInfo() {
        super();
    }

    /**
     * Copies all 17 fields. Strings and the enum are shared by reference. A new field must be
     * added here too, or copies will silently drop it. Passing null throws a NullPointerException.
     */
    public ImageInfo(ImageInfo copyMe) {
        super();
        artistId = copyMe.artistId;
        contentId = copyMe.contentId;
        data = copyMe.data;
        desiredBitmapHeight = copyMe.desiredBitmapHeight;
        desiredBitmapWidth = copyMe.desiredBitmapWidth;
        desiredHeight = copyMe.desiredHeight;
        desiredWidth = copyMe.desiredWidth;
        fullWidth = copyMe.fullWidth;
        fullHeight = copyMe.fullHeight;
        deviceId = copyMe.deviceId;
        fileName = copyMe.fileName;
        mediaType = copyMe.mediaType;
        orientation = copyMe.orientation;
        remoteUri = copyMe.remoteUri;
        sourceAlbumId = copyMe.sourceAlbumId;
        sourceMediaId = copyMe.sourceMediaId;
        thumbnailSize = copyMe.thumbnailSize;
    }

    public static ImageInfo fromCursor(Cursor cursor, int mediaType) {
        ImageInfo info = new ImageInfo();
        // The type must be set before initFromCursor, because that method branches on it. Passing
        // 2 still turns the item into type 12.
        info.setMediaType(mediaType);
        initFromCursor(info, cursor);
        return info;
    }

    public static ImageInfo fromCursor(Cursor cursor) {
        ImageInfo info = new ImageInfo();
        info.setMediaType(CursorUtils.getInt(cursor, "media_type"));
        initFromCursor(info, cursor);
        return info;
    }

    /**
     * The common columns are read first, then the type branches overwrite some of them. For types
     * 12, 2 and 3, full_uri is replaced by thumbnail_uri. Example: an audio row with _id 40 and
     * album_id 7 ends up with contentId 7 and mediaType 12. Types not listed keep only the common
     * fields.
     */
    private static void initFromCursor(ImageInfo info, Cursor cursor) {
        info.setContentId(CursorUtils.getInt(cursor, "_id"));
        info.setDeviceId(CursorUtils.getInt(cursor, "device_id"));
        info.setSourceMediaId(CursorUtils.getString(cursor, "source_media_id"));
        info.setRemoteUri(CursorUtils.getString(cursor, "full_uri"));
        info.setData(CursorUtils.getString(cursor, "_data"));
        info.setFileName(CursorUtils.getString(cursor, "_display_name"));

        // media types: 12 album art, 2 audio, 3 video thumbnail, 1 image
        if (info.getMediaType() == 12) {
            info.setContentId(CursorUtils.getInt(cursor, "_id"));
            info.setRemoteUri(CursorUtils.getString(cursor, "thumbnail_uri"));
            info.setSourceAlbumId(CursorUtils.getString(cursor, "source_album_id"));
            info.setArtistId(CursorUtils.getInt(cursor, "artist_id"));
        }
        else if (info.getMediaType() == 2) {
            // audio items are turned into the album art of their album
            info.setContentId(CursorUtils.getInt(cursor, "album_id"));
            info.setMediaType(12);
            info.setRemoteUri(CursorUtils.getString(cursor, "thumbnail_uri"));
            info.setSourceAlbumId(CursorUtils.getString(cursor, "source_album_id"));
            info.setArtistId(CursorUtils.getInt(cursor, "artist_id"));
        }
        else if (info.getMediaType() == 3) {
            info.setRemoteUri(CursorUtils.getString(cursor, "thumbnail_uri"));
        }
        else if (info.getMediaType() == 1) {
            // Only images record orientation and full pixel size, and toString shows the
            // orientation only when it is positive.
            info.setOrientation(CursorUtils.getInt(cursor, "orientation"));
            info.setFullWidth(CursorUtils.getInt(cursor, "width"));
            info.setFullHeight(CursorUtils.getInt(cursor, "height"));
        }
    }

    public int getDesiredWidth() {
        return desiredWidth;
    }

    public void setDesiredWidth(int desiredWidth) {
        this.desiredWidth = desiredWidth;
    }

    public int getDesiredHeight() {
        return desiredHeight;
    }

    public void setDesiredHeight(int desiredHeight) {
        this.desiredHeight = desiredHeight;
    }

    /** Pixel size of the full image (0 when unknown). */
    public int getFullWidth() {
        return fullWidth;
    }

    public void setFullWidth(int fullWidth) {
        this.fullWidth = fullWidth;
    }

    public int getFullHeight() {
        return fullHeight;
    }

    public void setFullHeight(int fullHeight) {
        this.fullHeight = fullHeight;
    }

    public int getArtistId() {
        return artistId;
    }

    public void setArtistId(int artistId) {
        this.artistId = artistId;
    }

    public int getDesiredBitmapWidth() {
        // Example: with desiredBitmapWidth 0 and desiredWidth 320 this returns 320; after
        // setDesiredBitmapWidth(160) it returns 160.
        return desiredBitmapWidth == 0 ? getDesiredWidth() : desiredBitmapWidth;
    }

    public void setDesiredBitmapWidth(int desiredBitmapWidth) {
        this.desiredBitmapWidth = desiredBitmapWidth;
    }

    public int getDesiredBitmapHeight() {
        // Uses the same fallback as the width, applied on its own, so one axis can fall back while
        // the other does not.
        return desiredBitmapHeight == 0 ? getDesiredHeight() : desiredBitmapHeight;
    }

    public void setDesiredBitmapHeight(int desiredBitmapHeight) {
        this.desiredBitmapHeight = desiredBitmapHeight;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getSourceMediaId() {
        return sourceMediaId;
    }

    public void setSourceMediaId(String sourceMediaId) {
        this.sourceMediaId = sourceMediaId;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public ThumbnailSize getThumbnailSize() {
        return thumbnailSize;
    }

    public void setThumbnailSize(ThumbnailSize thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

    public String getData() {
        return data;
    }

    public String getSourceAlbumId() {
        return sourceAlbumId;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSourceAlbumId(String sourceAlbumId) {
        this.sourceAlbumId = sourceAlbumId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals;
        if (!(obj instanceof ImageInfo)) {
            equals = false;
        }
        else {
            ImageInfo rhs = (ImageInfo) obj;

            // Sizes, URIs, data and thumbnailSize are ignored. Two requests for one item at
            // different sizes compare equal, and they would share a single key in a hash-based
            // collection.
            equals = new EqualsBuilder().append(contentId, rhs.contentId)
                    .append(artistId, rhs.artistId).append(mediaType, rhs.mediaType)
                    .isEquals();

        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, which keeps the two consistent. Any field added
        // to one must be added to the other.
        return new HashCodeBuilder().append(contentId).append(artistId).append(mediaType).toHashCode();
    }

    @Override
    public String toString() {
        // Prints the raw render fields, not the fetch-size fallback, so render_w and render_h
        // appear only when set explicitly. Data is shown in preference to the file name, and the
        // name is shown only when data is null or empty.
        ToStringBuilder toStringBuilder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        toStringBuilder.append("type", mediaType).append("id", contentId).append("source", sourceMediaId);
        if (desiredWidth != 0) toStringBuilder.append("fetch_w", desiredWidth).append("fetch_h", desiredHeight);
        if (desiredBitmapWidth != 0)
            toStringBuilder.append("render_w", desiredBitmapWidth).append("render_h", desiredBitmapHeight);
        if (orientation > 0) toStringBuilder.append("r", orientation);
        if (data != null && data.length() > 0) toStringBuilder.append("data", data);
        else if (fileName != null && fileName.length() > 0) toStringBuilder.append("name", fileName);
        return toStringBuilder.toString();
    }

}
