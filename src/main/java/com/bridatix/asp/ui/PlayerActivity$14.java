package com.bridatix.asp.ui;

// Waits for the current player to become available, trying up to ten times
final class PlayerActivity$14 implements Runnable {
	final PlayerActivity activity;

	PlayerActivity$14(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		for (int i = 0; i < 10; i++) {
			final PlayerActivity.PlayerInterface pi = activity.getCurrentPlayer();
			if (pi != null) {
				if (!(pi instanceof PhotoPlayerFragment)) {
					PlayerActivity.access$6000(activity);
				}
				return;
			} else {
				try {
					Thread.sleep(200);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
