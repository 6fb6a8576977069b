/*
 * Helpers for devices whose physical type is SPC. A process-wide flag records whether the app was
 * started from HomeSync, and only then is a DLNA id looked up by matching the device's Wi-Fi
 * Direct UDN, then its Wi-Fi UDN, against each DLNA id up to its first '+'. A JSON play payload is
 * built from the adapter's selected rows: their source media ids, a view name mapped from the
 * fragment name, the total row count and an optional sort name. Other helpers ask the Samsung Link
 * device-info utility for "player/nativePlay", start a HomeSync service with the device's unique
 * id, and tell which sort orders group rows.
 */
package com.bridatix.asp.util;

import android.content.Context;
import android.content.Intent;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.bridatix.asp.datamodel.IDevice;
import com.samsung.android.sdk.samsunglink.SlinkDeviceInfoUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.sec.pcw.util.Log;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPCUtils {

    private final static String TAG = "mfl_SPCUtils";

    public enum SORT {
        UNDEFIND, RECENT, ATOZ, ZTOA, ASC_TIME, DESC_TIME, ASC_ARTIST, DESC_ARTIST, ASC_ALBUM, DESC_ALBUM, ASC_GENRE, DESC_GENRE
        , OLD, ASC_SIZE, DESC_SIZE, ASC_DATE, DESC_DATE
    }

    /**
     * The constant names are the wire values: createNativePlayPayload writes name() into the
     * "view" key, so renaming a constant changes the payload.
     */
    private enum VIEW {
        UNDEFIND, SONG, IMAGE, CLIP
    }

    /**
     * Static, so one value is shared by every caller in the process; it stays false until set, and
     * while false getDlnaIDWhenDirectDMRSelectionPossible always returns null.
     */
    private static boolean startedFromHomeSync = false; 
    public static void setStartedFromHomSync(boolean startedFromHS) {
        startedFromHomeSync = startedFromHS;
    }
    public static boolean isStartedFromHomeSync() {
        return startedFromHomeSync;
    }

    /**
     * Returns true only for the six artist, album and genre orders; switching on a null enum
     * throws NullPointerException.
     */
    public static boolean isSortByGroup(SORT sort) {

        switch (sort) {
        case ASC_ARTIST:
        case DESC_ARTIST:
        case ASC_ALBUM:
        case DESC_ALBUM:
        case ASC_GENRE:
        case DESC_GENRE:
            return true;
        default: 
            return false;
        }
    }

    /**
     * check SPC is in direct DMR selection mode or not.
     */
    public static String getDlnaIDWhenDirectDMRSelectionPossible(IDevice device, List<IDLNADevice> dlnaDevices) {
        // Both conditions must hold: the device is of SPC type and the HomeSync flag is set;
        // otherwise null is returned without searching.
        if ((device != null) && (device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC) && isStartedFromHomeSync())) {
            // FIRST MATCHING USING WIFI DIRECT UDN.
            String deviceId = getDlnaDeviceIDUsingUDN(device.getUdnForWiFiDirect(), dlnaDevices);
            if (deviceId == null) {
                // SECOND MATCHING USING WIFI UDN.
                deviceId = getDlnaDeviceIDUsingUDN(device.getUdnForWiFi(), dlnaDevices);
            }
            // When neither UDN matched, deviceId is null and the method still returns null.
            if (deviceId != null) {
                return deviceId;
            }
        }
        return null;
    }

    /**
     * Returns the whole DLNA id of the first device in list order whose UDN part matches, for
     * example id "abc+1" becomes "uuid:abc" and matches deviceUDN "uuid:abc", returning "abc+1";
     * an empty UDN, a null list or no match gives null.
     */
    public static String getDlnaDeviceIDUsingUDN(String deviceUDN, List<IDLNADevice> dlnaDevices) {
        String udn = null;
        if (!StringUtils.isEmpty(deviceUDN) && dlnaDevices != null) {
            for (IDLNADevice dm : dlnaDevices) {

                if (dm.getDlnaId() != null) {
                    // '+' is escaped because split takes a regex; an id without '+' stays whole as
                    // element 0.
                    String[] dlnaDeviceID = dm.getDlnaId().split("\\+");
                    String extractUDN = dlnaDeviceID[0];

                    // Adds the "uuid:" prefix when it is missing, so ids stored with or without it
                    // compare the same.
                    if (!extractUDN.startsWith("uuid:")) {
                        extractUDN = "uuid:" + extractUDN;
                    }
                    /*
                     * compare UDN to determine that the SPC device is the selected one.
                     */
                    if (deviceUDN.equals(extractUDN)) {
                        udn = dm.getDlnaId();
                        break;
                    }
                }
            }
            
        }
        Log.v(TAG, "getDlnaDeviceIDUsingUDN : " + udn);
        return udn;
    }

    /**
     * invoke designated player app of SPC to play media items
     * 
     * @param device selected device
     * @param payload json data for play media items
     */
    public static boolean startSPCNativePlayer(Context context, IDevice device, JSONObject payload) {
        // True only when getDeviceInfo returns without throwing; any exception is printed and
        // false is returned.
        boolean success = false;

        if (device != null && payload != null) {
            try {
                int deviceId = device.getId();
                SlinkDeviceInfoUtils.getInstance(context).getDeviceInfo(deviceId, "player/nativePlay");

                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, ":startSPCNativePlayer - invalid parameter!!");
        }
        return success;
    }
    
    /**
     * On success the payload looks like
     * {"view":"SONG","depth1":{"status":"INCLUDE","items":[ids]},"maxDataSetExpected":count,"sort":"ATOZ"};
     * it is null when the adapter is null or a JSONException is thrown.
     */
    public static JSONObject createNativePlayPayload(ContentAdapter<?> contentAdapter, String frag, SORT sortOrder) {
        final String NATIVE_PLAYER_VIEW_FILTER_STATUS = "INCLUDE";
        final String NATIVE_PLAYER_RESPONSE_ITEMS_KEY = "items";

        JSONObject payload = null;
        JSONObject depth1 = null;
        JSONArray playItemIDs = null;
        
        Log.i(TAG, "frag : " + frag + ", sortOrder : " + sortOrder);
        
        if (contentAdapter == null) {
            Log.e(TAG, "ContentAdapter is null");
        } else {
            try {
                payload = new JSONObject();
                depth1 = new JSONObject();
                playItemIDs = new JSONArray();

                // Items are added in the order getAllSelectedRows returns them; this moves the
                // adapter's cursor, so its position afterwards is the last selected row.
                int[] allSelectedPositions = contentAdapter.getAllSelectedRows();
                for (int pos : allSelectedPositions) {
                    // A RuntimeException is not caught by the JSONException handler below, so a
                    // failed move propagates to the caller.
                    if (!contentAdapter.moveToPosition(pos)) {
                        throw new RuntimeException("Failed to move cursor to position " + pos);
                    }
                                       
                    String sourceID = CursorUtils.getString(contentAdapter, "source_media_id");
                    playItemIDs.put(sourceID);
                }

                payload.put("view", getViewValueFromFrag(frag).name());
                depth1.put("status", NATIVE_PLAYER_VIEW_FILTER_STATUS); 
                depth1.put(NATIVE_PLAYER_RESPONSE_ITEMS_KEY, playItemIDs);
                payload.put("depth1", depth1);
                // The total row count, not the number of selected items.
                payload.put("maxDataSetExpected", contentAdapter.getCount());
                
                // UNDEFIND leaves the "sort" key out of the payload.
                if (SORT.UNDEFIND != sortOrder) {
                    payload.put("sort", sortOrder.name());
                }
                
            } catch (JSONException e) {
                payload = null;
                e.printStackTrace();
            }
            if (payload != null) {
                Log.d(TAG, payload.toString());
            }
        }

        return payload;
    }

    /**
     * "video" maps to CLIP, "photo" to IMAGE, "music" and "music2depth" to SONG; any other value,
     * null included, gives UNDEFIND, since each equals call is made on the literal.
     */
    private static VIEW getViewValueFromFrag(String frag) {
        VIEW view = VIEW.UNDEFIND;

        if ("video".equals(frag)) {
            view = VIEW.CLIP;
        } else if ("photo".equals(frag)) {
            view = VIEW.IMAGE;
        } else if ("music".equals(frag)) {
            view = VIEW.SONG;
        } else if ("music2depth".equals(frag)) {
            view = VIEW.SONG;
        }

        return view;
    }

    public static boolean startMiniControllerForNScreen(Context context, IDevice device) {
        boolean success = false;
        if (context != null && device != null && device.isDevicePhysicalType(SlinkDevicePhysicalType.SPC)) {
            // The device's unique id is used as the Bluetooth address passed to the service.
            String bluetoothAddr = device.getUniqueId();
            if (bluetoothAddr.isEmpty()) {
                Log.w(TAG, ":startMiniControllerForNScreen - bluetoothAddr is empty"); 
            } else {
                try {
                    Intent intent = new Intent(); 
                    // An explicit component, so only this service in the HomeSync package is
                    // started.
                    intent.setClassName("com.sec.android.homesync", "com.sec.android.homesync.controller.SpcControlPlayerService"); 
                    intent.putExtra("BLUETOOTH_ADDR", device.getUniqueId()); 
                    // The mini controller is a service of the HomeSync app.
                    context.startService(intent);
                    // True means startService returned without throwing, not that the service is
                    // known to be running.
                    success = true;
                    Log.i(TAG, ":startMiniControllerForNScreen - invoked");
                } catch (Exception e) {
                    Log.w(TAG, ":startMiniControllerForNScreen - " + e.getMessage());
                }
            }
            
        } else {
            Log.w(TAG, ":startMiniControllerForNScreen - invalid parameter!!");
        }
        return success;
    }
}
