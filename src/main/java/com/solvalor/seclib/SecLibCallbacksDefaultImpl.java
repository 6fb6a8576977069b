/*
 * Implements SecLibCallbacks with empty bodies, so a subclass can override only the notifications
 * it needs; int callbacks return fixed values and the rest do nothing.
 */
package com.solvalor.seclib;

/**
 * @hide
 */
public class SecLibCallbacksDefaultImpl implements SecLibCallbacks
{

	/**
	 * call-back for other peer status
	 * @param p_peer_info
	 */

	@Override
	public int groupPeerStatusNotify(PeerInfo p_peer_info)
	{
		return 0;
	}

	@Override
	public int peerConnNotify(PeerInfo peer_info, int conn_id, char conn_type)
	{
		return 0;
	}

	@Override
	public int presDisconnNotify(int error_code)
	{
		// Returns -1 whereas the other int callbacks here return 0.
		return -1;
	}

	@Override
	public void presConnNotify()
	{
	}
	
	@Override
	public void smsNotify(String src_peer_id, String src_group_id, String sms_text, int sms_length)
	{
	}

	@Override
	public void netChangedNotify(char network_type){}

	
	@Override
	public int terminateNotify()
	{
		return 0;
	}

	@Override
	public void smsNotifyEx(String src_peer_id, String src_group_id, String src_instance_id, String sms_text, int sms_length)
	{}
}
