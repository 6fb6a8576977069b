/*
 * Static helpers that build a JSON description of this device and pick regional server addresses.
 * getDeviceInfo is the main path: it gathers network, storage, identity, battery, version and
 * capability values from other helpers into a "phone" object and a "zCapabilities" object, then
 * returns them as one JSON string. For server choice, getAccessRegion reads the auth server URL of
 * an account of type SAMSUNG_ACCOUNT_TYPE and falls back to the sales code; getAccessUrl then maps
 * a region and server name to a string resource. The only shared state is static fields, and the
 * instance field is looked up once when the class loads.
 */
package com.sec.pcw.service.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AuthInfoHelper;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.event.TypeManager;
import com.bridatix.asp.util.Common;
import com.bridatix.samsung.utility.MFLStorageManager;
import com.sec.pcw.R;
import com.sec.pcw.server.NativeCall;
import com.sec.pcw.service.account.DeviceIDProvider;
import com.sec.pcw.util.DLNAUtils;
import com.sec.pcw.util.DeviceUtil;
import com.sec.pcw.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilityPlugin {

    /**
     * Log tag shared by every message in this class; the prefix groups them with the rest of the
     * app's logs.
     */
    private static final String TAG = "mfl_" + UtilityPlugin.class.getSimpleName();

    /**
     * Threshold checked before each log call: a message is written only when this value is at or
     * below that message's level, so raising it drops verbose and then error output.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    public static final String REGION_CODE_CHINA = "cn";
    public static final String REGION_CODE_GLOBAL = "global";

    /**
     * Resolved once at class initialisation and used by getDeviceInfo; other methods ask
     * ServiceLocator again on each call instead of using this field.
     */
    private static final ASPApplication instance = ServiceLocator.get(ASPApplication.class);

    private static final String SAMSUNG_ACCOUNT_TYPE = "com.osp.app.signin";

    /**
     * Reverses getEncryptStr by decoding URL-safe, unpadded Base64 into a String with the platform
     * default charset; there is no cipher step. A null path, or input that makes the decoder
     * throw, yields the empty string.
     */
    public static String getDecryptStr(String path) {
        String nickName = "";

        try {
            if (null == path) {
                if (LOG_LEVEL.value() <= Log.VERBOSE) {
                    Log.v(TAG, "::getDecryptStr:path is null");
                }
                return nickName; // empty
            }

            // The flags must match those used in getEncryptStr, or strings encoded there will not
            // decode back here.
            byte[] bytearray = Base64.decode(path, Base64.URL_SAFE | Base64.NO_PADDING
                    | Base64.NO_WRAP);
            if (null == bytearray) {
                if (LOG_LEVEL.value() <= Log.VERBOSE) {
                    Log.v(TAG, "::getDecryptStr: decrypt error : " + path);
                }
                return nickName; // empty
            }

            nickName = new String(bytearray);

        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::getDecryptStr:" + e.getMessage(), e);
            }
        }

        return nickName;
    }

    /**
     * Encodes the text's default-charset bytes as URL-safe Base64 with no padding or line breaks,
     * so the result can sit in a URL. A null path is treated as empty, and an empty input gives an
     * empty result.
     */
    public static String getEncryptStr(String path) {
        String encodedStr = "";
        try {
            if (null == path) {
                if (LOG_LEVEL.value() <= Log.VERBOSE) {
                    Log.v(TAG, "::getEncryptStr: path is null");
                }
                path = ""; // empty
            }

            encodedStr = Base64.encodeToString(path.getBytes(),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::getEncryptStr:" + e.getMessage(), e);
            }
        }
        return encodedStr;
    }

    /**
     * Returns the name of the first account whose type equals SAMSUNG_ACCOUNT_TYPE (ignoring
     * case), passed through NativeCall.encryptNativeAESUrl. The literal "ERROR" is returned when
     * no such account exists or any step throws, so callers get a string either way.
     */
    private static String getSamsungAccount() {
        try {
            ASPApplication app = ServiceLocator.get(ASPApplication.class);
            AccountManager am = AccountManager.get(app);
            Account[] accounts = am.getAccounts();
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].type.equalsIgnoreCase(SAMSUNG_ACCOUNT_TYPE)) {
                    return NativeCall.encryptNativeAESUrl(accounts[i].name);
                }
            }
        } catch (Exception E) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::getSamsungAccount:", E);
            }
        }
        return "ERROR";
    }

    private static JSONObject getNewJSONObject() {
        return new JSONObject();
    }

    /**
     * Each put below adds one key to the "phone" object. Only JSONException is caught, so a
     * failure part-way returns whatever rtn holds: "{}" if it fails before "phone" is added at the
     * end. The RuntimeException thrown for an unmapped media type is not caught and leaves this
     * method.
     */
    public static String getDeviceInfo() {
        JSONObject rtn = getNewJSONObject();
        JSONObject phone = getNewJSONObject();

        try {
            phone.put("networkStatus", DeviceUtil.getNetworkStatus());
            phone.put("firmwareVersion", DeviceUtil.getSDKVersion());
            phone.put("webServerVersion", "0.4.11");
            // The register ID is split on ":" and its first part becomes the JSON key. For
            // "IMEI:x" the key is "IMEI" and the value is the encrypted form of "x". Parts after
            // the second are ignored, and a value with no colon is stored as its own key with an
            // empty value.
            final String[] registerId = DeviceIDProvider.getRegisterID(instance).split(":");
            if (registerId.length >= 2) {
                phone.put(registerId[0], NativeCall.encryptNativeAESUrl(registerId[1]));
            } else if (registerId.length == 1) {
                phone.put(registerId[0], "");
            }
            phone.put("encryptDeviceId", true);
            phone.put("accountInfo", getSamsungAccount());
            phone.put("internalMemory", StorageStatus.getExternalMemoryStatus());
            phone.put("externalMemory", StorageStatus.getSdcardMemoryStatus());
            phone.put("totalMemory", StorageStatus.getTotalMemoryStatus());
            phone.put("IPlocal", getLocalIpAddress());
            phone.put("tagEnabled", TagConnection.hasTagApp(instance));
            // Written as a constant, unlike the flags around it that are read from device helpers.
            phone.put("ASFEnabled", false); // never support ASF
            phone.put("simpleServerVersion", DLNAUtils.getSimpleServerVersion());
            phone.put("resolution", DeviceUtil.getDeviceResoltion());
            phone.put("isDMRPlayEnabled", DeviceUtil.getIsDMRPlayEnabled());
            phone.put("udn", "");
            phone.put("isTSServer", false);
            phone.put("isNativeGalleryEnabled", false);
            phone.put("is4GDevice", TypeManager.is4GDevice());
            phone.put("store", getLocalSaveLocation());

            JSONObject jObjectSupportedDirectDMC = getNewJSONObject();
            jObjectSupportedDirectDMC.put("gallery", isDirectDMCSupported("IMAGE"));
            jObjectSupportedDirectDMC.put("music", isDirectDMCSupported("MUSIC"));
            jObjectSupportedDirectDMC.put("video", isDirectDMCSupported("VIDEO"));
            phone.put("supportedDirectDMC", jObjectSupportedDirectDMC);

            String physicalAddress = null;

            // Reads back the key stored from the register ID above, trying IMEI, then TWID, then
            // MEID. If the prefix was one of these, "physicalAddress" is that prefix plus the
            // encrypted value; any other prefix leaves the key out.
            if (StringUtils.isNotEmpty(phone.optString("IMEI"))) {
                physicalAddress = "IMEI:" + phone.optString("IMEI");
            } else if (StringUtils.isNotEmpty(phone.optString("TWID"))) {
                physicalAddress = "TWID:" + phone.optString("TWID");
            } else if (StringUtils.isNotEmpty(phone.optString("MEID"))) {
                physicalAddress = "MEID:" + phone.optString("MEID");
            }

            if (physicalAddress != null) {
                phone.put("physicalAddress", physicalAddress);
            }

            // add battery percentage
            final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without subscribing, so nothing has to be unregistered later.
            final Intent batteryStatus = ServiceLocator
                    .get(ASPApplication.class).registerReceiver(null, ifilter);
            if (null != batteryStatus) {
                final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                final int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // Level and scale default to -1 when an extra is missing, and scale must be
                // positive to avoid dividing by zero. The percentage uses integer division: level
                // 3 with scale 4 gives 300 / 4 = 75, and level 45 with scale 100 gives 45.
                if (level >= 0 && scale > 0) {
                    phone.put("batteryPercent", (level * 100 / scale));
                }
                // A plugged value of -1 means the extra was absent, so the charging flag is
                // omitted rather than reported as false.
                if (plugged >= 0) {
                    phone.put("batteryCharging", plugged != 0); // plugged 0
                                                                // means its
                                                                // unplugged
                }
            }

            phone.put("apiVersion", "1.6.52");
            phone.put("language", getLanguage());
            phone.put("ntsType", "FENTEVEL");
            // pCloudVersion and uiAppVersion both come from getLocalDeviceAspSoftwareVersion, so
            // each is "1.5" when the application reports no version.
            phone.put("pCloudVersion", getLocalDeviceAspSoftwareVersion());

            JSONObject extraVersion = getNewJSONObject();
            extraVersion.put("uiAppVersion", getLocalDeviceAspSoftwareVersion());
            String platformVerion = ServiceLocator.get(ASPApplication.class)
                    .getPlatformVersion();
            // platformVersion is written only when the application returns a non-empty value, so
            // readers of extraVersion must treat the key as optional.
            if (!TextUtils.isEmpty(platformVerion)) {
                extraVersion.put("platformVersion", platformVerion);
            }
            phone.put("extraVersion", extraVersion);
            phone.put("connectionType", "TCP");

            JSONObject zCaps = new JSONObject();
            zCaps.put("syncServer", true);
            zCaps.put("supportsPush", true);

            // Every media type in the default set must map to a protocol string. If one maps to
            // null, the whole call fails, so adding a SyncedMediaType value needs a matching
            // mapping in ASP15SyncProtocol.
            java.util.Set<IDevice.SyncedMediaType> availTypes = IDevice.DEFAULT_LOCAL_SYNCED_MEDIA_TYPES;
            JSONArray mediaTypes = new JSONArray();

            for (IDevice.SyncedMediaType aType : availTypes) {
                String theValue = ASP15SyncProtocol.DeviceInfoResponseHelpers
                        .getMediaTypesValueForDeviceSyncedMediaType(aType);
                if (theValue != null) {
                    mediaTypes.put(theValue);
                } else {
                    throw new RuntimeException(
                            "Need to define the mapping from Device SyncedMediaType type to the ASP protocol string");
                }
            }
            zCaps.put("mediaTypes", mediaTypes);

            zCaps.put("3boxTransferDevice", true);
            zCaps.put("3boxTransferStorage", true);

            zCaps.put("DocumentTab", true);

            rtn.put("zCapabilities", zCaps);

            rtn.put("phone", phone);
        } catch (JSONException e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::getDeviceInfo:Trouble building JSON", e);
            }
        }
        return rtn.toString();
    }

    /**
     * Falls back to "1.5" when the application reports a null or empty version.
     */
    private static String getLocalDeviceAspSoftwareVersion() {

        String softwareVersion = ServiceLocator.get(ASPApplication.class)
                .getVersion();

        if (StringUtils.isEmpty(softwareVersion)) {
            softwareVersion = "1.5";
        }
        return softwareVersion;
    }

    private static String getLocalSaveLocation() {
        return MFLStorageManager.isLocalSaveLocationExternal() ? "EXTERNAL" : "INTERNAL";
    }

    /**
     * Returns an address only while DeviceUtil reports the network status "WiFi", and returns null
     * otherwise or on a SocketException. Interfaces are checked in the order the system lists
     * them, and the first non-loopback IPv4 address is chosen.
     */
    public static InetAddress getLocalIpAddress() {
        try {
            if ("WiFi".equalsIgnoreCase(DeviceUtil.getNetworkStatus())) {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null
                        && en.hasMoreElements();) {
                    NetworkInterface iNetwork = en.nextElement();
                    // Any interface whose name contains "p2p" is skipped, so a Wi-Fi Direct group
                    // address is not reported as the device's local IP.
                    if (iNetwork.getName().matches(".*p2p.*")) { // filter wlan
                                                                 // p2p
                                                                 // interfaces,
                                                                 // like
                                                                 // "p2p-wlan0-0"
                        continue;
                    }

                    for (Enumeration<InetAddress> enumIpAddr = iNetwork.getInetAddresses(); enumIpAddr
                            .hasMoreElements();) {
                        InetAddress address = enumIpAddr.nextElement();
                        if ((address instanceof Inet4Address) && !address.isLoopbackAddress()) {
                            return address;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::getLocalIpAddress:" + ex.getMessage(), ex);
            }
        }

        return null;
    }

    public static String getLocalIpAddressAsString() {
        final InetAddress address = getLocalIpAddress();

        return (address == null) ? "" : address.getHostAddress();
    }

    /**
     * Returns the default locale's toString form, such as "en_US", which getDeviceInfo sends as
     * "language".
     */
    private static String getLanguage() {
        Locale locale = null;

        locale = Locale.getDefault();
        return locale.toString();
    }

    /**
     * Only the first account of type SAMSUNG_ACCOUNT_TYPE is checked; the break stops the loop
     * even when its server URL matches neither known host. The server URL is compared to both
     * hosts ignoring case.
     */
    public static String getAccessRegion(Context context) {

        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        for (int i = 0; i < accounts.length; i++) {
            if (!accounts[i].type.equalsIgnoreCase(SAMSUNG_ACCOUNT_TYPE)) {
                continue;
            }

            String url = getServerUri();
            if (url != null) {
                if (url.equalsIgnoreCase("cn.auth-server.example")) {
                    return REGION_CODE_CHINA;
                } else if (url.equalsIgnoreCase("www.auth-server.example")) {
                    return REGION_CODE_GLOBAL;
                }
            }
            break;
        }

        // no account or unknown server: fall back to the sales code
        return getSalesCodeRegion();
    }

    /**
     * Returns null when no AuthInfoHelper is registered or it has no server URL, which
     * getAccessRegion treats like an unknown server.
     */
    private static String getServerUri() {
        String serverUrl = null;
        AuthInfoHelper authInfoHelper = ServiceLocator.get(AuthInfoHelper.class);
        if (authInfoHelper == null) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::getServerUri: authInfoHelper is null");
            }
        } else {
            String serverUrlFromOSP = authInfoHelper.getServerUrl();
            if (serverUrlFromOSP != null) {
                serverUrl = serverUrlFromOSP;
            }
        }
        return serverUrl;
    }

    /**
     * Reads the device's CSC sales code property. Any of the seven listed codes gives "cn"; any
     * other value, including an empty or missing property, gives "global".
     */
    public static String getSalesCodeRegion() {
        String salesCode = SystemProperties.get("ro.csc.sales_code");
        String regionCode = REGION_CODE_GLOBAL;
        if ("CHN".equals(salesCode) || "CHU".equals(salesCode) || "CHM".equals(salesCode)
                || "CTC".equals(salesCode) || "CHZ".equals(salesCode)
                || "CHC".equals(salesCode) || "LHS".equals(salesCode)) {
            regionCode = REGION_CODE_CHINA;
        } else {
            regionCode = REGION_CODE_GLOBAL;
        }
        return regionCode;
    }

    /**
     * Maps a region and one of the names fwk, sw, www, bss or mg (case ignored) to a string
     * resource. Common.IS_STAGING selects the staging resource for the global region only, while
     * the China region has a single set. An unknown region returns "ERROR", but a known region
     * with an unknown server name returns null.
     */
    public static String getAccessUrl(String serverName, String region) {
        String serverUrl = null;
        Log.i("SL_STAGING", "getAccessUrl Common.IS_STAGING : " + Common.IS_STAGING);
        if (REGION_CODE_CHINA.equalsIgnoreCase(region)) {
            if ("fwk".equalsIgnoreCase(serverName)) {
                serverUrl = ServiceLocator.get(ASPApplication.class)
                        .getString(R.string.cn_url_fwk);
            } else if ("sw".equalsIgnoreCase(serverName)) {
                serverUrl = ServiceLocator.get(ASPApplication.class)
                        .getString(R.string.cn_url_sw);
            } else if ("www".equalsIgnoreCase(serverName)) {
                serverUrl = ServiceLocator.get(ASPApplication.class)
                        .getString(R.string.cn_url_www);
            } else if ("bss".equalsIgnoreCase(serverName)) {
                serverUrl = ServiceLocator.get(ASPApplication.class)
                        .getString(R.string.cn_url_bss);
            } else if ("mg".equalsIgnoreCase(serverName)) {
                serverUrl = ServiceLocator.get(ASPApplication.class)
                        .getString(R.string.cn_url_mg);
            }
        } else if (REGION_CODE_GLOBAL.equalsIgnoreCase(region)) {
            if ("fwk".equalsIgnoreCase(serverName)) {
                if (Common.IS_STAGING) {
                    serverUrl = ServiceLocator.get(ASPApplication.class)
                            .getString(R.string.global_url_fwk_stg);
                } else {
                    serverUrl = ServiceLocator.get(ASPApplication.class)
                            .getString(R.string.global_url_fwk);
                }
            } else if ("sw".equalsIgnoreCase(serverName)) {
                if (Common.IS_STAGING) {
                    serverUrl = ServiceLocator.get(ASPApplication.class)
                            .getString(R.string.global_url_sw_stg);
                } else {
                    serverUrl = ServiceLocator.get(ASPApplication.class)
                            .getString(R.string.global_url_sw);
                }
            } else if ("www".equalsIgnoreCase(serverName)) {
                if (Common.IS_STAGING) {
                    serverUrl = ServiceLocator.get(ASPApplication.class)
                            .getString(R.string.global_url_www_stg);
                } else {
                    serverUrl = ServiceLocator.get(ASPApplication.class)
                            .getString(R.string.global_url_www);
                }
            } else if ("bss".equalsIgnoreCase(serverName)) {
                if (Common.IS_STAGING) {
                    serverUrl = ServiceLocator.get(ASPApplication.class)
                            .getString(R.string.global_url_bss_stg);
                } else {
                    serverUrl = ServiceLocator.get(ASPApplication.class)
                            .getString(R.string.global_url_bss);
                }
            } else if ("mg".equalsIgnoreCase(serverName)) {
                if (Common.IS_STAGING) {
                    serverUrl = ServiceLocator.get(ASPApplication.class)
                            .getString(R.string.global_url_mg_stg);
                } else {
                    serverUrl = ServiceLocator.get(ASPApplication.class)
                            .getString(R.string.global_url_mg);
                }
            }
        } else {
            serverUrl = "ERROR";
        }
        // The chosen URL is logged as Base64, and String.valueOf turns a null result into the text
        // "null" first so the log call cannot throw.
        Log.i("SL_STAGING",
                "getAccessUrl : "
                        + Base64.encodeToString(String.valueOf(serverUrl).getBytes(), Base64.DEFAULT));
        return serverUrl;
    }

    /**
     * Method for checking if a media type is supported by the
     * native player.
     *
     * @param nativePlayerType the media type to check
     * @return true if the native player supports it
     */
    private static boolean isDirectDMCSupported(String nativePlayerType) {
        // DLNAUtils reports support as an int, and only a positive value counts as supported; zero
        // or a negative value gives false.
        if (DLNAUtils.isDirectDMCSupported(nativePlayerType) > 0) {
            return true;
        } else {
            return false;
        }
    }

}
