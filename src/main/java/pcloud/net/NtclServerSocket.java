package pcloud.net;

import com.bridatix.asp.common.util.AspLogLevels;
import com.solvalor.seclib.PeerInfo;
import com.sec.pcw.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.IOUtils;

import pcloud.net.nat.IPeerConnectionHandler;
import pcloud.net.nat.NetworkTraversal;

/**
 * Server socket fed by peer-connect callbacks instead of a bound port. onPeerConnected queues
 * sockets and accept hands them out in arrival order.
 */
public class NtclServerSocket extends ServerSocket implements IPeerConnectionHandler {

    private static final String TAG = "mfl_nts_NtclServerSocket";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_NTS;
    public static final int NTCL_SERVER_PORT = 30000;
    private static final int STREAM_TIMEOUT = 60000;

    private final BlockingQueue<Socket> blockingQueue = new LinkedBlockingQueue<Socket>();
    // Queued by close so that a waiting accept returns instead of blocking forever.
    private final Socket closedMarker = new Socket();
    private final NetworkTraversal nat = NetworkTraversal.getInstance();

    /**
     * Network Traversal server socket. This classes wrap all NAT related
     * functions and provide an acceptable api.
     *
     * @throws IOException
     */
    public NtclServerSocket() throws IOException {
        // Registers this instance as the peer-connect handler; close passes null to clear it.
        nat.setCallbackPeerConnect(this);
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "::NtclServerSocket:CallbackRegistered!");
        }
    }
    
    @Override
    public Socket accept() throws IOException {
        Socket socket_conn = null;
        try {
            // Blocks until a peer connects. The queue is unbounded, so callers wait only for
            // arrivals. After close, on interrupt or on any other exception, accept returns
            // null instead of throwing, so callers must check for null.
            socket_conn = blockingQueue.take();
            if (socket_conn == closedMarker) {
                blockingQueue.offer(closedMarker);
                socket_conn = null;
            }
        } catch (Exception e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::accept:", e);
            }
        }
        return socket_conn;
    }

    @Override
    public void bind(SocketAddress endpoint) throws IOException {
        // Binding is not supported; ignored
    }

    @Override
    public void bind(SocketAddress endpoint, int backlog) throws IOException {
        // Binding is not supported; ignored
    }

    @Override
    public void close() throws IOException {
        // Unregisters the handler before the base close, then closes queued sockets and
        // releases any thread waiting in accept.
        nat.setCallbackPeerConnect(null);
        super.close();
        Socket queued;
        while ((queued = blockingQueue.poll()) != null) {
            if (queued != closedMarker) {
                IOUtils.closeQuietly(queued);
            }
        }
        blockingQueue.offer(closedMarker);
    }
    @Override
    public ServerSocketChannel getChannel() {
        return super.getChannel();
    }

    @Override
    public InetAddress getInetAddress() {
        return super.getInetAddress();
    }

    /**
     * Reports 30000 no matter what bind was given, since bind is ignored.
     */
    @Override
    public int getLocalPort() {
        // Always reports the fixed server port
        return NTCL_SERVER_PORT;
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return super.getLocalSocketAddress();
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        return super.getReceiveBufferSize();
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return super.getReuseAddress();
    }

    @Override
    public synchronized int getSoTimeout() throws IOException {
        return super.getSoTimeout();
    }

    @Override
    public boolean isBound() {
        return super.isBound();
    }

    @Override
    public boolean isClosed() {
        return super.isClosed();
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        super.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        super.setReceiveBufferSize(size);
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException {
        super.setReuseAddress(on);
    }

    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        super.setSoTimeout(timeout);
    }

    @Override
    public int onPeerConnected(PeerInfo peer_info, int conn_id, char conn_type) {
        // Returns 0 once the socket is queued and -1 if creating or queuing it fails.
        int result = 0;
        // When connection is requested from another peer
        NtclSocket socket_conn = null;
        try {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                Log.d(TAG, "::onPeerConnected:CallbackReceived!");
            }
            // Create a socket for giving back to accept function.
            socket_conn = new NtclSocket(peer_info.getPeer_id(), 8080, STREAM_TIMEOUT, conn_id);
            // Putting it to blocked queue and making it available for accept method so
            // complying with ServerSocket API
            blockingQueue.put(socket_conn);
            // Some logs
            if (LOG_LEVEL.value() <= Log.INFO) {
                Log.i(TAG, "::onPeerConnected:conn_id: " + conn_id + ", conn_type: " + (int) conn_type);
            }
            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                Log.v(TAG, "::onPeerConnected:PeerID: " + peer_info.getPeer_id() + ", conn_id: "
                        + conn_id + ", conn_type: " + (int) conn_type);
            }
       
        } catch (Exception e) {
            result = -1;
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::onPeerConnected:" + e.getMessage(), e);
            }
            // Closing returns the connection token through NtclSocket.close. If the constructor
            // threw, socket_conn is still null and closeQuietly ignores it.
            IOUtils.closeQuietly(socket_conn);
        }
        return result;
    }

}
