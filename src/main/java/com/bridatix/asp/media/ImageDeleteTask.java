/*
 * Points DeleteTask at the app's images table and Android's external images MediaStore table, from
 * which each deleted local image's source row is removed.
 */
package com.bridatix.asp.media;

import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/** Deletes image items (see DeleteTask). */
public class ImageDeleteTask extends DeleteTask {
    @Override
    protected ASPMediaStore.UriProvider getUriProvider() {
        return new ASPMediaStore.Images.Media();
    }

    @Override
    protected Uri getSourceContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }
}
