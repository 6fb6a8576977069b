/*
 * Static entry points that relay DM/DS traffic. The two push methods hand a message string to
 * DmMessageSender. sendDSIntent turns a JSON array of typed extras into an Intent and broadcasts
 * it through the running NodeServerService. getDataFromDsProvider reads the first row of a content
 * provider into a JSON string. Both Android-facing methods need NodeServerService.getInstance() to
 * return a live service.
 */
package com.sec.pcw.service.dmds;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sec.pcw.util.Logger;
import com.sec.pcw.server.NodeServerService;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMDSPlugin {
	
	/**
	 * Returns 1 whenever send returns normally, so a caller cannot tell a dropped push from a
	 * delivered one by this value.
	 */
	public static int pushDsMessage(String message) {
		DmMessageSender.send(message);
		return 1;
	}
	
	/**
	 * Same body as pushDsMessage: both message kinds go through the one sender.
	 */
	public static int pushDmMessage(String message) {
		DmMessageSender.send(message);
		return 1;
	}
	
	/**
	 * data must be a JSON array of objects, each with keyName, type and value. For example,
	 * [{"keyName":"id","type":"int","value":3}] adds the int extra id=3. Returns 1 only after the
	 * broadcast is sent, and 0 on a parse error, a missing field or an unknown type.
	 */
	public static int sendDSIntent(String action, String data) {
		Logger.info("DMDS","action-"+action +"  data-"+data);
		int ret = 0;
		try {
			JSONArray extras = new JSONArray(data);
			Intent intent = new Intent(action);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			for(int i=0;i<extras.length();i++) {
				JSONObject extra = extras.getJSONObject(i);
				String keyName = extra.getString("keyName");
				String type = extra.getString("type");
				if("int".equalsIgnoreCase(type)) {
					intent.putExtra(keyName, extra.getInt("value"));
				}
				else if("String".equalsIgnoreCase(type))
				{
					intent.putExtra(keyName, extra.getString("value"));
				}
				else if("boolean".equalsIgnoreCase(type))
				{
					intent.putExtra(keyName, extra.getBoolean("value"));
				}
				else if("double".equalsIgnoreCase(type))
				{
					intent.putExtra(keyName, extra.getDouble("value"));
				}
				else if("long".equalsIgnoreCase(type))
				{
					intent.putExtra(keyName, extra.getLong("value"));
				}
				else if("byte".equalsIgnoreCase(type))
				{
					// A byte-typed value is read as a string and stored as a byte[] from getBytes,
					// which uses the platform default charset.
					intent.putExtra(keyName, extra.getString("value").getBytes());
				}
				else
				{
					// An unrecognized type ends the call with 0 before any broadcast, even if
					// earlier extras were already added.
					return ret;
				}
			} 
	
			NodeServerService.getInstance().sendBroadcast(intent);
			ret = 1;
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return ret;
	}
	
	/**
	 * Reads only the first row and its four int columns. Returns "{}" when the provider gives no
	 * cursor or no rows. If an exception occurs, such as a missing column making
	 * getColumnIndexOrThrow throw, it returns whatever fields were put before that point.
	 */
	public static String getDataFromDsProvider()
	{
		JSONObject jsonObj = new JSONObject();
		
		Cursor cursor = null;
		Uri uri = Uri.parse("content://com.sec.pcw.smlds.ContentProvider");
		final ContentResolver resolver = NodeServerService.getInstance().getContentResolver();
		try
		{
			cursor = resolver.query(uri, null, null, null, null);
			if(cursor == null || !cursor.moveToFirst())
			{
				Logger.error("DMDS","getDataFromDsProvider - cursor is null");
				return jsonObj.toString();
			}
			jsonObj.put("total_count", cursor.getInt(cursor.getColumnIndexOrThrow("total_count")));
			jsonObj.put("current_count", cursor.getInt(cursor.getColumnIndexOrThrow("current_count")));
			jsonObj.put("type", cursor.getInt(cursor.getColumnIndexOrThrow("type")));
			jsonObj.put("status", cursor.getInt(cursor.getColumnIndexOrThrow("status")));
			return jsonObj.toString();
		}catch(Exception ex)
		{
		    Logger.error("DMDS",ex.getMessage());
		   
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return jsonObj.toString();
	}
}
