package pcloud.net.nat;

import com.solvalor.seclib.PeerInfo;

/**
 * 
 * Group Peer status handler.
 *
 */
public interface IGroupPeerStatusHandler {

	/**
	 * Called with the peer whose status changed; returns a status code.
	 */
	public int onGroupPeerStatusChanged(PeerInfo peerInfo);
}
