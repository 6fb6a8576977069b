/*
 * Wraps a native NAT-traversal library behind one process-wide object. It initializes and tears
 * down the core, queries peer and connection lists, and sends and receives on connection ids. It
 * also receives the library's callbacks and forwards each one to whichever handler was registered
 * for it. Outgoing peer connections come from a keyed object pool: its factory opens them
 * natively, probes each with a 1 ms receive before every borrow, and closes them on a worker
 * thread. The group id stored by initializeCore feeds connect and the group queries, so the core
 * is initialized before getConnection borrows a token for send and recv and returnConnection gives
 * it back.
 */
package pcloud.net.nat;

import android.content.Intent;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.nts.LifecycleManagingNetworkTraversal;
import com.solvalor.seclib.ConnInfo;
import com.solvalor.seclib.CoreConfig;
import com.solvalor.seclib.PeerInfo;
import com.solvalor.seclib.SecLibCallbacks;
import com.solvalor.seclib.SecLibJNI;
import com.sec.pcw.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Abstract: the subclass supplies initialize, isInitializing and updateMostRecentActiveTime, and
 * getInstance always builds that subclass.
 */
public abstract class NetworkTraversal implements SecLibCallbacks {

	private static final String TAG = "mfl_nts_NetworkTraversal";

	/**
	 * A message is written only when this level's value is at or below the Log level of that
	 * message; every log guard in the class uses this comparison.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_NTS;

	public static final int TURN_FREE_PORT = 8080;

	/**
	 * Slice, in milliseconds, for each native recv wait in recv; the caller's timeout is consumed
	 * in steps of this size.
	 */
	private static final int READ_INTERVAL = 1000;
	private static final int MAX_NTS_INIT_AUTO_RETRIES = 5;
	/**
	 * NAT type value this class treats as TURN; peers reporting it skip the mapped-address debug
	 * log in groupPeerStatusNotify.
	 */
	private static final char TURN_TYPE = 0x04;
	/**
	 * Shared native binding used by every instance and by the pool factory; all native calls go
	 * through it.
	 */
	private static SecLibJNI ntclLib = SecLibJNI.getInstance();

	public static final String NTS_TYPE = "FENTEVEL";

	private final ScheduledExecutorService scheduledExecutor =
		Executors.newSingleThreadScheduledExecutor();

	private int mNTSInitAutoRetryCount;

	public static String getNtsInstanceId() {
		return "YOUR_NTS_INSTANCE_ID";
	}

	/**
	 * Connection type from the last successful native connect for each peer id, written by the
	 * pool factory and read by getConnectionType; every access locks the map itself because
	 * factory calls and readers can run on different threads.
	 */
	private final HashMap<String, Integer> connTypeMap = new HashMap<String, Integer>();

	/**
	 * Construction has side effects: it asks the application to start the proxy service and
	 * registers this object as the library's callback target, then builds the connection pool.
	 */
	protected NetworkTraversal() {
		ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication")
				.startService(new Intent("com.sec.msc.nts.android.proxy.NTSCProxyService").setPackage("com.sec.msc.nts.android.proxy"));
        this.registerCallback();        
		
		GenericKeyedObjectPool<String, ConnectionToken> myPool =
            new GenericKeyedObjectPool<String, ConnectionToken>(new MyPoolableObjectFactory());
		// At most 10 lent connections per peer id; an eleventh borrow blocks up to the 5 second
		// max wait and then fails with NoSuchElementException, which getConnection retries.
		myPool.setMaxActive(10);
		myPool.setMaxIdle(-1); // no limit
		myPool.setMaxTotal(-1); // no limit
		myPool.setMaxWait(TimeUnit.SECONDS.toMillis(5));
		myPool.setMinEvictableIdleTimeMillis(TimeUnit.MINUTES.toMillis(10));
		myPool.setMinIdle(0);
		myPool.setNumTestsPerEvictionRun(-1); // attempt to test all idle objects
		myPool.setTestOnBorrow(true); // test will fail if returned object is too idle
		myPool.setTestOnReturn(false);
		myPool.setTestWhileIdle(false);
		myPool.setTimeBetweenEvictionRunsMillis(-1); // don't start an eviction thread

		pool = myPool;
	}
    
    /**
     * Pool lifecycle hooks: the pool calls makeObject when no idle token exists, validateObject on
     * every borrow because testOnBorrow is set, activate and passivate around each lend, and
     * destroyObject when it discards a token.
     */
    private class MyPoolableObjectFactory implements KeyedPoolableObjectFactory<String, ConnectionToken> {
        @Override
        public ConnectionToken makeObject(String peerId) throws Exception {
            ConnectionToken connectionToken = new ConnectionToken(false);
            connectionToken.setRemote_peer_id(peerId);
            Log.d(TAG, "Creating a new connection to peer " + peerId);
            // Uses the group id that initializeCore stored, which is null before then; the native
            // call fills the token, whose connection id and type are read afterwards.
            int rc = ntclLib.connect(groupId, getNtsInstanceId(), connectionToken.getRemote_peer_id(), connectionToken);
            // -6 is thrown as IOException so getConnection treats it as retryable; any other
            // negative code becomes a plain Exception, which getConnection wraps and rethrows at
            // once.
            if (rc == -6) {
                throw new IOException("Failed to create connection for peerId " + peerId + ": result was " + rc);
            }
            
            if (rc < 0) {
                Log.d(TAG, "Failed to create connection for peerId " + peerId + ": result was " + rc);
                throw new Exception("Failed to create connection for peerId " + peerId + ": result was " + rc);
            }

            // Recorded only after a successful connect, so a failed attempt leaves the peer's
            // earlier type in the map.
            synchronized (connTypeMap) {
                connTypeMap.put(peerId, (int) connectionToken.getConn_type());
            }
            return connectionToken;
        }
        
        @Override
        public void destroyObject(String peerId, final ConnectionToken connectionToken) throws Exception {
            // The close runs on the cached thread pool, so the pool's destroy path does not wait
            // on the native close; close failures are ignored because the token is being
            // discarded.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Closing " + connectionToken);
                    try {
                        ntclLib.close(connectionToken.getConn_id(), 0);
                    }
                    catch (Exception e) {
                        // NO-OP
                    }
                }
            });
        }

        @Override
        public boolean validateObject(String key, ConnectionToken connectionToken) {
            boolean isValid = connectionToken.isValid();
            if (isValid) {
                // probe the connection with a 1ms recv; only a wait timeout (-3)
                // means the connection is still usable.
                int rc = ntclLib.recv(connectionToken.getConn_id(), VALIDATE_BUFFER, VALIDATE_BUFFER.length, 1);
                // Any other result, whether a byte count or an error code, marks the token
                // invalid, so this borrow does not hand it out.
                isValid = (rc == -3);
                if (! isValid) {
                    Log.d(TAG, "Invalidating " + connectionToken + " because recv check returned " + rc);
                }
            }
            return isValid;
        }

        @Override
        public void activateObject(String peerId, ConnectionToken connectionToken) throws Exception {
            connectionToken.activate();
        }

        @Override
        public void passivateObject(String peerId, ConnectionToken connectionToken) throws Exception {
            connectionToken.passivate();
        }
    }

    /**
     * Scratch buffer for the validation probe; its contents are never read, and every probe shares
     * it.
     */
    private static final byte[] VALIDATE_BUFFER = new byte[10];
	/**
	 * Set by initializeCore before the native init runs, so it keeps the new value even when that
	 * init fails.
	 */
	private String groupId;
    private static NetworkTraversal instance = null;
    /**
     * Cached pool used for background init, the factory's asynchronous closes and the timed close.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * True after a successful or already-online (-98) core init; cleared by terminateCore.
     */
    private boolean ntsInitialized = false;
    /**
     * Keyed by remote peer id; each key has its own active limit of 10.
     */
    private final KeyedObjectPool<String, ConnectionToken> pool;

    public String getNtsGroupId() {
        return groupId;
    }
    
    /**
     * Lazily creates the single instance as the concrete lifecycle subclass; the method is
     * synchronized so concurrent first calls construct only one, and construction starts a service
     * and registers callbacks.
     */
    public static synchronized NetworkTraversal getInstance() {
        if (instance == null) {
            instance = new LifecycleManagingNetworkTraversal();
        }
        return instance;
    }

    private void registerCallback() {
        SecLibJNI.registerCallback(this);
    }

	/**
	 * 백그라운드로 초기화를 시도 한다. 만약 현재 초기화가 진행 중이라면, return
	 */
	protected final Semaphore bgInitializeSemaphore = new Semaphore(1);

    /**
     * Returns at once if the core is already up or another background init holds the single
     * permit; otherwise initialize runs on the cached pool and the permit is released whether it
     * succeeds or throws, so a later call can retry.
     */
    public void initializeInBackground() {
        if (isNTSInitialized() || !bgInitializeSemaphore.tryAcquire()) {
            return;
        }
        
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "::initializeInBackground: requested");
                try {
                    initialize();
                }
                catch (Exception e) {
                    Log.w(TAG, "::initializeInBackground: trouble with initialize: ", e);
                }
                finally {
                    bgInitializeSemaphore.release();
                }
            }
        });
    }

    /**
     * Stores the group id, then runs the native init. On a negative code it logs a readable
     * reason, terminates the core for every code except -99 and -98, and throws a ConnectException
     * whose message is the code. For example, -98 sets ntsInitialized to true yet still throws, so
     * only isNTSInitialized tells that case apart from a failure.
     */
    protected synchronized void initializeCore(CoreConfig config) throws ConnectException {
        groupId = config.getGroup_id();
        int rc = -100;

        if ((rc = ntclLib.initializeCore(config)) < 0) {
            String msg = "Unkown";
            boolean terminateCore = true;
            switch (rc) {
                case -1:
                    msg = "-1 : Local IP 조회 실패 (단말로부터 IP를 얻어올 수 없음)";
                    break;
                case -2:
                    msg = "-2 : P2P 연결을 위한 서비스 포트(5050:default) 바인딩 실패.(이미 다른 프로세스가 사용중이거나 android의 경우 소켓 엑세스 권한 있는지 확인 필요)";
                    break;
                case -3:
                    msg = "-3 : Presence/STUN server address is not correct - 서버의 주소가 올바르지 않음 (SCoreConfig의 svr_domain, stun_domain 확인)";
                    break;
                case -4:
                    msg = "-4 : Unable to connect to presence server - Presence 서버 연결 실패 (STUN 서버는 연결 실패일 경우 skip)";
											
                    // For -4 the proxy service start request from the constructor is sent again
                    // before the core is terminated below.
                    ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication")
                            .startService(new Intent("com.sec.msc.nts.android.proxy.NTSCProxyService").setPackage("com.sec.msc.nts.android.proxy"));
                    break;
                case -5:
                    msg = "-5 : 로그인 실패 (Presence 서버로부터 ";
                    break;
                case -6:
                    msg = "-6 : NAT/방화벽 정보 추출 실패 (정확하게는 쓰레드 생성 실패)";
                    break;
                case -7:
                    msg = "-7 : Misc initialize error - 기타 초기화 에러";
                    break;
                case -8:
                    msg = "-8 : Group ID, Peer ID 검증 실패 (ID가 유효하지 않거나 웹 서비스 접속 실패)";
                    break;
                case -9:
                    msg = "-9 : Server error, DB Query failed or web service call failed - 서버 에러(서버에서 에러를 반환) - DB Query 실패, 웹 서비스 호출 실패 등";
                    break;
                case -10:
                    msg = "-10 : Able to login but could not get peer list - 로그인에는 성공했으나, 그룹 피어 목록 조회에 실패한 경우 리턴한다. 반환하기 전 Presence 서버와의 연결을 종료한다";
                    break;
                case -99:
                    msg = "-99 : Cannot call this API in current state (core initialized already) - 현재 status에서는 해당 API를 실행할 수 없음 (이미 초기화 한 상태에서 다시 초기화를 하는 경우 등)";
                    terminateCore = false;
                    break;
                case -98:
                    msg = "-98 : Online already - 이미 온라임 임";
                    ntsInitialized = true;
                    terminateCore = false;
                    break;
                case -28:
                    msg = "-28 : MCC, CC값이 모두 없는 경우";
                    break;
            }

            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::initializeCore:" + msg);
            }
            if (terminateCore) {
                // terminateCore is also synchronized on this object; the re-entrant monitor lets
                // it run while this method holds the lock.
                terminateCore();
            }
            throw new ConnectException(Integer.toString(rc));
        }
        
        // ntcl initialization was successful
        ntsInitialized = true;
    }

	/**
	 * Runs the native terminate on its own thread and waits at most 5 seconds. On timeout that
	 * thread keeps running, but ntsInitialized is cleared regardless; if the wait is interrupted
	 * the flag is cleared as well and the interrupt status is restored.
	 */
	public synchronized void terminateCore() {
        final CountDownLatch latch = new CountDownLatch(1);
        Thread t = new Thread() {
            @Override
            public void run() {
                ntclLib.terminateCore();
                latch.countDown();
            }
        };
        
        t.start();
        boolean timeout;
        try {
            timeout = !latch.await(5, TimeUnit.SECONDS);
            if (timeout && LOG_LEVEL.value() <= Log.WARN) {
                Log.w(TAG, "::terminateCore:Time elapsed waiting for terminateCore to complete");
            }
        }
        catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        ntsInitialized = false;
        return;
    }
	
    /**
     * initialize()가 성공하면 true
     */
	public boolean isNTSInitialized() {
	    return ntsInitialized;
	}
	
	/**
	 * Implemented by the subclass; initializeInBackground calls it while holding the background
	 * permit.
	 */
	public abstract void initialize() throws IOException;
	/**
	 * 현재 nts 초기화가 진행 중인지를 반환 함.
	 * @return
	 */
	public abstract boolean isInitializing();
	
	public abstract void updateMostRecentActiveTime();

	private IGroupPeerStatusHandler groupPeerStatusHandler = null;

	protected void setCallbackGroupPeerStatusNotify(
			IGroupPeerStatusHandler handler) {
		groupPeerStatusHandler = handler;
	}

	/**
	 * SecLibCallback method for group peer status notifications.
	 */
	public int groupPeerStatusNotify(PeerInfo info) {
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "::RX: groupPeerStatusNotify:" + info);
		}
		// Status 1 for a non-TURN peer only adds a debug log of its mapped address; every
		// notification, whatever its status, is then passed to the handler.
		if (1 == info
				.getPeer_status()) {
			if (info.getNat_type() != TURN_TYPE) {
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::groupPeerStatusNotify: "
							+ info.getMapped_ip() + ":"
							+ info.getMapped_port() + ")");
				}
			}
		
		}
		int rc = 0;
		if (groupPeerStatusHandler != null) {
			rc = groupPeerStatusHandler
					.onGroupPeerStatusChanged(info);
		} else if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG,
					"::groupPeerStatusNotify: groupPeerStatusHandler is null");
		}
		// 0 when no handler is registered, otherwise the handler's own return value.
		return rc;
	}

	private IPeerConnectionHandler peerConnectionHandler = null;

	public void setCallbackPeerConnect(IPeerConnectionHandler handler) {
		peerConnectionHandler = handler;
	}

	/**
	 * SecLibCallback method for peer connection notifications (ie. when a new
	 * peer has connected to this client).
	 */
	public int peerConnNotify(PeerInfo info, int connId, char natType) {
		int rc = 0;

		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "::peerConnNotify: Received.");
		}

		if (info.getNat_type() == TURN_TYPE) {
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "::peerConnNotify:Notification : PeerInfo: " + info);
			}
		} else if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "::peerConnNotify:Notification : PeerInfo: " + info);
		}
		try {
			// Status forwarding runs first, and its exceptions are logged and dropped, so the
			// connection handler still gets the notification.
			groupPeerStatusNotify(info);
		} catch (Exception e) {
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::peerConnNotify:", e);
			}
		}

		// Returns 0 when no connection handler is set.
		if (peerConnectionHandler != null) {
			rc = peerConnectionHandler.onPeerConnected(info, connId,
					natType);
		}

		return rc;
	}

	private IDisconnectHandler disconnectHandler = null;

	public void setCallbackPresDisconnect(IDisconnectHandler handler) {
		disconnectHandler = handler;
	}

	/**
	 * SecLibCallback method for disconnected notifications from the presence
	 * server.
	 */
	public int presDisconnNotify(int error_code) {
		int rc = 0;
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "::presDisconnNotify:Notification : Presence disconnected");
		}
		// error_code is not used; the handler is called without it.
		if (disconnectHandler != null) {
			rc = disconnectHandler.onDisconnected();
		}
		return rc;
	}

	private INatTerminateHandler terminateHandler = null;

	public void setCallbackTerminate(INatTerminateHandler handler) {
		terminateHandler = handler;
	}

	/**
	 * SecLibCallback method for terminate notifications.
	 */
	public int terminateNotify() {
		int rc = 0;
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "::terminateNotify:Notification : Termination");
		}
		if (terminateHandler != null) {
			rc = terminateHandler.onTerminated();
		}
		return rc;
	}

	private IConnectedHandler connectedHandler = null;

	public void setCallbackConnected(IConnectedHandler handler) {
		connectedHandler = handler;
	}

	/**
	 * SecLibCallback method for connected to the presence server notifications.
	 */
	public void presConnNotify() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "::presConnNotify:Notification : Presence connected");
		}
		if (connectedHandler != null) {
			connectedHandler.onConnected();
		}
	}

	@SuppressWarnings("unchecked")
	public void getInstancePeerList(Vector<PeerInfo> peerInfo)
			throws IOException {
		// Fills the caller's vector for this group and instance id; unlike the other list queries,
		// the thrown IOException carries the readable message rather than the bare code.
		int rc = ntclLib.getInstancePeerList(groupId, getNtsInstanceId(),
				peerInfo);
		if (rc < 0) {
			String msg = "Unkown";
			switch (rc) {
			case -2:
				msg = "-2 : Insufficient memmory (malloc error)";
				break;
			case -99:
				msg = "-99 : Off-Line";
				break;
			default:
				msg = rc + " : Unkown";
				break;
			}

			throw new IOException(msg);
		}
	}

	public void getPeerInfo(String peer_id, PeerInfo peerInfo)
			throws IOException {
		// Errors are logged with a readable message, but the exception carries only the numeric
		// code; for example, a -4 result throws IOException("-4").
		int rc = ntclLib.getPeerInfo(groupId, peer_id, getNtsInstanceId(),
				peerInfo);

		if (rc < 0) {
			String msg = "Unkown";
			switch (rc) {
			case -2:
				msg = "-2: Wait timeout (5초)";
				break;
			case -3:
				msg = "-3: Peer 정보 조회에 실패 (Proxy Error)";
				break;
			case -4:
				msg = "-4: 피어를 찾을 수 없습니다. 또는 서버에러";
				break;
			case -99:
				msg = "-99: Off-Line";
				break;
			}
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getPeerInfo:" + msg);
			}
			throw new IOException(Integer.toString(rc));
		}
	}
	
	public void getLocalPeerList(Vector<PeerInfo> peerInfo) throws IOException {
		// Unlike the group queries, this one passes no group or instance id; errors throw the bare
		// code after logging its text.
		int rc = ntclLib.getLocalPeerList(peerInfo);
		if(rc < 0) {
			String msg = "Unkown";
			switch (rc) {
			case -2:
				msg = "-2: Wait timeout (5초)";
				break;
			case -3:
				msg = "-3: Error in getting peer info (Proxy Error)";
				break;
			case -4:
				msg = "-4: Server error";
				break;
			case -99:
				msg = "-99: Off-Line";
				break;
			}
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getLocalPeerList:" + msg);
			}
			throw new IOException(Integer.toString(rc));
		}		
	}

	@SuppressWarnings("unchecked")
	public void getConnList(Vector<ConnInfo> connInfo) throws IOException {
		// Fills the caller's vector with connections in the stored group; only -1 and -99 get a
		// readable log message.
		int rc = ntclLib.getConnList(groupId, connInfo);
		if(rc < 0) {
			String msg = "Unkown";
			switch(rc) {
			case -1: 
				msg = "-1: Insufficient memmory";
				break;
			case -99:
				msg = "-99: Off-Line";
				break;
			}
			if (LOG_LEVEL.value() <= Log.ERROR) {
				Log.e(TAG, "::getConnList:" + msg);
			}
			throw new IOException(Integer.toString(rc));			
		}
	}

    public int send(ConnectionToken connectionInfo, byte[] buf, int buf_size, int time_out,
            boolean encrypt_flag) throws IOException {
	    
        // Checks the token before reading its id; a pending interrupt destroys the token and
        // throws before any native call.
        if(connectionInfo == null) throw new IOException("connectionInfo is null");
        int rc = -99;
        int connId = connectionInfo.getConn_id();
        
        checkForInterruption(connectionInfo);

        // The native send takes the encryption flag before the timeout, the reverse of this
        // method's parameter order.
        if ((rc = ntclLib.send(connId, buf, buf_size, encrypt_flag, time_out)) < 0) {
            String msg = "Unkown";
            switch (rc) {
                case -1:
                    msg = "-1: 잘못된 conn_id 값 또는 Object Not Found (이미 종료되었거나 잘못된 id값임)";
                    break;
                case -2:
                    msg = "-2: 파라미터 오류 buf_size <= 0 또는 buf_size > MAX_PACKET_SIZE(1GB)";
                    break;
                case -3:
                    msg = "-3: Timeout";
                    break;
                case -4:
                    msg = "-4: Disconnected socket";
                    break;
                case -5:
                    msg = "-5: Socket IO error.. (send() res가 < 0 일 경우)";
                    break;
                case -6:
                    msg = "-6: Etc error (serialize, 또는 상태 오류 등)";
                    break;
                case -99:
                    msg = "-99: Off-Line";
                    break;
            }

            // Every failure code, the -3 timeout included, leads to destroy before the throw; only
            // a non-negative result leaves the token untouched.
            connectionInfo.destroy();

            throw new IOException(msg);
        }

        return rc;
    }

    /**
     * isInterrupted does not clear the flag, so the interrupt is still set for the caller after
     * the InterruptedIOException.
     */
    private void checkForInterruption(ConnectionToken connectionToken) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            connectionToken.destroy();
            throw new InterruptedIOException("Interrupted while attempting to read or write to/from nts");
        }
    }

    public int recv(ConnectionToken connectionInfo, byte[] buff, int length, int time_out)
            throws IOException {
        int rc = -99;
        int connId = connectionInfo.getConn_id();
        
        int count = 0;
        checkForInterruption(connectionInfo);

        // Polls in 1000 ms slices while the result is the -3 timeout. With time_out 3000, calls
        // run at count 0, 1000, 2000 and 3000, and the fourth -3 breaks the loop, so the wait can
        // reach about 4 seconds; with time_out 0 there is exactly one call.
        while ((rc = ntclLib.recv(connId, buff, length, READ_INTERVAL)) == -3) {
            if (count >= time_out) {
                break;
            }
            count += READ_INTERVAL;
            checkForInterruption(connectionInfo);
        }

        if (rc < 0) {
            String msg = "Unkown";
            switch (rc) {
                case -1:
                    msg = "-1: Invalid Parameter : 잘못된 conn_id 값 또는 Object Not Found (이미 종료되었거나 잘못된 id값임) 또는 buf_size <= 0";
                    break;
                case -2:
                    msg = "-2: Insufficient memmory";
                    break;
                case -3:
                    // A timeout on a server connection is not an error: it returns -1 and keeps
                    // the token, while other tokens are destroyed and the method throws.
                    if (connectionInfo.isServerConnection()) {
                        return -1;
                    }
                    msg = "-3: Wait timeout " + time_out;
                    break;
                case -4:
                    msg = "-4: Disconnected socket";
                    break;
                case -5:
                    msg = "-5: Socket IO error";
                    break;
                case -6:
                    msg = "-6: Etc error (serialize, 또는 상태 오류 등)";
                    break;
                case -7:
                    msg = "-7: Parameter error buf_size <= 0 또는 buf_size > MAX_PACKET_SIZE(1GB)";
                    break;
                case -99:
                    msg = "-99: Off-Line";
                    break;
            }

            connectionInfo.destroy();
            throw new IOException(msg);
        }

        return rc;
    }

    /**
     * Runs the native close on the cached pool and waits up to 1 second. A timeout or task failure
     * becomes an IOException, and an interrupt restores the flag and throws
     * InterruptedIOException; after a timeout the close task keeps running.
     */
    private void close(final int connId) throws IOException {
        Future<Integer> future = executorService.submit(new Callable<Integer>() {
            public Integer call() throws Exception {
                return ntclLib.close(connId, 0);
            }
        });
        
        int rc;
        try {
            rc = future.get(1, TimeUnit.SECONDS);
        }
        catch (InterruptedException e1) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while attempting to close " + connId);
        }
        catch (Exception e1) {
            throw new IOException("Trouble closing " + connId, e1);
        }
        
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "Close the Socket (ID: " + connId + ")");
        }

        if (rc < 0) {
            String msg = "Unkown";
            switch (rc) {
                case -1:
                    msg = "-1: Object Not Found (이미 종료되었거나 잘못된 id값임)";
                    break;
                case -2:
                    msg = "-2: Error in close";
                    break;
                case -99:
                    msg = "-99: Off-Line";
                    break;
            }
            
            Log.e(TAG,"Close Error: " + msg);
            throw new IOException(Integer.toString(rc));
        }
    }
	
    /**
     * Retries the borrow until connectionTimeout ms have passed since the start. The check happens
     * only before each borrow, and an exhausted pool blocks for 5 seconds, so with
     * connectionTimeout 12000 borrows start at about 0, 5 and 10 s and the method can give up near
     * 15 s. The port parameter is not used.
     */
    public ConnectionToken getConnection(String peerId, int port, int connectionTimeout) throws IOException {
        long startTime = System.currentTimeMillis();
        Log.d(TAG, "getConnection::PeerId : " + peerId
                + "\nConnection Timeout : " + connectionTimeout
                + ", # of Connection : " + (pool.getNumActive(peerId) + pool.getNumIdle(peerId)));

        while (System.currentTimeMillis() - startTime < connectionTimeout) {
            try {
                return (pool.borrowObject(peerId));
            }
            catch (NoSuchElementException e) {
                // try return object from the pool again
                continue;
            }
			catch (IOException e) {
				// connection could not be made; try the pool again
				continue;
			}
			catch (Exception e) {
				// Any other failure, including the plain Exception makeObject throws for codes
				// other than -6, ends the loop at once.
				throw new IOException("Trouble getting a connection from the pool for peerId " + peerId, e);
			}
        }
        
        throw new IOException("Timed out waiting for a connection from the pool for peerId " + peerId);
    }

	public void returnConnection(ConnectionToken info) throws IOException {
	    if (info == null) {
	        if (LOG_LEVEL.value() <= Log.DEBUG) {
	            Log.d(TAG, "ConnectionToken is Null");
	        }
	        return;
	    }
	    
	    // Server connections are closed directly rather than pooled, and their close errors are
	    // dropped; other tokens are returned under their remote peer id, the key makeObject set
	    // when creating them.
	    if (info.isServerConnection()) {
	        try {
	            close(info.getConn_id());
	        }
	        catch (IOException e) {
	            // swallow it
	        }
	    }
	    else {
    	    try {
    	        pool.returnObject(info.getRemote_peer_id(), info);
    	    }
    	    catch (Exception e) {
    	        throw new IOException("returnConnection::Trouble returning " + info + " to the pool");
    	    }
	    }
	}

    /**
     * Returns 0 for a peer with no successful pooled connect; otherwise the type from the most
     * recent one.
     */
    public int getConnectionType(String peerId) {
    	int connType = 0;
    	synchronized (connTypeMap) {
    		if (connTypeMap.containsKey(peerId)) {
    			connType = connTypeMap.get(peerId);
    		}
    	}
    	return connType;
    }
}
