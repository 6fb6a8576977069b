package com.bridatix.asp.framework;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the storage gateway's account info answer, a JSON object with the members id, usedSpace,
 * totalSpace, photoFolder, musicFolder, videoFolder, filesFolder and documentsFolder.
 */
public class StorageGatewayParser {

	/** Returns null for no answer; throws JSONException for an answer that is not a JSON object. */
	public static StorageAccountInfo parseStorageAccountInfo(String text) throws JSONException {
		if (text == null) {
			return null;
		}
		JSONObject json = new JSONObject(text);
		StorageAccountInfo info = new StorageAccountInfo();
		info.id = get(json, "id");
		info.usedSpace = get(json, "usedSpace");
		info.totalSpace = get(json, "totalSpace");
		info.photoFolderInfo = get(json, "photoFolder");
		info.musicFolderInfo = get(json, "musicFolder");
		info.videoFolderInfo = get(json, "videoFolder");
		info.filesFolderInfo = get(json, "filesFolder");
		info.documentsFolderInfo = get(json, "documentsFolder");
		return info;
	}

	private static String get(JSONObject json, String name) {
		return json.isNull(name) ? null : json.optString(name);
	}
}
