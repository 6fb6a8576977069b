package pcloud.net.nat;

/**
 *  NAT connection information 
 * @deprecated
 */
@Deprecated
public class NatConnectionInfo {
}
