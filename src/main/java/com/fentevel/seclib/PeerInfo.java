/*
 * Serializable record of one peer: group and peer ids, status, network and NAT type codes, local
 * and mapped address with ports, and a firewall flag. It has only getters and setters plus a
 * toString for logging, and it is the type passed to the peer callbacks in SecLibCallbacks.
 */
package com.fentevel.seclib;

import java.io.Serializable;

public class PeerInfo implements Serializable{
	/**
	 * A fixed serialVersionUID lets serialized instances still be read after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = -4532597303922083253L;
	private String group_id;
    private String peer_id;
    
	private short peer_status;
	private short network_type;
	private short nat_type;	
	
	private String local_ip;
	/**
	 * Ports here are int, not char as in CoreConfig, so no cast is needed to set or print them.
	 */
	private int service_port;
	private String mapped_ip;
	private int mapped_port;
	
	private boolean is_fw;
	
    @Override
    public String toString() {
    	// Lists the ids and the three codes but leaves out the addresses, ports and firewall flag.
    	return "PeerInfo[peer_id:" + this.peer_id + ", group_id: " + this.group_id + ", peer_status:" + this.peer_status
    			 + ", network_type:" + this.network_type + ", nat_type:" + this.nat_type + ", " + "]";
	}
	public String getGroup_id() {
		return group_id;
	}
	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}
	public String getPeer_id() {
		return peer_id;
	}
	public void setPeer_id(String peer_id) {
		this.peer_id = peer_id;
	}
	public short getPeer_status() {
		return peer_status;
	}
	public void setPeer_status(short peer_status) {
		this.peer_status = peer_status;
	}
	public String getLocal_ip() {
		return local_ip;
	}
	public void setLocal_ip(String local_ip) {
		this.local_ip = local_ip;
	}
	public int getService_port() {
		return service_port;
	}
	public void setService_port(int service_port) {
		this.service_port = service_port;
	}
	public String getMapped_ip() {
		return mapped_ip;
	}
	public void setMapped_ip(String mapped_ip) {
		this.mapped_ip = mapped_ip;
	}
	public int getMapped_port() {
		return mapped_port;
	}
	public void setMapped_port(int mapped_port) {
		this.mapped_port = mapped_port;
	}
	public short getNat_type() {
		return nat_type;
	}
	public void setNat_type(short nat_type) {
		this.nat_type = nat_type;
	}

	/**
	 * Firewall flag accessors; the flag reads false until setfw is called.
	 */
	public boolean isfw() {
		return is_fw;
	}
	public void setfw(boolean is_fw) {
		this.is_fw = is_fw;
	}
	
	public short getNetwork_type() {
		return network_type;
	}
	public void setNetwork_type(short network_type) {
		this.network_type = network_type;
	}
}
