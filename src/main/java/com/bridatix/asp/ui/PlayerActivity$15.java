/*
 * Runnable that calls pause on the player interface captured when it was constructed.
 */
package com.bridatix.asp.ui;

final class PlayerActivity$15 implements Runnable {
	final PlayerActivity activity;
	final PlayerActivity.PlayerInterface pi;

	PlayerActivity$15(PlayerActivity activity, PlayerActivity.PlayerInterface pi) {
		this.activity = activity;
		this.pi = pi;
	}

	@Override
	public final void run() {
		pi.pause();
	}
}
