package pcloud.net.httpcomp.client;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import pcloud.net.httpcomp.conn.NtclClientConnectionOperator;
import pcloud.net.httpcomp.conn.NtclSingleClientConnManager;
import pcloud.net.nat.NetworkTraversal;

/**
 * 
 * HTTP client for "ntcl://host/..." URLs: every request goes over an NTCL connection to the peer
 * given here, whatever host the URL names.
 *
 */
public class NtclDefaultHttpClient extends DefaultHttpClient {

	private static final int STREAM_TIMEOUT = 60000;

	public NtclDefaultHttpClient(String peerId) {
		super();
		getParams().setParameter(NtclClientConnectionOperator.PEER_ID, peerId);
	}

	@Override
	protected HttpParams createHttpParams() {
		HttpParams params = super.createHttpParams();
		HttpConnectionParams.setSoTimeout(params, STREAM_TIMEOUT);
		// a stale check is a read probe, which over NTCL waits a full poll and drops the connection
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		return params;
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("ntcl", NetworkTraversal.TURN_FREE_PORT, PlainSocketFactory.getSocketFactory()));
		return new NtclSingleClientConnManager(getParams(), registry);
	}
}
