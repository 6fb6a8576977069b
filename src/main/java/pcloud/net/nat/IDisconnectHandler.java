package pcloud.net.nat;

/**
 * 
 * Disconnect handler.
 *
 */
public interface IDisconnectHandler {

	/**
	 * Handle on disconnected
	 * 
	 * @return the status code
	 */
	public int onDisconnected();
}
