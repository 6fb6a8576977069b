package pcloud.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import pcloud.net.nat.ConnectionToken;
import pcloud.net.nat.NetworkTraversal;

/**
 * Reads straight from NetworkTraversal on the connection token. Nothing is buffered here; each
 * read is one recv call.
 */
class NtclInputStream extends InputStream {

	private final NetworkTraversal nat = NetworkTraversal.getInstance();
	private final ConnectionToken connectionInfo;
	private final int timeout;
	private NtclSocket socket;

	NtclInputStream(final ConnectionToken connectionInfo, final int timeout, NtclSocket socket) {
		this.connectionInfo = connectionInfo;
		this.timeout = timeout;
		// Owning socket, checked before every read
		this.socket = socket;
	}

	@Override
	public int read() throws IOException {
		final byte[] buff = new byte[1];
		int rc = read(buff, 0, 1);
		return rc < 0 ? -1 : (buff[0] & 0xff);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (socket == null || socket.isClosed()) {
			socket = null;// Drop the reference to the closed socket
			throw new SocketException("Socket already closed.");
		}
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		// recv fills the buffer from index 0, so an offset read goes through a copy
		byte[] temp = (off == 0) ? b : new byte[len];
		int rc = nat.recv(connectionInfo, temp, len, timeout);
		if (rc < 0) {
			// only a server connection reports its wait timeout as -1 instead of throwing
			throw new SocketTimeoutException("No data from peer within " + timeout + " ms");
		}
		if (rc == 0) {
			return -1;
		}
		if (temp != b) {
			System.arraycopy(temp, 0, b, off, rc);
		}
		return rc;
	}

	@Override
	public void close() throws IOException {
		// The connection itself is returned by NtclSocket
		socket = null;// Drop the reference to the socket
	}
}
