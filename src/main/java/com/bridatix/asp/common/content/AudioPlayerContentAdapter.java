/*
 * Exposes the audio player's playlist as a single-media-type content adapter whose cursor comes
 * from the AudioPlaylist singleton rather than a content provider. On initContext, if nothing is
 * selected yet, it selects the track the audio player reports as now playing. It then hands off to
 * the superclass. loadData requeries synchronously on the calling thread. The observer and
 * notification-URI hooks are overridden with empty bodies, so registrations through them have no
 * effect here. Parcelling appends the inverse flag and the optional filter list after the
 * superclass state.
 */
package com.bridatix.asp.common.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.util.AudioPlaylist;
import com.bridatix.asp.util.IAudioPlayer;

import java.util.ArrayList;

public class AudioPlayerContentAdapter extends SingleMediaTypeContentAdapter {
    public static final Parcelable.Creator<AudioPlayerContentAdapter> CREATOR = new Parcelable.Creator<AudioPlayerContentAdapter>() {
        public AudioPlayerContentAdapter createFromParcel(Parcel source) {
            return new AudioPlayerContentAdapter(source);
        }

        public AudioPlayerContentAdapter[] newArray(int size) {
            return new AudioPlayerContentAdapter[size];
        }
    };
    private ArrayList<Long> mFilteredIds = null;
    private boolean mFilteredInverse = false;

    public AudioPlayerContentAdapter() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: superclass state, inverse byte, then a
     * presence byte that says whether a list follows; a presence byte of 0 leaves mFilteredIds
     * null.
     */
    protected AudioPlayerContentAdapter(Parcel in) {
        super(in);
        mFilteredInverse = in.readByte() != 0;
        if (in.readByte() != 0) {
            mFilteredIds = new ArrayList<Long>();
            in.readList(mFilteredIds, getClass().getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (mFilteredInverse ? 1 : 0));
        // The presence byte lets a null list round-trip as null rather than as an empty list.
        dest.writeByte((byte) (mFilteredIds == null ? 0 : 1));
        if (mFilteredIds != null) {
            dest.writeList(mFilteredIds);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContentAdapter<MultiColumnContentId> createFilteredAdapter(boolean cloneCursor) {
        return super.createFilteredAdapter(cloneCursor);
    }

    @Override
    public void initContext(Context context) {
        // The now-playing id is set before super.initContext runs, so the superclass already sees
        // a selection when it initializes.
        if (getSingleSelectedId() == null) {
            IAudioPlayer audioPlayer = ServiceLocator.getWithClassName(IAudioPlayer.class, "AudioPlayer");
            MultiColumnContentId infoId = instantiateId();
            infoId.setMediaId(audioPlayer.getNowPlayingId());
            setSingleSelectedId(infoId);
        }

        super.initContext(context);
    }

    @Override
    public MultiColumnContentId instantiateId() {
        return new MultiColumnContentId();
    }

    @Override
    protected Cursor openCursor() {
        // The cursor is built from the current filter ids and inverse flag; a null list is passed
        // through as is.
        return AudioPlaylist.getInstance().makeCursor(mFilteredIds, mFilteredInverse);
    }

    @Override
    public void loadData() {
        if (!isDestroyed()) {
            super.loadData();

            // A fresh load token is taken for each request, and the requery runs on this thread
            // before loadData returns.
            doRequery(true, getAndIncrementLoadToken());
        }
    }

    @Override
    public void registerContentObserver(ContentObserver o) {
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
    }

    @Override
    protected MultiColumnContentId copyId(MultiColumnContentId orig) {
        // Null-safe, unlike the file browser's copyId: a null id copies to null.
        return ((orig == null) ? null : new MultiColumnContentId(orig));
    }
}
