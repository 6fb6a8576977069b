/*
 * Adds a hidden debug mode to an activity with an action bar. After the view's first layout it
 * computes four corner touch regions. onTouchEvent must see touch-downs in those corners in a
 * fixed order to switch the application into debug mode. In debug mode onPrepareOptionsMenu adds
 * debug items, and the owning activity forwards their selections to onOptionsItemSelected. sendLog
 * writes a log file and shares it; the file is deleted when the activity forwards the matching
 * result to onActivityResult.
 */
package com.bridatix.asp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.UIContext;
import com.bridatix.asp.framework.AspNotificationManager;
import com.bridatix.asp.ui.DebugLogLevelActivity;
import com.sec.pcw.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * debug helper for activities with actionbar
 *
 */
public class DebugHelper {

	/**
	 * Corner regions in touch order: top left, top right, bottom left, bottom right; null until
	 * the first layout pass.
	 */
	private Rect[] mBackdoorParams;
	/**
	 * Index of the next corner that must be touched; reaching the array length means debug mode
	 * was enabled.
	 */
	private int mBackdoorPos=0;

	/**
	 * Item ids double as request codes; MENU_LOG_SEND is reused for startActivityForResult so
	 * onActivityResult can recognise the log share.
	 */
	private static final int MENU_LOG_LEVELS           = Menu.FIRST + 0;
	private static final int MENU_LOG_SEND             = Menu.FIRST + 1;
	private static final int MENU_SHOW_DIALOGS         = Menu.FIRST + 2;
	private static final int MENU_RESET_DIALOGS        = Menu.FIRST + 3;
	private static final int MENU_ALLOW_ADD_STORAGE    = Menu.FIRST + 4;
	private static final int MENU_LOG_LEVELS_NEW       = Menu.FIRST + 5;

	private static final String TAG = "mfl_DebugHelper";

	public DebugHelper(final View view) {

	    // The view has no size until laid out, so the regions are computed in the first global
	    // layout callback.
	    view.getViewTreeObserver().addOnGlobalLayoutListener(
		        new ViewTreeObserver.OnGlobalLayoutListener() {
		            public void onGlobalLayout() {
		        	    int W = view.getWidth();
		        	    int H = view.getHeight();
		        	    int touchRegionScale = 15;
		        	    // Each region is 15 percent of the width and height, e.g. a 1080x1920 view
		        	    // gives 162x288 pixel corners.
		        	    int bW = (W * touchRegionScale)/100;
		        	    int bH = (H * touchRegionScale)/100;

		        	    mBackdoorParams = new Rect[4];
		        	    mBackdoorParams[0] = new Rect(0,0,bW,bH); 		//top left
		        	    mBackdoorParams[1] = new Rect(W-bW,0,W,bH); 	//top right
		        	    mBackdoorParams[2] = new Rect(0,H-bH,bW,H);		//bottom left
		        	    mBackdoorParams[3] = new Rect(W-bW,H-bH,W,H);
 	        	        Log.d(TAG,"DebugHelper: view size: WxH: " + W + "/" + H + ", touch rect: " + Arrays.toString(mBackdoorParams));

		                 // Removing the listener makes the regions fixed at the first layout size;
		                 // later size changes do not recompute them.
		                 view.getViewTreeObserver()
		                        .removeGlobalOnLayoutListener(this);
		            }
		        });
     }

	/**
	 * Returns true when the item is one of the debug ids, so the activity can fall back to its own
	 * handling on false.
	 */
	public boolean onOptionsItemSelected( Activity activity, MenuItem item ){
		boolean result = true;

 		switch (item.getItemId())
		{
		case MENU_LOG_LEVELS_NEW :
			break;
		case MENU_LOG_LEVELS :
			activity.startActivity(new Intent( activity, DebugLogLevelActivity.class) );
			break;
		case MENU_LOG_SEND :
			sendLog(activity);
			break;
		case MENU_SHOW_DIALOGS:
			// Clears the already-shown flag so the queued test dialogs are displayed again, then
			// flags an update as available before running the update check.
			UIContext.getInstance().setDisplayedNotification(false);
			AspNotificationManager.addTestDialogs();
			AspNotificationManager.displayNotifications(activity);

			SharedPreferences pref = activity.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("update_available", true);
			editor.commit();
			UiUtils.updateCheck(activity);
			break;

		case MENU_RESET_DIALOGS:
			pref = activity.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
			editor = pref.edit();
			editor.putBoolean("do_not_show_mobile_charges_notification", false);
			editor.putBoolean("do_not_show_remote_device_data_charge", false);
			editor.commit();
			UIContext ui = UIContext.getInstance();
			ui.mTutorialHomePopupDismissed = false;
			ui.mTutorialContentsPopupDismissed = false;
			ui.mfirstUsePopupDismissed = false;
			ui.mRegisteredTvIsOffScreen = false;
			ui.mTimeDiffAlertSeen = false;
			ui.mSamsungTVNearPopupSeen = false;
			ui.mDisplayedNotifications = false;
			Toast.makeText(activity, "Dialogs Reset!", Toast.LENGTH_LONG).show();
			break;

		case MENU_ALLOW_ADD_STORAGE:
			pref = activity.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
			if (pref.getBoolean("ccas", false)) {
				Toast.makeText(activity, "Already Allowed!", Toast.LENGTH_LONG).show();
				break;
			} else {
				editor = pref.edit();
				editor.putBoolean("ccas", true);
				editor.commit();
				Toast.makeText(activity, "Allowed Adding Cloud Storage\n" + "NOTE: will revert on next sync!", Toast.LENGTH_LONG).show();
				break;
			}
		// Any other id is left to the caller.
		default :
			result = false;
		}

 		return result;

	}

	/**
	 * Only the corner regions' sequence matters: a touch-down inside the expected corner advances,
	 * any touch-down elsewhere restarts from the first corner. Relies on a layout pass having
	 * filled mBackdoorParams.
	 */
	public boolean onTouchEvent( Activity activity, MotionEvent event ){
		boolean result = false;

		// After the sequence completes the index stays at the end, so further touches are ignored
		// and debug mode is enabled once per helper.
		if( mBackdoorPos < mBackdoorParams.length ) {
			int action= event.getAction();
			// Masking strips the pointer-index bits; only the first finger's down counts, while
			// moves, ups and extra pointers are ignored.
			if( (action&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN ) {
				Rect nextTouchRect = mBackdoorParams[mBackdoorPos];
				int x = (int)event.getX();
				int y = (int)event.getY();
				if (nextTouchRect.contains(x,y)){
					Log.d( TAG,"onTouchEvent: " + x + "," + y + ", IS in " + nextTouchRect.toShortString());
					mBackdoorPos++;
					if (mBackdoorPos >= mBackdoorParams.length )	{
						Log.d( TAG,"DEBUG MODE!" );
						Toast.makeText(activity,"Debug Enabled!",Toast.LENGTH_LONG).show();
						ASPApplication app = ServiceLocator.get(ASPApplication.class);
						app.setDebugMode (true);
						// True only for the touch that completes the sequence.
						result = true;
					}
				}
				else {
					mBackdoorPos = 0;
					Log.d( TAG,"onTouchEvent: " + x + "," + y + ", NOT in " + nextTouchRect.toShortString());
				}
			}
		}
		return result;
	}

	/**
	 * Adds the debug items only in debug mode; returning false otherwise tells the framework not
	 * to show the menu.
	 */
	public boolean onPrepareOptionsMenu( Menu menu ){
		ASPApplication app = ServiceLocator.get(ASPApplication.class);
		boolean isDebugMode = app.isDebugMode();
		if (isDebugMode) {
			menu.add(Menu.NONE, MENU_LOG_LEVELS, Menu.NONE, "Change Log Levels");
			menu.add(Menu.NONE, MENU_LOG_LEVELS_NEW, Menu.NONE, "Change Log Levels (New)");
			menu.add(Menu.NONE, MENU_LOG_SEND, Menu.NONE, "Send Log");
			menu.add(Menu.NONE, MENU_SHOW_DIALOGS, Menu.NONE, "Dialog Test");
			menu.add(Menu.NONE, MENU_RESET_DIALOGS, Menu.NONE, "Reset 'do not show again'");
			menu.add(Menu.NONE, MENU_ALLOW_ADD_STORAGE, Menu.NONE, "Allow adding cloud storage");
		}
		return isDebugMode;
	}

	/**
	 * Writes the collected log text to asplog.txt on external storage, overwriting any earlier
	 * copy, and launches a send intent that attaches the file by URI.
	 */
	public void sendLog( Activity activity ){
		String log = CrashLogger.getCrashLog(null, "mfl_");
		File sdCard = Environment.getExternalStorageDirectory();
		File tempFile = new File(sdCard, "asplog.txt");
		BufferedWriter bufferedWriter = null;
		try {
			bufferedWriter = new BufferedWriter(new FileWriter(tempFile));
			bufferedWriter.write(log);

			final Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_SUBJECT, "ASP Log");
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, "");
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempFile));
			activity.startActivityForResult(i, MENU_LOG_SEND);

		} catch (Exception e) {
			Log.d(TAG, "sendLog: could not send log: " + e);
			Toast.makeText(activity, "Could not send log", Toast.LENGTH_LONG).show();
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) { //NOPMD
				    // close quietly
				}
			}
		}
	}

	/**
	 * Forwarded by the owning activity; deletes asplog.txt once the send has returned.
	 */
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// The result code is ignored, so the file is deleted whether the send was completed or
		// cancelled.
		switch (requestCode) {
		case MENU_LOG_SEND:
			Log.d(TAG, "onActivityResult");
			File sdCard = Environment.getExternalStorageDirectory();
			File tempFile = new File(sdCard, "asplog.txt");
			tempFile.delete();
			break;
		}
	}
}
