/*
 * Points DeleteTask at the app's audio table and Android's external audio MediaStore table, whose
 * source row goes with each deleted local audio file.
 */
package com.bridatix.asp.media;

import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/** Deletes audio items (see DeleteTask). */
public class AudioDeleteTask extends DeleteTask {
    @Override
    protected ASPMediaStore.UriProvider getUriProvider() {
        return new ASPMediaStore.Audio.Media();
    }

    @Override
    protected Uri getSourceContentUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }
}
