/*
 * A screen-less activity that reads the launching intent's action and extras, forwards the content
 * to another component as a new intent, and then finishes at once. Four actions are handled. The
 * metadata and asf actions broadcast URLs to one fixed receiver along with a device id. The pcw
 * action starts whatever activity handles an action string. The native action builds a MediaStore
 * item URI and starts one fixed activity. Each invoke method sends nothing when its inputs are
 * missing or their lengths differ, and onCreate ignores the boolean results.
 */
package com.sec.pcw.service.dlna;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sec.pcw.util.DLNAUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class AllshareInvoker extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DLNAUtils.log("DLNAW", "[AllshareInvoker] - onCreate" );
		
		String[] urls = null;
		String[] metaUrls = null;
		String deviceIP = null;
		String contsID = null;
		String contsView = null;
		ArrayList<HashMap<String, String>> metaData = null;
		
		Intent intent = getIntent();
		
		String action = intent.getAction();
	
		DLNAUtils.log("DLNAW", "[AllshareInvoker] - action : " + action );
		// The extras read depend on the action, and the device id key differs: "DEVICEID" here,
		// "DEVICE_IP" for the asf action. An unrecognised action sends nothing.
		if( "android.intent.action.metadata.ALLSHARE".equals(action)) {
			urls = intent.getStringArrayExtra("CONTENT_URL");
			// Unchecked cast; an extra of any other serializable type throws ClassCastException
			// here.
			metaData = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("METADATA_LIST");
			deviceIP = intent.getStringExtra("DEVICEID");
			invokeMetaDataAllshare(urls, metaData, deviceIP);
		} else if("android.intent.action.asf.ALLSHARE".equals(action)) {
			urls = intent.getStringArrayExtra("CONTENT_URL");
			metaUrls = intent.getStringArrayExtra("META_URL");
			deviceIP = intent.getStringExtra("DEVICE_IP");
			invokeAsfAllshare(urls, metaUrls, deviceIP);
		} else if("android.intent.action.pcw.ALLSHARE".equals(action)) {
			urls = intent.getStringArrayExtra("CONTENT_URL");
			metaUrls = intent.getStringArrayExtra("META_URL");
			invokePcloudAllshare(urls, metaUrls);
		} else if("android.intent.action.native.ALLSHARE".equals(action)) {
			contsID = intent.getStringExtra("CONTENT_ID");
			contsView = intent.getStringExtra("CONTENT_VIEW");
			invokeNativeAllshare(contsID, contsView);
		}
		// Reached on every path that does not throw, so the activity never stays on screen.
		finish();
	}
	
	
	/**
	 * Needs exactly one metadata map per URL; e.g. 3 URLs with 2 maps sends nothing. The map
	 * values are only logged, and the list is forwarded as received.
	 */
	private boolean invokeMetaDataAllshare(String[] contentsURLs, ArrayList<HashMap<String, String>> metaData, String deviceIp) {
		DLNAUtils.log("DLNAW", "[invokeMetaDataAllshare]");

		if (contentsURLs != null && metaData != null) {
			if (contentsURLs.length == metaData.size()) {
				int size = metaData.size();
				for (int i = 0; i < size; i++) {
					HashMap<String, String> items = metaData.get(i);
					Collection<String> itemValue = items.values();
					for (String value : itemValue) {
						DLNAUtils.log("DLNAW","\t  item value  : " + value);
					}
				}

				try {
					ArrayList<String> urls = new ArrayList<String>();
					int urlsLength = contentsURLs.length;
					for (int i = 0; i < urlsLength; i++) {
						DLNAUtils.log("DLNAW","\t  contentsURLs [" + i + "] value: " + contentsURLs[i]);
						urls.add(contentsURLs[i]);
					}
					Intent intent = new Intent();
					intent.setAction("PCloudIntent.SEND_DMR");
					intent.putExtra("PCloud.URLs", urls);
					intent.putExtra("PCloud.MetaData", metaData);

					// The explicit component limits delivery to that one receiver. deviceIp is put
					// even when null or empty, unlike in invokeAsfAllshare.
					intent.setComponent(new ComponentName("com.sec.android.app.allsharedmc", "com.sec.android.app.allsharedmc.Receiver"));
					DLNAUtils.log("DLNAW", "[DeviceUDN] " + deviceIp);
					intent.putExtra("DEVICEID", deviceIp);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					sendBroadcast(intent);
					return true;

				} catch (ActivityNotFoundException e) { 
					DLNAUtils.printStackTrace(DlnaWrapper.class.getSimpleName(), e);
				}

			}
		}
		
		return false;
	}
	
	private boolean invokeNativeAllshare(String id, String view) {
		DLNAUtils.log("DLNAW", "[invokeNativeAllshare]");
		DLNAUtils.log("DLNAW", "\tID = " + id + ", view = " + view);
		
		if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(view)) {
			try {
				long mediaId = Long.parseLong(id);
				Uri contentUri = null;
				String type = null;
				
				if("IMAGE".equals(view.toUpperCase())) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					type       = "image/*";
				} else if("CLIP".equals(view.toUpperCase())) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; 
					type       = "video/*";
				} else {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					type       = "audio/*";
				}
				
				Uri mediaUri = null;
				mediaUri = ContentUris.withAppendedId( contentUri, mediaId);
				
				Intent nativeIntent = new Intent();
				// The item URI goes in EXTRA_STREAM and the MIME type is set to match it, since
				// the target is chosen by explicit class name.
				nativeIntent.setClassName("com.sec.android.app.dlna", "com.sec.android.app.dlna.ui.AddinActivity");
				nativeIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
				nativeIntent.setType(type);
				
				startActivity(nativeIntent);
				return true;
			} catch (ActivityNotFoundException e) {
				DLNAUtils.printStackTrace(DlnaWrapper.class.getSimpleName(), e);
			} catch (NumberFormatException e) {
				DLNAUtils.log("DLNAW", "\tinvalid ID = " + id);
			}
		}
		
		return false;
	}
	
	/**
	 * Index i of both input arrays becomes index i of the two forwarded lists, so the lengths must
	 * match. The activity is resolved only by the action string, and having no handler gives
	 * ActivityNotFoundException and a false result.
	 */
	private boolean invokePcloudAllshare(String[] urls, String[] metaURLs) {
		DLNAUtils.log("DLNAW", "[invokePcloudAllshare]");
		if (urls != null && metaURLs != null) {
			if (urls.length == metaURLs.length) {
			
				try {
					ArrayList<String> contURLs  = new ArrayList<String>();
					ArrayList<String> metaDatas = new ArrayList<String>();
	
					int urlsLength = urls.length;
					for (int i=0; i<urlsLength; i++) {
						contURLs.add( urls[i] );
						metaDatas.add(metaURLs[i]);
					}
	
					Intent intent = new Intent();
					intent.setAction("PCloudIntent.SEND_MULTI");
					intent.putExtra("PCloud.URLs", contURLs);
					intent.putExtra("PCloud.MetaURLs", metaDatas);
	
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					DLNAUtils.printStackTrace(DlnaWrapper.class.getSimpleName(), e);
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Carries the same payload as invokePcloudAllshare, but also needs a non-empty deviceIp and
	 * sends a broadcast to a fixed receiver instead of starting an activity.
	 */
	private boolean invokeAsfAllshare(String[] urls, String[] metaURLs, String deviceIp) {
		DLNAUtils.log("DLNAW", "[invokeASFAllshare]");
		
		if (urls != null && metaURLs != null) {
			if (urls.length == metaURLs.length && !TextUtils.isEmpty(deviceIp)) {
				
				try {
					int size = urls.length;
					for(int i=0; i<size; i++) {
						DLNAUtils.log("DLNAW", "\tContent[" + i + "] = " +  urls[i] + "\n\tMeta[" + i + "] = " + metaURLs[i]);
					}
					
					DLNAUtils.log("DLNAW", "\t DeviceUDN = " + deviceIp);
				
					ArrayList<String> contURLs  = new ArrayList<String>();
					ArrayList<String> metaDatas = new ArrayList<String>();
	
					int urlsLength = urls.length;
					for (int i=0; i<urlsLength; i++) {
						contURLs.add( urls[i] );
						metaDatas.add(metaURLs[i]);
					}
	
					Intent intent = new Intent();
					intent.setAction("PCloudIntent.SEND_MULTI");
					intent.putExtra("PCloud.URLs", contURLs);
					intent.putExtra("PCloud.MetaURLs", metaDatas);
					
					intent.setComponent(new ComponentName("com.sec.android.app.allsharedmc", "com.sec.android.app.allsharedmc.Receiver"));
					intent.putExtra("DEVICEID", deviceIp);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Only receivers that hold the named permission get this broadcast.
					sendBroadcast(intent, "conv.svc.sec.nearby.MEDIACONTROL");
					
					DLNAUtils.log("DLNAW", "Success sendBroadcast");
					return true;
				} catch (ActivityNotFoundException e) {
					DLNAUtils.printStackTrace(DlnaWrapper.class.getSimpleName(), e);
				}
			}
		}
		
		return false;
	}

}
