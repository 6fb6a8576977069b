/*
 * Routes each ASF compatibility call to one of two implementation classes, chosen by
 * AsfConst.IS_L_OR_LATER: the com.samsung.android.allshare types from Lollipop on, and the
 * com.sec.android.allshare types before. Arguments arrive as generic T or W and are cast here to
 * the matching package's types, so callers can hold ASF objects without naming either package.
 * Within a branch, an instanceof test picks the AVPlayer or LocalContentBuilder overload, and
 * every other object is cast to the ImageViewer or WebContentBuilder type, so an object of an
 * unrelated type ends in a ClassCastException. Some methods return early on null arguments; the
 * rest pass them through.
 */
package com.bridatix.asp.compatibility.asf;

import android.content.Context;

import com.bridatix.asp.compatibility.asf.impl.ASFCompatibilityBeforeL;
import com.bridatix.asp.compatibility.asf.impl.ASFCompatibilityForL;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.allshare.Device;
import com.samsung.android.allshare.Item;
import com.samsung.android.allshare.ServiceConnector;
import com.samsung.android.allshare.media.AVPlayer;
import com.samsung.android.allshare.media.ImageViewer;
import com.samsung.android.allshare.media.ViewController;

/**
 * Provides methods to make source code compatible with ALL versions of ASF across different devices.
 *
 */
public class ASFCompatibility {
    public static boolean isPre1_1() {
        if (AsfConst.IS_L_OR_LATER) {
            return ASFCompatibilityForL.isPre1_1();
        } else {
            return ASFCompatibilityBeforeL.isPre1_1();
        }
    }

    /**
     * A null state fails the instanceof test and is passed on as a null ImageViewer state. Before
     * Lollipop, that overload compares it with CONTENT_CHANGED and returns false.
     */
    public static <T> boolean isContentChanged(T remoteDeviceState) {
        if (AsfConst.IS_L_OR_LATER) {
            if (remoteDeviceState instanceof AVPlayer.AVPlayerState) {
                return ASFCompatibilityForL.isContentChanged((AVPlayer.AVPlayerState) remoteDeviceState);
            } else {
                return ASFCompatibilityForL.isContentChanged((ImageViewer.ImageViewerState) remoteDeviceState);
            }
        } else {
            if (remoteDeviceState instanceof com.sec.android.allshare.media.AVPlayer.AVPlayerState) {
                return ASFCompatibilityBeforeL.isContentChanged((com.sec.android.allshare.media.AVPlayer.AVPlayerState) remoteDeviceState);
            } else {
                return ASFCompatibilityBeforeL.isContentChanged((com.sec.android.allshare.media.ImageViewer.ImageViewerState) remoteDeviceState);
            }
        }
    }

    /**
     * Only previousState is tested, and currentState is cast to the same type, so both must be
     * states of the same player kind.
     */
    public static <T> boolean hasContentChanged(T previousState, T currentState) {
        if (AsfConst.IS_L_OR_LATER) {
            if (previousState instanceof AVPlayer.AVPlayerState) {
                return ASFCompatibilityForL.hasContentChanged((AVPlayer.AVPlayerState) previousState, (AVPlayer.AVPlayerState) currentState);
            } else {
                return ASFCompatibilityForL.hasContentChanged((ImageViewer.ImageViewerState) previousState, (ImageViewer.ImageViewerState) currentState);
            }
        } else {
            if (previousState instanceof com.sec.android.allshare.media.AVPlayer.AVPlayerState) {
                return ASFCompatibilityBeforeL.hasContentChanged((com.sec.android.allshare.media.AVPlayer.AVPlayerState) previousState, (com.sec.android.allshare.media.AVPlayer.AVPlayerState) currentState);
            } else {
                return ASFCompatibilityBeforeL.hasContentChanged((com.sec.android.allshare.media.ImageViewer.ImageViewerState) previousState, (com.sec.android.allshare.media.ImageViewer.ImageViewerState) currentState);
            }
        }
    }

    /**
     * A null controller is ignored. Before Lollipop, a library without a connect method is marked
     * as pre-1.1 by the implementation, which makes later calls skip the newer APIs.
     */
    public static <T> void connectToViewController(T viewController) {
        if (viewController != null) {
            if (AsfConst.IS_L_OR_LATER) {
                ASFCompatibilityForL.connectToViewController((ViewController) viewController);
            } else {
                ASFCompatibilityBeforeL.connectToViewController((com.sec.android.allshare.media.ViewController) viewController);
            }
        }
    }

    /**
     * The result is cast unchecked to whatever E the caller expects. Before Lollipop the
     * implementation returns an ERROR value, so assigning it to an incompatible type fails with
     * ClassCastException at the caller.
     */
    public static <T, E> E createServiceProviderNew(Context context, T connectListener) {
        if (AsfConst.IS_L_OR_LATER) {
            return (E) ASFCompatibilityForL.createServiceProviderNew(context, (ServiceConnector.IServiceConnectEventListener) connectListener);
        } else {
            return (E) ASFCompatibilityBeforeL.createServiceProviderNew(context, (com.sec.android.allshare.ServiceConnector.IServiceConnectEventListener) connectListener);
        }
    }

    /**
     * Unlike createServiceProviderNew, the listener is passed on uncast and is only checked by the
     * implementation.
     */
    public static <T, E> E createServiceProviderOld(Context context, T connectListener) {
        if (AsfConst.IS_L_OR_LATER) {
            return (E) ASFCompatibilityForL.createServiceProviderOld(context, connectListener);
        } else {
            return (E) ASFCompatibilityBeforeL.createServiceProviderOld(context, connectListener);
        }
    }

    /**
     * There is no null check here; the device is cast and handed on as is.
     */
    public static <T> String getIPAddress(T device) {
        if (AsfConst.IS_L_OR_LATER) {
            return ASFCompatibilityForL.getIPAddress((Device) device);
        } else {
            return ASFCompatibilityBeforeL.getIPAddress((com.sec.android.allshare.Device) device);
        }
    }

    /**
     * Nothing happens unless both the builder and the caption are non-null.
     */
    public static <T> void setSubtitle(T cb, String caption) {
        if (cb != null && caption != null) {
            if (AsfConst.IS_L_OR_LATER) {
                if (cb instanceof Item.LocalContentBuilder) {
                    ASFCompatibilityForL.setSubtitle((Item.LocalContentBuilder) cb, caption);
                } else {
                    ASFCompatibilityForL.setSubtitle((Item.WebContentBuilder) cb, caption);
                }
            } else {
                if (cb instanceof com.sec.android.allshare.Item.LocalContentBuilder) {
                    ASFCompatibilityBeforeL.setSubtitle((com.sec.android.allshare.Item.LocalContentBuilder) cb, caption);
                } else {
                    ASFCompatibilityBeforeL.setSubtitle((com.sec.android.allshare.Item.WebContentBuilder) cb, caption);
                }
            }
        }
    }

    /**
     * Runs only when both player and builder are non-null. The builder is always cast to
     * WebContentBuilder, and any player that is not an AVPlayer is treated as an ImageViewer.
     * usingMediaPort and sourceDevice go unchanged to the implementation, which chooses between
     * relay and redirect delivery.
     */
    public static <T, W> void setDeliveryMode(T player, W cb, boolean usingMediaPort, IDevice sourceDevice) {
        if (cb != null && player != null) {
            if (AsfConst.IS_L_OR_LATER) {
                if (player instanceof AVPlayer) {
                    ASFCompatibilityForL.setDeliveryMode(
                            (AVPlayer) player,
                            (Item.WebContentBuilder) cb,
                            usingMediaPort,
                            sourceDevice);
                } else {
                    ASFCompatibilityForL.setDeliveryMode(
                            (ImageViewer) player,
                            (Item.WebContentBuilder) cb,
                            usingMediaPort,
                            sourceDevice);
                }
            } else {
                if (player instanceof com.sec.android.allshare.media.AVPlayer) {
                    ASFCompatibilityBeforeL.setDeliveryMode(
                            (com.sec.android.allshare.media.AVPlayer) player,
                            (com.sec.android.allshare.Item.WebContentBuilder) cb,
                            usingMediaPort,
                            sourceDevice);
                } else {
                    ASFCompatibilityBeforeL.setDeliveryMode(
                            (com.sec.android.allshare.media.ImageViewer) player,
                            (com.sec.android.allshare.Item.WebContentBuilder) cb,
                            usingMediaPort,
                            sourceDevice);
                }
            }
        }
    }


    /**
     * A null builder or album leaves the builder untouched, and setArtist below follows the same
     * pattern.
     */
    public static <T> void setAlbumTitle(T wcb, String album) {
        if (wcb != null && album != null) {
            if (AsfConst.IS_L_OR_LATER) {
                ASFCompatibilityForL.setAlbumTitle((Item.WebContentBuilder) wcb, album);
            } else {
                ASFCompatibilityBeforeL.setAlbumTitle((com.sec.android.allshare.Item.WebContentBuilder) wcb, album);
            }
        }
    }
    public static <T> void setArtist(T wcb, String artist) {
        if (wcb != null && artist != null) {
            if (AsfConst.IS_L_OR_LATER) {
                ASFCompatibilityForL.setArtist((Item.WebContentBuilder) wcb, artist);
            } else {
                ASFCompatibilityBeforeL.setArtist((com.sec.android.allshare.Item.WebContentBuilder) wcb, artist);
            }
        }
    }
}
