/*
 * Adds lifecycle state to ConnInfo for a connection to a remote peer: whether it is server side,
 * whether it has been destroyed, whether it has ever been passivated, and when it was last
 * passivated. passivate() records the elapsed-realtime clock and clears the first-use flag.
 * isValid() uses that time to expire idle UDP and TURN connections, while TCP connections stay
 * valid until destroy() is called.
 */
package pcloud.net.nat;

import android.os.SystemClock;

import com.solvalor.seclib.ConnInfo;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * 
 * A representation of a connection to a remote peer.
 *
 */
public class ConnectionToken extends ConnInfo {
	
	public static final char TCP_TYPE = 0x01;
	
	public static final char UDP_TYPE = 0x02;
	
	public static final char TURN_TYPE = 0x04;
	
	/**
	 * Idle limit in milliseconds: 15 * 1000 = 15000.
	 */
	private static final long UDP_TTL = 15*1000L;
	
	private static final long TURN_TTL = 15*1000L;
	
	private final boolean isServerConnection;
	
	private boolean destroyed;

	private boolean firstUse = true;	
	
	private long passivatedTimestamp;
	
	public ConnectionToken(boolean isServerConnection) {
		this.isServerConnection = isServerConnection;
	}
	
	@Override
	public String toString(){
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("connectionId", this.getConn_id());
		toStringBuilder.append("remotePeerId", this.getRemote_peer_id());
		toStringBuilder.append("isServerConnection", this.isServerConnection());
		toStringBuilder.append("type", this.getConnTypeDescription());
		
		return toStringBuilder.toString();
	}
	
	private String getConnTypeDescription(){
		String typeDescription;
		
		// Any connection type other than the three constants is shown as UNKNOWN with its numeric
		// code.
		switch(super.getConn_type()){
			case TCP_TYPE:
				typeDescription = "TCP (" + (int)TCP_TYPE + ")";
				break;
				
			case UDP_TYPE:
				typeDescription = "UDP (" + (int)UDP_TYPE + ")";
				break;
				
			case TURN_TYPE:
				typeDescription = "TURN (" + (int)TURN_TYPE + ")";
				break;
				
			default:
				typeDescription = "UNKNOWN (" + (int)super.getConn_type() + ")";
		}
		
		return typeDescription;
	}

	public boolean isServerConnection() {
		return isServerConnection;
	}
	
	public void destroy(){
		this.destroyed = true;
	}
	
	public void activate(){
		
	}
	
	public void passivate(){
		// elapsedRealtime is monotonic and keeps counting during deep sleep, so wall-clock changes
		// do not distort the idle time.
		passivatedTimestamp = SystemClock.elapsedRealtime();
		firstUse = false;
	}

	public boolean isValid(){
		
		boolean isValid = true;
		
		if(destroyed){
			isValid = false;
		}
		else if(getConn_type() == TCP_TYPE){
			isValid = true;
		}
		else if(firstUse == true){
			isValid = true;
		}
		else{
			// For example, a UDP token passivated at 100000 and checked at 116000 has an idle time
			// of 16000, which is over 15000, so it is invalid.
			long idleTime = SystemClock.elapsedRealtime() - passivatedTimestamp;
			
			if(getConn_type() == UDP_TYPE){
				if(idleTime > UDP_TTL){
					isValid = false;
				}
			}
			else if(getConn_type() == TURN_TYPE){
				if(idleTime > TURN_TTL){
					isValid = false;
				}
			}
			else{
				// A connection of an unknown type is treated as invalid once it has been
				// passivated.
				isValid = false;
			}
		}
		
		return isValid;
	}
}
