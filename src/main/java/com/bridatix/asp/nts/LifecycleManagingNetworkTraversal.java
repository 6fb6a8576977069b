/*
 * Wraps the NetworkTraversal peer-to-peer core so it starts on demand and stops when idle. Each
 * query or connection method first calls initialize(). That call returns at once when the core is
 * up; otherwise it builds a CoreConfig from settings, auth data and the local peer id, then starts
 * the core. send and recv stamp an activity time, and a task checking every 30 seconds terminates
 * the core after more than 10 minutes without activity. A single-thread scheduler runs these
 * checks and restarts the core after a foreground transition and one second after a presence
 * disconnect. Startup, termination and peer status changes are announced through local broadcasts.
 */
package com.bridatix.asp.nts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.AuthInfoHelper;
import com.bridatix.asp.ForegroundManager;
import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.IDataModel;
import com.bridatix.asp.datamodel.IDevice;
import com.bridatix.asp.datamodel.NTSSettings;
import com.bridatix.asp.datamodel.NTSSettingsStorageHelper;
import com.bridatix.asp.sync.NTSServerSettingSyncManager;
import com.bridatix.asp.util.AudioPlayer;
import com.solvalor.seclib.ConnInfo;
import com.solvalor.seclib.CoreConfig;
import com.solvalor.seclib.PeerInfo;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFrameworkUserPortal;
import com.sec.pcw.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import pcloud.net.nat.ConnectionToken;
import pcloud.net.nat.IDisconnectHandler;
import pcloud.net.nat.IGroupPeerStatusHandler;
import pcloud.net.nat.NetworkTraversal;

public class LifecycleManagingNetworkTraversal extends NetworkTraversal implements IGroupPeerStatusHandler, IDisconnectHandler {

    /**
     * Name of the SharedPreferences file that initialize reads for the QA server-type override.
     */
    public static final String MSC_QA_PREFERENCES_NAME = "slpf_msc_qa_20";
    /**
     * Intent extra key under which onGroupPeerStatusChanged attaches the PeerInfo.
     */
    public static final String PEER_INFO_EXTRA = "PEER_INFO_EXTRA";
    private static final String TAG = "mfl_nts_LifecycleManagingNetworkTraversal";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_NTS;

    /**
     * Broadcast actions are derived from the fully qualified class name.
     */
    public static final String BROADCAST_NTS_CONNECT_ERROR = LifecycleManagingNetworkTraversal.class.getName() + ".NTS_CONNECT_ERROR";
    public static final String BROADCAST_PEER_STATUS_CHANGED = LifecycleManagingNetworkTraversal.class.getName() + ".PEER_STATUS_CHANGED";
    public static final String BROADCAST_NTS_INITIALIZED = LifecycleManagingNetworkTraversal.class.getName() + ".INITIALIZED";
    public static final String BROADCAST_NTS_TERMINATED = LifecycleManagingNetworkTraversal.class.getName() + ".TERMINATED";
    public static final String BROADCAST_NTS_INITIALIZING_STATE_CHANGED = LifecycleManagingNetworkTraversal.class.getName() + ".INITIALIZING_STATE_CHANGED";

    /**
     * Because the check runs every 30 seconds, termination can happen up to about 30 seconds after
     * the 10 minute idle mark.
     */
    private static final long INACTIVITY_TIMEOUT_IN_MILLIS = TimeUnit.MINUTES.toMillis(10);
    private static final long INACTIVITY_CHECK_INTERVAL_IN_MILLIS = TimeUnit.SECONDS.toMillis(30);
    private static final long KEEPALIVE_INTERVAL_IN_MILLIS = TimeUnit.MINUTES.toMillis(4);

    /**
     * True only while initialize runs; it is set and cleared within that synchronized method.
     */
    private boolean initializing;

    /**
     * Written from whichever thread calls send, recv, initialize or updateMostRecentActiveTime;
     * read by the inactivity task.
     */
    private long mostRecentActivityTime;
    /**
     * A single thread, so inactivity checks, keepalive walks and scheduled re-initializations
     * never overlap with each other.
     */
    private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    private final BroadcastReceiver foregroundListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The wakeup push is sent on every foreground transition, whether or not NTS is
            // already up.
            SlinkFrameworkUserPortal.getInstance(ctx).sendWakeupPushInBackground();
            // The app just came into the foreground.  If our background NTS inactivity timeout already kicked in
            // then initialize now to "warm up" NTS.
            if (!isNTSInitialized()) {
                // Startup is moved off the broadcast thread onto the scheduler; failures are
                // dropped, and the next call that needs NTS tries again.
                scheduledExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            initialize();
                        } catch (Exception e) {
                            // errors are ignored here
                        }
                    }
                });
            }
        }
    };

    /**
     * Values passed to CoreConfig.setAuth_type; only AUTH_TYPE_OSP_2 is used in this class.
     */
    final char AUTH_TYPE_OSP_1 = 0;
    final char AUTH_TYPE_OSP_2 = 2;

    public LifecycleManagingNetworkTraversal() {

        final LocalBroadcastManager localBroadcastManager = ServiceLocator.get(LocalBroadcastManager.class);
        localBroadcastManager.registerReceiver(
                this.foregroundListener,
                new IntentFilter(ForegroundManager.BROADCAST_TRANSITION_TO_FOREGROUND));

        // Fixed delay: the first check comes 30 seconds after construction, and each later one
        // comes 30 seconds after the previous run ends.
        this.scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isNTSInitialized()) {
                        // check to see if the NTS connection has timed out due to inactivity
                        IASPApplication app = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
                        // Example: last activity at 0 ms, check at 600030 ms; 600030 > 600000, so
                        // the core is terminated and stays down until something calls initialize
                        // again.
                        if (System.currentTimeMillis() - mostRecentActivityTime > INACTIVITY_TIMEOUT_IN_MILLIS) {
                            if (LOG_LEVEL.value() <= Log.INFO) {
                                Log.i(TAG, "Shutting down nts due to inactivity");
                            }
                            terminateCore();
                        }
                    }
                } catch (Exception e) {
                    // catch everything to keep this task running
                    if (LOG_LEVEL.value() <= Log.DEBUG) {
                        Log.d(TAG, "Trouble terminating nts due to inactivity timeout");
                    }
                }
            }
        }, INACTIVITY_CHECK_INTERVAL_IN_MILLIS, INACTIVITY_CHECK_INTERVAL_IN_MILLIS, TimeUnit.MILLISECONDS);

        // Every 4 minutes, while in the foreground or keeping remotes alive, walk the present remote devices.
        this.scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isNTSInitialized()) {
                        ForegroundManager fgm = ServiceLocator.get(ForegroundManager.class);
                        AudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
                        // The walk happens only when NTS is up and either the app is in the
                        // foreground or an AudioPlayer is bound and asks to keep remotes alive; a
                        // null player counts as no.
                        if (fgm.isInForeground() || (audioPlayer != null && audioPlayer.shouldKeepAliveRemotes())) {
                            IDataModel model = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
                            for (IDevice d : model.getDevicesByType(SlinkDeviceTransportType.SLINK)) {
                                if (!d.isPresence()) {
                                    continue;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // catch everything to keep this task running
                    if (LOG_LEVEL.value() <= Log.DEBUG) {
                        Log.d(TAG, "Trouble sending keepalives: " + e.getMessage());
                    }
                }
            }
        }, KEEPALIVE_INTERVAL_IN_MILLIS, KEEPALIVE_INTERVAL_IN_MILLIS, TimeUnit.MILLISECONDS);

    }

    @Override
    public boolean isInitializing() {
        // Lets callers tell a startup in progress apart from a stopped core.
        return this.initializing;
    }

    @Override
    public ConnectionToken getConnection(String peerId, int port, int streamTimeout) throws IOException {
        // Any IOException from startup or from opening the connection triggers a connect-error
        // broadcast before it is rethrown; unchecked exceptions skip the broadcast.
        try {
            initialize();
            return super.getConnection(peerId, port, streamTimeout);
        } catch (IOException e) {
            final LocalBroadcastManager lbm = ServiceLocator.get(LocalBroadcastManager.class);
            lbm.sendBroadcast(new Intent(BROADCAST_NTS_CONNECT_ERROR));
            throw e;
        }
    }

    @Override
    public void getPeerInfo(String peerId, PeerInfo peerInfo) throws IOException {
        try {
            initialize();
            super.getPeerInfo(peerId, peerInfo);
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public void getInstancePeerList(Vector<PeerInfo> list) throws IOException {
        // Listing calls also start the core lazily; their IOExceptions reach the caller without
        // any broadcast.
        initialize();
        super.getInstancePeerList(list);
    }

    @Override
    public void getConnList(Vector<ConnInfo> list) throws IOException {
        initialize();
        super.getConnList(list);
    }

    @Override
    public void getLocalPeerList(Vector<PeerInfo> peerList) throws IOException {
        initialize();
        super.getLocalPeerList(peerList);
    }

    @Override
    public synchronized void terminateCore() {
        if (LOG_LEVEL.value() <= Log.INFO) Log.i(TAG, "::terminateCore:Terminating NTS core");
        super.terminateCore();
        ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(new Intent(BROADCAST_NTS_TERMINATED));
    }

    @Override
    public int recv(ConnectionToken sid, byte[] buff, int buf_size, int time_out) throws IOException {
        // The timestamp is taken before delegating, so a call that blocks or fails still counts as
        // activity.
        mostRecentActivityTime = System.currentTimeMillis();
        return super.recv(sid, buff, buf_size, time_out);
    }

    @Override
    public int send(ConnectionToken sid, byte[] buf, int buf_size, int time_out, boolean forceConnectionClose)
            throws IOException {
        mostRecentActivityTime = System.currentTimeMillis();
        return super.send(sid, buf, buf_size, time_out, forceConnectionClose);
    }

    @Override
    public synchronized void initialize() throws IOException {
        // This early return makes initialize cheap to call before every wrapped operation.
        if (isNTSInitialized()) {
            return;
        }

        // Resets the idle clock so a stale timestamp cannot time out a freshly started core at the
        // next check.
        mostRecentActivityTime = System.currentTimeMillis();

        // The flag and the two INITIALIZING_STATE_CHANGED broadcasts, here and in finally, bracket
        // every attempt, whether it succeeds or fails.
        this.initializing = true;

        try {
            ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(new Intent(BROADCAST_NTS_INITIALIZING_STATE_CHANGED));

            AuthInfoHelper authInfoHelper = ServiceLocator.get(AuthInfoHelper.class);
            authInfoHelper.getAuthInfo();

            if (LOG_LEVEL.value() <= Log.INFO) Log.i(TAG, "::initialize:Initializing NTS core");

            // Callbacks are registered before the core starts, so early peer status and disconnect
            // events reach this object.
            this.setCallbackGroupPeerStatusNotify(this);
            this.setCallbackPresDisconnect(this);

            // Get an NTSSettings object if the system already has one, loading it from persistent storage if necessary.
            NTSSettings ntsSettings = ServiceLocator.get(NTSSettings.class);
            // Settings come first from the ServiceLocator binding, then from persistent storage,
            // then from the server sync, which is read back from ServiceLocator; if all three
            // yield null, dereferencing ntsSettings below throws an unchecked exception.
            if (ntsSettings == null) {
                NTSSettingsStorageHelper ntsSettingsHelper = new NTSSettingsStorageHelper();
                ntsSettings = ntsSettingsHelper.load();
                if (ntsSettings != null) {
                    // stash it away if we loaded it from persistent storage
                    ServiceLocator.bind(ntsSettings, NTSSettings.class);
                }
            }

            // If we don't have settings now, contact the server to determine our settings
            if (ntsSettings == null) {
                NTSServerSettingSyncManager ntsServerSync = ServiceLocator.get(NTSServerSettingSyncManager.class);
                ntsServerSync.getServerInfo();
                ntsSettings = ServiceLocator.get(NTSSettings.class);
            }

            IDataModel model = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");
            IDevice localDevice = model.getLocalDevice();
            // A missing local device raises IllegalStateException rather than IOException, so
            // getConnection sends no connect-error broadcast for it.
            if (localDevice == null) {
                throw new IllegalStateException("Can't initialize NTS when there is no local device");
            }
            String peerId = localDevice.getPeerId();

            IASPApplication aspApp = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");

            // A null or empty peer id fails startup with an IOException.
            if (StringUtils.isEmpty(peerId)) {
                // something's wrong.  We need a peerId.
                throw new IOException("No local device peer id");
            }

            final String guid = authInfoHelper.getGuid();

            CoreConfig config = new CoreConfig();
            // The account guid is used as both the group id and the guid.
            config.setGroup_id(guid);
            config.setPeer_id(peerId);
            config.setService_port((char) 5050);
            config.setPresence_domain(ntsSettings.getNtsPresenceServer());
            // Ports are narrowed to char, which holds 16 unsigned bits; a value above 65535 wraps,
            // e.g. 70000 becomes 4464.
            config.setPresence_port((char) ntsSettings.getNtsPresenceServerPort());
            config.setStun_domain(ntsSettings.getNtsStunServer());
            config.setStun_port((char) ntsSettings.getNtsStunServerPort());

            // If the build-time flag is set, turn on logging immediately.
            if (AspLogLevels.ASP_NATIVE_AGENT_LOG_ENABLE) {
                config.setLog_level(5);
                config.setLog_path("/mnt/sdcard/AllSharePlayLog");
            } else {
                config.setLog_level(1);
                config.setLog_path("/dev/null");
                deleteRecursive(new File("/mnt/sdcard/AllSharePlayLog")); // get rid of any left over logs
            }
            config.setCtimeout_sec_tcp(2);
            config.setCtimeout_sec_udp(3);
            config.setCtimeout_sec_turn(10);
            config.setCtimeout_sec_plain_udp(3);
            config.setApp_secret("");
            config.setAppid("YOUR_APP_ID");
            config.setGuid(guid);
            config.setAuth_type(AUTH_TYPE_OSP_2);
            config.setToken(authInfoHelper.getToken());
            config.setToken_secret("");
            config.setEmail(authInfoHelper.getEmailID());
            config.setMcc(authInfoHelper.getMcc());
            config.setCc(authInfoHelper.getCountryCode());
            config.setFwk_target((char) 0);
            config.setServer_type((char) 0);

            // QA override: switch the SCS server type to staging
            SharedPreferences mscQAPref = aspApp.getSharedPreferences(MSC_QA_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Defaults to false when the preference has never been set.
            boolean overrideSCSServerTypeToStaging = mscQAPref.getBoolean("OverrideSCSServerTypeToStaging", false);

            if (overrideSCSServerTypeToStaging) {
                Log.i(TAG, "MSC QA: Overring SCS Server_Type Staging because OverrideSCSServerTypeToStaging is set to " + overrideSCSServerTypeToStaging);
                // Replaces the server type 0 set above.
                config.setServer_type((char) 1);
            }

            config.setInstance_id(getNtsInstanceId());
            config.setProxy_port_instance((char) 9050);
            try {
                // If core startup throws, the exception propagates; INITIALIZED is not broadcast,
                // but finally still clears the flag.
                initializeCore(config);
            } catch (ConnectException e) {
                throw e;
            }

            Log.i(TAG, "nts initialized");
            ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(new Intent(BROADCAST_NTS_INITIALIZED));
        } finally {
            ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(new Intent(BROADCAST_NTS_INITIALIZING_STATE_CHANGED));
            initializing = false;
        }
    }

    @Override
    public int onGroupPeerStatusChanged(PeerInfo peerInfo) {
        // Each status change is forwarded as a local broadcast with the PeerInfo attached, and 0
        // is returned to the core.
        Intent broadcast = new Intent(BROADCAST_PEER_STATUS_CHANGED);
        broadcast.putExtra(PEER_INFO_EXTRA, peerInfo);
        ServiceLocator.get(LocalBroadcastManager.class).sendBroadcast(broadcast);
        return 0;
    }

    @Override
    public int onDisconnected() {
        // Shut down the core and try to bring it back up a second later.
        terminateCore();

        // Restart runs one second later on the scheduler thread; a failure is only logged, and
        // later calls retry through initialize.
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    initialize();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to reestablish NTS after onDisconnected", e);
                }
            }
        }, 1, TimeUnit.SECONDS);

        return -1;
    }

    /* updated online time*/
    @Override
    public void updateMostRecentActiveTime() {
        // Also resets the inactivity timer for activity that send and recv do not see.
        final long previousActiveTime = mostRecentActivityTime;
        mostRecentActivityTime = System.currentTimeMillis();
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d("updateMostRecentActiveTime", "updated from " + previousActiveTime + " to " + mostRecentActivityTime);
        }
    }

    @Override
    public void netChangedNotify(char networkType) {
        // do nothing
    }

    @Override
    public void smsNotify(final String peerId, final String groupId, final String instanceId, final int len) {
        // do nothing
    }

    @Override
    public void smsNotifyEx(final String peerId, final String groupId, final String instanceId, final String payload, int payloadLength) {

    }

    /**
     * Delete a file or directory recursively.
     */
    static private void deleteRecursive(File fileOrDirectory) {
        // Children are removed first because File.delete fails on a non-empty directory; delete
        // results are ignored, so entries that cannot be removed stay without notice.
        deleteChildrenRecursive(fileOrDirectory);
        fileOrDirectory.delete();
    }

    static private void deleteChildrenRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            // listFiles returns null on an I/O error, in which case no children are deleted.
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
    }
}
