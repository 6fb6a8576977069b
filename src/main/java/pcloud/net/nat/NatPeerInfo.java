package pcloud.net.nat;

/**
 *  Peer information for NAT 
 * @deprecated
 */
@Deprecated
public class NatPeerInfo {
}
