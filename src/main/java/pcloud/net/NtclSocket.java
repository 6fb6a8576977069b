/*
 * Presents a java.net.Socket over peer-to-peer connections that come from the shared
 * NetworkTraversal instance. An outgoing socket is built with the three-argument constructor and
 * opened by connect(), which asks nat.getConnection for a ConnectionToken. An incoming socket is
 * built with the conn_id constructor and starts out open. Open or closed state lives in a single
 * closed flag guarded by closeLock, and isConnected, isInputShutdown and isOutputShutdown are all
 * derived from that flag. The streams are created lazily, share the token and stream_timeout, and
 * keep a reference to this socket so they can check isClosed. close hands the token back to nat.
 */
package pcloud.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.net.nat.ConnectionToken;
import pcloud.net.nat.NetworkTraversal;

/**
 * This object provide Socket API or partially compliant API in order to handle P2P connections.
 */
public class NtclSocket extends Socket {

    /**
     * Timeout used by the no-argument connect; it is passed unchanged to getConnection.
     */
    private static final int CONN_TIMEOUT = 15000;

    private static Logger logger = LoggerFactory.getLogger(NetworkTraversal.class);
    /**
     * Set by connect(int) and by setSoTimeout, and read back by getSoTimeout. The streams never
     * see it, because they use stream_timeout instead.
     */
    private int connTimeout;
    /**
     * Guards closed, so close and isClosed see a consistent value across threads.
     */
    private final Object closeLock = new Object();
    private final int stream_timeout;
    private final int port;
    /**
     * Kept exactly as given. connect splits it on ':' and uses only the first part.
     */
    private final String connPeerId;
    /**
     * Created on the first getInputStream call and cached, so every later call returns the same
     * instance.
     */
    private NtclInputStream inputStream;
    private NtclOutputStream outputStream;
    /**
     * Starts true so an outgoing socket refuses streams until connect succeeds. The incoming
     * constructor clears it.
     */
    private boolean closed = true;
    private final NetworkTraversal nat = NetworkTraversal.getInstance();
    /**
     * Stays null for an outgoing socket until connect runs. Each stream captures the reference it
     * sees when the stream is created.
     */
    private ConnectionToken connectionInfo;

    /**
     * Creates an unconnected socket for the given peer and target port.
     *
     * @param peerId         ID of target peer.
     * @param port           Port of the target peer.
     * @param streamTimeout Timeout value.
     * @throws IOException exception
     */
    public NtclSocket(final String peerId, final int port, final int streamTimeout) throws IOException {
        // The no-argument super constructor makes an unconnected platform socket. The inherited
        // address and port getters therefore describe that socket, not the peer.
        super();
        connPeerId = peerId;
        stream_timeout = streamTimeout;
        this.port = port;
    }

    public NtclSocket(final String peerId, final int port, final int streamTimeout, int conn_id) {
        // This is called when there is a connection request from another peer
        super();
        // The peer has already connected, so the token is built from the callback's conn_id
        // instead of calling getConnection.
        connectionInfo = new ConnectionToken(true);
        connectionInfo.setConn_id(conn_id);
        connPeerId = peerId;
        closed = false;
        stream_timeout = streamTimeout;
        this.port = port;
    }

    /**
     * Both SocketAddress forms of connect always throw; callers must use connect() or
     * connect(int).
     */
    @Override
    public void connect(final SocketAddress endpoint) throws IOException {
        // throws exception if not available
        throw new IOException("Function is not available does not support");
    }

    @Override
    public void connect(final SocketAddress endpoint, final int timeout) throws IOException {
        // throws exception if not available
        throw new IOException("Function is not available does not support");
    }

    /**
     * Connects to the peer using the default connection timeout.
     *
     * @throws IOException if error occurs while connecting
     */
    public void connect() throws IOException { connect(CONN_TIMEOUT); }

    public void connect(final int connTimeout) throws IOException {
        // Stored first so getSoTimeout reports the timeout of the latest attempt, even if that
        // attempt fails.
        this.connTimeout = connTimeout;
        // Remove actual format and use only PeerID
        String[] ids = connPeerId.split(":");
        // Example: a peer id of "abc:8080" yields "abc". If getConnection throws, closed keeps its
        // value, so an outgoing socket stays closed.
        connectionInfo = nat.getConnection(ids[0], port, this.connTimeout);
        // If connection is successfull mark socket as opened
        closed = false;
    }

    @Override
    public void bind(final SocketAddress bindpoint) throws IOException {
        // throws exception if not available
        throw new IOException("Function is not available does not support");
    }

    @Override
    public InetAddress getInetAddress() {
        return super.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return super.getLocalAddress();
    }

    @Override
    public int getPort() {
        return super.getPort();
    }

    @Override
    public int getLocalPort() {
        return super.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return super.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return super.getLocalSocketAddress();
    }

    @Override
    public SocketChannel getChannel() {
        return super.getChannel();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The stream should not be returned until some checks are done
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        // isConnected and isInputShutdown both derive from the closed flag checked just above, so
        // these checks repeat that test under the standard Socket messages.
        if (!isConnected()) {
            throw new SocketException("Socket is not connected");
        }
        if (isInputShutdown()) {
            throw new SocketException("Socket input is shutdown");
        }
        if (inputStream == null) {
            // Create the stream in a privileged block
            try {
                final  NtclSocket socket = this;
                inputStream = AccessController.doPrivileged(new PrivilegedExceptionAction<NtclInputStream>() {
                    @Override
                    public NtclInputStream run() throws IOException {
                        return new NtclInputStream(connectionInfo, stream_timeout, socket);
                    }
                });
            } catch (PrivilegedActionException e) {
                // run declares only IOException, so the wrapped exception is always an IOException
                // and the cast holds.
                throw (IOException) e.getException();
            }
        }
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (!isConnected()) {
            throw new SocketException("Socket is not connected");
        }
        if (isOutputShutdown()) {
            throw new SocketException("Socket output is shutdown");
        }
        // Same lazy caching as the input stream. The output stream checks this socket's isClosed
        // before each write, so writes after close fail with SocketException.
        if (outputStream == null) {
            // Create the stream in a privileged block
            try {
                final  NtclSocket socket = this;
                outputStream = AccessController.doPrivileged(new PrivilegedExceptionAction<NtclOutputStream>() {
                    @Override
                    public NtclOutputStream run() throws IOException {
                        return new NtclOutputStream(connectionInfo, stream_timeout, socket);
                    }
                });
            } catch (PrivilegedActionException e) {
                throw (IOException) e.getException();
            }
        }
        return outputStream;
    }

    @Override
    public void setTcpNoDelay(final boolean on) throws SocketException {
        super.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return super.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(final boolean on, final int linger) throws SocketException {
        // throws exception if not available
        throw new SocketException("Function is not available does not support.");
    }

    @Override
    public int getSoLinger() throws SocketException {
        // throws exception if not available
        throw new SocketException("Function is not available does not support.");
    }

    @Override
    public void sendUrgentData(final int data) throws IOException {
        // throws exception if not available
        throw new IOException("Function is not available does not support.");
    }

    @Override
    public void setOOBInline(final boolean on) throws SocketException {
        // throws exception if not available
        throw new SocketException("Function is not available does not support.");
    }

    /**
     * Only stores the value in connTimeout and sets no socket option. The next connect(int)
     * overwrites it.
     */
    @Override
    public synchronized void setSoTimeout(final int timeout) throws SocketException {
        connTimeout = timeout;
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException {
        return connTimeout;
    }

    @Override
    public synchronized void setSendBufferSize(final int size) throws SocketException {
        super.setSendBufferSize(size);
    }

    @Override
    public synchronized int getSendBufferSize() throws SocketException {
        return super.getSendBufferSize();
    }

    @Override
    public synchronized void setReceiveBufferSize(final int size) throws SocketException {
        super.setReceiveBufferSize(size);
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        return super.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(final boolean on) throws SocketException {
        super.setKeepAlive(on);
    }

    @Override
    public void setTrafficClass(final int tc) throws SocketException {
        super.setTrafficClass(tc);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return super.getTrafficClass();
    }

    @Override
    public void setReuseAddress(final boolean on) throws SocketException {
        super.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return super.getReuseAddress();
    }

    /**
     * The early return means returnConnection runs at most once per open socket. isClosed also
     * locks closeLock, which is reentrant for this thread. The cached streams are not closed here;
     * they fail on their own through their isClosed check.
     */
    @Override
    public synchronized void close() throws IOException {
        synchronized (closeLock) {
            if (isClosed()) {
                return;
            }
            // Return connection to pool
            nat.returnConnection(connectionInfo);
            closed = true;
        }
    }

    /**
     * Both shutdown methods do nothing. Shutdown state is reported only through the closed flag.
     */
    @Override
    public void shutdownInput() throws IOException {
    }

    @Override
    public void shutdownOutput() throws IOException {
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * An incoming socket counts as connected right after construction. An outgoing one counts as
     * connected only after connect succeeds.
     */
    @Override
    public boolean isConnected() {
        return !isClosed();
    }

    @Override
    public boolean isBound() {
        return super.isBound();
    }

    @Override
    public boolean isClosed() {
        // Read under closeLock so a thread sees the value written by close.
        synchronized (closeLock) {
            return closed;
        }
    }

    @Override
    public boolean isInputShutdown() {
        return isClosed();
    }

    @Override
    public boolean isOutputShutdown() {
        return isClosed();
    }

    @Override
    public void setPerformancePreferences(final int connectionTime, final int latency, final int bandwidth) {
        super.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    /**
     * Returns the id as passed to the constructor, including any ':' suffix that connect ignores.
     */
    public String getPeerId() {
        return connPeerId;
    }
}
