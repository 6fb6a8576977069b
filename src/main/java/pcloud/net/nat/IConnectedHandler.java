/*
 * A single-method callback interface whose onConnected returns an int result.
 */
package pcloud.net.nat;

/**
 * 
 * Connected handler.
 *
 */
public interface IConnectedHandler {

	public int onConnected();
	
}
