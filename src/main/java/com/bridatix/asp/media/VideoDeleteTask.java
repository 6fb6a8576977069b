/*
 * Points DeleteTask at the app's video table and Android's external video MediaStore table, from
 * which each deleted local video's source row is removed.
 */
package com.bridatix.asp.media;

import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/** Deletes video items (see DeleteTask). */
public class VideoDeleteTask extends DeleteTask {
    @Override
    protected ASPMediaStore.UriProvider getUriProvider() {
        return new ASPMediaStore.Video.Media();
    }

    @Override
    protected Uri getSourceContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }
}
