/*
 * Callback interface the library invokes on presence connect and disconnect, peer status and
 * connection changes, termination, and incoming short messages.
 */
package com.fentevel.seclib;

public interface SecLibCallbacks {

	void presConnNotify();
	int presDisconnNotify();
	int presDisconnNotify(int reason);
	int groupPeerStatusNotify(PeerInfo peer);
	int peerConnNotify(PeerInfo peer, int conn_status, char conn_type);
	int terminateNotify();
	void smsNotify(String fromPeerId, String strRawData, int nSize);
}
