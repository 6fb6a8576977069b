/*
 * Wraps a MeshMessaging instance whose receiver feeds membership changes, data and file events to
 * the callback. Outgoing data gets its type prepended as the first part. sendFile registers a
 * Transmission under transId with one pending entry per receiver. settle() removes receivers as
 * their files complete or fail, and reports completion once, when none are left. Incoming files
 * that carry an exchange id are recorded in incoming and incomingIds so cancelExchange can cancel
 * them. The callback must be set before start(), because the receiver calls it without a null
 * check.
 */
package com.samsung.magnet.engine;

import com.samsung.magnet.MeshMessaging;
import com.samsung.magnet.MeshMessaging.NodeState;
import com.samsung.magnet.protocol.ProtocolConstants.EventType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine on the native mesh core, MeshMessaging. Data carries its type as its first part;
 * a file carries in its extInfo (JSON) the sender's transmission id, the exchange id, the type,
 * the original name and the SHA-1 of its content. Each file is sent to each receiver on its own,
 * and the transmission completes when every receiver has it (or failed).
 */
public class DefaultMagnetEngine implements MagnetEngine {

    /** the channel the engine joins by itself once peers are found */
    static final String DEFAULT_CHANNEL = "Magnet";

    /** an outgoing file transmission */
    private static final class Transmission {
        final String channel;
        final String exchangeId;
        /** receiver to the mesh's file id, while the receiver has not got it */
        final Map<String, String> pending = new ConcurrentHashMap<String, String>();
        /**
         * Holds the last nonzero error reported by any receiver; 0 means every receiver succeeded.
         */
        int error = 0;

        Transmission(String channel, String exchangeId) {
            this.channel = channel;
            this.exchangeId = exchangeId;
        }
    }

    private final MeshMessaging mesh = new MeshMessaging();
    /**
     * Keyed by channel name; it is kept across stop() and start(), so channels are joined again.
     */
    private final Map<String, MagnetChannel> channels = new ConcurrentHashMap<String, MagnetChannel>();
    /**
     * Keyed by the caller's transId; an entry is removed when its last receiver settles.
     */
    private final Map<Integer, Transmission> transmissions = new ConcurrentHashMap<Integer, Transmission>();
    /** incoming file id to its exchange id */
    private final Map<String, String> incoming = new ConcurrentHashMap<String, String>();
    /** sender and extInfo of an incoming file to its file id */
    private final Map<String, String> incomingIds = new ConcurrentHashMap<String, String>();
    private EngineCallback callback;
    /**
     * The last reachability reported, so PEERS and NO_PEERS are sent only when it changes.
     */
    private boolean peers = false;

    public DefaultMagnetEngine() {
        // The receiver field is initialised before this constructor body runs, so a non-null
        // receiver is installed.
        mesh.setMeshMessageReceiver(receiver);
    }

    @Override
    public void setCallback(EngineCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        // Incoming files are stored in the JVM's temporary directory.
        mesh.setIncomingTempFolder(System.getProperty("java.io.tmpdir"));
        mesh.onCreate();
        // Rejoins every channel known from before this start().
        for (String channel : channels.keySet()) {
            mesh.joinChannel(channel);
        }
    }

    @Override
    public void stop() {
        // Channels stay known but their member lists are cleared, since membership is rebuilt from
        // join events. peers is reset so the next node list reports PEERS again.
        mesh.onDestroy();
        peers = false;
        for (MagnetChannel channel : channels.values()) {
            channel.members.clear();
        }
    }

    @Override
    public void onPeersFound() {
        if (!channels.containsKey(DEFAULT_CHANNEL)) {
            joinChannel(DEFAULT_CHANNEL);
        }
    }

    @Override
    public String getLocalName() {
        return mesh.getName();
    }

    @Override
    public void joinChannel(String channel) {
        // An existing MagnetChannel is kept with its members; the mesh join is sent either way.
        if (!channels.containsKey(channel)) {
            channels.put(channel, new MagnetChannel(this, channel));
        }
        mesh.joinChannel(channel);
    }

    @Override
    public void leaveChannel(String channel) {
        channels.remove(channel);
        mesh.leaveChannel(channel);
    }

    @Override
    public MagnetChannel getChannel(String channel) {
        return channels.get(channel);
    }

    @Override
    public void cancelTransmission(String transId) {
        // Compares each key's string form, so "42" cancels transmission 42, and a non-numeric id
        // matches nothing.
        for (Map.Entry<Integer, Transmission> t : transmissions.entrySet()) {
            if (t.getKey().toString().equals(transId)) {
                cancel(t.getValue());
            }
        }
    }

    @Override
    public void cancelExchange(String exchangeId) {
        // Cancels the outgoing files of the exchange first, then the incoming files recorded in
        // onFileNotify.
        for (Transmission t : transmissions.values()) {
            if (exchangeId.equals(t.exchangeId)) {
                cancel(t);
            }
        }
        for (Map.Entry<String, String> file : incoming.entrySet()) {
            if (exchangeId.equals(file.getValue())) {
                mesh.cancelFile(file.getKey());
            }
        }
    }

    @Override
    public void cancelTransfer(String transferId) {
        mesh.cancelFile(transferId);
    }

    void send(String channel, String dest, String type, byte[][] data) {
        // For example, type "chat" with two data parts is sent as ["chat" bytes, d0, d1];
        // onDataReceived strips the first part again.
        byte[][] parts = new byte[data.length + 1][];
        parts[0] = type.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(data, 0, parts, 1, data.length);
        mesh.sendData(channel, getLocalName(), dest, parts);
    }

    void sendFile(String channel, String dest, String exchangeId, String type, String path, int transId) {
        // A null or empty dest means every current member of the channel. The channel must already
        // be joined, because channels.get is dereferenced.
        String[] receivers = dest != null && !dest.isEmpty() ? new String[] { dest }
                : channels.get(channel).members.toArray(new String[0]);
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("trans_id", transId);
        info.put("exchange_id", exchangeId);
        info.put("type", type);
        info.put("name", new File(path).getName());
        info.put("hash", sha1(path));
        // Drops entries whose value is null, such as a failed hash or a null exchangeId, so those
        // keys are missing from extInfo.
        info.values().removeAll(Collections.singleton(null));
        String extInfo = new JSONObject(info).toString();

        Transmission t = new Transmission(channel, exchangeId);
        transmissions.put(transId, t);
        for (String receiver : receivers) {
            // Every receiver is marked pending before any file is shared. Otherwise a fast result
            // for one receiver could empty the map and complete the transmission too early.
            t.pending.put(receiver, "");
        }
        callback.onTransferStarted(transId, channel, receivers);
        // With no receivers, the transmission completes at once with error -1.
        if (receivers.length == 0) {
            settle(transId, null, -1);
        }
        for (String receiver : receivers) {
            int fileId = mesh.shareFile(channel, getLocalName(), receiver, extInfo, path);
            // A negative id means sharing with that receiver failed; that value becomes the
            // transmission's error.
            if (fileId < 0) {
                settle(transId, receiver, fileId);
            } else {
                // replace() does nothing if the receiver has already been settled.
                t.pending.replace(receiver, String.valueOf(fileId));
            }
        }
    }

    void cancel(String channel, int transId) {
        Transmission t = transmissions.get(transId);
        // Ignores a transId that is unknown or that belongs to a different channel.
        if (t != null && t.channel.equals(channel)) {
            cancel(t);
        }
    }

    /**
     * Only asks the mesh to cancel each pending file; it does not settle or remove the
     * transmission.
     */
    private void cancel(Transmission t) {
        for (String fileId : t.pending.values()) {
            mesh.cancelFile(fileId);
        }
    }

    /** receiver is done with transmission transId; the transmission completes with its last receiver */
    private void settle(int transId, String receiver, int error) {
        Transmission t = transmissions.get(transId);
        if (t == null) {
            return;
        }
        // A later failure overwrites an earlier one. For example, with 3 receivers where one fails
        // with reason 5 and two complete, the completion reports 5.
        if (error != 0) {
            t.error = error;
        }
        if (receiver != null) {
            t.pending.remove(receiver);
        }
        // remove() returns non-null only once, so completion is reported a single time even if two
        // callbacks finish together.
        if (t.pending.isEmpty() && transmissions.remove(transId) != null) {
            callback.onTransferCompleted(transId, t.channel, t.error);
        }
    }

    private static String sha1(String path) {
        // Reads in 64 KB blocks and returns 40 lowercase hex characters, or null if reading fails.
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0;) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Null or malformed extInfo yields an empty object, so each opt call falls back to its
     * default.
     */
    private static JSONObject info(String extInfo) {
        try {
            return new JSONObject(extInfo);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    private boolean isLocal(String node) {
        return node != null && node.equals(getLocalName());
    }

    private final MeshMessaging.MeshMessageReceiver receiver = new MeshMessaging.MeshMessageReceiver() {

        @Override
        public void onNodeStateChanged(NodeState state) {
            // Every state change triggers a node query whose answer arrives in onConnectedNodes2.
            if (state == NodeState.LISTENING) {
                callback.onChannelEvent(getLocalName(), EventType.LISTENING, null);
            }
            // whether other nodes are reachable comes back in onConnectedNodes2
            mesh.getConnectedNodes(0, null);
        }

        @Override
        public void onConnectedNodes2(int result, String channel, String[] nodeList) {
            // Peers count as reachable only when the query succeeded with result 0 and at least
            // one node was listed.
            boolean now = result == 0 && nodeList != null && nodeList.length > 0;
            if (now != peers) {
                peers = now;
                callback.onChannelEvent(getLocalName(), now ? EventType.PEERS : EventType.NO_PEERS, channel);
            }
        }

        @Override
        public void onNodeJoined2(String channel, String node) {
            // Members are tracked only for channels this engine knows, but the event is forwarded
            // either way.
            MagnetChannel joined = channels.get(channel);
            if (joined != null) {
                joined.members.add(node);
            }
            callback.onChannelEvent(node, EventType.JOIN, channel);
        }

        @Override
        public void onNodeParted2(String channel, String node) {
            MagnetChannel joined = channels.get(channel);
            if (joined != null) {
                joined.members.remove(node);
            }
            callback.onChannelEvent(node, EventType.PART, channel);
        }

        @Override
        public void onDataReceived(String channel, String from, String to, byte[][] data) {
            // Part 0 is the type that send() prepended; the remaining parts are passed on.
            String type = new String(data[0], StandardCharsets.UTF_8);
            callback.onDataReceived(from, channel, type, Arrays.copyOfRange(data, 1, data.length));
        }

        @Override
        public void onFileNotify(String channel, String fileName, String from, String to, String extInfo,
                String type, long length, String fileId) {
            // Files without an exchange id are not recorded, so cancelExchange cannot reach them.
            // The second map is keyed by sender plus extInfo because onFileFailed gives no file
            // id.
            JSONObject info = info(extInfo);
            String exchangeId = info.optString("exchange_id", null);
            if (exchangeId != null) {
                incoming.put(fileId, exchangeId);
                incomingIds.put(from + '\n' + extInfo, fileId);
            }
            // A type in extInfo overrides the mesh's type argument, and every announced file is
            // accepted.
            callback.onFileReceiveStarted(from, channel, fileName, info.optString("hash", null), exchangeId,
                    info.optString("type", type), length, fileId);
            mesh.acceptFile(fileId);
        }

        @Override
        public void onFileChunk(String channel, String fileName, String from, String to, String extInfo,
                String type, long length, long progress) {
            JSONObject info = info(extInfo);
            callback.onFileProgress(from, channel, fileName, info.optString("hash", null),
                    info.optString("exchange_id", null), info.optString("type", type), length, progress);
        }

        @Override
        public void onFileComplete(String channel, String fileName, String from, String to, String extInfo,
                String type, long length, String fileId) {
            JSONObject info = info(extInfo);
            // A local sender means this is an outgoing file reaching receiver to; trans_id is read
            // back from extInfo, and optInt gives 0 when it is missing.
            if (isLocal(from)) {
                settle(info.optInt("trans_id"), to, 0);
                return;
            }
            incoming.remove(fileId);
            incomingIds.remove(from + '\n' + extInfo);
            // the receiver's fileName is where the mesh stored the file
            callback.onFileReceived(from, channel, info.optString("name", null), info.optString("hash", null),
                    info.optString("exchange_id", null), info.optString("type", type), length, fileName);
        }

        @Override
        public void onFileFailed(String channel, String fileName, String from, String to, String extInfo,
                int reason) {
            JSONObject info = info(extInfo);
            // An outgoing file failing for receiver to settles with the mesh's reason as the
            // error.
            if (isLocal(from)) {
                settle(info.optInt("trans_id"), to, reason);
                return;
            }
            // Looks up the file id through the sender plus extInfo key recorded in onFileNotify.
            String fileId = incomingIds.remove(from + '\n' + extInfo);
            if (fileId != null) {
                incoming.remove(fileId);
            }
            callback.onFileFailed(from, channel, fileName, info.optString("hash", null),
                    info.optString("exchange_id", null), reason);
        }
    };
}
