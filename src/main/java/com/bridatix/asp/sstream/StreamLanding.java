/*
 * Turns an incoming stream intent into a player launch and then closes at once. The payload text
 * is split on "//": the second segment is a media file id used to query the media store through a
 * content adapter, and the first is parsed as an integer media type. onCreate hands the adapter to
 * PlayerActivity and calls finish. onDestroy, seeing the activity finishing, broadcasts that media
 * type to the stream receiver.
 */
package com.bridatix.asp.sstream;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.ui.PlayerActivity;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;

import sstream.lib.IntentPayloadReader;

public class StreamLanding extends Activity {
	private SingleMediaTypeContentAdapter adapter = null;

	private String[] segments = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A payload such as "3//42" gives segments {"3", "42"}; a payload without "//" leaves one
		// segment, and the segments[1] read below then throws.
		segments = IntentPayloadReader.readPayload(getIntent()).split("//");

		adapter = new SingleMediaTypeContentAdapter();
		adapter.initContext(this);
		Uri uri = ASPMediaStore.AllMediaSearch.getGroupByFileIdUri();
		// Selects the single row whose _ID equals the file id, which is bound as the selection
		// argument.
		String selection = MediaStore.Files.FileColumns._ID + "=?";
		String sources[] = new String[] { segments[1] };
		adapter.setQueryParams(uri, null, selection, sources, null);

		Boolean autoStartPlayback = true;
		
		Intent intent;
		SingleMediaTypeContentAdapter ca;

		ca = adapter;
		
		SharedPreferences preferences = getSharedPreferences("asp_pref_15", 0);

		// The help toast is requested only until this flag is stored as true after the player
		// starts, so later launches pass false.
		boolean helpToastShown = preferences.getBoolean("search_player_toasted", false);

		intent = new Intent(this, PlayerActivity.class);
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra("RETURN_CONTENT_ID", adapter.getSingleSelectedId());
		intent.putExtra("REMOTE_DISPLAY_ID", (String) null);
		intent.putExtra("PLAYER_MODE", 1);
		intent.putExtra("PLAYER_HELP_TOAST", !helpToastShown);
		if (autoStartPlayback != null)
			intent.putExtra("FORCE_PLAYER_START", autoStartPlayback);
		// The player receives the configured adapter itself, so it runs the same single-file
		// query.
		intent.putExtra("CONTENT_ADAPTER", ca);
		startActivity(intent);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("search_player_toasted", true);
		editor.commit();

		finish();
	}

	@Override
	protected void onDestroy() {

		if (this.isFinishing()) {
			// Runs only on a real finish, not on a destroy for a configuration change; parseInt
			// throws if the first segment is not an integer.
			final int landingMediaType = Integer.parseInt(segments[0]);

			Intent streamserverIntent = new Intent("allshare.stream.streamlanding.Receiver");
			streamserverIntent.putExtra("mediaType", landingMediaType);
			ServiceLocator.get(ASPApplication.class).sendBroadcast(streamserverIntent);
		}

		super.onDestroy();
	}
}
