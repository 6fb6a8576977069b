/*
 * No-op SecLibCallbacks implementation: both presDisconnNotify overloads return -1, the other int
 * callbacks return 0, and the void ones do nothing, so a subclass overrides only the events it
 * needs.
 */
package com.fentevel.seclib;

public class SecLibCallbacksDefaultImpl implements SecLibCallbacks{

	@Override
	public void presConnNotify() {
	}

	/**
	 * Ignores reason and returns -1, the same as the overload without arguments.
	 */
	@Override
	public int presDisconnNotify(int reason) {
		return -1;
	}

	@Override
	public int presDisconnNotify() {
		return -1;
	}

	@Override
	public int groupPeerStatusNotify(PeerInfo peer) {
		return 0;
	}

	@Override
	public int peerConnNotify(PeerInfo peer, int conn_status, char conn_type) {
		return 0;
	}

	@Override
	public int terminateNotify() {
		return 0;
	}

	@Override
	public void smsNotify(String fromPeerId, String strRawData,	int nSize) {
	}

}
