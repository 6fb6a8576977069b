/*
 * Mutable settings bean for a peer-networking library: group and peer identities, presence and
 * STUN host names and ports, connect timeouts, log path and level, and account credentials. It
 * holds no logic: each field has a getter and a setter that store or return the value unchanged.
 * Every field keeps its Java default (null or zero) until set, and no setter checks its input.
 */
package com.fentevel.seclib;

public class CoreConfig {
	private String log_path;

	public String getLog_path() {
		return log_path;
	}

	public void setLog_path(String log_path) {
		this.log_path = log_path;
	}

	private String group_id;
	private String peer_id;
	private String presence_domain;
	private String stun_domain;

	/**
	 * Ports are stored as char, an unsigned 16-bit type that spans exactly 0 to 65535, so callers
	 * must cast, e.g. (char) 3478, and should widen to int before printing, since string
	 * concatenation shows a char as a character.
	 */
	private char	service_port;
	private char	presence_port;
	private char	stun_port;

	/**
	 * Plain ints with no range check; each reads zero if it was never set.
	 */
	private int	log_level;
	private int ctimeout_sec_tcp;
	private int ctimeout_sec_udp;
	private int ctimeout_sec_turn;

	/**
	 * Type codes also held as char; the meaning of each value is set by whoever reads this config.
	 */
	private char network_type;
	private char auth_type;

	/**
	 * Credential and identity strings, each null until its setter is called.
	 */
	private String token;
	private String token_secret;
	private String email;
	private String appid;
	private String guid;
	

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
	public String getPresence_domain() {
		return presence_domain;
	}
	public void setPresence_domain(String presence_domain) {
		this.presence_domain = presence_domain;
	}
	public String getStun_domain() {
		return stun_domain;
	}
	public void setStun_domain(String stun_domain) {
		this.stun_domain = stun_domain;
	}
	/**
	 * Returns the raw char, so a value of 8080 prints as a character unless cast to int.
	 */
	public char getService_port() {
		return service_port;
	}
	public void setService_port(char service_port) {
		this.service_port = service_port;
	}
	public char getPresence_port() {
		return presence_port;
	}
	public void setPresence_port(char presence_port) {
		this.presence_port = presence_port;
	}
	public char getStun_port() {
		return stun_port;
	}
	public void setStun_port(char stun_port) {
		this.stun_port = stun_port;
	}
	public int getLog_level() {
		return log_level;
	}
	public void setLog_level(int log_level) {
		this.log_level = log_level;
	}
	public int getCtimeout_sec_tcp() {
		return ctimeout_sec_tcp;
	}
	public void setCtimeout_sec_tcp(int ctimeout_sec_tcp) {
		this.ctimeout_sec_tcp = ctimeout_sec_tcp;
	}
	public int getCtimeout_sec_udp() {
		return ctimeout_sec_udp;
	}
	public void setCtimeout_sec_udp(int ctimeout_sec_udp) {
		this.ctimeout_sec_udp = ctimeout_sec_udp;
	}
	public int getCtimeout_sec_turn() {
		return ctimeout_sec_turn;
	}
	public void setCtimeout_sec_turn(int ctimeout_sec_turn) {
		this.ctimeout_sec_turn = ctimeout_sec_turn;
	}
	public char getNetwork_type() {
		return network_type;
	}
	public void setNetwork_type(char network_type) {
		this.network_type = network_type;
	}
	public char getAuth_type() {
		return auth_type;
	}
	public void setAuth_type(char auth_type) {
		this.auth_type = auth_type;
	}

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}

	public String getToken_secret() {
		return token_secret;
	}
	public void setToken_secret(String token_secret) {
		this.token_secret = token_secret;
	}

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getAppid() {
		return appid;
	}
	public void setAppid(String appid) {
		this.appid = appid;
	}
	public String getGuid() { return guid; }
	public void setGuid(String guid){ this.guid = guid; }
}
