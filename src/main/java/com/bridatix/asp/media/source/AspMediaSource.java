package com.bridatix.asp.media.source;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.nts.NTSUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import pcloud.net.httpcomp.client.NtclDefaultHttpClient;

/**
 * Fetches the image of a remote device's media over the network traversal connection to that
 * device: its remote uri, resized by the device to the requested size, into the MediaCache.
 */
public class AspMediaSource {
    private final ImageInfo imageInfo;

    public AspMediaSource(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    /**
     * @return the cached copy, or null when the device or the image's remote uri is unknown
     * @throws FileNotFoundException when the device has no such image
     */
    public MediaSource fetch() throws IOException {
        final IDevice device = DataModel.getInstance().getDeviceById(imageInfo.getDeviceId());
        if (device == null || StringUtils.isEmpty(imageInfo.getRemoteUri())) {
            return null;
        }
        String url = ServiceLocator.get(NTSUtils.class).buildNtsUrl(imageInfo.getRemoteUri());
        if (imageInfo.getDesiredWidth() > 0 && imageInfo.getDesiredHeight() > 0) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + "resize=" + imageInfo.getDesiredWidth() + "x" + imageInfo.getDesiredHeight();
        }
        final HttpClient client = new NtclDefaultHttpClient(device.getPeerId());
        try {
            final HttpResponse response = client.execute(new HttpGet(url));
            final int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_NOT_FOUND) {
                throw new FileNotFoundException("No image at " + url);
            }
            if (status != HttpStatus.SC_OK || response.getEntity() == null) {
                throw new IOException("Fetching " + url + " failed: " + response.getStatusLine());
            }
            return MediaSource.store(imageInfo, response.getEntity().getContent());
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
