/*
 * Static helpers for the media-sharing screens. They find the application Context through
 * ServiceLocator, work out this device's Wi-Fi and Wi-Fi Direct IPv4 addresses, and ask
 * PackageManager whether any activity or receiver answers the intents named in the nested Allshare
 * constants. Before a display-device change, handleInvalidChangeDisplayConditions checks network
 * and device state in a fixed order and shows an error dialog for the first check that fails. The
 * nested classes hold shared constants: MetaType's media-type strings, PCWMediaStore's path
 * builders and its table of MIME types to DLNA content-features, and Discovery's peer id guarded
 * by a lock.
 */
package com.sec.pcw.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.ui.dialog.BasicDialogListener;
import com.bridatix.asp.ui.dialog.ChinaFriendlyBasicDialogBuilder;
import com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import com.bridatix.asp.util.NetworkUtil;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static; the only mutable state is LOG_LEVEL and Discovery's peer id.
 */
public class DLNAUtils {
	protected static final boolean DEFAULT_LOG_ON = true;

	private static final String TAG = "mfl_DLNAUtils";

	/**
	 * Read only by log(), and only for verbose or unrecognised priorities, by comparing value()
	 * with Log.VERBOSE.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_DLNA;

	// / ========================================================================================================================
	// /
	// / General Methods
	// //
    public static Context getContext()
    {
        // Returns the object registered under "ASPApplication" as a Context; callers treat a null
        // result as "no context" and return their default value.
        return ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
    }

    public static String getIPAddress()
    {
		// Stays null when there is no context, Wi-Fi is not connected, WifiInfo is missing, or an
		// exception is caught.
		String ip = null;

		Context context = getContext();

		if (context != null) {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Only the Wi-Fi network is consulted, so a device on mobile data alone gets null
				// here.
				NetworkInfo nwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (nwInfo != null && nwInfo.isConnected()) {
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null) {
						// WifiInfo gives the address packed into an int; getIpFromInt turns it
						// into dotted text.
						int ipAddr = wifiInfo.getIpAddress();
						ip = getIpFromInt(ipAddr);
					}
				}
			} catch (Exception e) {
				// The exception is swallowed; only its cause is logged, at WARN level.
				DLNAUtils.printStackTrace("DLNAUtils", e);
			}
		}
		return ip;
	}

	/**
	 * Walks every network interface whose name contains "p2p" and returns the first non-loopback
	 * IPv4 address in enumeration order, or null when none exists or the enumeration throws.
	 */
	public static String getWifiDirectIPAddress() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

			if (en != null) {
				while (en.hasMoreElements()) {
					NetworkInterface intf = en.nextElement();
					// The pattern matches "p2p" anywhere in the name, so an interface named like
					// "p2p-wlan0-0" qualifies.
					if (intf.getName().matches(".*p2p.*")) {
						Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();

						while (enumIpAddr.hasMoreElements()) {
							InetAddress inetAddress = enumIpAddr.nextElement();

							// IPv6 and loopback addresses are skipped, so an interface with only
							// those is passed over.
							if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
								return inetAddress.getHostAddress();
							}
						}
					}
				}
			}
		} catch (SocketException ex) {

		} catch (NullPointerException ex) {

		}

		return null;
	}

    private static String getIpFromInt(int input)
    {
		return (input & 0xFF) + "." + ((input >> 8) & 0xFF) + "." + ((input >> 16) & 0xFF) + "."
				+ ((input >> 24) & 0xFF);
	}

	/**
	 * Joins the elements with ", ", so {"a","b"} gives "a, b" and an empty array gives "". A null
	 * array throws NullPointerException when length is read.
	 */
	public static String arrayToString(String[] stringArray) {
		StringBuffer result = new StringBuffer();
		int len = stringArray.length;
		// The counter is advanced inside the body by stringArray[i++], so that a separator goes
		// before every element except the first.
		for (int i = 0; i < len; /* no action */) {
			if (i != 0) {
				result.append(", ");
			}
			result.append(stringArray[i++]);
		}

		return result.toString();
	}

	/**
	 * With inJustDecodeBounds set, only the bounds are read and no pixels are decoded. A 1920 by
	 * 1080 file gives "1920x1080".
	 */
	public static String getImageResolution(String fileUri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(fileUri, options);
		return options.outWidth + "x" + options.outHeight;
	}

	/**
	 * Convenience overload that logs at INFO priority.
	 */
	public static void log(final Object objectOrTag, final String msg) {
		log(objectOrTag, msg, Log.INFO);
	}

	// priority: 2 verbose, 3 debug, 4 info, 5 warn, 6 error
	public static void log(final Object objectOrTag, final String msg, int priority) {
		// A String argument is used as the tag; any other object supplies its class's simple name.
		// A null argument throws NullPointerException at getClass().
		String tag = null;
		if (objectOrTag instanceof String) {
			tag = (String) objectOrTag;
		} else {
			tag = objectOrTag.getClass().getSimpleName();
		}

        // DEBUG through ERROR are always written. VERBOSE, and any priority not listed (for
        // example 7), is written as verbose only when LOG_LEVEL's value is at or below
        // Log.VERBOSE.
        switch (priority) {
        case Log.VERBOSE: if(LOG_LEVEL.value() <= Log.VERBOSE) Log.v(tag, msg); break;
        case Log.DEBUG: Log.d(tag, msg); break;
        case Log.INFO: Log.i(tag, msg); break;
        case Log.WARN: Log.w(tag, msg); break;
        case Log.ERROR: Log.e(tag, msg); break;
        default: if(LOG_LEVEL.value() <= Log.VERBOSE) Log.v(tag, msg); break;
        }
    }

	public static void printStackTrace(Object objectOrTag, final Exception e) {
		// Logs only the exception's cause, not its trace. An exception with no cause logs
		// "Exception : null".
		log(objectOrTag, "Exception : " + e.getCause(), Log.WARN);
	}

	public static String getSimpleServerVersion() {
		// The ASF check runs first, so "v2" wins when both receivers are installed.
		if (isASFAllshareInstalled()) {
			return "v2";
		} else if (isPcloudAllshareInstalled()) {
			return "v1";
		} else {
			return "none";
		}
	}

	/** The DLNA app's add-in screen (com.sec.android.app.dlna/.ui.AddinActivity) that plays a content id natively. */
	public static boolean isNativeAllshareInstalled() {
		Context context = getContext();
		Intent intent = new Intent().setClassName("com.sec.android.app.dlna", "com.sec.android.app.dlna.ui.AddinActivity");
		// Checks for the explicit add-in activity with query flag 0; it returns false when there
		// is no context.
		return context != null && !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/** The AllShare DMC receiver that takes content URLs with their metadata (Allshare.ACTION_DMR). */
	public static boolean isMetaDataAllshareInstalled() {
		Context context = getContext();
		Intent intent = new Intent(Allshare.ACTION_DMR).setComponent(new ComponentName("com.sec.android.app.allsharedmc",
				"com.sec.android.app.allsharedmc.Receiver"));
		// Same pattern, but it queries broadcast receivers for the explicit DMC Receiver component
		// with the ACTION_DMR action.
		return context != null && !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
	}

	/** This device's Wi-Fi Direct IPv4 address on the subnet (/24) of the given group peer, or null. */
	public static String getWifiDirectIPAddressWithIP(String gcIP) {
		if (gcIP == null || gcIP.lastIndexOf('.') < 0) {
			return null;
		}
		String subnet = gcIP.substring(0, gcIP.lastIndexOf('.') + 1);
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			// Every interface is scanned, not only p2p ones. The first IPv4 address starting with
			// that prefix is returned, and the trailing dot keeps "192.168.4.x" from matching
			// "192.168.49.".
			while (en != null && en.hasMoreElements()) {
				Enumeration<InetAddress> addresses = en.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (address instanceof Inet4Address && address.getHostAddress().startsWith(subnet)) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
		}
		return null;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the thread's interrupt flag, so callers can still see the interruption
			// after the early return.
			Thread.currentThread().interrupt();
		}
	}

	public static boolean isPcloudAllshareInstalled() {
		boolean installed = false;
		Intent intent = new Intent();

		intent.setAction(Allshare.ACTION);

		Context context = getContext();
		if (context != null) {
			PackageManager packageManager = context.getPackageManager();
			// MATCH_DEFAULT_ONLY restricts the result to activities whose filters include
			// CATEGORY_DEFAULT.
			List<ResolveInfo> matches = packageManager.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (matches.size() > 0) {
				installed = true;
			}
		}
		return installed;

	}

    /**
     * Looks for the explicit DMC Receiver answering Allshare.ACTION. A RuntimeException from the
     * query is logged and leaves matches null, so the result is false.
     */
    public static boolean isASFAllshareInstalled() {
		boolean installed = false;
		Intent intent = new Intent();

		intent.setAction(Allshare.ACTION);

		intent.setComponent(new ComponentName("com.sec.android.app.allsharedmc",
				"com.sec.android.app.allsharedmc.Receiver"));

		Context context = getContext();
		if (context != null) {
			PackageManager packageManager = context.getPackageManager();

			// Look for the AllShare DMC broadcast receiver matching the intent.
			List<ResolveInfo> matches = null;

			try {
				matches = packageManager.queryBroadcastReceivers(intent, PackageManager.MATCH_DEFAULT_ONLY);
			} catch (RuntimeException e) {
				Log.e(TAG, "isASFAllshareInstalled: queryBroadcastReceivers failed with intent=" + intent
						+ " Exception=" + e);
				e.printStackTrace();
			}

			if (matches != null && matches.size() > 0) {
				log("DLNAW", "\t matches.size : " + matches.size());
				installed = true;
			}
		}
		return installed;
	}

	/**
	 * Returns 1 when some activity resolves the direct-DMC intent for the given MetaType value,
	 * otherwise 0. Unknown types return 0 before any lookup, and a null MediaType throws at
	 * equals().
	 */
	public static int isDirectDMCSupported(String MediaType) {
		int isSupported = 0;

        Log.e("DLNAW", "nativePlayerType : " + MediaType);

        Intent playIntent = new Intent();

        if (MediaType.equals(MetaType.IMAGE)) {
			playIntent.setAction((Allshare.ACTION_DIRECTDMC_GALLERY));
			playIntent.setType("application/gallery");

		} else if (MediaType.equals(MetaType.AUDIO)) {
			// The audio intent carries both a data URI and a type, so an activity must match both
			// to count.
			Uri nativeMusicPlayerUri = Uri.parse("content://com.samsung.android.sdk.samsunglink/player/music");
			playIntent.setAction(Allshare.ACTION_DIRECTDMC_MUSIC);
			playIntent.setDataAndType(nativeMusicPlayerUri, "application/cloud");

		} else if (MediaType.equals(MetaType.VIDEO)) {
			playIntent.setAction(Allshare.ACTION_DIRECTDMC_VIDEO);
			playIntent.setType("application/Videos");

		} else {
			// DO NOTHING
			return isSupported;
		}

		Context context = DLNAUtils.getContext();
		// Without a context the method logs the problem and reports 0.
		if (context != null) {
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> intents = packageManager.queryIntentActivities(playIntent, 0);

			if (intents != null && !intents.isEmpty()) {
				isSupported = 1;
			} else {
				isSupported = 0;
			}
		} else {
			Log.e("DLNAW", "\t intent context is null");
		}

		return isSupported;
	}

    // Intentionally does nothing.
    public static void refreshChangeDisplayDevices() {
	}

    public static boolean handleInvalidChangeDisplayConditions(IDLNADevice.DeviceType deviceType, IDevice sourceDevice,
			BasicDialogListener listener) {
        // Passes null for devicesFound, so the overload below counts the devices itself.
        return handleInvalidChangeDisplayConditions(deviceType, sourceDevice, listener, null);
    }

    public static boolean handleInvalidChangeDisplayConditions(IDLNADevice.DeviceType deviceType,
            IDevice sourceDevice, BasicDialogListener listener, Boolean devicesFound) {
		// Fetches the model registered as "DataModel". It supplies the device count when needed
		// and the local device every time.
		IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");

        // A null Boolean means "not known": it is set from whether the model lists any DLNA device
        // of deviceType. A non-null value from the caller skips that query.
        if (devicesFound == null) {
            devicesFound = (dataModel.getDLNADevicesByType(deviceType).size() > 0);
        }

        IDevice localDevice = dataModel.getLocalDevice();

        // The local device counts as mobile whenever its mode is neither OFF nor WIFI, so
        // MOBILE_LTE is mobile here even though isBadConnectionToSourceDevice accepts LTE for the
        // source.
        boolean localIsOnMobileNetwork = (localDevice.getDeviceNetworkMode() != SlinkNetworkMode.OFF && localDevice
                .getDeviceNetworkMode() != SlinkNetworkMode.WIFI);

        // The checks run in this order and only the first failure shows a dialog. With a null
        // source and devices found, the method throws instead of showing a dialog.
        if (sourceDevice == null) {

			// If we have no devices, well then just give the "no devices error"

            if (devicesFound) {
                throw new NullPointerException("sourceDevice is null. Can't recover");
            }

            showChangeDisplayErrorDialog(listener, R.string.dlna_device_list_no_devices);
            refreshChangeDisplayDevices();

		} else if (localIsOnMobileNetwork && isBadConnectionToSourceDevice(sourceDevice)) {
			// When both devices have bad connections, a single message names the local device and
			// then the source device.
			showChangeDisplayErrorDialog(listener, R.string.dlna_device_list_both_networks_3g,
					localDevice.getDisplayName(), sourceDevice.getDisplayName());

		} else if (localIsOnMobileNetwork) {
			// Reuses the "connected 3g" message with only the local device's name.
			showChangeDisplayErrorDialog(listener, R.string.dlna_device_list_connected_3g, localDevice.getDisplayName());

		} else if (isBadConnectionToSourceDevice(sourceDevice)) {
			// The same message again, this time naming the source device.
			showChangeDisplayErrorDialog(listener, R.string.dlna_device_list_connected_3g,
					sourceDevice.getDisplayName());

		} else if (!NetworkUtil.isWiFiConnected()) {
			// Wi-Fi is checked only after every network-mode check has passed.
			showChangeDisplayErrorDialog(listener, R.string.dlna_device_list_no_wifi);

		} else if (!devicesFound) {
			showChangeDisplayErrorDialog(listener, R.string.dlna_device_list_no_devices);
			refreshChangeDisplayDevices();

		} else {
			// Everything is fine
			return true;
		}

		// False means an error dialog was shown; true is returned only when every check passes.
		return false;
	}

	/**
	 * A source is bad only when its transport is neither LOCAL nor WEB_STORAGE and its network
	 * mode is neither WIFI nor MOBILE_LTE. A LOCAL transport is good in any mode.
	 */
	private static boolean isBadConnectionToSourceDevice(IDevice sourceDevice) {

		SlinkNetworkMode networkMode = sourceDevice.getDeviceNetworkMode();
		SlinkDeviceTransportType transportType = sourceDevice.getDeviceTransportType();

		boolean goodTransportMode = (transportType == SlinkDeviceTransportType.LOCAL)
                || (transportType == SlinkDeviceTransportType.WEB_STORAGE);

        if (sourceDevice.getDevicePhysicalType() != SlinkDevicePhysicalType.SPC) {
        }

		boolean goodNetworkMode = (networkMode == SlinkNetworkMode.WIFI)
                || (networkMode == SlinkNetworkMode.MOBILE_LTE);

		return (!goodTransportMode && !goodNetworkMode);
	}

	/**
	 * The resource id also serves as the request code and, as text, the dialog tag, so the
	 * listener can tell which error was shown. The varargs fill the message's format placeholders.
	 */
	private static void showChangeDisplayErrorDialog(BasicDialogListener listener, int resId, Object... args) {
		ErrorDialogBuilder.create(
                ChinaFriendlyBasicDialogBuilder.create()).setTitle(R.string.dlna_device_list_notification)
				.setMessage(resId).setMessageArgs(args)
				.showForResult(listener, resId, String.valueOf(resId));
	}

	// ========================================================================================================================

	public static class MetaType {
		/**
		 * These strings are used as the "type" query value in PCWMediaStore paths and as the
		 * selector in isDirectDMCSupported.
		 */
		public static final String AUDIO = "MUSIC";
		public static final String IMAGE = "PHOTO";
		public static final String VIDEO = "VIDEO";
	}

	public static class PCWMediaStore {
		/**
		 * Relative paths; the builders below append the file path as given, with no encoding,
		 * followed by "?type=".
		 */
		public static final String CONTENTS_URI = "/api/pCloud/device/AllShare/";
		public static final String THUMB_URI = "/api/pCloud/device/AllShare/thumbnail/";
		public static final String CAPTION_URI = "/api/pCloud/device/AllShare/subtitle/";
		public static final String PROXY_URI = "/api/pCloud/forward/";

		public static final String MEDIA_PORT = "16716";

		public static final String IMAGE = MetaType.IMAGE;
		public static final String VIDEO = MetaType.VIDEO;
		public static final String AUDIO = MetaType.AUDIO;

		/**
		 * Keys are either MIME types or the JPEG profile names that getContentFeaturesMIME
		 * produces; lookups are exact and case-sensitive.
		 */
		private static Map<String, String> mContentFeatures = new HashMap<String, String>();
		static {
			//audio contents
			mContentFeatures.put("audio/mpeg", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			mContentFeatures.put("audio/3gpp", "DLNA.ORG_OP=01");
			mContentFeatures.put("audio/L16", "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			mContentFeatures.put("audio/x-ms-wma", "DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			mContentFeatures.put("audio/vnd.dlna.adts", "DLNA.ORG_PN=AAC_ADTS_320;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			//image contents
			mContentFeatures.put("JPEG_SM", "DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			mContentFeatures.put("JPEG_MED", "DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			mContentFeatures.put("JPEG_LRG", "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			mContentFeatures.put("image/png", "DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			//video contents
			mContentFeatures.put("video/mp4","DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
			mContentFeatures.put("video/3gpp", "DLNA.ORG_OP=01");
			mContentFeatures.put("video/x-ms-wmv", "DLNA.ORG_OP=01");
			mContentFeatures.put("video/mpeg", "DLNA.ORG_OP=01");
			mContentFeatures.put("video/avi", "DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
		}


		/**
		 * getContentFeatures.
		 * if the content feature is not stored in the map,
		 * default content feature will be sent
		 * @param mimeType
		 * @return
		 */
		public static String getContentFeatures(String mimeType){

			// "image/jpeg" itself is not a key, so JPEGs must first be mapped to a profile name by
			// getContentFeaturesMIME to get a specific entry.
			String contentFeatures = null;

			if(!TextUtils.isEmpty(mimeType)){
				contentFeatures = mContentFeatures.get(mimeType);
			}

			// Unknown, empty or null types all fall back to the plain "DLNA.ORG_OP=01" value.
			if(contentFeatures == null){
				//default configuration
				contentFeatures = "DLNA.ORG_OP=01";
			}

			return contentFeatures;
		}

		/**
		 * getContentFeaturesMIME.
		 * return JPEG_SM, JPEG_MED or JPEG_LRG depends on file full path
		 * for general image files whose resolution is under 4096 * 4096.
		 * @param mimeType
		 * @return
		 */
		public static String getContentFeaturesMIME(String fileFullPath, String mimeType){

			String contentFeaturesMIME = mimeType;

			// Anything other than a JPEG with a non-empty path is returned unchanged, as its own
			// MIME type.
			if(TextUtils.isEmpty(mimeType) || TextUtils.isEmpty(fileFullPath) || !("image/jpeg".equals(mimeType) || "image/jpg".equals(mimeType))){
				//NOT a JPEG or JPG, DO NOT change the content.
				return contentFeaturesMIME;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds= true;

			BitmapFactory.decodeFile(fileFullPath,options);
			int width = options.outWidth;
			int height =  options.outHeight;

			// Both sides must fit a tier. For example, 800x600 is over 640x480 but within
			// 1024x768, so it gives JPEG_MED, while 160x1000 fails every tier below 4096 and gives
			// JPEG_LRG.
			if (width <= 160 && height <= 160) { //Small (160*160)
				contentFeaturesMIME = "JPEG_SM";
			} else if (width <= 640 && height <= 480) { //SD160 (640*480)
				contentFeaturesMIME = "JPEG_SM";
			} else if (width <= 1024 && height <= 768) { //Medium (1024*768)
				contentFeaturesMIME = "JPEG_MED";
			} else if (width <= 4096 && height <= 4096) { //Large (4096*4096)
				contentFeaturesMIME = "JPEG_LRG";
			} else{
				//NOT a general image files under 4K x 4K
				contentFeaturesMIME = "JPEG_LRG";
			}

			return contentFeaturesMIME;

		}

		/**
		 * getContentURI
		 * 
		 * @param filePath
		 * @param metaType
		 * @return Content URI
		 */
		public static String getContentURI(String filePath, String metaType) {
			// For example, "music/1.mp3" with "MUSIC" gives
			// "/api/pCloud/device/AllShare/music/1.mp3?type=MUSIC".
			return CONTENTS_URI + filePath + "?type=" + metaType;
		}

		/**
		 * getThumbURI
		 * 
		 * @param filePath
		 * @param metaType
		 * @return String : Thumbnail URI, or empty if the device has no Wi-Fi IP
		 */
        public static String getThumbURI(String filePath, String metaType)
        {
			// The Wi-Fi IP only decides whether a path is built; it is not inserted into the path.
			// Without Wi-Fi the result is "".
			String thumb_uri = "";
			// Only build the URI when the device has a Wi-Fi IP address.
            String deviceIP = getIPAddress();
            if (!TextUtils.isEmpty(deviceIP)) {
				thumb_uri = THUMB_URI + filePath + "?type=" + metaType;
			}

			return thumb_uri;
		}

		public static String getCaptionURI(String filePath, String metaType) {
			// Builds the subtitle path under the same Wi-Fi condition; the variable name is reused
			// from getThumbURI.
			String thumb_uri = "";
			// Only build the URI when the device has a Wi-Fi IP address.
            String deviceIP = getIPAddress();
            if (!TextUtils.isEmpty(deviceIP)) {
				thumb_uri = CAPTION_URI + filePath + "?type=" + metaType;
			}

			return thumb_uri;
		}

	}

	/**
	 * Holds the discovery constants and the current peer id.
	 */
	public static class Discovery {
		public static final String ROOT_DEVICE_TYPE = "upnp:rootdevice";
		public static final String PCW_DEVICE_TYPE = "urn:samsung.com:device:PCW:1";
		public static final int START_DELAY_TIME = 30 * 1000;

        /**
         * Both the getter and the setter lock on this object, so threads see a consistent peer id.
         */
        private static Object mPeerIDLock = new Object();
		private static String mPeer_id = null;
        public static String getPeerID()
        {
            synchronized (mPeerIDLock) {
                // A peer id that was never set, or was reset to null, reads as "".
                return (mPeer_id == null) ? "" : mPeer_id;
            }
        }

		public static void setPeerID(String peerID) {
            synchronized (mPeerIDLock) {
				mPeer_id = peerID;
			}
		}
	}

	/**
	 * Intent actions, bundle keys and component names. ACTION is used by the two install checks,
	 * ACTION_DMR by isMetaDataAllshareInstalled, and the DIRECTDMC actions by
	 * isDirectDMCSupported.
	 */
	public static class Allshare {
		public static final String ACTION_METADATA_ALLSHARE = "android.intent.action.metadata.ALLSHARE";
		public static final String ACTION_ASF_ALLSHARE = "android.intent.action.asf.ALLSHARE";
		public static final String ACTION_NATIVE_ALLSHARE = "android.intent.action.native.ALLSHARE";
		public static final String ACTION_PCLOUD_ALLSHARE = "android.intent.action.pcw.ALLSHARE";

		public static final String ACTION = "PCloudIntent.SEND_MULTI";
		public static final String ACTION_DMR = "PCloudIntent.SEND_DMR";

		// 1_ key's in bundle
		public static final String URLS_KEY = "PCloud.URLs";
		public static final String DEVICEUDN_KEY = "DEVICEID";
		public static final String META_LIST_KEY = "PCloud.MetaData";

        // 1_ key's in bundle (for SingleMediaPlay)
        public static final String DEVICEIP_KEY = "DEVICEIP";
        public static final String META_URLS_KEY = "PCloud.MetaURLs";

        // 1_ key's in bundle (for SingleMediaPlay) - new
		public static final String PARAM_UDN = "UDN";
		public static final String PARAM_DEVICEIP = "DEVICE_IP";
		public static final String PARAM_CONTENT_ID = "CONTENT_ID";
		public static final String PARAM_CONTENT_URL = "CONTENT_URL";
		public static final String PARAM_META_URL = "META_URL";
		public static final String PARAM_METADATA_LIST = "METADATA_LIST";
		public static final String PARAM_CONTENT_VIEW = "CONTENT_VIEW";


		// Value for Direct DMC Gallery Action.
		public static final String ACTION_DIRECTDMC_GALLERY = "com.android.gallery.DIRECT_DMC";
		public static final String ACTION_DIRECTDMC_MUSIC = "com.android.music.DIRECT_DMC";
		public static final String ACTION_DIRECTDMC_VIDEO = "PCLOUD.EXECUTE_DIRECT_DMC";

		// Provider info
		public static final String PACKAGE_NAME = "com.sec.android.app.dlna";
		public static final String ACTION_PERMISSION = "conv.svc.sec.nearby.MEDIACONTROL";
		public static final String ADDIN_NAME = "com.sec.android.app.dlna.ui.AddinActivity";

	}

}
