/*
 * A callback that receives peer info, a connection id and a char connection type, and returns an
 * int.
 */
package pcloud.net.nat;

import com.solvalor.seclib.PeerInfo;

/**
 * 
 * Peer connection handler.
 *
 */
public interface IPeerConnectionHandler {

	public int onPeerConnected(PeerInfo peerInfo, int connectionId, char connectionType);
}
