/*
 * Calls the pre-Lollipop com.sec.android.allshare library and detects at run time a library older
 * than 1.1, by catching the NoSuchFieldError or NoSuchMethodError raised when a newer field or
 * method is missing. The result is kept in the static isPre1_1 flag, which every method reads.
 * Once set it is never cleared, and later calls take the older path: content-changed checks return
 * false, createServiceProviderNew returns FAIL, getIPAddress uses getIPAdress, and the subtitle,
 * album, artist and ImageViewer delivery-mode setters do nothing.
 */
package com.bridatix.asp.compatibility.asf.impl;

import android.content.Context;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.sec.android.allshare.Device;
import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.Item;
import com.sec.android.allshare.ServiceConnector;
import com.sec.android.allshare.media.AVPlayer;
import com.sec.android.allshare.media.ImageViewer;
import com.sec.android.allshare.media.ViewController;
import com.sec.pcw.util.Log;

import java.lang.reflect.Method;

public class ASFCompatibilityBeforeL {
    private static final String TAG = "mfl_ASFCompatibilityBeforeL";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_DLNA;
    /**
     * Starts false, so each method first tries the newer API. The first missing member found sets
     * it for the rest of the process.
     */
    private static boolean isPre1_1 = false;

    public static boolean isPre1_1() {
        return isPre1_1;
    }

    public static boolean isContentChanged(AVPlayer.AVPlayerState remoteDeviceState) {
        boolean isChanged = false;
        try {
            // CONTENT_CHANGED is resolved when this comparison first runs. If the enum lacks it,
            // NoSuchFieldError is thrown here and the method returns false.
            if (!isPre1_1) {
                isChanged = (remoteDeviceState == AVPlayer.AVPlayerState.CONTENT_CHANGED);
            }
        } catch (NoSuchFieldError nsfe) {
            isPre1_1 = true;
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "isContentChanged: CONTENT_CHANGED not implemented in this device.");
            }
        }
        return isChanged;
    }

    public static boolean hasContentChanged(AVPlayer.AVPlayerState previousState, AVPlayer.AVPlayerState currentState) {
        boolean hasChanged = false;
        try {
            if (!isPre1_1) {
                // True only on the transition into CONTENT_CHANGED. For example, a previous state
                // other than CONTENT_CHANGED followed by a current CONTENT_CHANGED gives true,
                // while CONTENT_CHANGED followed by CONTENT_CHANGED gives false, so a repeated
                // state is reported once.
                hasChanged = (currentState == AVPlayer.AVPlayerState.CONTENT_CHANGED) && (previousState != AVPlayer.AVPlayerState.CONTENT_CHANGED);
            }
        } catch (NoSuchFieldError nsfe) {
            isPre1_1 = true;
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "hasContentChanged: CONTENT_CHANGED not implemented in this device version.");
            }
        }
        return hasChanged;
    }

    public static boolean isContentChanged(ImageViewer.ImageViewerState remoteDeviceState) {
        boolean isChanged = false;
        try {
            if (!isPre1_1) {
                isChanged = (remoteDeviceState == ImageViewer.ImageViewerState.CONTENT_CHANGED);
            }
        } catch (NoSuchFieldError nsfe) {
            // Unlike the AVPlayer overloads, the ImageViewer overloads log a missing constant but
            // leave isPre1_1 unchanged.
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "isContentChanged: CONTENT_CHANGED not implemented on device.");
            }
        }
        return isChanged;
    }

    public static boolean hasContentChanged(ImageViewer.ImageViewerState previousState, ImageViewer.ImageViewerState currentState) {
        boolean hasChanged = false;
        try {
            if (!isPre1_1) {
                hasChanged = (currentState == ImageViewer.ImageViewerState.CONTENT_CHANGED) && (previousState != ImageViewer.ImageViewerState.CONTENT_CHANGED);
            }
        } catch (NoSuchFieldError nsfe) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "hasContentChanged: CONTENT_CHANGED not implemented!");
            }
        }
        return hasChanged;
    }

    public static void connectToViewController(ViewController viewController) {
        try {
            if (viewController != null && !isPre1_1) {
                // Only a missing connect method sets isPre1_1. That also turns off subtitles,
                // album, artist and ImageViewer delivery mode from then on.
                viewController.connect();
            }
        } catch (NoSuchMethodError nsme) {
            // The AVPlayer content-changed checks, createServiceProviderNew, getIPAddress and the
            // setters set the same flag when their members are missing.
            isPre1_1 = true;
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "connectToViewController: ViewController.connect() not implemented on this device");
            }
        } catch (Exception e) {
            Log.e(TAG, "connectToViewController: Exception caught connecting view controller: ", e);
        }
    }

    public static ERROR createServiceProviderNew(Context context, ServiceConnector.IServiceConnectEventListener connectListener) {
        ERROR error = ERROR.SUCCESS;
        try {
            // Once the flag is set, this returns FAIL without calling the library.
            if (isPre1_1) {
                error = ERROR.FAIL;
            } else {
                // Uses the three-argument overload with a service name. On a library without it,
                // the call throws NoSuchMethodError, which is caught below.
                error = ServiceConnector.createServiceProvider(context, connectListener, "com.sec.android.allshare.media");
            }
        } catch (NoSuchMethodError nsme) {
            isPre1_1 = true;
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "createServiceProviderNew: NoSuchMethodError! New ASF library not found on this device!");
            }
            error = ERROR.FAIL;
        }

        return error;
    }

    /**
     * Looks up the two-argument createServiceProvider(Context, IServiceConnectEventListener) by
     * reflection and invokes it statically with a null receiver. Any failure is logged and turned
     * into FAIL, such as a missing class or method, a listener of the wrong type, or an exception
     * thrown inside the call. This method neither reads nor sets isPre1_1.
     */
    public static ERROR createServiceProviderOld(Context context, Object connectListener) {
        ERROR error = ERROR.SUCCESS;
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "createServiceProviderOld: NoSuchMethodError! New ASF library not found on this device!");
        }
        try {
            Class<?> scClass = Class.forName("com.sec.android.allshare.ServiceConnector");
            Class<?> contextClass = Class.forName("android.content.Context");
            Class<?> connectListenerClass = Class.forName("com.sec.android.allshare.ServiceConnector$IServiceConnectEventListener");
            Method createServiceProviderMethod = scClass.getDeclaredMethod("createServiceProvider", contextClass, connectListenerClass);
            error = (ERROR) createServiceProviderMethod.invoke(null, context, connectListener);
        } catch (Exception e) {
            Log.e(TAG, "createServiceProviderNew: Exception caught instantiating old service provider: ", e);
            error = ERROR.FAIL;
        }
        return error;
    }

    public static String getIPAddress(Device device) {
        String ipAddress = null;
        try {
            if (isPre1_1) {
                ipAddress = device.getIPAdress();
            } else {
                ipAddress = device.getIPAddress();
            }
        } catch (NoSuchMethodError nsme) {
            // On the first device without getIPAddress, the flag is set and the call is retried
            // with getIPAdress, so the caller still gets an address. A null device raises
            // NullPointerException, which is not caught.
            isPre1_1 = true;
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "getIPAddress: ASF 1.0 detected.");
            }
            ipAddress = device.getIPAdress();
        }
        return ipAddress;
    }

    public static void setSubtitle(Item.LocalContentBuilder lcb, String caption) {
        // Skipped once the flag is set or when either argument is null. A missing setSubtitle sets
        // the flag and leaves the builder without a subtitle.
        if (!isPre1_1 && lcb != null && caption != null) {
            try {
                lcb.setSubtitle(caption);
            } catch (NoSuchMethodError nsme) {
                isPre1_1 = true;
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "setSubtitle: ASF 1.0 detected.");
                }
            }
        }
    }

    public static void setSubtitle(Item.WebContentBuilder wcb, String caption) {
        if (!isPre1_1 && wcb != null && caption != null) {
            try {
                wcb.setSubtitle(caption);
            } catch (NoSuchMethodError nsme) {
                isPre1_1 = true;
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "setSubtitle: ASF 1.0 detected.");
                }
            }
        }
    }

    public static boolean doesSupportDLNARedirect(com.bridatix.asp.datamodel.IDevice sourceDevice) {
        // Throws NullPointerException for a null sourceDevice, and returns true only for the SPC
        // physical type.
        return sourceDevice.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC;
    }

    /**
     * Unlike the ImageViewer overload, this overload runs whatever isPre1_1 holds. The builder is
     * set to RELAY, then switched to REDIRECT only when usingMediaPort is true and the source is
     * an SPC device. For example, usingMediaPort true with an SPC source gives REDIRECT, and
     * usingMediaPort false gives RELAY whatever the source. A null sourceDevice throws
     * NullPointerException, which escapes this method.
     */
    public static void setDeliveryMode(AVPlayer player, Item.WebContentBuilder wcb, boolean usingMediaPort, com.bridatix.asp.datamodel.IDevice sourceDevice) {
        if (wcb != null && player != null) {
            try {

                // Set to RELAY by default.
                wcb.setDeliveryMode(Item.WebContentBuilder.DeliveryMode.RELAY);

                boolean isRedirectSupported = false;
                if (!isPre1_1) {
                }

                // Redirect is only used for SPC source devices.
                isRedirectSupported = doesSupportDLNARedirect(sourceDevice);
                if (usingMediaPort && isRedirectSupported) {
                    wcb.setDeliveryMode(Item.WebContentBuilder.DeliveryMode.REDIRECT);
                }

            } catch (NoSuchMethodError nsme) {
                isPre1_1 = true;
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "setDeliveryMode: ASF 1.0 detected.");
                }
            } catch (NoSuchFieldError nsfe) {
                isPre1_1 = true;
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "setDeliveryMode: ASF 1.0 detected.");
                }
            }
        }
    }

    public static void setDeliveryMode(ImageViewer player, Item.WebContentBuilder wcb, boolean usingMediaPort, com.bridatix.asp.datamodel.IDevice sourceDevice) {
        if (!isPre1_1 && wcb != null && player != null) {
            try {

                // Set to RELAY by default.
                wcb.setDeliveryMode(Item.WebContentBuilder.DeliveryMode.RELAY);

                // The player's own redirect support is read first, and an SPC source then forces
                // it to true. For example, a player reporting false with an SPC source and
                // usingMediaPort true gives REDIRECT, while a player reporting true with
                // usingMediaPort false keeps RELAY.
                boolean isRedirectSupported = player.isSupportRedirect();

                // SPC source devices always use redirect.
                if (doesSupportDLNARedirect(sourceDevice)) isRedirectSupported=true;

                if (usingMediaPort && isRedirectSupported) {
                    wcb.setDeliveryMode(Item.WebContentBuilder.DeliveryMode.REDIRECT);
                }
            } catch (NoSuchMethodError nsme) {
                // A player without isSupportRedirect lands here after RELAY was already set, so
                // the builder keeps RELAY.
                isPre1_1 = true;
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "setDeliveryMode: ASF 1.0 detected.");
                }
            } catch (NoSuchFieldError nsfe) {
                isPre1_1 = true;
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "setDeliveryMode: ASF 1.0 detected.");
                }
            }
        }
    }

    public static void setAlbumTitle(Item.WebContentBuilder wcb, String album) {
        // Skipped once the flag is set or when an argument is null. A missing setAlbumTitle sets
        // the flag, so later artist, subtitle and ImageViewer delivery-mode calls are skipped too.
        if (!isPre1_1 && wcb != null && album != null) {
            try {
                wcb.setAlbumTitle(album);
            } catch (NoSuchMethodError nsme) {
                isPre1_1 = true;
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "setAlbumTitle: ASF 1.0 detected.");
                }
            }
        }
    }

    public static void setArtist(Item.WebContentBuilder wcb, String artist) {
        // Uses the same guard as setAlbumTitle. A missing setArtist likewise disables the later
        // calls that check the flag.
        if (!isPre1_1 && wcb != null && artist != null) {
            try {
                wcb.setArtist(artist);
            } catch (NoSuchMethodError nsme) {
                isPre1_1 = true;
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "setArtest: ASF 1.0 detected.");
                }
            }
        }
    }
}
