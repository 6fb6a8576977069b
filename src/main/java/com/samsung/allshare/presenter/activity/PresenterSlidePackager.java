/*
 * Takes the URIs shared to it by a single or multiple send intent and packs them into an archive
 * in a private cache directory on a background SlideArchiveTask. When packaging ends it hands the
 * archive to PresenterActivity. While the task runs, its progress callbacks store the latest value
 * in the progress field and refresh the progress text and, on large screens, the frame animation.
 * A handler loop redraws the Wi-Fi status every four seconds until onDestroy clears the handler. A
 * failed archive shows dialog 0 with the text kept in errorMessage, and a result that arrives
 * while paused just closes the activity.
 */
package com.samsung.allshare.presenter.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.allshare.presenter.AppLog;
import com.samsung.allshare.presenter.LogTags;
import com.samsung.allshare.presenter.ResourceIds;
import com.samsung.allshare.presenter.task.SlideArchiveTask;
import com.samsung.allshare.presenter.view.LoadingAnimationView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PresenterSlidePackager extends PresenterBaseActivity {
	private static final String TAG = LogTags.tagFor(PresenterSlidePackager.class);
	/**
	 * Created in onCreate, acquired in onResume and released in onPause, so the screen is held on
	 * only while the activity is in front.
	 */
	private PowerManager.WakeLock wakeLock;
    /**
     * Non-null from onCreate until onDestroy; the polling runnable checks it before each run, so
     * nulling it ends the loop.
     */
    private Handler handler;
	/**
	 * Built only on large screens and null otherwise, which is why every use checks it for null.
	 */
	private LoadingAnimationView slideView;
	/**
	 * Latest value from the task's progress updates, kept so a rebuilt layout can show it again.
	 */
	private int progress;
	/**
	 * Number of URIs received, forwarded to PresenterActivity as the initial share count.
	 */
	private int initialShareCount;
	/**
	 * Set just before showDialog(0), so both onCreateDialog and onPrepareDialog show the latest
	 * failure text.
	 */
	private CharSequence errorMessage;
	/**
	 * True from onPause until onResume; onPostExecute reads it to decide whether to go on or just
	 * finish.
	 */
	private boolean paused = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With the handler gone, the posted Wi-Fi runnable does nothing and does not post itself
		// again.
		handler = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.debug(TAG, "onCreate()");
		super.onCreate(savedInstanceState);		
		
		// The 38 animation frames are loaded, in order, only on large screens.
		if (ActivityHelper.isLargeScreen(this)) {
		final Drawable[] images = new Drawable[]{
		getResources().getDrawable(ResourceIds.Drawables.animationFrame01),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame02),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame03),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame04),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame05),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame06),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame07),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame08),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame09),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame10),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame11),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame12),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame13),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame14),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame15),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame16),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame17),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame18),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame19),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame20),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame21),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame22),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame23),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame24),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame25),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame26),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame27),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame28),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame29),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame30),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame31),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame32),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame33),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame34),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame35),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame36),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame37),
		getResources().getDrawable(ResourceIds.Drawables.animationFrame38)
		};
		slideView = new LoadingAnimationView(this, images);
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_DIM keeps the screen on at least dimmed while held, and ON_AFTER_RELEASE lets it
		// stay on a little longer after release.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
							      PowerManager.ON_AFTER_RELEASE, TAG);
		
		Intent intent = getIntent();		
		
		// Collect the shared URIs from either a single or a multiple send
		String action = intent.getAction();
	    // ACTION_SEND with one stream URI gives a one-element list, and ACTION_SEND_MULTIPLE gives
	    // the extra's list as sent. Any other action, or no action, gives null.
	    ArrayList<Uri> uris = action == null ? null :
				         (action.equals(Intent.ACTION_SEND_MULTIPLE) ||
				          action.equals("com.samsung.allshare.presenter.action.SEND_MULTIPLE")) ? intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM) :
				         (action.equals(Intent.ACTION_SEND) ||
				          action.equals("com.samsung.allshare.presenter.action.SEND")) ? getUriListFromSingleUri((Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM)) :
				         null;
				         
		// This exits before the handler or the task is created, so nothing is left running for an
		// empty share.
		if (uris == null || uris.isEmpty()) {
			Log.w(TAG, "Could not find URIs to load. Finishing.");
			finish();
			return;
		}
        handler = new Handler();
        // Posted at once, the runnable redraws the Wi-Fi status and then reposts itself every 4000
        // ms while the handler field is non-null.
        handler.post(new Runnable() {
        	@Override
        	public final void run() {
        		if (handler != null) {
        			updateWifiStatus();
        			handler.postDelayed(this, 4000);
        		}
        	}
        });
		
        initialShareCount = uris.size();
		setTitle(getFilteredString(getString(ResourceIds.Strings.slidePackagerTitle)));
        ActivityHelper.configureWindow(this, false, false);
		getWindow().setBackgroundDrawable(getResources().getDrawable(ResourceIds.Colors.presenterBackground));
		// The posted runnable only runs after onCreate returns, by which time this call has set
		// the layout whose views it looks up.
		applyOrientation(getResources().getConfiguration().orientation);
		
		// getDir creates the directory if needed and makes it private to the app; the archive is
		// written inside it.
		File cacheDir = getDir("presentation_cache", Context.MODE_PRIVATE);		
        ContentResolver resolver = getContentResolver();
        SlideArchiveTask.ArchiveParams params = 
        	new SlideArchiveTask.ArchiveParams(cacheDir, uris, resolver);
        	            
		new SlideArchiveTask() {
			@Override
			protected final void onProgressUpdate(Integer[] values) {
				// Only the first reported value is used; it is stored and then drawn.
				progress = values[0];
				updateProgress();
			}			
			@Override
			protected final void onPostExecute(SlideArchiveTask.ArchiveResult result) {
		        // paused is cleared in onResume, so the finished result is dropped only while the
		        // activity is left.
		        if (paused) {
		        	// The activity was left while packaging: just close it
		        	finish();
		        	return;
		        }
				// On failure the activity stays open behind the error dialog, and its OK button
				// finishes it.
				if (result.error != null) {
					errorMessage = getErrorMessage(result);
					AppLog.debug(TAG, "Archive process failed: " + errorMessage);
					showDialog(0);
					return;
				}
		        Intent passedIntent = getIntent();       
		        Intent sendingIntent = new Intent(PresenterSlidePackager.this, PresenterActivity.class);
				sendingIntent.setAction(Intent.ACTION_SEND);
				sendingIntent.setType("application/zip");
				// Lets the receiving activity read the file URI of the archive.
				sendingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sendingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result.archiveFile));
				// The PIN extra is copied from the incoming intent as is, null included.
				sendingIntent.putExtra("com.samsung.allshare.presenter.INTENT_EXTRA_PIN_STRING_KEY",
						               passedIntent.getStringExtra("com.samsung.allshare.presenter.INTENT_EXTRA_PIN_STRING_KEY"));
				String descriptionJSON = passedIntent.getStringExtra("com.samsung.allshare.presenter.INTENT_EXTRA_CONTENT_DESCRIPTION_JSON_KEY");
				// If the JSON parses, IMAGECOUNT and AUDIOCOUNT are set from the result lists; for
				// example, 3 images and 1 audio file give IMAGECOUNT 3 and AUDIOCOUNT 1. On a
				// JSONException the original string is forwarded unchanged, because
				// descriptionJSON is only reassigned after every step succeeds.
				if (descriptionJSON != null) {
					try {
						JSONObject json = new JSONObject(descriptionJSON);
						json.put("IMAGECOUNT", result.images.size());
						json.put("AUDIOCOUNT", result.audioFiles.size());
						descriptionJSON = json.toString();
					} catch (JSONException e) {
						AppLog.error(TAG, "CreateSlideArchiveTask.onPostExecute() => failed rewriting JSON with media counts after packaging");
					}
				}
				sendingIntent.putExtra("com.samsung.allshare.presenter.INTENT_EXTRA_CONTENT_DESCRIPTION_JSON_KEY", descriptionJSON);
				sendingIntent.putExtra("com.samsung.allshare.presenter.INTENT_EXTRA_INITIAL_SHARE_COUNT", initialShareCount);
				startActivity(sendingIntent);       	          
		    	// Finishing removes the packager from the back stack once the archive has been
		    	// handed on.
		    	finish();
		    }
		}.execute(new SlideArchiveTask.ArchiveParams[]{params});
	}

	/**
	 * Wraps one URI in a one-element list; a null URI gives null, which onCreate treats as nothing
	 * to load.
	 */
	private static ArrayList<Uri> getUriListFromSingleUri(Uri uri) {
		if (uri == null) {
			return null;
		}
		ArrayList<Uri> uris = new ArrayList<Uri>(1);
		uris.add(uri);
		return uris;
	}
	
	/**
	 * Only IO_ERROR has a message; any other error value returns null, and the dialog then shows
	 * no text.
	 */
	protected final String getErrorMessage(SlideArchiveTask.ArchiveResult result) {
		String errorMessage = null;
		switch (result.error) {
			case IO_ERROR:
				errorMessage = getFilteredString(getString(ResourceIds.Strings.archiveIoError));
		}
		return errorMessage;
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
		// Pairs with the acquire in onResume, so each release follows one acquire.
		wakeLock.release();
		paused = true;
	}

	@Override
	protected void onResume() {
	    super.onResume();
		wakeLock.acquire();
		paused = false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// The activity is kept when this is called, so the title and layout are rebuilt here for
		// the new configuration.
		setTitle(getFilteredString(getString(ResourceIds.Strings.slidePackagerTitle)));
		applyOrientation(config.orientation);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
    	switch(id) {
	    	// Dialog 0 is the archive error dialog, and its OK button closes the activity.
	    	case 0:
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setTitle(getFilteredString(getString(ResourceIds.Strings.archiveErrorTitle)))
	 	           .setMessage(errorMessage)
	 	           .setPositiveButton(ResourceIds.Strings.ok, new DialogInterface.OnClickListener() {
	 	               @Override
	 	               public final void onClick(DialogInterface dialog, int id) {
	 	            	   finish();
	 	               }
	 	           });
	    		dialog = builder.create();
	    		break;
	    	default:
	    		dialog = null;
    	}
    	return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    	switch(id) {
    		case 0:
    			((AlertDialog)dialog).setMessage(errorMessage);
    			break;
    	}
	}

	private void applyOrientation(int orientation) {
		// setContentView replaces every view. The animation view must therefore be detached from
		// its old parent before it is added as child 0 of the new container.
		setContentView(orientation == Configuration.ORIENTATION_LANDSCAPE ?
					   ResourceIds.Layouts.slidePackagerLandscape : ResourceIds.Layouts.slidePackagerPortrait);
		if (slideView != null) {
			ViewGroup parent = (ViewGroup)slideView.getParent();
	        if (parent != null) {
	        	parent.removeView(slideView);	     	
	        }
	        ((ViewGroup)findViewById(ResourceIds.Ids.animationContainer)).addView(slideView, 0);
	        slideView.startAnimating();
		}
        // The new layout has fresh text views, so both status lines are filled again from the
        // stored state.
        updateWifiStatus();
        updateProgress();
	}

    private void updateWifiStatus() {
        String wifiLinkIndicator;
        String networkName = getWifiNetworkName();
        if (networkName == null) {
        	wifiLinkIndicator = getFilteredString(getString(ResourceIds.Strings.wifiNotConnected));
        } else {
        	wifiLinkIndicator = String.format(getFilteredString(getString(ResourceIds.Strings.wifiConnectedFormat)), networkName);
        	if (ActivityHelper.isLargeScreen(this)) {
        		// On large screens each line break, with one optional whitespace before it,
        		// becomes a single space; for example "a \nb" and "a\nb" both become "a b".
        		wifiLinkIndicator = wifiLinkIndicator.replaceAll("\\s?\\n", " ");
        	}
        }
        ((TextView)findViewById(ResourceIds.Ids.wifiStatusText)).setText(wifiLinkIndicator);
        ((ImageView)findViewById(ResourceIds.Ids.wifiStatusIcon)).setImageResource(getWifiLinkDrawableFromWifiLinkQuality());
    }

    private void updateProgress() {
        // The stored progress is boxed and put into the format string from resources.
        String progressString = String.format(getFilteredString(getString(ResourceIds.Strings.progressFormat)),
        			          			      Integer.valueOf(progress));
        if (slideView != null) {
        	slideView.showProgress(progress);
        }
        ((TextView)findViewById(ResourceIds.Ids.progressText)).setText(progressString);
    }
}
