/*
 * Points DeleteTask at the app's documents table and at MediaStore's general external Files table,
 * which holds the source row removed with each deleted local document.
 */
package com.bridatix.asp.media;

import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/** Deletes document items (see DeleteTask). */
public class DocumentDeleteTask extends DeleteTask {
    @Override
    protected ASPMediaStore.UriProvider getUriProvider() {
        return new ASPMediaStore.Documents.Media();
    }

    @Override
    protected Uri getSourceContentUri() {
        return MediaStore.Files.getContentUri("external");
    }
}
