// Stand-in for the DLNA framework's content item and its builders (com.samsung.android.allshare.Item); outside SDK.
package com.samsung.android.allshare;

import android.net.Uri;

import java.io.File;

public class Item {

    public enum MediaType {
        ITEM_FOLDER,
        ITEM_IMAGE,
        ITEM_VIDEO,
        ITEM_AUDIO
    }

    private final Uri mUri;
    private final String mMimeType;
    private final String mTitle;
    private final String mSubtitle;
    private final String mAlbumTitle;
    private final String mArtist;
    private final MediaType mType;
    /**
     * Every builder here passes false and none makes ITEM_FOLDER, so no item in this stub is a
     * folder or root folder, whereas the framework gives folder items when browsing a provider's
     * content.
     */
    private final boolean mRootFolder;
    private final WebContentBuilder.DeliveryMode mDeliveryMode;

    private Item(Uri uri, String mimeType, String title, String subtitle, String albumTitle, String artist,
            MediaType type, boolean rootFolder, WebContentBuilder.DeliveryMode deliveryMode) {
        mUri = uri;
        mMimeType = mimeType;
        mTitle = title;
        mSubtitle = subtitle;
        mAlbumTitle = albumTitle;
        mArtist = artist;
        mType = type;
        mRootFolder = rootFolder;
        mDeliveryMode = deliveryMode;
    }

    static MediaType typeOf(String mimeType) {
        if (mimeType != null) {
            if (mimeType.startsWith("image/")) {
                return MediaType.ITEM_IMAGE;
            } else if (mimeType.startsWith("video/")) {
                return MediaType.ITEM_VIDEO;
            } else if (mimeType.startsWith("audio/")) {
                return MediaType.ITEM_AUDIO;
            }
        }
        return null;
    }

    public Uri getURI() {
        return mUri;
    }

    public String getMimetype() {
        return mMimeType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getAlbumTitle() {
        return mAlbumTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public MediaType getType() {
        return mType;
    }

    public boolean isRootFolder() {
        return mRootFolder;
    }

    public WebContentBuilder.DeliveryMode getDeliveryMode() {
        return mDeliveryMode;
    }

    @Override
    public String toString() {
        return "Item[" + mType + ", " + mTitle + ", " + mUri + "]";
    }

    /** Content on this device, given by its file path. */
    public static class LocalContentBuilder {
        private final String mPath;
        private final String mMimeType;
        private String mTitle;
        private String mSubtitle;

        public LocalContentBuilder(String path, String mimeType) {
            mPath = path;
            mMimeType = mimeType;
        }

        public LocalContentBuilder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public LocalContentBuilder setSubtitle(String subtitlePath) {
            mSubtitle = subtitlePath;
            return this;
        }

        /** Null when the path or MIME type is missing or not a media type. */
        public Item build() {
            MediaType type = typeOf(mMimeType);
            if (mPath == null || type == null) {
                return null;
            }
            Uri uri = mPath.contains("://") ? Uri.parse(mPath) : Uri.fromFile(new File(mPath));
            return new Item(uri, mMimeType, mTitle, mSubtitle, null, null, type, false, null);
        }
    }

    /** Content the renderer fetches from a URI. */
    public static class WebContentBuilder {

        public enum DeliveryMode {
            RELAY,
            REDIRECT
        }

        private final Uri mUri;
        private final String mMimeType;
        private String mTitle;
        private String mSubtitle;
        private String mAlbumTitle;
        private String mArtist;
        private DeliveryMode mDeliveryMode = DeliveryMode.RELAY;

        public WebContentBuilder(Uri uri, String mimeType) {
            mUri = uri;
            mMimeType = mimeType;
        }

        public WebContentBuilder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public WebContentBuilder setSubtitle(String subtitleUri) {
            mSubtitle = subtitleUri;
            return this;
        }

        public WebContentBuilder setAlbumTitle(String albumTitle) {
            mAlbumTitle = albumTitle;
            return this;
        }

        public WebContentBuilder setArtist(String artist) {
            mArtist = artist;
            return this;
        }

        public WebContentBuilder setDeliveryMode(DeliveryMode mode) {
            mDeliveryMode = mode;
            return this;
        }

        /** Null when the URI or MIME type is missing or not a media type. */
        public Item build() {
            MediaType type = typeOf(mMimeType);
            if (mUri == null || type == null) {
                return null;
            }
            return new Item(mUri, mMimeType, mTitle, mSubtitle, mAlbumTitle, mArtist, type, false, mDeliveryMode);
        }
    }
}
