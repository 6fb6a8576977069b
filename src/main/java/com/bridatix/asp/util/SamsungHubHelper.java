/*
 * Finds which Samsung content hubs are available and stores one boolean per hub in the
 * "asp_pref_15" preferences. doSupportedHubCheck runs two requests in order: a routing request
 * built from the device model, the stored country code (fetched and saved first if absent), MCC,
 * MNC and CSC fills the static shopId and baseStoreUrl. Only when both are non-empty is the
 * store-data request built from them and sent. Each entry of its "list" maps a hub type code "01"
 * to "05" to one of the five key constants, with true when "preloadApkYn" is "Y". The two static
 * fields are the only state shared between the steps.
 */
package com.bridatix.asp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AuthInfoHelper;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.hybrid.update.UpdateUtil;
import com.sec.pcw.util.Log;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SamsungHubHelper {
    
    private static final String TAG = "mfl_AspNotificationManager";
    /**
     * Gates ASPLOG and the error log in fetchCountryCode.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;
    
    /**
     * Preference names written by fetchHubData; each holds true when the hub's preload flag was
     * "Y", and reading with default false treats an unknown hub as unsupported.
     */
    public static final String MUSIC_HUB_KEY = "music_hub_key";
    public static final String VIDEO_HUB_KEY = "video_hub_key";
    public static final String READERS_HUB_KEY = "readers_hub_key";
    public static final String LEARING_HUB_KEY = "learning_hub_key";
    public static final String GAME_HUB_KEY = "game_hub_key";
    
    /**
     * Set only by a successful routing response, so a later failed or non-zero response leaves the
     * values from an earlier call in place.
     */
    private static String shopId = null;
    private static String baseStoreUrl = null;
    
    private static final String SAMSUNG_HUB_COUNTRY_URL_BASE = "https://routing.samsungallstore.com/common/store?";

    /*
     * Debug log routine
     */
    private static void ASPLOG(String data) {
        
        // Logs only when the configured level's value is at or below Log.DEBUG.
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, data);
        }
        return;    
    }
    
    public static void doSupportedHubCheck() {
        
        String countryURL = createCountryURL();
        
        // Get response data        
        fetchStoreData(countryURL);
        
        // optString returns "" for a missing key, so the empty checks skip the hub request when
        // the routing response lacked either value.
        if ((shopId != null) && (!shopId.isEmpty()) && (baseStoreUrl != null) && (!baseStoreUrl.isEmpty())) {
            String hubsURL = createStoreUrl();
            fetchHubData(hubsURL);
        }
    }
    
    /*
     * Get country URL
     */
    private static String createCountryURL() {
        StringBuilder url = null;
        
        ASPApplication app = ServiceLocator.get(ASPApplication.class);
        Context appContext = app.getApplicationContext();
        SharedPreferences sharedPref = app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
        String countryCode = sharedPref.getString("countryCode", null);       

        // The country code is fetched only when none is stored. The URL then reads the preference
        // again, so it carries the new value; if the fetch failed, the code is left empty.
        if (StringUtils.isEmpty(countryCode)) {
            fetchCountryCode();
        }       
        
        url = new StringBuilder(SAMSUNG_HUB_COUNTRY_URL_BASE);
        // The model is appended as is, while the carrier values go through UpdateUtil.urlEscape.
        url.append("deviceId=").append(Build.MODEL);
        // Defaults to "" so a missing code still yields the parameter, with an empty value.
        url.append("&countryCode=").append(sharedPref.getString("countryCode", ""));
        url.append("&mcc=").append(UpdateUtil.urlEscape(UpdateUtil.getMCC(appContext)));
        url.append("&mnc=").append(UpdateUtil.urlEscape(UpdateUtil.getMNC(appContext)));
        url.append("&csc=").append(UpdateUtil.urlEscape(UpdateUtil.getCSC()));

        return url.toString();
    }

    /*
     * Get store data URL
     */
    private static String createStoreUrl() {
        StringBuilder url = null;

        url = new StringBuilder();
        url.append("https://").append(baseStoreUrl).append("common/storeData?");
        url.append("deviceId=").append(Build.MODEL);
        url.append("&shopId=").append(shopId);
        url.append("&csc=").append(UpdateUtil.urlEscape(UpdateUtil.getCSC()));
        url.append("&realDeviceId=").append(Build.MODEL);
        url.append("&hubFlag=").append("11111");
 
        return url.toString();
    }
    
    /*
     * get countryCode
     */
    private static void fetchCountryCode() {
        // Any exception is caught and logged only at ERROR level or below; the preference is then
        // left as it was.
        try {
            AuthInfoHelper helper = ServiceLocator.get(AuthInfoHelper.class);
            String response = helper.getCountryCode();
            
            ASPLOG("fetchCountryCode: " + response);
            
            /*
             * Add entry to SharedPreferences
             */
            ASPApplication app = ServiceLocator.get(ASPApplication.class);
            SharedPreferences sharedPref = app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
            
            SharedPreferences.Editor editor = sharedPref.edit();                
            editor.putString("countryCode", response);
        
            // commit writes synchronously, so createCountryURL's second read of the preference,
            // right after this call, sees the new value.
            editor.commit();
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "fetchCountryCode: Exception: " + e.getMessage());
            }
        }        
    }
    
    /*
     * get base store URL and shopId
     */
    private static void fetchStoreData(String countryUrl) {
        // IO and JSON failures are logged and leave data null, so shopId and baseStoreUrl keep
        // their previous values.
        JSONObject data = null;

        try {
            URL url = new URL(countryUrl);
            HttpHelper helper = HttpHelper.getInstance();
            data = helper.sendRestRequest(url);

        } catch (IOException e) {
            Log.e(TAG, "fetchStoreData: Exception: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "fetchStoreData: Exception: " + e.getMessage());
        }
         
        if (data != null) {
            // optInt returns 0 when "resultCode" is missing, so a response without it is treated
            // as success.
            int result = data.optInt("resultCode");
            if (result == 0) {
                ASPLOG(data.toString());
                
                shopId = data.optString("shopId");
                baseStoreUrl = data.optString("storeUrl");
            }
        }
    }

    /*
     * get hub data and save which hubs are supported
     */
    private static void fetchHubData(String hubsUrl) {
        JSONObject data = null;
        
        ASPApplication app = ServiceLocator.get(ASPApplication.class);
        SharedPreferences sharedPref = app.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
        // One editor is used for every entry; each changed key is committed at once.
        SharedPreferences.Editor editor = sharedPref.edit();
        
        try {
            URL url = new URL(hubsUrl);
            HttpHelper helper = HttpHelper.getInstance();
            data = helper.sendRestRequest(url);

        } catch (IOException e) {
            Log.e(TAG, "fetchHubData: Exception: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "fetchHubData: Exception: " + e.getMessage());
        }

        if (data == null) {
            Log.d(TAG, "fetchHubData: data is null");
        } else {
            int result = data.optInt("resultCode");
            if (result == 0) {
                ASPLOG(data.toString());
                
                String preloadApkStr, hubKey;
                boolean preloadApk;
                JSONArray infoArray = data.optJSONArray("list");
                // A missing or non-array "list" gives null and the loop runs zero times.
                for (int i = 0; infoArray != null && i < infoArray.length(); i++) {
                    // Reset per entry so values from a previous entry never carry over.
                    hubKey = null;
                    preloadApk = false;
                    try {
                        String hubType = infoArray.getJSONObject(i).optString("hubType");
                        preloadApkStr = infoArray.getJSONObject(i).optString("preloadApkYn");
                        
                        // A code outside "01" to "05" leaves hubKey null, and that entry is
                        // skipped.
                        if (hubType.equals("01")) {
                            hubKey = MUSIC_HUB_KEY;
                            if (preloadApkStr.equals("Y"))
                                preloadApk = true;
                        } else if (hubType.equals("02")) {
                            hubKey = VIDEO_HUB_KEY;
                            if (preloadApkStr.equals("Y"))
                                preloadApk = true;
                        } else if (hubType.equals("03")) {
                            hubKey = READERS_HUB_KEY;
                            if (preloadApkStr.equals("Y"))
                                preloadApk = true;
                        } else if (hubType.equals("04")) {
                            hubKey = LEARING_HUB_KEY;
                            if (preloadApkStr.equals("Y"))
                                preloadApk = true;
                        } else if (hubType.equals("05")) {
                            hubKey = GAME_HUB_KEY;
                            if (preloadApkStr.equals("Y"))
                                preloadApk = true;
                        }

                        if (hubKey != null) {
                            // Writes only when the value differs from the stored one read with
                            // default false; for example "N" for a hub never stored needs no
                            // write, while "Y" writes true.
                            if (sharedPref.getBoolean(hubKey, false) != preloadApk) {
                                editor.putBoolean(hubKey, preloadApk);                    
                                editor.commit();  
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed entry is logged and the loop goes on with the next one.
                        Log.e(TAG, "fetchHubData: Exception: " + e.getMessage());
                    }
                }
            }
        }
    }
}
