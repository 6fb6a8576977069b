package pcloud.net.httpcomp.conn;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.http.HttpHost;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import pcloud.net.NtclSocket;

/**
 * 
 * Opens HTTP connections as NTCL sockets to a peer instead of TCP sockets to a host.
 *
 */
public class NtclClientConnectionOperator implements ClientConnectionOperator {

	/**
	 * Parameter naming the peer to connect to; without it the URL's host name is taken as peer id.
	 */
	public static final String PEER_ID = "pcloud.net.ntcl.peer-id";

	private final SchemeRegistry schemeRegistry;

	public NtclClientConnectionOperator(SchemeRegistry schreg) {
		this.schemeRegistry = schreg;
	}

	@Override
	public OperatedClientConnection createConnection() {
		return new DefaultClientConnection();
	}

	/**
	 * The connect timeout of the parameters bounds the wait for a pooled connection (0 keeps the
	 * socket's default); the socket timeout becomes the stream timeout.
	 */
	@Override
	public void openConnection(OperatedClientConnection conn, HttpHost target, InetAddress local,
			HttpContext context, HttpParams params) throws IOException {
		String peerId = (String) params.getParameter(PEER_ID);
		if (peerId == null) {
			peerId = target.getHostName();
		}
		int port = schemeRegistry.getScheme(target).resolvePort(target.getPort());
		NtclSocket socket = new NtclSocket(peerId, port, HttpConnectionParams.getSoTimeout(params));
		conn.opening(socket, target);
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		if (connTimeout > 0) {
			socket.connect(connTimeout);
		} else {
			socket.connect();
		}
		conn.openCompleted(false, params);
	}

	@Override
	public void updateSecureConnection(OperatedClientConnection conn, HttpHost target,
			HttpContext context, HttpParams params) throws IOException {
		throw new IOException("Layered connections are not supported over NTCL");
	}
}
