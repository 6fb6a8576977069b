// Stand-in for the platform SDK class com.samsung.android.sdk.samsunglink.SlinkMediaStore: the media
// store contract. It is a contract over the same data as the app's own provider (authority
// com.bridatix.asp.provider.ASPMedia, tables FILES/IMAGES/DEVICES ...), so its URIs and columns point there.
// The file browser is served by the platform itself, whose provider is absent here: queries on those
// URIs answer null.
package com.samsung.android.sdk.samsunglink;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public final class SlinkMediaStore {
    public static final String AUTHORITY = "com.bridatix.asp.provider.ASPMedia";
    static final String PLATFORM_PACKAGE = "com.samsung.android.sdk.samsunglink";
    static final String FILE_BROWSER_AUTHORITY = PLATFORM_PACKAGE + ".provider.FileBrowser";

    private SlinkMediaStore() {
    }

    /** The version of the platform's media store: the installed platform's version code, null without it. */
    public static String getVersion(Context context) {
        Integer code = SlinkSignInUtils.getInstance(context).getPlatformVersionCode();
        return code == null ? null : String.valueOf(code);
    }

    static Uri tableUri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    static Uri deviceContentUri(String table, long deviceId) {
        return Uri.parse("content://" + AUTHORITY + "/" + table + "/device/" + deviceId);
    }

    static Uri entryUri(String table, long id) {
        return Uri.parse("content://" + AUTHORITY + "/" + table + "/entry/" + id);
    }

    public static final class CallMethods {
        /** Provider calls (ContentResolver.call) go to the media store's provider. */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    }

    public static final class Device {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.bridatix.asp.device";

        public enum IconSize {
            SMALL,
            LARGE
        }

        public enum IconTheme {
            LIGHT,
            DARK
        }
    }

    public static final class Files {
        public static Uri getContentUriForDevice(int deviceId) {
            return deviceContentUri("files", deviceId);
        }
    }

    /** What is stored on a device: its FILES rows (an auto-upload target's rows are the archived media). */
    public static final class ArchivedMedia {
        public static Uri getContentUriForDevice(int deviceId) {
            return deviceContentUri("files", deviceId);
        }
    }

    public static final class Images {
        public static final class Media {
            public static final Uri CONTENT_URI = tableUri("image");

            public static ImagesUriBatch getImageUriBatch(ContentResolver resolver, int id) {
                Location l = Location.read(resolver, id);
                return l == null ? null : new ImagesUriBatch(l.sameAccessPoint(l.fullUri), l.httpProxy(l.fullUri));
            }

            public static final class ImagesUriBatch {
                private final Uri sameAccessPointUri;
                private final Uri httpProxyUri;

                ImagesUriBatch(Uri sameAccessPointUri, Uri httpProxyUri) {
                    this.sameAccessPointUri = sameAccessPointUri;
                    this.httpProxyUri = httpProxyUri;
                }

                public Uri getSameAccessPointUri() {
                    return sameAccessPointUri;
                }

                public Uri getHttpProxyUri() {
                    return httpProxyUri;
                }
            }
        }
    }

    public static final class Video {
        public static final class Media {
            public static VideoUriInfoBatch getVideoUriInfoBatch(ContentResolver resolver, int id) {
                Location l = Location.read(resolver, id);
                if (l == null) {
                    return null;
                }
                VideoUriInfo sameAp = l.sameAccessPoint(l.fullUri) == null ? null
                        : new VideoUriInfo(l.sameAccessPoint(l.fullUri), l.sameAccessPoint(l.captionUri),
                                l.sameAccessPoint(l.captionIndexUri));
                VideoUriInfo proxy = new VideoUriInfo(l.httpProxy(l.fullUri), l.httpProxy(l.captionUri),
                        l.httpProxy(l.captionIndexUri));
                return new VideoUriInfoBatch(sameAp, proxy);
            }

            public static final class VideoUriInfo {
                private final Uri videoUri;
                private final Uri captionUri;
                private final Uri captionIndexUri;

                VideoUriInfo(Uri videoUri, Uri captionUri, Uri captionIndexUri) {
                    this.videoUri = videoUri;
                    this.captionUri = captionUri;
                    this.captionIndexUri = captionIndexUri;
                }

                public Uri getVideoUri() {
                    return videoUri;
                }

                public Uri getCaptionUri() {
                    return captionUri;
                }

                public Uri getCaptionIndexUri() {
                    return captionIndexUri;
                }
            }

            public static final class VideoUriInfoBatch {
                private final VideoUriInfo sameAccessPointUris;
                private final VideoUriInfo httpProxyUris;

                VideoUriInfoBatch(VideoUriInfo sameAccessPointUris, VideoUriInfo httpProxyUris) {
                    this.sameAccessPointUris = sameAccessPointUris;
                    this.httpProxyUris = httpProxyUris;
                }

                public VideoUriInfo getSameAccessPointUris() {
                    return sameAccessPointUris;
                }

                public VideoUriInfo getHttpProxyUris() {
                    return httpProxyUris;
                }
            }
        }
    }

    public static final class Audio {
        public static final class Media {
            public static AudioUriBatch getAudioUriBatch(ContentResolver resolver, int id) {
                Location l = Location.read(resolver, id);
                return l == null ? null
                        : new AudioUriBatch(l.localUri(), l.sameAccessPoint(l.fullUri), l.httpProxy(l.fullUri));
            }

            public static final class AudioUriBatch {
                private final Uri localUri;
                private final Uri sameAccessPointUri;
                private final Uri httpProxyUri;

                AudioUriBatch(Uri localUri, Uri sameAccessPointUri, Uri httpProxyUri) {
                    this.localUri = localUri;
                    this.sameAccessPointUri = sameAccessPointUri;
                    this.httpProxyUri = httpProxyUri;
                }

                public Uri getLocalUri() {
                    return localUri;
                }

                public Uri getSameAccessPointUri() {
                    return sameAccessPointUri;
                }

                public Uri getHttpProxyUri() {
                    return httpProxyUri;
                }
            }
        }
    }

    /** Directories and files of a device as the platform's file browser lists them. */
    public static final class FileBrowser {
        static Uri uri(String kind, long deviceId, String directoryId) {
            Uri.Builder b = Uri.parse("content://" + FILE_BROWSER_AUTHORITY + "/" + kind + "/" + deviceId).buildUpon();
            if (directoryId != null) {
                b.appendPath(directoryId);
            }
            return b.build();
        }

        public static final class DirectoryInfo {
            public static Uri getDirectoryInfoUri(long deviceId, String directoryId) {
                return uri("directory_info", deviceId, directoryId);
            }

            public static Uri getDefaultDirectoryInfoUri(long deviceId) {
                return uri("directory_info", deviceId, null);
            }
        }

        public static final class FileList {
            public static Uri getFileListUri(long deviceId, String directoryId) {
                return uri("file_list", deviceId, directoryId);
            }

            public static Uri getDefaultFileListUri(long deviceId) {
                return uri("file_list", deviceId, null);
            }
        }
    }

    /**
     * Where one media store row lives: its FILES row and the DEVICES row of its device. A local
     * device's file is read from its path; a remote device's through its web server on the same
     * access point (http, port 16720) or through the network traversal (ntcl, port 8080); a web
     * storage's through the URL it gave.
     */
    static final class Location {
        String data;
        String fullUri;
        String captionUri;
        String captionIndexUri;
        SlinkDeviceTransportType transport = SlinkDeviceTransportType.UNKNOWN;
        String peerId;
        String localIp;
        boolean onLocalNetwork;

        static Location read(ContentResolver resolver, int id) {
            Location l = new Location();
            int deviceId;
            Cursor c = resolver.query(entryUri("files", id), null, null, null, null);
            if (c == null) {
                return null;
            }
            try {
                if (!c.moveToFirst()) {
                    return null;
                }
                l.data = string(c, "_data");
                l.fullUri = string(c, "full_uri");
                l.captionUri = string(c, "caption_uri");
                l.captionIndexUri = string(c, "caption_index_uri");
                deviceId = c.getInt(c.getColumnIndexOrThrow("device_id"));
            } finally {
                c.close();
            }
            Cursor d = resolver.query(entryUri("device", deviceId), null, null, null, null);
            if (d != null) {
                try {
                    if (d.moveToFirst()) {
                        l.transport = SlinkDeviceTransportType.getDeviceTransportType(d);
                        l.peerId = string(d, "peer_id");
                        l.localIp = string(d, "local_ip_address");
                        String onLan = string(d, "is_on_local_network");
                        l.onLocalNetwork = !TextUtils.isEmpty(l.localIp) && (onLan == null || "1".equals(onLan));
                    }
                    if (l.transport == SlinkDeviceTransportType.LOCAL && !TextUtils.isEmpty(l.data)) {
                        // a file of this device is read from its own path
                        l.fullUri = l.data;
                    }
                } finally {
                    d.close();
                }
            }
            return l;
        }

        private static String string(Cursor c, String column) {
            int i = c.getColumnIndex(column);
            return (i < 0 || c.isNull(i)) ? null : c.getString(i);
        }

        Uri localUri() {
            return transport == SlinkDeviceTransportType.LOCAL && !TextUtils.isEmpty(data)
                    ? Uri.fromFile(new File(data)) : null;
        }

        Uri sameAccessPoint(String path) {
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            if (transport == SlinkDeviceTransportType.LOCAL) {
                return httpProxy(path);
            }
            if (transport != SlinkDeviceTransportType.SLINK || !onLocalNetwork) {
                return null;
            }
            return Uri.parse("http://" + localIp + ":16720/" + trim(path));
        }

        Uri httpProxy(String path) {
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            switch (transport) {
            case LOCAL:
                return path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
            case SLINK:
                return TextUtils.isEmpty(peerId) ? null : Uri.parse("ntcl://" + peerId + ":8080/" + trim(path));
            default:
                return Uri.parse(path);
            }
        }

        private static String trim(String path) {
            return path.startsWith("/") ? path.substring(1) : path;
        }
    }
}
