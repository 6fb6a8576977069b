// Stand-in for the DLNA framework's image renderer (com.samsung.android.allshare.media.ImageViewer); outside SDK.
// A plain renderer: it keeps the item shown and its state and answers through the app's listeners on the main looper.
package com.samsung.android.allshare.media;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.allshare.Device;
import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.Item;

public class ImageViewer extends Device {

    public enum ImageViewerState {
        UNKNOWN,
        SHOWING,
        STOPPED,
        BUFFERING,
        CONTENT_CHANGED
    }

    public interface IImageViewerEventListener {
        void onDeviceChanged(ImageViewerState state, ERROR error);
    }

    public interface IImageViewerResponseListener {
        void onShowResponseReceived(Item item, ContentInfo contentInfo, ERROR error);

        void onStopResponseReceived(ERROR error);

        void onGetStateResponseReceived(ImageViewerState state, ERROR error);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ViewController mViewController = new ViewController();
    private final boolean mSupportRedirect;
    private ImageViewerState mState = ImageViewerState.STOPPED;
    private Item mItem;
    private IImageViewerEventListener mEventListener;
    private IImageViewerResponseListener mResponseListener;

    /** A renderer on the network; tell the finder about it with DeviceFinder.addDevice. */
    public ImageViewer(String id, String name, String ipAddress, boolean supportRedirect) {
        super(DeviceType.DEVICE_IMAGEVIEWER, id, name, name, ipAddress, "wlan0");
        mSupportRedirect = supportRedirect;
    }

    private void notifyState(final ImageViewerState state) {
        final IImageViewerEventListener listener = mEventListener;
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceChanged(state, ERROR.SUCCESS);
                }
            });
        }
    }

    public void show(final Item item, final ContentInfo contentInfo) {
        final ERROR result;
        synchronized (this) {
            if (item != null && item.getURI() != null) {
                mItem = item;
                mState = ImageViewerState.SHOWING;
                result = ERROR.SUCCESS;
            } else {
                result = ERROR.FAIL;
            }
        }
        if (result == ERROR.SUCCESS) {
            notifyState(ImageViewerState.BUFFERING);
        }
        final IImageViewerResponseListener listener = mResponseListener;
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onShowResponseReceived(item, contentInfo, result);
                }
            });
        }
        if (result == ERROR.SUCCESS) {
            notifyState(ImageViewerState.SHOWING);
        }
    }

    public void stop() {
        synchronized (this) {
            mState = ImageViewerState.STOPPED;
        }
        final IImageViewerResponseListener listener = mResponseListener;
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStopResponseReceived(ERROR.SUCCESS);
                }
            });
        }
        notifyState(ImageViewerState.STOPPED);
    }

    public void getState() {
        final ImageViewerState state = getViewerState();
        final IImageViewerResponseListener listener = mResponseListener;
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onGetStateResponseReceived(state, ERROR.SUCCESS);
                }
            });
        }
    }

    public synchronized ImageViewerState getViewerState() {
        return mState;
    }

    public ViewController getViewController() {
        return mViewController;
    }

    public boolean isSupportRedirect() {
        return mSupportRedirect;
    }

    public void setEventListener(IImageViewerEventListener listener) {
        mEventListener = listener;
    }

    public void setResponseListener(IImageViewerResponseListener listener) {
        mResponseListener = listener;
    }

    /** The item the renderer shows (null before the first show). */
    public synchronized Item getShownItem() {
        return mItem;
    }
}
