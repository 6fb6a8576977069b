package pcloud.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import pcloud.net.nat.ConnectionToken;
import pcloud.net.nat.NetworkTraversal;

/**
 * Sends every write straight through NetworkTraversal on the connection token. Nothing is buffered
 * here, so flush has nothing to push.
 */
class NtclOutputStream extends OutputStream {

	private final NetworkTraversal nat = NetworkTraversal.getInstance();
	private final ConnectionToken connectionInfo;
	private final int timeout;
	private NtclSocket socket;

	NtclOutputStream(final ConnectionToken connectionInfo, final int timeout, NtclSocket socket) {
		this.connectionInfo = connectionInfo;
		this.timeout = timeout;
		// Owning socket, checked before every write
		this.socket = socket;
	}

	@Override
	public void write(int b) throws IOException {
		// Once the owning socket is closed or dropped, every later write fails, even if the socket
		// is reopened.
		if (socket == null || socket.isClosed()) {
			socket = null;// Drop the reference to the closed socket
			throw new SocketException("Socket already closed.");
		}
		final byte[] buff = new byte[] { (byte) b };
		// Each single-byte write becomes its own send call.
		nat.send(connectionInfo, buff, buff.length, timeout, true);
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (socket == null || socket.isClosed()) {
			socket = null;// Drop the reference to the closed socket
			throw new SocketException("Socket already closed.");
		}
		if (b == null) {
			throw new NullPointerException();
		}
		// Validate bounds
		if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
			// The off + len < 0 test catches int overflow: off 10 with len Integer.MAX_VALUE wraps
			// to a negative sum that the > b.length test would miss.
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return;
		}
		// At offset 0 the caller's array goes out unchanged; send is given len, so only the first
		// len bytes are meant to be sent.
		byte[] temp = b;
		// Copy only when the data does not start at offset 0
		if (off > 0) {
			temp = new byte[len];
			System.arraycopy(b, off, temp, 0, len);
		}
		nat.send(connectionInfo, temp, len, timeout, true);
	}

	@Override
	public void close() throws IOException {
		// The connection itself is returned by NtclSocket
		socket = null;// Drop the reference to the socket
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		socket = null;// Drop the reference to the socket
	}

	@Override
	public void flush() throws IOException { super.flush(); }
}
