/*
 * Stores each registered cloud provider as a JSON string under its storage type key in one
 * SharedPreferences file, and keeps gateway-cached values in a second file whose name adds
 * "DataCache". getSignInInfo parses one entry, getActiveProviders parses every key of the first
 * file, and isSignedIn scans that list. Each query therefore re-reads and re-parses preferences
 * instead of keeping objects in memory. Writes go through saveSignInInfo, which replaces the whole
 * entry for that type.
 */
package com.bridatix.asp.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.sec.pcw.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The cloud storage providers the user registered, kept in the "cloudStorageTypes" preferences
 * (one JSON entry per storage type; masterReset clears them).
 */
public class CloudServiceManager {
    private static final String TAG = "mfl_CloudServiceManager";

    public static final String PREFERENCES_NAME = "cloudStorageTypes";

    private final SharedPreferences prefs;

    /** Values cached from the storage gateway (e.g. "ProviderListInitialized"), apart from the providers. */
    private final SharedPreferences dataCache;

    public CloudServiceManager(Context context) {
        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A separate file, so prefs.getAll sees only provider entries and never these cached
        // values.
        dataCache = context.getSharedPreferences(PREFERENCES_NAME + "DataCache", Context.MODE_PRIVATE);
    }

    public String getDataCacheValue(String key, String defaultValue) {
        return dataCache.getString(key, defaultValue);
    }

    /** The registered provider of this storage type, or null. */
    public SignInInfo getSignInInfo(String storageType) {
        // A null type and an absent key both give null without any JSON parsing.
        String stored = storageType == null ? null : prefs.getString(storageType, null);
        if (stored == null) {
            return null;
        }
        try {
            return SignInInfo.fromJson(new JSONObject(stored));
        } catch (JSONException e) {
            // An entry that is not valid JSON is logged and treated as absent, so
            // getActiveProviders skips it rather than failing.
            Log.e(TAG, "::getSignInInfo: unreadable entry for " + storageType, e);
            return null;
        }
    }

    public void saveSignInInfo(SignInInfo signInInfo) {
        try {
            // commit writes synchronously, so the entry is stored when this returns; saving the
            // same storage type again overwrites it.
            prefs.edit().putString(signInInfo.getStorageType(), signInInfo.toJson().toString()).commit();
        } catch (JSONException e) {
            // When toJson fails, the previously stored entry for that type stays as it was.
            Log.e(TAG, "::saveSignInInfo: failed for " + signInInfo.getStorageType(), e);
        }
    }

    public void update(SignInInfo signInInfo) {
        saveSignInInfo(signInInfo);
    }

    public List<SignInInfo> getActiveProviders() {
        List<SignInInfo> providers = new ArrayList<SignInInfo>();
        // Nothing here sorts the result, so the list follows whatever order getAll returns its
        // keys in.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            SignInInfo info = getSignInInfo(entry.getKey());
            if (info != null) {
                providers.add(info);
            }
        }
        return providers;
    }

    /** Whether any registered provider is signed in. */
    public boolean isSignedIn() {
        // An empty list, when no provider is stored or none parses, gives false.
        for (SignInInfo info : getActiveProviders()) {
            if (info.isSignedIn()) {
                return true;
            }
        }
        return false;
    }
}
