/*
 * Builds the plugin's reply strings with org.json. The three error makers all go through
 * makeTypedError. The device and browse lists wrap their data in a result OK object, and the
 * browse list shares toJson with the search converter. Folder entries take their ids from
 * BrowseCache, so building a list also registers ids there.
 */
package com.sec.pcw.service.allshare;

import com.sec.android.allshare.Device;
import com.sec.android.allshare.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The AllShare plugin's answers as JSON: errors {"result":code[,"message"][,"type"]}, device lists and browse lists
 * {"result":"OK",...}.
 */
public class ErrorResponder {

    public static String makeErrorCode(String code) {
        return makeTypedError(null, code, null);
    }

    public static String makeError(String code, String message) {
        return makeTypedError(null, code, message);
    }

    public static String makeTypedError(String type, String code, String message) {
        try {
            // The type and message keys are added only when non-null; e.g. makeError("-1", "busy")
            // yields result -1 and message busy, with no type key.
            JSONObject error = new JSONObject().put("result", code);
            if (type != null) {
                error.put("type", type);
            }
            if (message != null) {
                error.put("message", message);
            }
            return error.toString();
        } catch (JSONException e) {
            // This hand-built fallback still gives the caller a result code when the JSON library
            // refuses the object.
            return "{\"result\":\"" + code + "\"}";
        }
    }

    public static String makeDeviceList(ArrayList<Device> devices, Device.DeviceType type) {
        try {
            JSONArray list = new JSONArray();
            for (Device device : devices) {
                list.put(new JSONObject().put("uuid", device.getID()).put("name", device.getName())
                        .put("model", device.getModelName()).put("ip", device.getIPAddress()));
            }
            return new JSONObject().put("result", "OK").put("type", type.name()).put("count", list.length())
                    .put("devices", list).toString();
        } catch (JSONException e) {
            // A failed device list becomes an error reply with code -99999 rather than null,
            // unlike makeBrowseList.
            return makeErrorCode("-99999");
        }
    }

    public static String makeBrowseList(ArrayList<Item> items, int parentId, int offset, boolean end, boolean isRoot) {
        try {
            return new JSONObject().put("result", "OK").put("parentId", parentId).put("isRoot", isRoot).put("offset", offset)
                    .put("endOfItems", end).put("count", items.size()).put("items", toJson(items)).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** Items as JSON; a folder carries the id a browse names it by. */
    static JSONArray toJson(ArrayList<Item> items) throws JSONException {
        JSONArray list = new JSONArray();
        for (Item item : items) {
            JSONObject json = new JSONObject().put("title", item.getTitle()).put("type", item.getType().name());
            if (item.getType() == Item.MediaType.ITEM_FOLDER) {
                // idOf gives a folder the next number the first time it is seen and the same
                // number afterwards, until resetCache. A browse can look a folder up by that id
                // only after putItems has stored it.
                json.put("id", BrowseCache.idOf(item));
            } else {
                // With org.json, putting a null value removes the key, so a null URI or tag leaves
                // that field out.
                json.put("uri", item.getURI() == null ? null : item.getURI().toString()).put("mimeType", item.getMimetype())
                        .put("artist", item.getArtist()).put("album", item.getAlbumTitle());
            }
            list.put(json);
        }
        return list;
    }
}
