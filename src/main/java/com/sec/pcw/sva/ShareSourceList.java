/*
 * Wraps a list of ShareSource items so it can travel in a Parcel. writeToParcel writes the list as
 * a typed list, and CREATOR rebuilds it through the Parcel constructor, which reads the entries
 * back with ShareSource.CREATOR in the same order.
 */
package com.sec.pcw.sva;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A parcelable list of share sources.
 */
public class ShareSourceList implements Parcelable {
    private List<ShareSource> sources;

    public ShareSourceList(List<ShareSource> sources) {
        this.sources = sources;
    }

    public final List<ShareSource> getSources() {
        return sources;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(sources);
    }

    /** Used by CREATOR. */
    public ShareSourceList(Parcel parcel) {
        // readTypedList fills the list it is given, so a fresh list is created first.
        sources = new ArrayList<ShareSource>();
        parcel.readTypedList(sources, ShareSource.CREATOR);
    }

    public static final Parcelable.Creator<ShareSourceList> CREATOR =
            new Parcelable.Creator() {
                @Override
                public ShareSourceList createFromParcel(Parcel in) {
                    return new ShareSourceList(in);
                }

                @Override
                public ShareSourceList[] newArray(int size) {
                    return new ShareSourceList[size];
                }
            };
}
