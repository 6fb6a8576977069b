package pcloud.net.nat;

/**
 * This class contains the configuration information of NAT Core.
 * 
 * @deprecated
 */
@Deprecated
public class NatCoreConfig {
}
