/*
 * Persists a settings JSON object as one string under a single key in a private SharedPreferences
 * store, and turns such JSON into an NTSSettings object. save writes or removes that string, reset
 * clears it, and load reads it back, parses it as JSON and passes it to parseNTSSettings.
 * parseNTSSettings reads four values from the nested "serverInfo" object, splits the three server
 * strings into host and port with parseServer and parseServerPort, and registers the result with
 * ServiceLocator before returning it. The preferences are reached through the application object
 * that ServiceLocator returns.
 */
package com.bridatix.asp.datamodel;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Log;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NTSSettingsStorageHelper {
    /**
     * Compared against Log.DEBUG in parseNTSSettings to decide whether the parsed settings are
     * logged.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_NTS;
    private static final String TAG = "mfl_NTS_" + NTSSettingsStorageHelper.class.getSimpleName();

    private static final String STORAGE_TYPE = "ntsSettings";
    private static final String SETTINGS_KEY = "settingsKey";

    public NTSSettingsStorageHelper() {
    }

    public void reset() {
        // A null argument takes the remove branch in save, so the stored key is deleted.
        save(null);
    }

    public void save(JSONObject ntsSettingsJson) {
        final SharedPreferences sp = getSharedPreferences();
        final SharedPreferences.Editor editor = sp.edit();
        if (ntsSettingsJson != null) {
            final String ntsData = ntsSettingsJson.toString();
            // Guards against storing an empty string, which load would treat the same as no stored
            // value anyway.
            if (StringUtils.isEmpty(ntsData)) {
                editor.remove(SETTINGS_KEY);
            } else {
                editor.putString(SETTINGS_KEY, ntsData);
            }
        } else {
            editor.remove(SETTINGS_KEY);
        }
        // commit writes synchronously before returning, so a following load sees the change.
        editor.commit();
    }

    public NTSSettings load() {
        NTSSettings settings = null;
        final SharedPreferences sp = getSharedPreferences();
        // The empty default means nothing is stored; load then returns null, as it also does for
        // unparseable text or a failed parseNTSSettings.
        final String serializedSettings = sp.getString(SETTINGS_KEY, "");

        if (!StringUtils.isEmpty(serializedSettings)) {
            try {
                final JSONObject json = new JSONObject(serializedSettings);
                // Besides building the object, a successful parse also binds it in ServiceLocator.
                settings = parseNTSSettings(json);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to load NTSSetings from storage", e);
            }
        }
        return settings;
    }

    public NTSSettings parseNTSSettings(JSONObject ntsSettingsJson) {
        NTSSettings ntsSettings = new NTSSettings();
        try {
            // Any missing key among serverInfo, TURNServer, PresenceServer, STUNServer or ConnPort
            // throws JSONException, so the whole result becomes null rather than partly filled.
            final JSONObject ntsInfo = ntsSettingsJson.getJSONObject("serverInfo");
            final String ntsTurnServer = ntsInfo.getString("TURNServer");
            ntsSettings.setNtsTurnServer(parseServer(ntsTurnServer));
            ntsSettings.setNtsTurnServerPort(parseServerPort(ntsTurnServer));

            final String ntsPresenceServer = ntsInfo.getString("PresenceServer");
            ntsSettings.setNtsPresenceServer(parseServer(ntsPresenceServer));
            ntsSettings.setNtsPresenceServerPort(parseServerPort(ntsPresenceServer));

            final String ntsStunServer = ntsInfo.getString("STUNServer");
            ntsSettings.setNtsStunServer(parseServer(ntsStunServer));
            ntsSettings.setNtsStunServerPort(parseServerPort(ntsStunServer));

            final String ntsConnectPort = ntsInfo.getString("ConnPort");
            ntsSettings.setNtsConnectPort(ntsConnectPort);

            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::parseNTSSettings: NTS Server Info: " + ntsSettings);
            }
            // Reached only when every key was read, so ServiceLocator only ever receives a
            // complete settings object from here.
            ServiceLocator.bind(ntsSettings, NTSSettings.class);
        } catch (JSONException e) {
            Log.e(TAG, "Json parse error: [" + ntsSettingsJson + "]");
            // The error log includes the full JSON text that failed to parse.
            ntsSettings = null;
        }

        return ntsSettings;
    }

    /**
     * Returns the text before the first colon, so "host:3478" gives "host"; null, empty,
     * colon-free text or a leading colon are returned unchanged.
     */
    public static String parseServer(String url) {
        if (!StringUtils.isEmpty(url)) {

            int portIndex = url.indexOf(':');
            if (portIndex > 0) {
                url = url.substring(0, portIndex);
            }
        }
        return url;
    }

    public static int parseServerPort(String url) {

        // Default port when the string is empty, null or has no colon after its first character,
        // so "host" gives 80.
        int i = 80;
        if (!StringUtils.isEmpty(url)) {

            int portIndex = url.indexOf(':');
            if (portIndex > 0) {
                String portNumber = url.substring(portIndex + 1);
                // Parses everything after the first colon, so "host:3478" gives 3478; non-numeric
                // text there throws NumberFormatException, which the JSONException handler in
                // parseNTSSettings does not catch.
                i = Integer.parseInt(portNumber);
            }
        }

        return i;
    }

    private SharedPreferences getSharedPreferences() {
        // The application object is looked up by interface and name rather than taken from a
        // passed Context.
        final IASPApplication application = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
        return application.getSharedPreferences(STORAGE_TYPE, Context.MODE_PRIVATE);
    }


}
