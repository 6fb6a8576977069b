/*
 * ContentObserver whose onChange runs on the handler passed to its constructor and forwards each
 * change to the activity.
 */
package com.bridatix.asp.ui;

import android.database.ContentObserver;
import android.os.Handler;

// Refreshes rotation handling and controls when the observed content changes
final class PlayerActivity$24 extends ContentObserver {
	final PlayerActivity activity;

	PlayerActivity$24(PlayerActivity activity, Handler handler) {
		super(handler);
		this.activity = activity;
	}

	@Override
	public final void onChange(boolean selfChange) {
		// selfChange is ignored; the static notice comes before the per-activity refreshes.
		PlayerActivity.notifyContentChanged();
		activity.updateAutoRotation();
		activity.updateControls(activity.getCurrentPlayer());
	}
}
