package com.bridatix.asp.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;

import java.io.File;

/**
 * Deletes every row of a content adapter of one media type. An item of this device loses its
 * file, its row in Android's MediaStore (so the next sync does not bring it back) and its row in
 * the app's provider; an item of another device is left to that device and counts as not deleted.
 * The result is the number deleted, or -1 when nothing was deleted because the files were gone.
 */
public abstract class DeleteTask extends MediaDeleteOperation {
    private String idField;
    private ContentAdapter<?> contentAdapter;

    /** The app's provider table of this media type. */
    protected abstract ASPMediaStore.UriProvider getUriProvider();

    /** Android's MediaStore table this media type is synced from. */
    protected abstract Uri getSourceContentUri();

    public final void configure(String idField, ContentAdapter<?> contentAdapter, DeleteProgressListener listener) {
        this.idField = idField;
        this.contentAdapter = contentAdapter;
        this.listener = listener;
    }

    @Override
    protected final Integer doInBackground(Context... params) {
        final ContentResolver resolver = params[0].getContentResolver();
        final int count = contentAdapter.getCount();
        if (!contentAdapter.moveToFirst()) {
            listener.onFileInfo(null, 0);
            return 0;
        }
        listener.onFileInfo(CursorUtils.getString(contentAdapter, "_display_name"), count);
        int deleted = 0;
        boolean missing = false;
        int done = 0;
        do {
            if (isCancelled()) {
                break;
            }
            if (DataModel.getInstance().isLocalDevice(CursorUtils.getInt(contentAdapter, "device_id"))) {
                final File file = new File(CursorUtils.getString(contentAdapter, "_data"));
                if (file.exists() && file.delete()) {
                    if (!CursorUtils.isNull(contentAdapter, "source_media_id")) {
                        resolver.delete(ContentUris.withAppendedId(getSourceContentUri(), CursorUtils.getLong(contentAdapter, "source_media_id")), null, null);
                    }
                    deleted += resolver.delete(getUriProvider().getEntryUri(CursorUtils.getLong(contentAdapter, idField)), null, null);
                } else {
                    missing |= !file.exists();
                }
            }
            publishProgress(++done, count);
        } while (contentAdapter.moveToNext());
        return (deleted == 0 && missing) ? -1 : deleted;
    }
}
