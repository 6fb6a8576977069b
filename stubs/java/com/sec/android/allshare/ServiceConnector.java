// Stand-in for the DLNA framework's connector (com.sec.android.allshare.ServiceConnector); outside SDK.
// Connecting always succeeds: the listener gets onCreated on the main looper with a media service provider.
package com.sec.android.allshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.allshare.media.MediaServiceProvider;

public class ServiceConnector {

    public enum ServiceState {
        ENABLED,
        DISABLED,
        UNKNOWN
    }

    public interface IServiceConnectEventListener {
        void onCreated(ServiceProvider provider, ServiceState state);

        void onDeleted(ServiceProvider provider);
    }

    private ServiceConnector() {
    }

    /**
     * This stub ignores serviceType and always hands back a media service provider; the
     * framework's connector creates the provider for the service type it is asked for.
     */
    public static ERROR createServiceProvider(Context context, IServiceConnectEventListener listener, String serviceType) {
        if (context == null || listener == null) {
            return ERROR.FAIL;
        }
        final IServiceConnectEventListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onCreated(MediaServiceProvider.create(), ServiceState.ENABLED);
            }
        });
        return ERROR.SUCCESS;
    }

    public static ERROR createServiceProvider(Context context, IServiceConnectEventListener listener) {
        return createServiceProvider(context, listener, "com.sec.android.allshare.media");
    }

    public static void deleteServiceProvider(ServiceProvider provider) {
        if (provider != null) {
            provider.release();
        }
    }
}
