/*
 * Stores one set of identity, server, timeout, authentication and logging settings, with a plain
 * getter and setter for every field and no constructor, so a fresh instance holds null strings and
 * zero numbers until each value is set. The only logic is toString, which writes each field except
 * app_secret on its own labelled line, prints char fields as numbers and hides the two token
 * values.
 */
package com.solvalor.seclib;

/**
 * Plain holder for settings. Setters store values as given without checks, and fields are
 * package-private, so code in com.solvalor.seclib can also read and write them directly.
 */
public class CoreConfig
{
	String	group_id;
	String	instance_id;
	String	peer_id;
	String	presence_domain;
	String	stun_domain;
	/**
	 * Ports are held as char, an unsigned 16-bit type whose range 0 to 65535 matches port numbers;
	 * an int such as 70000 must be cast and wraps to 4464.
	 */
	char	service_port;
	char	presence_port;
	char	stun_port;
	/**
	 * Stored as given; nothing in this class compares it with any level.
	 */
	int	log_level;
	/**
	 * The four connection timeouts are independent ints that the setters store without any bound
	 * check; zero is the unset default.
	 */
	int	ctimeout_sec_tcp;
	int	ctimeout_sec_udp;
	int	ctimeout_sec_turn;
	int	ctimeout_sec_plain_udp;
	String	log_path;
	
	/**
	 * toString prints it through an int cast, so a value of (char) 2 shows as 2 rather than as an
	 * unprintable character.
	 */
	char	auth_type;
	String	token;
	String	token_secret;
	
	String	email;
	String	appid;
	String	guid;
	
	/**
	 * Another 16-bit unsigned char value, printed as its number by toString.
	 */
	char	proxy_port_instance;
	
	int		mcc;
	String	cc;
	
	char	fwk_target;
	
	char	server_type;
	
	String	app_secret;
	
	public String getInstance_id()
	{
		return instance_id;
	}

	public void setInstance_id(String instance_id)
	{
		this.instance_id = instance_id;
	}

	public String getLog_path()
	{
		return log_path;
	}

	public void setLog_path(String log_path)
	{
		this.log_path = log_path;
	}

	public String getGroup_id()
	{
		return group_id;
	}
	public void setGroup_id(String group_id)
	{
		this.group_id = group_id;
	}
	public String getPeer_id()
	{
		return peer_id;
	}
	public void setPeer_id(String peer_id)
	{
		this.peer_id = peer_id;
	}
	public String getPresence_domain()
	{
		return presence_domain;
	}
	public void setPresence_domain(String presence_domain)
	{
		this.presence_domain = presence_domain;
	}
	public String getStun_domain()
	{
		return stun_domain;
	}
	public void setStun_domain(String stun_domain)
	{
		this.stun_domain = stun_domain;
	}
	public char getService_port()
	{
		return service_port;
	}
	public void setService_port(char service_port)
	{
		this.service_port = service_port;
	}
	public char getPresence_port()
	{
		return presence_port;
	}
	public void setPresence_port(char presence_port)
	{
		this.presence_port = presence_port;
	}
	public char getStun_port()
	{
		return stun_port;
	}
	public void setStun_port(char stun_port)
	{
		this.stun_port = stun_port;
	}
	public int getLog_level()
	{
		return log_level;
	}
	public void setLog_level(int log_level)
	{
		this.log_level = log_level;
	}
	
	public int getCtimeout_sec_tcp()
	{
		return ctimeout_sec_tcp;
	}
	public void setCtimeout_sec_tcp(int ctimeout_sec_tcp)
	{
		this.ctimeout_sec_tcp = ctimeout_sec_tcp;
	}
	public int getCtimeout_sec_udp()
	{
		return ctimeout_sec_udp;
	}
	public void setCtimeout_sec_udp(int ctimeout_sec_udp)
	{
		this.ctimeout_sec_udp = ctimeout_sec_udp;
	}
	public int getCtimeout_sec_turn()
	{
		return ctimeout_sec_turn;
	}
	public void setCtimeout_sec_turn(int ctimeout_sec_turn)
	{
		this.ctimeout_sec_turn = ctimeout_sec_turn;
	}
	public int getCtimeout_sec_plain_udp()
	{
		return ctimeout_sec_plain_udp;
	}
	public void setCtimeout_sec_plain_udp(int ctimeout_sec_plain_udp)
	{
		this.ctimeout_sec_plain_udp = ctimeout_sec_plain_udp;
	}
	

	public char getAuth_type()
	{
		return auth_type;
	}
	public void setAuth_type(char auth_type)
	{
		this.auth_type = auth_type;
	}
	public String getToken()
	{
		return token;
	}
	public void setToken(String token)
	{
		this.token = token;
	}
	public String getToken_secret()
	{
		return token_secret;
	}
	public void setToken_secret(String token_secret)
	{
		this.token_secret = token_secret;
	}
	
	public String getEmail()
	{
		return email;
	}
	public void setEmail(String email)
	{
		this.email = email;
	}
	public String getAppid()
	{
		return appid;
	}
	public void setAppid(String appid)
	{
		this.appid = appid;
	}
	public String getGuid()
	{
		return guid;
	}
	public void setGuid(String guid)
	{
		this.guid = guid;
	}
	public char getProxy_port_instance()
	{
		return proxy_port_instance;
	}
	/**
	 * The parameter name differs from the field, but the value is stored into proxy_port_instance
	 * unchanged.
	 */
	public void setProxy_port_instance(char proxyport_instance)
	{
		this.proxy_port_instance = proxyport_instance;
	}

	
	public int getMcc()
	{
		return mcc;
	}
	public void setMcc(int mcc)
	{
		this.mcc = mcc;
	}
	public String getCc()
	{
		return cc;
	}
	public void setCc(String cc)
	{
		this.cc = cc;
	}
	
	public char getFwk_target()
	{
		return fwk_target;
	}
	public void setFwk_target(char fwk_target)
	{
		this.fwk_target = fwk_target;
	}
	
	public char getServer_type()
	{
		return server_type;
	}
	public void setServer_type(char server_type)
	{
		this.server_type = server_type;
	}

	
	public String getApp_secret()
	{
		return app_secret;
	}
	public void setApp_secret(String app_secret)
	{
		this.app_secret = app_secret;
	}
	
	
	
	@Override
	public String toString()
	{
		// Every label is preceded by a line break, so the text starts with a line break and lists
		// one field per line; unset strings print as null.
		final StringBuilder builder = new StringBuilder();
		builder.append("\n group_id : ").append(group_id); 
		builder.append("\n instance_id : ").append(instance_id);  
		builder.append("\n peer_id : ").append(peer_id);  
		builder.append("\n presence_domain : ").append(presence_domain);  
		builder.append("\n stun_domain : ").append(stun_domain);  
		// append(char) writes the character, not its number, so the char fields are cast to int.
		builder.append("\n service_port : ").append((int) service_port);
		builder.append("\n presence_port : ").append((int) presence_port);
		builder.append("\n stun_port : ").append((int) stun_port);
		builder.append("\n log_level : ").append(log_level);
		builder.append("\n ctimeout_sec_tcp : ").append(ctimeout_sec_tcp);
		builder.append("\n ctimeout_sec_udp : ").append(ctimeout_sec_udp);
		builder.append("\n ctimeout_sec_turn : ").append(ctimeout_sec_turn);
		builder.append("\n ctimeout_sec_plain_udp : ").append(ctimeout_sec_plain_udp);
		builder.append("\n log_path : ").append(log_path);  
		
		builder.append("\n auth_type : ").append((int) auth_type);  
		// Only whether a token is set is shown: abc prints as ****, null prints as null, and an
		// empty string still prints as ****.
		builder.append("\n token : ").append(token == null ? "null" : "****");  
		builder.append("\n token_secret : ").append(token_secret == null ? "null" : "****");  
		
		builder.append("\n email : ").append(email);
		builder.append("\n appid : ").append(appid);
		builder.append("\n guid : ").append(guid);
		builder.append("\n proxy_port_instance : ").append((int) proxy_port_instance);
		builder.append("\n mcc : ").append(mcc);
		builder.append("\n cc : ").append(cc);
		
		// Both codes are printed through an int cast, so (char) 1 shows as 1.
		builder.append("\n fwk_target : ").append((int) fwk_target);
		builder.append("\n server_type : ").append((int) server_type);
		
		// app_secret has no append, so it never appears in this output.
		return builder.toString();
	}

	
}
