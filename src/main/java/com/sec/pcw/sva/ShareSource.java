/*
 * Carries one shared item (title, media type, size, content Uri, display name and file path)
 * between Android components as a Parcelable, rebuilt through CREATOR on the receiving side.
 */
package com.sec.pcw.sva;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bridatix.asp.common.util.AspLogLevels;

public class ShareSource implements Parcelable {
    private static final String TAG = "mfl_" + ShareSource.class.getSimpleName();
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_DWS;

    public final String title;
    public final String mediaType;
    public final long size;
    public final Uri uri;
    public final String displayName;
    public final String path;

    /**
     * Rebuilds an instance from a parcel filled by writeToParcel; the six reads must keep the same
     * order and types as the writes, or every later field is misread.
     */
    public ShareSource(Parcel in) {
        // The Uri is read with this class's loader so its Parcelable type can be found during
        // unmarshalling.
        final ClassLoader classLoader = ShareSource.class.getClassLoader();
        title = in.readString();
        mediaType = in.readString();
        size = in.readLong();
        uri = in.readParcelable(classLoader);
        displayName = in.readString();
        path = in.readString();
    }

    public static final Parcelable.Creator<ShareSource> CREATOR = new Parcelable.Creator<ShareSource>() {
        public ShareSource createFromParcel(Parcel in) {
            return new ShareSource(in);
        }

        public ShareSource[] newArray(int size) {
            return new ShareSource[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(mediaType);
        dest.writeLong(size);
        dest.writeParcelable(uri, 0);
        dest.writeString(displayName);
        dest.writeString(path);
    }

}
