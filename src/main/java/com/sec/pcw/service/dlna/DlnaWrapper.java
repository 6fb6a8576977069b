/*
 * Exposes a process-wide static interface that runs a local UPnP device and control point in step
 * with Wi-Fi state, and answers requests with JSON strings. start() only registers a Wi-Fi state
 * receiver. Each CONNECTED or DISCONNECTED broadcast queues a device start or stop on one worker
 * thread, and mIsStarted records whether the pair is running. The other methods read that flag,
 * ask the control point for the devices it has found, hand playback off to other apps through
 * delegate intents, or look up media rows in MediaStore by ID. Failures come back as a JSON result
 * code rather than an exception.
 */
package com.sec.pcw.service.dlna;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.sec.pcw.util.DLNAUtils;
import com.sec.pcw.server.NodeServerService;
import com.sec.pcw.service.allshare.AllShareHelper;
import com.sec.pcw.service.push.settings.PushRegistrar;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cybergarage.d.f;
import org.cybergarage.d.g;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every member is static, so the fields below form one shared state for the whole process.
 */
public class DlnaWrapper
{

	/**
	 * Searches for and lists remote devices for getLocalDeviceList, and is started and stopped
	 * together with mDevice.
	 */
	private static DlnaControlPoint		mControlPoint				= new DlnaControlPoint();
	/**
	 * The local device. Its description is refreshed by updatePeerID and updateCName, but only
	 * while mIsStarted is true.
	 */
	private static Device2			mDevice						= new Device2();
	/**
	 * Registration state is tracked in mIsReceiverRegistered, so start() and stop() may each be
	 * called more than once.
	 */
	private static ConnectionChangeReceiver	mConnectionChangeReceiver	= new ConnectionChangeReceiver();
	private static boolean					mIsReceiverRegistered		= false;
	/**
	 * With a single thread, starts and stops run one at a time in broadcast order and never
	 * overlap, even though each can block for about a minute.
	 */
	private static ExecutorService			mConnectionChangeExecutor	= Executors.newSingleThreadExecutor();
	/**
	 * Set to true by the start worker and to false by the stop worker. Callers read it from other
	 * threads, which is why it is atomic.
	 */
	private static AtomicBoolean			mIsStarted					= new AtomicBoolean();
	static
	{
		// A new AtomicBoolean is already false; this only states the initial value outright.
		mIsStarted.set(false);
	}

	/**
	 * Does not start the device itself, which waits for a CONNECTED broadcast. It always returns
	 * true.
	 */
	public static boolean start()
	{
		DLNAUtils.log("DLNAW", "[start]");
		registerConnectionChangeReceiver();

		return true;
	}

	/**
	 * The receiver is removed before the stop so that no later broadcast queues another start. The
	 * result is deviceStop's, which is false when nothing was running.
	 */
	public static boolean stop()
	{
		DLNAUtils.log("DLNAW", "[stop]");

		unregisterConnectionChangeReceiver();

		return deviceStop();
	}

	/**
	 * A running pair is stopped first, so a repeated CONNECTED acts as a restart. The starts run
	 * on their own thread while this thread waits for at most 60 seconds and then sleeps for 1
	 * second. A restart can therefore block the executor for about 122 seconds (61 for the stop,
	 * 61 for the start).
	 */
	private static boolean deviceStart()
	{
		DLNAUtils.log("DLNAW", "[deviceStart]");

		if (mIsStarted.get())
		{
			deviceStop();
		}

		// The lock is a fresh object for each call, so the notify wakes only this caller.
		final Object lock = new Object();
		Thread t = new Thread(new Runnable() {
			@Override
			public final void run()
			{
				boolean result = true;
				// Both starts always run, because &= does not short-circuit. A failure on either
				// side leads to deviceStop tearing both down again, which it does only for a started
				// device, so mIsStarted is set first and is false again once deviceStop returns.
				result &= mDevice.start();
				result &= mControlPoint.start();

				mIsStarted.set(true);
				if (!result)
					deviceStop();

				// The notify comes after mIsStarted has been updated, so a caller woken here sees
				// the final state.
				synchronized (lock) {
					lock.notifyAll();
				}

				DLNAUtils.log("DLNAW", "\tReturn [deviceStart] - \t" + result);

			}
		});
		t.start();

		try {
			DLNAUtils.log("DLNAW", "\tWaiting...");
			// wait for the worker thread, at most 60 seconds
			synchronized (lock) {
				lock.wait(60000);
			}
			DLNAUtils.log("DLNAW", "\tjob finished(UPnP start)");
		} catch (InterruptedException e) {
			DLNAUtils.printStackTrace("DlnaWrapper", e);
		}

		// The method returns true whatever the starts reported. Callers learn of a failure only
		// through mIsStarted, which deviceStop has cleared again.
		DLNAUtils.sleep(1000);

		return true;
	}

	/**
	 * Does nothing and returns false when mIsStarted is false. Otherwise it stops the device and
	 * then the control point on a worker thread and waits in the same way as deviceStart: at most
	 * 60 seconds plus a 1 second sleep.
	 */
	private static boolean deviceStop()
	{
		DLNAUtils.log("DLNAW", "[deviceStop]");

		boolean result = true;
		if (mIsStarted.get())
		{
			final Object lock = new Object();
			Thread t = new Thread(new Runnable() {
				@Override
				public final void run()
				{
					mDevice.stop();
					mControlPoint.stop();
					// The flag is cleared only after both stop calls have returned.
					mIsStarted.set(false);

					synchronized (lock) {
						lock.notifyAll();
					}
				}
			});
			t.start();
			try
			{
				DLNAUtils.log("DLNAW", "\tWaiting...");
				// wait for the worker thread, at most 60 seconds
				synchronized (lock) {
					lock.wait(60000);
				}
				DLNAUtils.log("DLNAW", "\tjob finished(UPnP Stop)");
			} catch (InterruptedException e) {
				DLNAUtils.printStackTrace("DlnaWrapper", e);
			}

			DLNAUtils.sleep(1000);
		} else {
			result = false;
		}
		DLNAUtils.log("DLNAW", "\tReturn [deviceStop] - \t" + result);

		return result;
	}

	/**
	 * The peer ID is stored even while stopped. The return value reports only whether a running
	 * device's description was refreshed.
	 */
	public static boolean updatePeerID(String peerID)
	{
		DLNAUtils.log("DLNAW", "[updatePeerID]");
		DLNAUtils.log("DLNAW", "\tpeerID - " + peerID);

		boolean result = false;
		DLNAUtils.Discovery.setPeerID(peerID);

		if (mIsStarted.get())
		{
			mDevice.updateDescription();
			result = true;
		}

		return result;
	}

	/**
	 * Like updatePeerID: the name is saved through PushRegistrar in any case, and the method
	 * returns true only when a running device was updated.
	 */
	public static boolean updateCName(String cName)
	{
		DLNAUtils.log("DLNAW", "[updateCName]");
		DLNAUtils.log("DLNAW", "\tcname - " + cName);

		boolean result = false;
		PushRegistrar.saveCName(DLNAUtils.getContext(), cName);

		if (mIsStarted.get())
		{
			mDevice.updateDescription();
			result = true;
		}

		return result;
	}

	/**
	 * Returns {"count":N,"devices":[{ip,name,peerId,cName},...]}. If nothing has started yet, it
	 * sleeps 30 seconds once and goes on without checking again.
	 */
	public static String getLocalDeviceList(boolean isCacheClear)
	{
		DLNAUtils.log("DLNAW", "[getLocalDeviceList]");
		DLNAUtils.log("DLNAW", "\tcacheClear - " + isCacheClear);

		if (false == mIsStarted.get()) {
			DLNAUtils.log("DLNAW", "\tWaiting for device to started!! - 30000ms");
			DLNAUtils.sleep(30000L);
		}

		// The search runs on a thread nobody waits for, so the list read below holds what the
		// control point already knows at that moment, not the replies to this search.
		Thread t = new Thread ( new Runnable() {
			@Override
			public final void run()
			{
				mControlPoint.search("urn:samsung.com:device:PCW:1");
			}
		});
		t.start();

		if ( isCacheClear )
		{
			mControlPoint.clearDeviceCache();
		}

		// The count is read once, so the loop covers the entries present at this moment.
		g pcwList = mControlPoint.getDeviceList();
		int count = pcwList.size();
		JSONObject resultJsonObj = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		// count and devices are put only after the loop. If any entry throws, for example a
		// URISyntaxException on the second entry, the result is "{}" rather than a partial list.
		try
		{
			for (int i = 0; i < count; i++)
			{
				f device = (f)pcwList.get(i);
				JSONObject jsonObj = new JSONObject();

				URI uri = null;
				// Only the host part of the parsed URI is reported. A URI with no host gives null,
				// and the ip key is then left out, because put with a null value removes the key.
				uri = new URI(device.h());

				jsonObj.put("ip", uri.getHost());
				jsonObj.put("name", device.m());
				jsonObj.put("peerId", device.p());
				jsonObj.put("cName", device.n());
				jsonArray.put(jsonObj);
			}

			resultJsonObj.put("count", jsonArray.length());
			resultJsonObj.put("devices", jsonArray);
		}
		catch (JSONException e)
		{
			DLNAUtils.printStackTrace(DlnaWrapper.class, e);
		}
		catch (URISyntaxException e)
		{
			DLNAUtils.printStackTrace(DlnaWrapper.class, e);
		}

		DLNAUtils.log("DLNAW", "\tReturn\t" + resultJsonObj.toString());
		return resultJsonObj.toString();
	}

	/**
	 * The flag prevents a second registration. Register and unregister both use the context from
	 * DLNAUtils.getContext().
	 */
	private static void registerConnectionChangeReceiver()
	{
		if ( !mIsReceiverRegistered )
		{
			DLNAUtils.log("DLNAW", "[registerConnectionChangeReceiver]");
			IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			DLNAUtils.getContext().registerReceiver(mConnectionChangeReceiver, filter);
			mIsReceiverRegistered = true;
		}
	}

	private static void unregisterConnectionChangeReceiver()
	{
		if ( mIsReceiverRegistered )
		{
			DLNAUtils.log("DLNAW", "[unregisterConnectionChangeReceiver]");
			DLNAUtils.getContext().unregisterReceiver(mConnectionChangeReceiver);
			mIsReceiverRegistered = false;
		}
	}

	private static final class ConnectionChangeReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// Only the detailed states CONNECTED and DISCONNECTED act. Intermediate states such as
			// CONNECTING are logged and ignored. Each call below can take about 61 seconds, so they run
			// in order on mConnectionChangeExecutor, not on the thread delivering the broadcast.
			if ( WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()) )
			{
				// The detailed state name is compared as a string against the DetailedState enum
				// names below.
				NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				String state = netInfo.getDetailedState().name();

				DLNAUtils.log("DLNAW", "[ConnectionChangeReceiver]");
				DLNAUtils.log("DLNAW", "\tNETWORK_STATE_CHANGED_ACTION - " + state);

				if ( "CONNECTED".equals(state) )
				{
					mConnectionChangeExecutor.execute(new Runnable() { public void run() { deviceStart(); } });
				}
				else if ( "DISCONNECTED".equals(state) )
				{
					mConnectionChangeExecutor.execute(new Runnable() { public void run() { deviceStop(); } });
				}
			}
		}
	}

	public static String getIPAddress()
	{
		DLNAUtils.log("DLNAW", "[getIPAddress]");

		return DLNAUtils.getIPAddress();
	}

	public static String getWifiDirectIPAddress()
	{
		DLNAUtils.log("DLNAW", "[getWifiDirectIPAddress]");

		return DLNAUtils.getWifiDirectIPAddress();
	}

	/**
	 * Passes gcIP straight to DLNAUtils; only the log line is added.
	 */
	public static String getWifiDirectIPAddressWithIP(String gcIP)
	{
		DLNAUtils.log("DLNAW", "[getWifiDirectIPAddressWithIP]");

		return DLNAUtils.getWifiDirectIPAddressWithIP(gcIP);
	}

	/**
	 * Returns a JSON result string: one code when id or view is empty, another when the target app
	 * is missing, and OK once the intent is handed to NodeServerService. OK means the intent was
	 * sent, not that playback worked.
	 */
	public static String playWithNativeAllshare(String id, String view)
	{
		DLNAUtils.log("DLNAW", "[playWithNativeAllshare]");
		DLNAUtils.log("DLNAW", "\tID = " + id + ", view = " + view);

		String resultString = "";

		if ( TextUtils.isEmpty(id) || TextUtils.isEmpty(view) )
		{
			resultString = "{\"result\":\"-208301\"}";
		}
		else
		{
			if ( true == DLNAUtils.isNativeAllshareInstalled() )
			{
				Intent intent = new Intent();
				intent.setAction("android.intent.action.native.ALLSHARE");
				intent.putExtra("CONTENT_ID", id);
				intent.putExtra("CONTENT_VIEW", view);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				NodeServerService.getInstance().sendDelegateIntent(intent);
				resultString = "{\"result\":\"OK\"}";
			}
			else
			{
				resultString = "{\"result\":\"-208302\"}";
			}
		}

		DLNAUtils.log("DLNAW", "\tReturn\t" + resultString);
		return resultString;
	}

	/**
	 * The result starts as -208300. The literal content URL "UDN" skips AllShare and uses deviceID
	 * as given. Any other value connects to AllShare and resolves deviceID to a device ID. A
	 * failed connect only sets the fallback result, and resolution and sending still go on. For
	 * example, if the connect fails but resolution succeeds and the metadata app is installed, the
	 * result ends as OK.
	 */
	public static String playWithMetaData (String metaDataString, String contentURLString, String deviceID)
	{
		DLNAUtils.log("DLNAW", "[playWithMetaData]");
		String result = "{\"result\":\"-208300\"}";

		String deviceUDN = deviceID;

		if ( contentURLString.equals("UDN") )
			result = "{\"result\":\"-208300\"}";
		else
		{
			if ( !AllShareHelper.connect() )
			{
				result = "{\"result\":\"-208303\"}";
			}

			deviceUDN = AllShareHelper.resolveDevice(deviceID);
		}

		// A null ID returns -208304 at once, without parsing the metadata.
		if ( deviceUDN == null )
			result = "{\"result\":\"-208304\"}";
		else
		{
			JSONArray jsArry = new JSONArray();
			ArrayList<HashMap<String, String>> metaList = new ArrayList<HashMap<String, String>>();
			String[] contentURL;

			try
			{
				// metaDataString must be a JSON object holding a "metaList" array. A top-level
				// value that is not an object throws ClassCastException, which the JSONException
				// handler below does not catch.
				jsArry = ((JSONObject)new JSONTokener(metaDataString).nextValue()).getJSONArray("metaList");
				// contentURL[i] matches metaList entry i index for index.
				contentURL= new String[jsArry.length()];

				for ( int i = 0, length = jsArry.length(); i < length; i++)
				{
					JSONObject jso =  (JSONObject)jsArry.get(i);
					Iterator<String> iter = jso.keys();
					String key = null;
					String value =null;

					HashMap<String, String> meta = new HashMap<String, String>();
					while (iter.hasNext())
					{
						key = iter.next();
						// getString turns numbers and booleans into their text, so every metadata
						// value reaches the intent as a String.
						value = jso.getString(key);
						meta.put(key, value);
						DLNAUtils.log("DLNAW", "\t keys = " + key + "\t values = "+ jso.getString(key));
					}

					// An entry without a "uri" key leaves a null in contentURL at that index.
					contentURL[i] =  meta.get("uri");
					metaList.add(meta);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// Any JSON error ends the call with -208300, and no intent is sent.
				return "{\"result\":\"-208300\"}";
			}

			DLNAUtils.log("DLNAW", "\t deviceUDN = " + deviceUDN);
			// If the ID is empty or the app is missing, nothing is sent and the result keeps its
			// earlier value, either -208300 or -208303.
			if ( !TextUtils.isEmpty(deviceUDN) && true == DLNAUtils.isMetaDataAllshareInstalled() )
			{
				Intent intent = new Intent();
				intent.setAction("android.intent.action.metadata.ALLSHARE");
				intent.putExtra("CONTENT_URL", contentURL);
				intent.putExtra("METADATA_LIST", metaList);
				intent.putExtra("DEVICEID", deviceUDN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				NodeServerService.getInstance().sendDelegateIntent(intent);
				DLNAUtils.log("DLNAW", "\t Send Intent");
				result = "{\"result\":\"OK\"}";
			}
		}

		return result;
	}

	/**
	 * contentURL and metaDataString are parallel arrays: null or unequal lengths give -208303
	 * before anything else. A non-empty deviceID with the ASF app installed goes to the ASF path.
	 * Otherwise the pcloud app gets the content with no device at all. With neither app, the
	 * result is -208304.
	 */
	public static String play (String[] contentURL, String[] metaDataString, String deviceID)
	{
		DLNAUtils.log("DLNAW", "[play]");

		String result;

		if(contentURL == null ||
		   metaDataString == null ||
		   contentURL.length != metaDataString.length) {
			result = "{\"result\":\"-208303\"}";
		} else {
			int len = contentURL.length;

			for (int idx = 0; idx < len; idx++)
			{
				DLNAUtils.log("DLNAW", "\tContent["+idx+"] = " + contentURL[idx] + "\n" +
										"\tMeta["+idx+"] = " + metaDataString[idx]);
			}


			if ( !TextUtils.isEmpty(deviceID) && true == DLNAUtils.isASFAllshareInstalled() )
			{
				AllShareHelper.connect();

				// A null framework device list is only logged; resolveDevice below still decides
				// the outcome.
				if ( AllShareHelper.getFrameworkDeviceList() == null )
				{
					DLNAUtils.log("DLNAW", "[ERROR] Fail Get allshare Framework Devicelist", Log.ERROR);
				}

				// deviceID is replaced by the resolved ID. A null here means the device could not
				// be matched and gives -208303.
				deviceID = AllShareHelper.resolveDevice(deviceID);

				if ( deviceID == null )
				{
					result = "{\"result\":\"-208303\"}";
				}
				else {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.asf.ALLSHARE");
					intent.putExtra("CONTENT_URL", contentURL);
					intent.putExtra("META_URL", metaDataString);
					// The key is DEVICE_IP, but it carries whatever resolveDevice returned.
					intent.putExtra("DEVICE_IP", deviceID);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					NodeServerService.getInstance().sendDelegateIntent(intent);

					result = "{\"result\":\"OK\"}";
				}
			} else if ( true == DLNAUtils.isPcloudAllshareInstalled() ) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.pcw.ALLSHARE");

				intent.putExtra("CONTENT_URL", contentURL);
				intent.putExtra("META_URL", metaDataString);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				NodeServerService.getInstance().sendDelegateIntent(intent);
				result = "{\"result\":\"OK\"}";
			} else {
				result = "{\"result\":\"-208304\"}";
			}
		}

		DLNAUtils.log("DLNAW", "\tReturn\t" + result);
		return result;
	}

	public static boolean isMetaDataAllshareInstalled()
	{
		return DLNAUtils.isMetaDataAllshareInstalled();
	}

	/**
	 * Looks up one audio row by _ID and returns its fields as a JSON object. A null id, no
	 * matching row or any exception (logged) returns "{}" or whatever fields were put before the
	 * failure. Keys are the MediaStore column names, except "size" and "thumbnail".
	 */
	public static String getMusicInfo(String id)
	{
		DLNAUtils.log("DLNAW", "[getMusicInfo]");
		DLNAUtils.log("DLNAW", "\tID : " + id);

		JSONObject result = new JSONObject();

		if ( null != id )
		{
			Cursor c = null;

			try {
				ContentResolver contentResolver = DLNAUtils.getContext().getContentResolver();
				String [] columns = new String [] {
					MediaStore.Audio.Media.MIME_TYPE,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.COMPOSER,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.YEAR,
					MediaStore.Audio.Media.ALBUM_ID };

				String where = MediaStore.Audio.Media._ID + "=?";

				c = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, new String[] { id }, null);

				if ( null != c )
				{
					// Only the first matching row is read; _ID is unique, so there is at most one.
					if ( c.moveToNext() )
					{
						result.put(columns[0], c.getString(c.getColumnIndex(columns[0])));
						result.put(columns[1], c.getString(c.getColumnIndex(columns[1])));
						// Numeric columns such as duration are read with getString, so the JSON
						// holds them as text.
						result.put(columns[2], c.getString(c.getColumnIndex(columns[2])));
						result.put("size", c.getString(c.getColumnIndex(columns[3])));
						result.put(columns[4], c.getString(c.getColumnIndex(columns[4])));
						result.put(columns[5], c.getString(c.getColumnIndex(columns[5])));
						result.put(columns[6], c.getString(c.getColumnIndex(columns[6])));
						result.put(columns[7], c.getString(c.getColumnIndex(columns[7])));
						// The thumbnail is keyed by the album ID, not the track ID, so tracks on
						// one album share it.
						result.put("thumbnail", DLNAUtils.PCWMediaStore.getThumbURI(c.getString(c.getColumnIndex(columns[8])), "MUSIC"));
					}
				}
			} catch ( Exception e ) {
				DLNAUtils.printStackTrace(DlnaWrapper.class, e);
			} finally {
				if ( null != c )
				{
					c.close();
					c = null;
				}
			}
		}

		DLNAUtils.log("DLNAW", "\tReturn\t" + result.toString());
		return result.toString();
	}

	/**
	 * Looks up one image row by _ID, with the same empty-object rules as getMusicInfo. Its date
	 * comes from DATE_MODIFIED, which MediaStore keeps in seconds since the epoch.
	 */
	public static String getPhotoInfo(String id)
	{
		DLNAUtils.log("DLNAW", "[getPhotoInfo]");
		DLNAUtils.log("DLNAW", "\tID : " + id);

		JSONObject result = new JSONObject();

		if ( null != id )
		{
			Cursor c = null;

			try {
				ContentResolver contentResolver = DLNAUtils.getContext().getContentResolver();
				String [] columns = new String [] {
					MediaStore.Images.Media.MIME_TYPE,
					MediaStore.Images.Media.TITLE,
					MediaStore.Images.Media.SIZE,
					MediaStore.Images.Media.DATE_MODIFIED,
					MediaStore.Images.Media.DATA };

				String where = MediaStore.Images.Media._ID + "=?";

				c = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, where, new String[] { id }, null);

				if ( null != c )
				{
					if ( c.moveToNext() )
					{
						result.put(columns[0], c.getString(c.getColumnIndex(columns[0])));
						result.put(columns[1], c.getString(c.getColumnIndex(columns[1])));
						result.put("size", c.getString(c.getColumnIndex(columns[2])));
						result.put("date", c.getString(c.getColumnIndex(columns[3])));
						// The photo's own ID is used here, unlike music, which uses the album ID.
						result.put("thumbnail", DLNAUtils.PCWMediaStore.getThumbURI(id, "PHOTO"));

						// The resolution is worked out from the file on disk. An empty path or a
						// null from DLNAUtils is reported as "" so the key is always present when
						// a row was found.
						String filePath = c.getString(c.getColumnIndex(columns[4]));
						String resolution = null;
						if (!TextUtils.isEmpty(filePath)) {
							resolution = DLNAUtils.getImageResolution(filePath);
						}
						result.put("resolution", resolution == null ? "" : resolution);
					}
				}
			} catch ( Exception e ) {
				DLNAUtils.printStackTrace(DlnaWrapper.class, e);
			} finally {
				if ( null != c )
				{
					c.close();
					c = null;
				}
			}
		}

		DLNAUtils.log("DLNAW", "\tReturn\t" + result.toString());
		return result.toString();
	}

	/**
	 * Looks up one video row by _ID. Resolution comes from the MediaStore column, not from the
	 * file, and the thumbnail is keyed by the video ID.
	 */
	public static String getVideoInfo(String id)
	{
		DLNAUtils.log("DLNAW", "[getVideoInfo]");
		DLNAUtils.log("DLNAW", "\tID : " + id);

		JSONObject result = new JSONObject();

		if ( null != id )
		{
			Cursor c = null;

			try {
				ContentResolver contentResolver = DLNAUtils.getContext().getContentResolver();
				String [] columns = new String [] {
					MediaStore.Video.Media.MIME_TYPE,
					MediaStore.Video.Media.TITLE,
					MediaStore.Video.Media.RESOLUTION,
					MediaStore.Video.Media.DURATION,
					MediaStore.Video.Media.SIZE,
					MediaStore.Video.Media.DATE_MODIFIED };

				String where = MediaStore.Video.Media._ID + "=?";

				c = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, where, new String[] { id }, null);

				if ( null != c )
				{
					if ( c.moveToNext() )
					{
						result.put(columns[0], c.getString(c.getColumnIndex(columns[0])));
						result.put(columns[1], c.getString(c.getColumnIndex(columns[1])));
						result.put(columns[2], c.getString(c.getColumnIndex(columns[2])));
						result.put(columns[3], c.getString(c.getColumnIndex(columns[3])));
						result.put("size", c.getString(c.getColumnIndex(columns[4])));
						result.put("date", c.getString(c.getColumnIndex(columns[5])));
						result.put("thumbnail", DLNAUtils.PCWMediaStore.getThumbURI(id, "VIDEO"));
					}
				}
			} catch ( Exception e ) {
				DLNAUtils.printStackTrace(DlnaWrapper.class, e);
			} finally {
				if ( null != c )
				{
					c.close();
					c = null;
				}
			}
		}

		DLNAUtils.log("DLNAW", "\tReturn\t" + result.toString());
		return result.toString();
	}

	/**
	 * Fetches every requested audio row in one query with an IN clause, then returns
	 * {"itemList":[...]} in the order of the id array rather than the cursor's order. IDs without
	 * a row are skipped, and a repeated ID gives a repeated entry. For example, ids
	 * {"7","3","7","9"} with no row 9 gives items for 7, 3, 7.
	 */
	public static String getMusicInfoList(String[] id)
	{
		DLNAUtils.log("DLNAW", "[getMusicInfoList]");
		DLNAUtils.log("DLNAW", "\tIDs : " + Arrays.toString(id));

		JSONObject result = new JSONObject();
		JSONArray musicInfoArray = new JSONArray();

		if ( null != id )
		{
			Cursor c = null;

			try {
				ContentResolver contentResolver = DLNAUtils.getContext().getContentResolver();
				String [] columns = new String [] {
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.MIME_TYPE,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.COMPOSER,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.YEAR,
					MediaStore.Audio.Media.ALBUM_ID };
				// The placeholder count equals id.length, so the id array itself supplies the
				// selection arguments.
				String where = MediaStore.Audio.Media._ID + " in (" + makePlaceholders(id.length) + ")";

				c = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, id, null);

				// Rows are keyed by the _ID text from the cursor. A requested ID is emitted only
				// if it has exactly the same text as the stored _ID.
				Map<String, JSONObject> resultList = new HashMap<String, JSONObject>();
				if ( null != c )
				{
					while ( c.moveToNext() )
					{
						JSONObject tempResult = new JSONObject();

						String musicID = c.getString(c.getColumnIndex(columns[0]));

						tempResult.put(columns[1], c.getString(c.getColumnIndex(columns[1])));
						tempResult.put(columns[2], c.getString(c.getColumnIndex(columns[2])));
						tempResult.put(columns[3], c.getString(c.getColumnIndex(columns[3])));
						tempResult.put("size", c.getString(c.getColumnIndex(columns[4])));
						tempResult.put(columns[5], c.getString(c.getColumnIndex(columns[5])));
						tempResult.put(columns[6], c.getString(c.getColumnIndex(columns[6])));
						tempResult.put(columns[7], c.getString(c.getColumnIndex(columns[7])));
						tempResult.put(columns[8], c.getString(c.getColumnIndex(columns[8])));
						// As in getMusicInfo, the thumbnail uses ALBUM_ID. The content URL uses
						// the track's own ID.
						tempResult.put("thumbnail", DLNAUtils.PCWMediaStore.getThumbURI(c.getString(c.getColumnIndex(columns[9])), "MUSIC"));

						tempResult.put("contentUrl", DLNAUtils.PCWMediaStore.getContentURI(musicID, "MUSIC"));

						resultList.put(musicID, tempResult);
					}

					// The array is filled only after every row has been read. An exception while
					// reading rows leaves it empty, and the result is {"itemList":[]}.
					for ( String curId : id )
					{
						JSONObject item = resultList.get(curId);
						if (null != item) {
							musicInfoArray.put(item);
						}
					}

					resultList.clear();
				}
			} catch ( Exception e ) {
				DLNAUtils.printStackTrace(DlnaWrapper.class, e);
			} finally {
				if ( null != c )
				{
					c.close();
					c = null;
				}
			}
		}

		// itemList is always present, so a null id array also returns {"itemList":[]}.
		try {
			result.put("itemList", musicInfoArray);
		} catch (JSONException e) {
			DLNAUtils.printStackTrace(DlnaWrapper.class, e);
		}

		DLNAUtils.log("DLNAW", "\tReturn\t" + result.toString());
		return result.toString();
	}

	/**
	 * The batch form of getPhotoInfo. It follows the same ordering, skipping and duplicate rules
	 * as getMusicInfoList, and computes each photo's resolution from its file path.
	 */
	public static String getPhotoInfoList(String[] id)
	{
		DLNAUtils.log("DLNAW", "[getPhotoInfoList]");
		DLNAUtils.log("DLNAW", "\tIDs : " + Arrays.toString(id));

		JSONObject result = new JSONObject();
		JSONArray photoInfoArray = new JSONArray();

		if ( null != id )
		{
			Cursor c = null;

			try {
				ContentResolver contentResolver = DLNAUtils.getContext().getContentResolver();
				String [] columns = new String [] {
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.MIME_TYPE,
					MediaStore.Images.Media.TITLE,
					MediaStore.Images.Media.SIZE,
					MediaStore.Images.Media.DATE_MODIFIED,
					MediaStore.Images.Media.DATA };

				String where = MediaStore.Images.Media._ID + " in (" + makePlaceholders(id.length) + ")";

				c = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, where, id, null);

				Map<String, JSONObject> resultList = new HashMap<String, JSONObject>();
				if ( null != c )
				{
					while ( c.moveToNext() )
					{
						JSONObject tempResult = new JSONObject();

						String photoID = c.getString(c.getColumnIndex(columns[0]));

						tempResult.put(columns[1], c.getString(c.getColumnIndex(columns[1])));
						tempResult.put(columns[2], c.getString(c.getColumnIndex(columns[2])));
						tempResult.put("size", c.getString(c.getColumnIndex(columns[3])));
						tempResult.put("date", c.getString(c.getColumnIndex(columns[4])));
						tempResult.put("thumbnail", DLNAUtils.PCWMediaStore.getThumbURI(photoID, "PHOTO"));

						tempResult.put("contentUrl", DLNAUtils.PCWMediaStore.getContentURI(photoID, "PHOTO"));

						String filePath = c.getString(c.getColumnIndex(columns[5]));
						String resolution = null;
						if (!TextUtils.isEmpty(filePath)) {
							resolution = DLNAUtils.getImageResolution(filePath);
						}
						// Each entry always carries a resolution key, "" when none could be read.
						tempResult.put("resolution", resolution == null ? "" : resolution);

						resultList.put(photoID, tempResult);
					}

					for ( String curId : id )
					{
						JSONObject item = resultList.get(curId);
						if (null != item) {
							photoInfoArray.put(item);
						}
					}

					resultList.clear();
				}
			} catch ( Exception e ) {
				DLNAUtils.printStackTrace(DlnaWrapper.class, e);
			} finally {
				if ( null != c )
				{
					c.close();
					c = null;
				}
			}
		}

		try {
			result.put("itemList", photoInfoArray);
		} catch (JSONException e) {
			DLNAUtils.printStackTrace(DlnaWrapper.class, e);
		}

		DLNAUtils.log("DLNAW", "\tReturn\t" + result.toString());
		return result.toString();
	}

	/**
	 * The batch form of getVideoInfo, ordered by the request like getMusicInfoList. Thumbnail and
	 * content URLs are both keyed by the video ID.
	 */
	public static String getVideoInfoList(String[] id)
	{
		DLNAUtils.log("DLNAW", "[getVideoInfoList]");
		DLNAUtils.log("DLNAW", "\tIDs : " + Arrays.toString(id));

		JSONObject result = new JSONObject();
		JSONArray videoInfoArray = new JSONArray();

		if ( null != id )
		{
			Cursor c = null;

			try {
				ContentResolver contentResolver = DLNAUtils.getContext().getContentResolver();
				String [] columns = new String [] {
					MediaStore.Video.Media._ID,
					MediaStore.Video.Media.MIME_TYPE,
					MediaStore.Video.Media.TITLE,
					MediaStore.Video.Media.RESOLUTION,
					MediaStore.Video.Media.DURATION,
					MediaStore.Video.Media.SIZE,
					MediaStore.Video.Media.DATE_MODIFIED };

				String where = MediaStore.Video.Media._ID + " in (" + makePlaceholders(id.length) + ")";

				c = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, where, id, null);

				Map<String, JSONObject> resultList = new HashMap<String, JSONObject>();
				if ( null != c )
				{
					while ( c.moveToNext() )
					{
						JSONObject tempResult = new JSONObject();

						String videoID = c.getString(c.getColumnIndex(columns[0]));

						tempResult.put(columns[1], c.getString(c.getColumnIndex(columns[1])));
						tempResult.put(columns[2], c.getString(c.getColumnIndex(columns[2])));
						tempResult.put(columns[3], c.getString(c.getColumnIndex(columns[3])));
						tempResult.put(columns[4], c.getString(c.getColumnIndex(columns[4])));
						tempResult.put("size", c.getString(c.getColumnIndex(columns[5])));
						tempResult.put("date", c.getString(c.getColumnIndex(columns[6])));

						tempResult.put("thumbnail", DLNAUtils.PCWMediaStore.getThumbURI(videoID, "VIDEO"));
						tempResult.put("contentUrl", DLNAUtils.PCWMediaStore.getContentURI(videoID, "VIDEO"));

						resultList.put(videoID, tempResult);
					}

					for ( String curId : id )
					{
						JSONObject item = resultList.get(curId);
						if (null != item) {
							videoInfoArray.put(item);
						}
					}

					resultList.clear();
				}
			} catch ( Exception e ) {
				DLNAUtils.printStackTrace(DlnaWrapper.class, e);
			} finally {
				if ( null != c )
				{
					c.close();
					c = null;
				}
			}
		}

		try {
			result.put("itemList", videoInfoArray);
		} catch (JSONException e) {
			DLNAUtils.printStackTrace(DlnaWrapper.class, e);
		}

		DLNAUtils.log("DLNAW", "\tReturn\t" + result.toString());
		return result.toString();
	}

	/**
	 * Builds the comma-separated '?' list for an IN clause: a count of 3 gives "?,?,?", and a
	 * count of 0 gives an empty string.
	 */
	private static String makePlaceholders(int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
				sb.append(',');
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * Returns a raw column value, not JSON: the thumbnail path for VIDEO or PHOTO, the album art
	 * path for MUSIC, and null otherwise. An empty type defaults to VIDEO and is upper-cased, so
	 * "photo" works. For MUSIC the id is matched against the album table's _ID, so it must be an
	 * album ID.
	 */
	public static String getThumbnail(String id, String type)
	{
		DLNAUtils.log("DLNAW", "[getThumbnail]");
		DLNAUtils.log("DLNAW", "\tType : " + type + ", ID : " + id);

		String result = null;

		if ( null != id )
		{
			if (TextUtils.isEmpty(type)) {
				type = "VIDEO";
			}
			type = type.toUpperCase();

			Cursor c = null;

			try {
				ContentResolver contentResolver = DLNAUtils.getContext().getContentResolver();
				Uri uri = null;
				// One column, filled in by the branch that matches type.
				String [] columns = new String [1];
				String where = null;

				if ( "VIDEO".equals(type) )
				{
					uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
					columns[0] = MediaStore.Video.Thumbnails.DATA;
					where = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
				}
				else if ( "PHOTO".equals(type) )
				{
					uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
					columns[0] = MediaStore.Images.Thumbnails.DATA;
					where = MediaStore.Images.Thumbnails.IMAGE_ID + "=?";
				}
				else if ( "MUSIC".equals(type) )
				{
					uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
					columns[0] = MediaStore.Audio.Albums.ALBUM_ART;
					where = MediaStore.Audio.Albums._ID + "=?";
				}

				// Only an unknown type leaves these unset, and then no query runs and the result
				// stays null.
				if ( null != uri && null != columns[0] && null != where )
				{
					c = contentResolver.query(uri, columns, where, new String[] { id }, null);

					if ( null != c )
					{
						if ( c.moveToNext() )
						{
							result = c.getString(c.getColumnIndex(columns[0]));
						}
					}
				}
			} catch ( Exception e ) {
				DLNAUtils.printStackTrace(DlnaWrapper.class, e);
			} finally {
				if ( null != c )
				{
					c.close();
					c = null;
				}
			}
		}

		DLNAUtils.log("DLNAW", "\tReturn\t" + result);
		return result;
	}

	/**
	 * Returns type, size, file path, DLNA feature string and caption URI as JSON for one media
	 * row. type defaults and is normalised as in getThumbnail. An unknown type, a null id or no
	 * matching row gives "{}".
	 */
	public static String getContentInfo(String id, String type)
	{
		DLNAUtils.log("DLNAW", "[getContentInfo]");
		DLNAUtils.log("DLNAW", "\tType : " + type + ", ID : " + id);

		JSONObject result = new JSONObject();

		if ( null != id )
		{
			if (TextUtils.isEmpty(type)) {
				type = "VIDEO";
			}
			type = type.toUpperCase();

			Cursor c = null;

			try {
				ContentResolver contentResolver = DLNAUtils.getContext().getContentResolver();
				Uri uri = null;

				if ( "VIDEO".equals(type) )
				{
					uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				else if ( "PHOTO".equals(type) )
				{
					uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				else if ( "MUSIC".equals(type) )
				{
					uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}

				if ( null != uri )
				{
					// MediaColumns names are shared by the audio, image and video tables, so one
					// column list serves all three URIs.
					String [] columns = new String [] {
						MediaStore.MediaColumns.MIME_TYPE,
						MediaStore.MediaColumns.SIZE,
						MediaStore.MediaColumns.DATA };
					String where = MediaStore.MediaColumns._ID + "=?";

					c = contentResolver.query(uri, columns, where, new String[] { id }, null);

					if ( null != c )
					{
						if ( c.moveToNext() )
						{
							String mimeType = c.getString(c.getColumnIndex(columns[0]));
							String size = c.getString(c.getColumnIndex(columns[1]));
							String file = c.getString(c.getColumnIndex(columns[2]));
							// The feature string is derived in two steps: a MIME value is chosen
							// from the file path and the stored MIME type, and that value is then
							// turned into the feature string.
							String feature = DLNAUtils.PCWMediaStore.getContentFeatures(DLNAUtils.PCWMediaStore.getContentFeaturesMIME(file, mimeType));
							// The caption URI is built from the id and the normalised type,
							// whether or not a caption file exists.
							String caption = DLNAUtils.PCWMediaStore.getCaptionURI(id, type);

							result.put("type", mimeType);
							result.put("size", size);
							result.put("file", file);
							result.put("feature", feature);
							result.put("caption", caption);
						}
					}
				}
			} catch ( Exception e ) {
				DLNAUtils.printStackTrace(DlnaWrapper.class, e);
			} finally {
				if ( null != c )
				{
					c.close();
					c = null;
				}
			}
		}

		DLNAUtils.log("DLNAW", "\tReturn\t" + result.toString());
		return result.toString();
	}
}
