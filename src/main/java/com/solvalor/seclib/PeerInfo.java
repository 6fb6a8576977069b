/*
 * Describes one peer's identity, status and network addressing as plain fields with getters and
 * setters, and can be serialized. Its toString prints identity and status but masks the peer and
 * group ids and leaves out the addresses, ports and firewall flag.
 */
package com.solvalor.seclib;

import java.io.Serializable;

public class PeerInfo implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable after compatible field
	 * changes; changing it makes them fail to deserialize.
	 */
	private static final long	serialVersionUID	= -4532597303922083253L;
	String	group_id;
	String	peer_id;
	short	peer_status;
	String	local_ip;
	int		service_port;
	String	mapped_ip;
	int		mapped_port;
	short	nat_type;
	boolean	is_fw;
	short	network_type;
	String	instance_id;
	
	
	@Override
	public String toString()
	{
		// A peer_id of p1 prints as <Secret>, while a null id becomes the text null through string
		// concatenation; the output ends with a comma and space before the closing bracket.
		return "PeerInfo[peer_id:" + nullOrSecret(peer_id)
				+ ", group_id: " + nullOrSecret(group_id)
				+ ", instance_id: " + instance_id
				+ ", peer_status:" + peer_status 
				+ ", network_type:" + network_type
				+ ", nat_type:" + nat_type
				+ ", ]";
	}

	
	private String nullOrSecret(String str) {
		return (str == null) ? (null) : "<Secret>";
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
	 * The getter and setter for is_fw use the names isfw and setfw rather than the underscore
	 * pattern of the other accessors.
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


	public String getInstance_id()
	{
		return instance_id;
	}


	public void setInstance_id(String instance_id)
	{
		this.instance_id = instance_id;
	}


}
