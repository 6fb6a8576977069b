/*
 * Shields callers from differences between ASF library versions on the device. Each wrapper calls
 * a newer API member. If the runtime reports that member missing through NoSuchFieldError or
 * NoSuchMethodError, the wrapper records this in the shared static flag isPre1_1 and falls back to
 * a default or an older call. Once that flag is true, most wrappers skip the newer calls, so the
 * first failure shapes the path for the rest of the process. Service setup pairs
 * createServiceProviderNew with the reflective createServiceProviderOld, and the setters here
 * configure content builders.
 */
package com.bridatix.asp.compatibility.asf.impl;

import android.content.Context;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.allshare.Device;
import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.Item.LocalContentBuilder;
import com.samsung.android.allshare.Item.WebContentBuilder;
import com.samsung.android.allshare.Item.WebContentBuilder.DeliveryMode;
import com.samsung.android.allshare.ServiceConnector;
import com.samsung.android.allshare.ServiceConnector.IServiceConnectEventListener;
import com.samsung.android.allshare.media.AVPlayer;
import com.samsung.android.allshare.media.AVPlayer.AVPlayerState;
import com.samsung.android.allshare.media.ImageViewer;
import com.samsung.android.allshare.media.ImageViewer.ImageViewerState;
import com.samsung.android.allshare.media.ViewController;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.sec.pcw.util.Log;

import java.lang.reflect.Method;

/**
 * Every member is static, so all callers share the single detection flag below.
 */
public class ASFCompatibilityForL {
    private static final String TAG = "mfl_ASFCompatibilityForL";
    /**
     * Debug messages below are written only when this level's value is at or below Log.DEBUG.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_DLNA;

    /**
     * Starts false so the newer API is tried first; the catch blocks below set it to true and
     * nothing here resets it.
     */
    private static boolean isPre1_1 = false;

    public static boolean isPre1_1() {
        return isPre1_1;
    }

    /**
     * Returns true only when the state equals CONTENT_CHANGED. If the library lacks that enum
     * constant, resolving it throws NoSuchFieldError, which marks the library as pre-1.1 and
     * yields false.
     */
    public static boolean isContentChanged(AVPlayerState remoteDeviceState) {
        boolean returnValue = false;
        try {
            if (!isPre1_1) {
                returnValue = (remoteDeviceState == AVPlayerState.CONTENT_CHANGED);
            }
        } catch (NoSuchFieldError e) {
            isPre1_1 = true;
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "isContentChanged: CONTENT_CHANGED not implemented in this device.");
            }
        }
        return returnValue;
    }

    /**
     * Detects the transition into CONTENT_CHANGED. Any other previous state followed by
     * CONTENT_CHANGED gives true, while two CONTENT_CHANGED states in a row give false, so a
     * caller comparing successive states reacts once per change.
     */
    public static boolean hasContentChanged(AVPlayerState previousState, AVPlayerState currentState) {
        boolean returnValue = false;
        try {
            if (!isPre1_1) {
                returnValue = (currentState == AVPlayerState.CONTENT_CHANGED) && (previousState != AVPlayerState.CONTENT_CHANGED);
            }
        } catch (NoSuchFieldError e) {
            isPre1_1 = true;
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "hasContentChanged: CONTENT_CHANGED not implemented in this device version.");
            }
        }
        return returnValue;
    }

    /**
     * Unlike the AVPlayerState variant, a missing constant here only logs and returns false. The
     * shared flag is left unchanged, so the next call tries the constant again.
     */
    public static boolean isContentChanged(ImageViewerState remoteDeviceState) {
        boolean returnValue = false;
        try {
            if (!isPre1_1) {
                returnValue = (remoteDeviceState == ImageViewerState.CONTENT_CHANGED);
            }
        } catch (NoSuchFieldError e) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "isContentChanged: CONTENT_CHANGED not implemented on device.");
            }
        }
        return returnValue;
    }

    /**
     * Same transition test as for AVPlayerState, and it likewise leaves isPre1_1 untouched when
     * the constant is missing.
     */
    public static boolean hasContentChanged(ImageViewerState previousState, ImageViewerState currentState) {
        boolean returnValue = false;
        try {
            if (!isPre1_1) {
                returnValue = (currentState == ImageViewerState.CONTENT_CHANGED) && (previousState != ImageViewerState.CONTENT_CHANGED);
            }
        } catch (NoSuchFieldError e) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "hasContentChanged: CONTENT_CHANGED not implemented!");
            }
        }
        return returnValue;
    }

    /**
     * Connecting is skipped for a null controller or a library already known to be pre-1.1. A
     * missing connect method marks the library as pre-1.1; any other exception from connect is
     * logged and swallowed, so the caller gets no failure signal.
     */
    public static void connectToViewController(ViewController vc) {
        try {
            if (vc != null && !isPre1_1) {
                vc.connect();
            }
        } catch (NoSuchMethodError noSuchMethodError) {
            isPre1_1 = true;
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "connectToViewController: ViewController.connect() not implemented on this device");
            }
        } catch (Exception e) {
            Log.e(TAG, "connectToViewController: Exception caught connecting view controller: ", e);
        }
    }

    /**
     * Defaults to FAIL, which callers receive both when isPre1_1 is already set and when the
     * three-argument overload is missing. A FAIL result alone therefore does not say whether the
     * library or the connection failed.
     */
    public static ERROR createServiceProviderNew(Context context, IServiceConnectEventListener serviceConnectEventListener) {
        ERROR serviceProvider = ERROR.FAIL;

        try {
            if (!isPre1_1)
                serviceProvider = ServiceConnector.createServiceProvider(context, serviceConnectEventListener, "com.samsung.android.allshare.media");
        } catch (NoSuchMethodError e) {
            isPre1_1 = true;
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "createServiceProviderNew: NoSuchMethodError! New ASF library not found on this device!");
            }
        }
        return serviceProvider;
    }

    /**
     * Finds the two-argument createServiceProvider by reflection rather than a direct call. The
     * listener arrives as Object and must be an IServiceConnectEventListener, otherwise invoke
     * throws and the result becomes FAIL.
     */
    public static ERROR createServiceProviderOld(Context context, Object serviceConnectEventListener) {
        ERROR serviceProvider = ERROR.SUCCESS;

        // This debug message is written on every call that reaches this method, before any lookup
        // is attempted.
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "createServiceProviderOld: NoSuchMethodError! New ASF library not found on this device!");
        }
        try {
            Class<?> connector = Class.forName("com.samsung.android.allshare.ServiceConnector");
            Class<?> contextClass = Class.forName("android.content.Context");
            Class<?> eventListener = Class.forName("com.samsung.android.allshare.ServiceConnector$IServiceConnectEventListener");

            // Old ASF: createServiceProvider(Context, IServiceConnectEventListener) without a service type
            Method method = connector.getDeclaredMethod("createServiceProvider", contextClass, eventListener);

            // The target method is static, so invoke receives a null receiver; its return value is
            // cast to ERROR.
            serviceProvider = (ERROR)method.invoke(null, context, serviceConnectEventListener);

        } catch (Exception e1) {
            // Class lookup, method lookup, access and invocation failures all land here and turn
            // the result into FAIL.
            Log.e(TAG, "createServiceProviderNew: Exception caught instantiating old service provider: ", e1);
            serviceProvider = ERROR.FAIL;
        }
        return serviceProvider;
    }

    /**
     * Newer libraries expose getIPAddress and older ones getIPAdress. Once isPre1_1 is set, the
     * older spelling is called directly. On the first NoSuchMethodError, the flag is set and the
     * older method is called from the catch block. A null device throws NullPointerException
     * before any fallback.
     */
    public static String getIPAddress(Device device) {
        String IPAddress = null;
        try {
            if (!isPre1_1) {
                IPAddress = device.getIPAddress();
            } else {
                IPAddress = device.getIPAdress();
            }
        } catch (NoSuchMethodError e) {
            isPre1_1 = true;
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "getIPAddress: ASF 1.0 detected.");
            }
            IPAddress = device.getIPAdress();
        }
        return IPAddress;
    }


    /**
     * Does nothing for a null builder, a null caption or a library already known to be pre-1.1.
     * The first missing setSubtitle marks the library as pre-1.1, so later subtitles are dropped
     * without another attempt.
     */
    public static void setSubtitle(LocalContentBuilder lcb, String caption) {
        if (!isPre1_1) { // Device is not ASF 1.0
            if (lcb != null && caption != null) {
                try {
                    lcb.setSubtitle(caption);
                } catch (NoSuchMethodError e) {
                    isPre1_1 = true;
                    // There wasn't a setSubtitle API on this device
                    if (LOG_LEVEL.value() <= Log.DEBUG) {
                        Log.d(TAG, "setSubtitle: ASF 1.0 detected.");
                    }
                }
            }
        }
    }

    /**
     * Same guards and fallback as the LocalContentBuilder overload, applied to web content.
     */
    public static void setSubtitle(WebContentBuilder wcb, String caption) {
        if (!isPre1_1) { // Device is not ASF 1.0
            if (wcb != null && caption != null) {
                try {
                    wcb.setSubtitle(caption);
                } catch (NoSuchMethodError e) {
                    isPre1_1 = true;
                    // There wasn't a setSubtitle API on this device
                    if (LOG_LEVEL.value() <= Log.DEBUG) {
                        Log.d(TAG, "setSubtitle: ASF 1.0 detected.");
                    }
                }
            }
        }
    }

    /**
     * Unlike the ImageViewer overload, this one does not check isPre1_1 first, so it still tries
     * the delivery-mode API after detection. RELAY is set first, so the builder has a mode even
     * when redirect is ruled out. It becomes REDIRECT only when usingMediaPort is true and the
     * source device is SPC; for example, an SPC device with usingMediaPort false stays on RELAY.
     */
    public static void setDeliveryMode(AVPlayer player, WebContentBuilder wcb, boolean usingMediaPort, IDevice device) {
        if (wcb != null && player != null) {
            try {
                // Always start with relay as the default.
                wcb.setDeliveryMode(DeliveryMode.RELAY);
                // If using media port AND if the source device supports redirect (SPC) then we can safely redirect.
                boolean isSPCSupportRedirect = false;
                if (!isPre1_1) {
                }
                if (doesSupportDLNARedirect(device)) {
                	isSPCSupportRedirect = true;
                }
            	
                if (usingMediaPort && isSPCSupportRedirect) {
                	wcb.setDeliveryMode(DeliveryMode.REDIRECT);
                }
            } catch (NoSuchMethodError e) {
                // A missing setDeliveryMode method or DeliveryMode constant leaves whatever mode
                // was set before the failure, and the library is marked as pre-1.1.
                isPre1_1 = true;
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "setDeliveryMode: ASF 1.0 detected.");
                }
            } catch (NoSuchFieldError e) {
                isPre1_1 = true;
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "setDeliveryMode: ASF 1.0 detected.");
                }
            }
        }
    }

    /**
     * Returns true only when the device's physical type is SPC. The device is dereferenced without
     * a check, so a null device throws NullPointerException, which neither setDeliveryMode
     * overload catches.
     */
    public static boolean doesSupportDLNARedirect(IDevice device) {
    	boolean result = false;
    	if(device.getDevicePhysicalType() == SlinkDevicePhysicalType.SPC){
    		result = true;
    	}
		return result;
	}

	/**
	 * Here redirect needs usingMediaPort plus either the viewer's own isSupportRedirect or an SPC
	 * source device. For example, a viewer reporting false with an SPC device still redirects,
	 * while a non-SPC device with a viewer reporting false stays on RELAY.
	 */
	public static void setDeliveryMode(ImageViewer player, WebContentBuilder wcb, boolean usingMediaPort, IDevice device) {
        if (!isPre1_1 && wcb != null && player != null) {
            try {
                // Always start with relay as the default.
                wcb.setDeliveryMode(DeliveryMode.RELAY);
                // If using media port AND if the viewer or the source device supports redirect then we can safely redirect.
                boolean isSPCSupportRedirect = player.isSupportRedirect();
                if (doesSupportDLNARedirect(device)) {
                	isSPCSupportRedirect = true;
                }
                if (usingMediaPort && isSPCSupportRedirect) {
                    wcb.setDeliveryMode(DeliveryMode.REDIRECT);
                }
            } catch (NoSuchMethodError e) {
                isPre1_1 = true;
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "setDeliveryMode: ASF 1.0 detected.");
                }
            } catch (NoSuchFieldError e) {
                isPre1_1 = true;
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                    Log.d(TAG, "setDeliveryMode: ASF 1.0 detected.");
                }
            }
        }
    }

    /**
     * Forwards the album title only for non-null arguments on a library not yet known to be
     * pre-1.1. A missing setAlbumTitle sets the flag, and that title is dropped.
     */
    public static void setAlbumTitle(WebContentBuilder wcb, String album) {
        if (!isPre1_1) { // Device is not ASF 1.0
            if (wcb != null && album != null) {
                try {
                    wcb.setAlbumTitle(album);
                } catch (NoSuchMethodError e) {
                    isPre1_1 = true;
                    if (LOG_LEVEL.value() <= Log.DEBUG) {
                        // There wasn't a setAlbumTitle API on this device
                        Log.d(TAG, "setAlbumTitle: ASF 1.0 detected.");
                    }
                }
            }
        }
    }

    /**
     * Same pattern for the artist. A missing setArtist also disables the flag-guarded newer-API
     * calls elsewhere in this class for the rest of the process.
     */
    public static void setArtist(WebContentBuilder wcb, String artist) {
        if (!isPre1_1) { // Device is not ASF 1.0
            if (wcb != null && artist != null) {
                try {
                    wcb.setArtist(artist);
                } catch (NoSuchMethodError e) {
                    isPre1_1 = true;
                    // There wasn't a setArtist API on this device
                    if (LOG_LEVEL.value() <= Log.DEBUG) {
                        Log.d(TAG, "setArtest: ASF 1.0 detected.");
                    }
                }
            }
        }
    }

}
