package com.solvalor.seclib;

import com.sec.pcw.util.Log;

import java.util.Vector;

/**
 * JNI binding of the native NAT-traversal core (library "seclib"). One instance per process; the
 * core reports its events to the single registered SecLibCallbacks. Results are the core's codes:
 * 0 or more on success, negative on failure (-99: wrong state, -3 on recv: wait timeout).
 */
public class SecLibJNI {
	private static final String TAG = "mfl_SecLibJNI";
	private static final SecLibJNI instance = new SecLibJNI();

	static {
		try {
			System.loadLibrary("seclib");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "::could not load seclib library: " + e.getMessage(), e);
		}
	}

	private SecLibJNI() {
	}

	public static SecLibJNI getInstance() {
		return instance;
	}

	public static native void registerCallback(SecLibCallbacks callbacks);

	public native int initializeCore(CoreConfig config);

	public native void terminateCore();

	/** Fills out's connection id and type on success. */
	public native int connect(String groupId, String instanceId, String peerId, ConnInfo out);

	public native int close(int connId, int flag);

	public native int recv(int connId, byte[] buf, int len, int timeoutMs);

	public native int send(int connId, byte[] buf, int len, boolean encrypt, int timeoutMs);

	public native int getInstancePeerList(String groupId, String instanceId, Vector<PeerInfo> peers);

	public native int getPeerInfo(String groupId, String peerId, String instanceId, PeerInfo out);

	public native int getLocalPeerList(Vector<PeerInfo> peers);

	public native int getConnList(String groupId, Vector<ConnInfo> connections);
}
