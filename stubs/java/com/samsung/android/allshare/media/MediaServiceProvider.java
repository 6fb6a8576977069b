// Stand-in for the DLNA framework's media service (com.samsung.android.allshare.media.MediaServiceProvider); outside SDK.
package com.samsung.android.allshare.media;

import com.samsung.android.allshare.ServiceProvider;

public class MediaServiceProvider extends ServiceProvider {

    private MediaServiceProvider() {
    }

    /** Made by ServiceConnector when a connection is created. */
    public static MediaServiceProvider create() {
        return new MediaServiceProvider();
    }
}
