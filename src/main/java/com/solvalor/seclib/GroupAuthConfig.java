/*
 * Holds group identity, credentials, logging settings and group details such as name, lifetime and
 * expiry as package-private fields, each with a plain getter and setter that store values
 * unchecked. It has no constructor, toString or other logic, so unset strings stay null and
 * numbers and chars stay zero.
 */
package com.solvalor.seclib;

/**
 * Repeats many field names and types of CoreConfig but neither extends nor references it, so
 * values must be copied between the two field by field.
 */
public class GroupAuthConfig
{
	String	group_id;
	String	peer_id;
	String	instance_id;
	int		log_level;
	String	log_path;
	
	/**
	 * As in CoreConfig, char fields here are unsigned 16-bit values from 0 to 65535.
	 */
	char	auth_type;
	String	token;
	String	token_secret;
	String	email;
	String	appid;
	String	app_secret;
	String	guid;
	int		mcc;
	String	cc;
	
	char	fwk_target;
	char	server_type;
	
	String	group_name;
	/**
	 * An int with no bound check; negative values are stored as given.
	 */
	int		lifetime;
	/**
	 * Kept as a raw String; nothing here parses it or compares it with lifetime, so the two may
	 * disagree.
	 */
	String	expire_date;
	int		service_num;
	String	desc;
	
	/**
	 * Kept as char like the other port-sized values, so only 0 to 65535 fits without a wrapping
	 * cast.
	 */
	char	proxy_port_instance;
	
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
	public String getInstance_id()
	{
		return instance_id;
	}
	public void setInstance_id(String instance_id)
	{
		this.instance_id = instance_id;
	}
	public int getLog_level()
	{
		return log_level;
	}
	public void setLog_level(int log_level)
	{
		this.log_level = log_level;
	}
	public String getLog_path()
	{
		return log_path;
	}
	public void setLog_path(String log_path)
	{
		this.log_path = log_path;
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
	public String getApp_secret()
	{
		return app_secret;
	}
	public void setApp_secret(String app_secret)
	{
		this.app_secret = app_secret;
	}
	public String getGuid()
	{
		return guid;
	}
	public void setGuid(String guid)
	{
		this.guid = guid;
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
	public String getGroup_name()
	{
		return group_name;
	}
	public void setGroup_name(String group_name)
	{
		this.group_name = group_name;
	}
	public int getLifetime()
	{
		return lifetime;
	}
	public void setLifetime(int lifetime)
	{
		this.lifetime = lifetime;
	}
	public String getExpire_date()
	{
		return expire_date;
	}
	public void setExpire_date(String expire_date)
	{
		this.expire_date = expire_date;
	}
	public int getService_num()
	{
		return service_num;
	}
	public void setService_num(int service_num)
	{
		this.service_num = service_num;
	}
	public String getDesc()
	{
		return desc;
	}
	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	public char getProxy_port_instance()
	{
		return proxy_port_instance;
	}
	public void setProxy_port_instance(char proxy_port_instance)
	{
		this.proxy_port_instance = proxy_port_instance;
	}
	
	
	
}
