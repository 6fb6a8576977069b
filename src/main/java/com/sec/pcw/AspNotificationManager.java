/*
 * Chooses a notice message to show from a JSON array of notice entries. It reads the array stored
 * in the "asp_pref_15" preferences first and falls back to the bundled post-notice.json asset.
 * Each entry becomes a SystemNotification, whose constructor decides canDisplay from device type,
 * country, time window and a non-empty localized message. When several entries qualify, the last
 * one's message is returned. Reading the asset also rewrites the stored array to hold the asset's
 * "repeat" and "choice" entries, so later calls find them in preferences first.
 */
package com.sec.pcw;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.util.Log;

public class AspNotificationManager {
    private static final String TAG = "mfl_eos_AspNotificationManager";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    private static final String NOTIFICATION_FILE = "post-notice.json";
    private static final String PREF_NOTIFY_TEXT = "notifyText";
    public static final String PREF_ASP_NOTIFICATION = "asp_notification_dialog";

    public static final String UI_PREF_CHINESE_CSC_FLAG = "chinaCSC";    
	public static final String UI_PREF_FWK_DEVICE_USER_LOG_FLAG = "logFlag";
	public static final String UI_PREF_COUNTRY_CODE = "countryCode";

	private static void ASPLOG(final String msg) {
        if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, msg);
    }

	private static void ASPLOGV(final String msg) {
        if (LOG_LEVEL.value() <= Log.VERBOSE) Log.v(TAG, msg);
    }
	
   /**
    * Parses one notice entry. canDisplay starts true and each failed check sets it false, but
    * later checks still run, so all fields are filled except when the message is missing.
    */
   public static class SystemNotification {
        private static final String DEFAULT_LANGUAGE = "en_US";

        public String id;
        public String popupType;
        public String message;
        public boolean isDisplayed;
        public boolean saveForLater;
        public boolean isDoNotDisplay;
        public boolean canDisplay = true;
        public String maintenanceStart;
        public String maintenanceEnd;

        public SystemNotification(JSONObject json) {
            popupType = json.optString("popupType");
            id = json.optString("ID", null);
            isDisplayed = json.optBoolean("displayed");
            // A missing targetDevice or targetCountry array fails its check, so both lists are
            // effectively required. For example, ["Tab"] on a phone fails because getDevice
            // returns "HHP", while ["all"] matches any device.
            JSONArray target = json.optJSONArray("targetDevice");
            if (!checkTargetDevice(target)) {
                canDisplay = false;
            }
            target = json.optJSONArray("targetCountry");
            if (!checkTargetCountry(target)) {
                canDisplay = false;
            }

            // noticeDate is kept because parseMaintenanceTime falls back to it when workTime is
            // incomplete.
            JSONArray noticeDate = json.optJSONArray("noticeTime");
            if (!checkNoticeTime(noticeDate)) {
                canDisplay = false;
            }
            JSONArray notice = json.optJSONArray("detail");
            message = parseDetail(notice);

            // The language fallback in parseDetail yields "" when neither language key exists, and
            // that empty string lands here as well.
            if (message == null || message.trim().isEmpty()) {
                canDisplay = false;

                // Without a message, the remaining fields are ignored.
                return;
            }

            JSONArray maintenanceDate = json.optJSONArray("workTime");
            if (null != maintenanceDate && maintenanceDate.length() > 0) {
                parseMaintenanceTime(maintenanceDate, noticeDate);
            }

            // popupType is "" when absent, so these comparisons never see null. Any type other
            // than "repeat" or "choice" leaves saveForLater false, and the entry is not stored in
            // preferences.
            if (popupType.equalsIgnoreCase("repeat")) {
                saveForLater = true;
            } else if (popupType.equalsIgnoreCase("choice")) {
                isDoNotDisplay = true;
                saveForLater = true;
            }            
        }

        @Override
        public String toString() {
            return "SystemNotification: show: " + canDisplay + ", id: " + id + ", type: " + popupType
                    + ", was displayed: " + isDisplayed + ", msg: " + message
                    ;
        }

        // noticeTime holds the first and last second of the notice; a notice without one always passes.
        private boolean checkNoticeTime(JSONArray json) {
            // Times are compared in seconds. With noticeTime [1000, 2000] and now at 1500 the
            // check passes. A one-element array reads its end as 0, so it fails.
            long now = System.currentTimeMillis() / 1000;
            return json == null || (json.optLong(0) <= now && now <= json.optLong(1));
        }

        private void parseMaintenanceTime(JSONArray json, JSONArray backup) {
        	// workTime is in seconds and is converted to milliseconds for Date. If either bound is
        	// 0 or missing, both bounds come from noticeTime. Without noticeTime they become 0,
        	// and timeToString turns 0 into "".
        	long start = json.optLong(0) * 1000;
            long end = json.optLong(1) * 1000 ;
            
            if (0 == start || 0 == end) {
            	ASPLOG("parseMaintenanceTime: invalid workTime: " + json.toString());
            	start = null == backup ? 0 : backup.optLong(0) * 1000;
                end = null == backup ? 0 : backup.optLong(1) * 1000;
            }
            
            maintenanceStart = timeToString(start);
            maintenanceEnd = timeToString(end);
        }

        private String timeToString(long time) {
            String result = "";
            // Zero means no time is known and gives an empty string. Otherwise the result is the
            // device's short date format and time format joined by one space.
            if (0 != time) {
            	Context context = ServiceLocator.get(ASPApplication.class).getApplicationContext();
                Date date = new Date(time);
                // get the user's preferred time/date formats
                String dateStr = DateFormat.getDateFormat(context).format(date);
                String timeStr = DateFormat.getTimeFormat(context).format(date);
                result = dateStr + " " + timeStr;
            }

            return result;
        }

        private boolean checkTargetCountry(JSONArray json) {
            return checkJsonArray("checkTargetCountry", json, getCountry());
        }

        private boolean checkTargetDevice(JSONArray json) {
            return checkJsonArray("checkTargetDevice", json, getDevice());
        }
        
        private String getDevice() {
        	return ASPApplication.IS_TABLET ? "Tab" : "HHP";
        }

        /**
         * Matching ignores case, and an "all" element matches any searchFor. A null array or no
         * match returns false. Only a match is logged.
         */
        private boolean checkJsonArray(String tag, JSONArray json, String searchFor) {
            for (int i = 0; null != json && i < json.length(); i++) {
                String value = json.optString(i);
                if (null != value && (value.equalsIgnoreCase(searchFor) || "all".equalsIgnoreCase(value))) {
                    if (LOG_LEVEL.canLog(Log.VERBOSE)) Log.v(TAG, tag +  ": found: " + value + " in: "
                            + (null == json ? "" : json.toString()));
                    return true;
                }
            }
            return false;
        }

        /**
         * Only the first object of the detail array is read. Its keys are language codes as
         * returned by UiUtils.getLanguageCode. optString with a null default returns null for a
         * missing key, and that null triggers the en_US fallback.
         */
        private String parseDetail(JSONArray json) {
        	String message = null;
        	String desiredLanguage = UiUtils.getLanguageCode();
        	Log.d(TAG, "parseDetail() - desiredLanguage : " + desiredLanguage);
        	JSONObject details = null == json ? null : json.optJSONObject(0);

            if (details != null) {
            	message = details.optString(desiredLanguage, null);
            	if (message == null) {
            		Log.d(TAG, "parseDetail() - desiredLanguage : " + desiredLanguage + " is not fetched." + " Displaying defualt : " + DEFAULT_LANGUAGE);
            		message = details.optString(DEFAULT_LANGUAGE);
            	}
            }            
            return message;
        }

        private String getCountry() {          
        	// A stored country code counts only if it has exactly three characters. Otherwise the
        	// default locale's ISO 3166 alpha-3 code is used. If that is not three characters
        	// either, the result is KOR for Korean-language devices and USA for all others.
        	String country = ServiceLocator.get(ASPApplication.class).getSharedPreferences(
                    "asp_pref_15", Context.MODE_PRIVATE).getString(
                    UI_PREF_COUNTRY_CODE, null);

            if (country == null || country.length() != 3) {
                if (LOG_LEVEL.value() <= Log.DEBUG)
                    Log.d(TAG, "getCountry: PREF_COUNTRY_CODE not valid: "  + country);

                country = Locale.getDefault().getISO3Country();
                if (country == null || country.length() != 3) {
                    if (LOG_LEVEL.value() <= Log.DEBUG)
                        Log.d(TAG, "getCountry: getISO3Country() not valid: " + country);
                    // default to US if there is nothing
					if (UiUtils.getLanguageCode().startsWith("ko"))
                		country = "KOR";
                	else
              			country = "USA";
                }
                if (LOG_LEVEL.value() <= Log.DEBUG)
                    Log.d(TAG, "getCountry: defaulting to: " + country);
            }
            return country;
        }
    }
   
   	public static String getNotification() {
   		Log.v(TAG, "getNotification()");
   		// Null comes back both when nothing is stored and when no stored entry can be displayed.
   		// In both cases the asset is parsed, which also refreshes the stored array.
   		String notice = getSavedNotificationFromServer();
   		if (null == notice) {
   			notice = getNotificationFromJsonAsset();
   		}
   		return notice;
   	}
   	
    public static String getSavedNotificationFromServer() {
    	Log.v(TAG, "getSavedNotificationFromServer()");
    	String result = null;
        JSONArray json = getSavedNotifications();
        if (json == null) {
            ASPLOGV("getSavedNotificationFromServer: nothing to show");
        } else {
            
        	SystemNotification notice;
            // Unlike the asset path, this loop never writes to preferences. An entry that is not a
            // JSON object is logged and skipped, and the remaining entries are still checked.
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject no = json.getJSONObject(i);

                    ASPLOGV("getSavedNotificationFromServer: #" + i + ", " + no);

                    notice = new SystemNotification(no);

                    ASPLOG("getSavedNotificationFromServer: notification: " + notice);

                    // Later displayable entries overwrite result, so the last qualifying message
                    // wins.
                    if (notice.canDisplay) {
                    	result = notice.message;
                    }
                } catch (JSONException jse) {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "getSavedNotificationFromServer: bad notification text: " + json, jse);
                }
            }
        }

        return result;
    }
    
    private static synchronized JSONArray getSavedNotifications() {
    	Log.v(TAG, "::getSavedNotifications()");
    	// Returns null both when the key is absent and when the stored text is not a JSON array.
    	final String text = ServiceLocator.get(ASPApplication.class).getSharedPreferences("asp_pref_15",
                Context.MODE_PRIVATE).getString(PREF_NOTIFY_TEXT, null);
        JSONArray json = null;
        if (text != null) {
            try {
                json = new JSONArray(text);
                Log.d(TAG, "getSavedNotifications: json: " + json);
            } catch (JSONException jse) {
                if (LOG_LEVEL.value() <= Log.DEBUG)
                    Log.d(TAG, "getSavedNotifications: bad notification text: " + text, jse);
                json = null;
            }
        }
        return json;
    }

    public static String getNotificationFromJsonAsset() {
    	String result = null;
        String text = loadJsonNotificationFromAsset();
        // If the asset cannot be read or parsed, the method returns null before
        // saveJsonToPreferences, so the stored array is left as it was.
        if (text != null) {
            JSONArray json = null;
            try {
                json = new JSONArray(text);
            } catch (JSONException jse) {
                Log.d(TAG, "getNotificationFromJsonAsset: bad notification text: " + text, jse);
                return null;
            }

            // Raw entry objects are collected whether or not they can currently be displayed. A
            // "repeat" notice outside its time window is therefore still stored for later checks.
            JSONArray later = new JSONArray();
            SystemNotification notice;
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject no = json.getJSONObject(i);

                    ASPLOGV("getNotificationFromJsonAsset: #" + i + ", " + no);

                    notice = new SystemNotification(no);

                    ASPLOG("getNotificationFromJsonAsset() notification: " + notice);

                    if (notice.canDisplay) {
                    	result = notice.message;
                    }

                    // An entry whose message is missing returns early from the constructor, before
                    // saveForLater is set, so it is never stored.
                    if (notice.saveForLater) {
                        later.put(no);
                    }
                } catch (JSONException jse) {
                    if (LOG_LEVEL.value() <= Log.DEBUG) Log.d(TAG, "getNotificationFromJsonAsset: bad notification text: " + json, jse);
                }
            }

            // keep "repeat" and "choice" notices in the preferences
            saveJsonToPreferences(later);
        }

        return result;
    }

    public static String loadJsonNotificationFromAsset() {
    	Log.v(TAG, "loadJsonNotificationFromAsset()");
        final ASPApplication app = ServiceLocator.get(ASPApplication.class);
        
        String json = null;
        InputStream is = null;

        try {
            is = app.getAssets().open(NOTIFICATION_FILE);
            // The buffer is sized from available(), filled with a single read, and decoded as
            // UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "loadJsonNotificationFromAsset() : ", e);
            json = null;
        } finally {
            // The stream may already be closed by the try block; closing it again here only
            // matters when an exception occurred earlier, and any IOException from this close is
            // ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return json;
    }
    
    /**
     * Shares the class lock with getSavedNotifications, so reading and replacing the stored text
     * do not interleave. commit writes synchronously before returning.
     */
    private static synchronized void saveJsonToPreferences(JSONArray json) {
        final SharedPreferences pref = ServiceLocator.get(ASPApplication.class).getSharedPreferences("asp_pref_15",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = pref.edit();
        // Null or empty input removes the key instead of storing "[]", which getSavedNotifications
        // then reports as null.
        if (json == null || json.length() <= 0) {
            edit.remove(PREF_NOTIFY_TEXT);
        } else {
            ASPLOG("saveJsonToPreferences: #notices: " + json.length());
            edit.putString(PREF_NOTIFY_TEXT, json.toString());
        }
        edit.commit();
    }
}
