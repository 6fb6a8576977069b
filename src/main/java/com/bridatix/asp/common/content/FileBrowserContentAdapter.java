/*
 * Browses one directory of a remote device through the SlinkMediaStore file-browser content URIs,
 * with directories sorted ahead of files. Device, directory, projection and sort feed openCursor.
 * The same values point a fixed section adapter at the directory-info URI, which supplies
 * per-directory file counts. Queries run on one static single-thread executor shared by every
 * instance. openCursor records mFirstFilePos, the first row that isn't a directory, and selection
 * logic uses it to keep directory rows out of multi-select and all-selected checks. A content
 * observer on the notification URI turns provider changes into data-set-changed notifications once
 * initContext supplies a resolver.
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

import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class FileBrowserContentAdapter extends
        BaseCursorWrappingContentAdapter<MultiColumnContentId> {

    public static final Parcelable.Creator<FileBrowserContentAdapter> CREATOR = new Parcelable.Creator<FileBrowserContentAdapter>() {

        public FileBrowserContentAdapter createFromParcel(Parcel source) {
            return new FileBrowserContentAdapter(source);
        }

        public FileBrowserContentAdapter[] newArray(int size) {
            return new FileBrowserContentAdapter[size];
        }
    };

    private String[] mProjection;
    private long mDeviceId;
    private String mDirectoryId;
    private String mSortType = "last_modified DESC";
    private Uri mNotificationUri = null;
    private ContentObserver mNotificationObserver = null;
    private boolean mNotificationUriRegistered = false;
    private ContentResolver mContentResolver;

    //this is the position of the first non-directory object in the cursor.  All directories are
    //placed in front of the non-directory objects
    private int mFirstFilePos = 0;

    /**
     * Static so that every file-browser adapter queues its remote queries on the same single
     * thread, one query at a time.
     */
    private static ExecutorService sRemoteExecutor = null;

    private static synchronized ExecutorService getRemoteExecutor() {
        if (sRemoteExecutor == null) {
            ScheduledExecutorService remoteExecutorInternal = Executors
                    .newSingleThreadScheduledExecutor();
            sRemoteExecutor = remoteExecutorInternal;
        }
        return sRemoteExecutor;
    }

    public FileBrowserContentAdapter() {
        super();

        // Instantiate a section adapter.  This dynamically determines the
        // number of directories listed in a folder.
        SingleIdFieldSectionContentAdapter sectionAdapter =
                new SingleIdFieldSectionContentAdapter("document_id", Cursor.FIELD_TYPE_STRING);
        sectionAdapter.setCountFieldName("file_count");
        // Goes through super because this class's own setSectionContentAdapter ignores its
        // argument.
        super.setSectionContentAdapter(sectionAdapter);
    }

    private FileBrowserContentAdapter(Parcel in) {
        // Field order must match writeToParcel; an empty URI string reads back as a null
        // notification URI.
        super(in);
        mDeviceId = in.readLong();
        mDirectoryId = in.readString();
        mProjection = in.createStringArray();
        mSortType = in.readString();

        String uri = in.readString();
        if (StringUtils.isNotEmpty(uri)) {
            mNotificationUri = Uri.parse(uri);
        }
    }

    /**
     * The value of the SectionContentAdapter is dynamically determined by device and folder id.
     * Manually setting it causes issues
     *
     * @param sectionContentAdapter
     *            ignored will be overridden
     */
    @Override
    public void setSectionContentAdapter(SectionContentAdapter<?> sectionContentAdapter) {
        //ignore input we're going to dynamically determining what it should be
    }

    public int getFirstFilePos() {
        return mFirstFilePos;
    }

    @Override
    protected ExecutorService getExecutor() {
        return getRemoteExecutor();
    }

    /**
     * setQueryInfo takes what is needed to do a query (device and directory
     * to browse, what to display and what it is sorted on).
     *
     * @param deviceId
     *            the id of the device to browse
     * @param directoryId
     *            the id of the directory to browse
     * @param projection
     *            the field names corresponding to the projection for the query
     * @param sortType
     *            the sort order of the query
     */
    public boolean setQueryInfo(long deviceId, String directoryId, String[] projection,
            String sortType) {
        // Each setter compares against the current value and only updates the section adapter on a
        // change; the result is true whatever the setters return.
        setDeviceId(deviceId);
        setDirectoryId(directoryId);
        setProjection(projection);
        setSort(sortType);

        return true;
    }

    public boolean setDeviceId(long deviceId) {
        boolean dirty = (deviceId != mDeviceId);

        if (dirty) {
            mDeviceId = deviceId;
            // A device-id change re-points the section adapter at that device's directory info.
            updateSectionAdapter();
        }

        return dirty;
    }

    @Override
    public void setRowMultiSelected(int row, boolean quiet) {
        // Rows below mFirstFilePos are directories; for them false is always passed as the second
        // argument, and file rows keep the caller's value.
        super.setRowMultiSelected(row, (row < mFirstFilePos) ? false : quiet);
    }

    @Override
    public void setAllRowsMultiSelected(boolean quiet) {
        super.setAllRowsMultiSelected(quiet);

        if (this.mIsInverseSelection) {
            // If the current selection is inverse, there's a possibility that
            // the section rows are currently selected. Unselect them.
            for (int i = 0; i < mFirstFilePos; i++) {
                setRowMultiSelected(i, false);
            }
        }
    }

    @Override
    public void setIsEditing(boolean isEditing) {
        super.setIsEditing(isEditing);
    }

    public boolean setDirectoryId(String directoryId) {
        // StringUtils.equals is null-safe, so switching between null and a directory id counts as
        // a change, while null to null does not.
        boolean retVal = !StringUtils.equals(directoryId, mDirectoryId);
        if (retVal) {
            mDirectoryId = directoryId;
            updateSectionAdapter();
        }

        return retVal;
    }

    private void updateSectionAdapter() {
        // With no positive device id there is no URI to build, so the section adapter keeps its
        // previous source.
        if (mDeviceId > 0) {
            SingleIdFieldSectionContentAdapter sectionAdapter =
                    (SingleIdFieldSectionContentAdapter) getSectionContentAdapter();

            Uri source;
            // An empty directory id means the device's default directory.
            if (StringUtils.isNotEmpty(mDirectoryId)) {
                source =
                        SlinkMediaStore.FileBrowser.DirectoryInfo.getDirectoryInfoUri(mDeviceId,
                                mDirectoryId);
            } else {
                source =
                        SlinkMediaStore.FileBrowser.DirectoryInfo.getDefaultDirectoryInfoUri(mDeviceId);
            }

            sectionAdapter.setUri(source);
            sectionAdapter.setSortOrder(mSortType.toString());
        }
    }

    public boolean setProjection(String[] projection) {
        // Arrays.equals treats two nulls as equal; the stored array is a clone, so later edits to
        // the caller's array don't change the query.
        boolean retVal = !Arrays.equals(projection, mProjection);
        if (retVal) {
            mProjection = (projection != null) ? projection.clone() : projection;
        }

        return retVal;
    }

    public long getDeviceId() {
        return mDeviceId;
    }

    public String[] getProjection() {
        return mProjection;
    }

    public String getDirectoryId() {
        return mDirectoryId;
    }

    public String getSort() {
        return mSortType;
    }

    public boolean setSort(String sortType) {
        boolean retVal = !StringUtils.equals(sortType, mSortType);
        if (retVal) {
            mSortType = sortType;
            updateSectionAdapter();
        }

        return retVal;
    }

    @Override
    public void initContext(Context context) {
        super.initContext(context);

        mContentResolver = context.getContentResolver();
        // The resolver must be stored first: registerNotificationUri does nothing without it, so a
        // URI set before initContext is registered here.
        registerNotificationUri();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mDeviceId);
        dest.writeString(mDirectoryId);
        dest.writeStringArray(mProjection);
        dest.writeString(mSortType.toString());

        if (mNotificationUri == null) {
            // Null is written as an empty string because the constructor maps an empty string back
            // to null.
            dest.writeString("");
        } else {
            dest.writeString(mNotificationUri.toString());
        }
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        unregisterNotificationUri();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public FileBrowserContentAdapter createFilteredAdapter(boolean cloneCursor) {
        FileBrowserContentAdapter result = new FileBrowserContentAdapter();

        // The copy gets the same device, directory, projection and sort, which also points its
        // section adapter at the same directory.
        result.setQueryInfo(mDeviceId, mDirectoryId, mProjection, mSortType);

        if (mSingleSelectedId != null) {
            result.mSingleSelectedId = copyId(mSingleSelectedId);
        }
        // Selection state is copied only while editing: the inverse flag, a copy of each
        // multi-selected id, and the editing flag.
        if (isEditing()) {
            result.mIsInverseSelection = this.mIsInverseSelection;

            for (MultiColumnContentId mId : mMultiSelections) {
                result.mMultiSelections.add(this.copyId(mId));
            }

            result.mIsEditing = true;
        }

        return result;
    }

    @Override
    public MultiColumnContentId instantiateId() {
        // Rows are identified by their string document_id column.
        return new MultiColumnContentId("document_id",
                Cursor.FIELD_TYPE_STRING);
    }

    @Override
    public SlinkMediaSet createMediaSet() {
        String[] fileIds = null;

        // While editing, every multi-selected id is sent; otherwise only the single selection, or
        // null when there is none.
        if (isEditing()) {
            fileIds = new String[mMultiSelections.size()];

            int i = 0;
            for (MultiColumnContentId id : mMultiSelections) {
                fileIds[i++] = id.getMediaId().toString();
            }
        } else if (mSingleSelectedId != null) {
            fileIds = new String[] { mSingleSelectedId.getMediaId().toString() };
        }

        // The last flag is the negated inverse flag; for example, two picked files in a normal
        // selection give their two ids and true.
        return SlinkMediaSet.createFromFileBrowserIds(mDeviceId, mDirectoryId,
                fileIds, !mIsInverseSelection, mSortType);
    }

    @Override
    protected void finishDataLoad(Object loadContext) {
        super.finishDataLoad(loadContext);

        // When browsing the default directory, the first section row's document_id is adopted as
        // the directory id, so later URIs name it explicitly. The field is set directly, so
        // updateSectionAdapter is not run.
        if (StringUtils.isEmpty(mDirectoryId)) {
            Cursor sectionCursor = getSectionContentAdapter();
            if (sectionCursor != null && sectionCursor.moveToFirst()) {
                mDirectoryId = CursorUtils.getString(sectionCursor,
                        "document_id");
            }
        }
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri notifyUri) {
        // ObjectUtils.equals is null-safe. The old observer is unregistered before the field
        // changes. The resolver argument is not used; mContentResolver is.
        if (!ObjectUtils.equals(notifyUri, mNotificationUri)) {
            unregisterNotificationUri();
            mNotificationUri = notifyUri;
            registerNotificationUri();
        }
    }

    @Override
    public Uri getNotificationUri() {
        return mNotificationUri;
    }

    private void registerNotificationUri() {
        // The flag prevents a second registration of the same observer. If the resolver or URI is
        // still null, the flag stays false so a later call can retry.
        if (!mNotificationUriRegistered) {
            if (mContentResolver != null && mNotificationUri != null) {
                if (mNotificationObserver == null) {
                    // The observer is created once and reused across URI changes. It runs on
                    // mHandler, and any change turns into a data-set-changed notification to
                    // listeners.
                    mNotificationObserver = new ContentObserver(mHandler) {
                        @Override
                        public void onChange(boolean selfChange) {
                            notifyListenersDataSetChanged();
                        }
                    };
                }

                // true also reports changes to URIs below the notification URI.
                mContentResolver.registerContentObserver(mNotificationUri, true,
                        mNotificationObserver);
                mNotificationUriRegistered = true;
            }
        }
    }

    private void unregisterNotificationUri() {
        if (mNotificationUriRegistered) {
            // The flag is only cleared when an observer was actually unregistered.
            if (mContentResolver != null && mNotificationObserver != null) {
                mContentResolver.unregisterContentObserver(mNotificationObserver);
                mNotificationUriRegistered = false;
            }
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
    public void loadData() {
        if (!isDestroyed()) {
            super.loadData();

            // The token is taken on the calling thread before queuing, so the queued requery
            // carries the token of the load that started it.
            final int loadToken = getAndIncrementLoadToken();
            getExecutor().execute(new Runnable() {
                public void run() {
                    doRequery(true, loadToken);
                }
            });
        }
    }

    @Override
    protected Cursor openCursor() {
        Cursor result = null;
        // Returns null until initContext has supplied a resolver and a positive device id is set.
        if (mContentResolver != null && mDeviceId > 0) {
            Uri source;
            if (StringUtils.isNotEmpty(mDirectoryId)) {
                source = SlinkMediaStore.FileBrowser.FileList.getFileListUri(mDeviceId, mDirectoryId);
            } else {
                source = SlinkMediaStore.FileBrowser.FileList.getDefaultFileListUri(mDeviceId);
            }

            result = mContentResolver.query(
                    source,
                    mProjection,
                    null,
                    null,
                    mSortType.toString());

            if (result != null) {
                // Changes to the listed URI notify this cursor.
                result.setNotificationUri(mContentResolver, source);
                // Starting at the row count means that if every row is a directory, or there is no
                // mime_type column, mFirstFilePos equals the count.
                mFirstFilePos = result.getCount();

                // Note the position of the folder/file separation
                int mimeIndex = result.getColumnIndex("mime_type");
                if (mimeIndex >= 0 && result.moveToFirst()) {
                    int i = 0;
                    do {
                        String mimeType = result.getString(mimeIndex);
                        // Because directories come first, the first non-directory row ends the
                        // scan. For example, rows [dir, dir, file, file] give mFirstFilePos 2.
                        if (!"vnd.android.document/directory".equals(mimeType)) {
                            mFirstFilePos = i;
                            break;
                        }
                        i++;
                    } while (result.moveToNext());
                }
            }
        }
        return result;
    }

    @Override
    protected MultiColumnContentId copyId(MultiColumnContentId orig) {
        // Unlike the audio adapter's copyId, there is no null check here.
        return new MultiColumnContentId(orig);
    }

    @Override
    public boolean isAllSelected() {
        boolean retVal = false;
        if (mIsEditing) {
            if (mIsInverseSelection) {
                // Example with 10 rows, 3 of them directories: in inverse mode it is true when the
                // set holds 3 ids; in normal mode, once data is loaded, it is true when it holds
                // 10 - 3 = 7.
                retVal = mMultiSelections.size() == mFirstFilePos;
            } else if (isDataLoaded()) {
                retVal = mMultiSelections.size() == getCount() - mFirstFilePos;
            }
        }

        return retVal;
    }
}
