package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;

import org.apache.commons.lang3.StringUtils;

import java.io.File;

/**
 * Plays content in the platform's own players when this build has no embedded player
 * ({@link IASPApplication#IS_EMBEDDED_PLAYER_INSTALLED} false): a local item opens with
 * ACTION_VIEW on its file and MIME type. With the embedded player, the app's PlayerActivity is
 * always used and nothing is possible here.
 */
public class NativePlayerStarter {
	private static final NativePlayerStarter INSTANCE = new NativePlayerStarter();

	public static NativePlayerStarter getInstance() {
		return INSTANCE;
	}

	private NativePlayerStarter() {
	}

	public boolean isNativePlayerPossible(ContentAdapter<?> adapter, Activity activity) {
		if (IASPApplication.IS_EMBEDDED_PLAYER_INSTALLED || adapter == null || activity == null) {
			return false;
		}
		final Intent intent = createViewIntent(adapter);
		return intent != null && intent.resolveActivity(activity.getPackageManager()) != null;
	}

	public void launchNativeListPlayer(ContentAdapter<?> adapter, Activity activity, IDevice device) {
		launchNativeSingleItemPlayer(adapter, activity, false);
	}

	/**
	 * Opens the adapter's single selected row (or its first row) in the platform player; with
	 * withChooser the user picks the player. Returns whether a player was started.
	 */
	public boolean launchNativeSingleItemPlayer(ContentAdapter<?> adapter, Activity activity, boolean withChooser) {
		final Intent intent = createViewIntent(adapter);
		if (intent == null) {
			return false;
		}
		try {
			activity.startActivity(withChooser ? Intent.createChooser(intent, null) : intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	private Intent createViewIntent(ContentAdapter<?> adapter) {
		final int row = Math.max(adapter.getSingleSelectedRow(), 0);
		if (!adapter.moveToPosition(row)) {
			return null;
		}
		final String path = CursorUtils.getString(adapter, "_data");
		if (StringUtils.isEmpty(path) || !DataModel.getInstance().isLocalDevice(CursorUtils.getInt(adapter, "device_id"))) {
			return null;
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), CursorUtils.getString(adapter, "mime_type"));
		intent.putExtra("com.bridatix.asp.ui.PasswordCheckActivity.EXTERNAL_INTENT_OUT", true);
		return intent;
	}
}
