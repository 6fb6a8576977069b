package pcloud.net.nat;

import java.net.ConnectException;

/**
 * 
 * Turn not supported exception. 
 * This is used to denote the case that TURN protocol is not supported.
 *
 */
public class TurnNotSupportedException extends ConnectException {
    
	private static final long serialVersionUID = -3775632874060649305L;
	
	/**
	 * Extends ConnectException, so handlers catching ConnectException or IOException also catch
	 * this.
	 */
	public TurnNotSupportedException(){
		super("Turn Not Supported!");
	}
}
