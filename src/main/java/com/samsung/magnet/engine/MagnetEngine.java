package com.samsung.magnet.engine;

import com.samsung.magnet.protocol.ProtocolConstants.EventType;

/**
 * The P2P engine behind the service: a node of the mesh that joins channels, sends data and
 * files on them and reports what happens through its callback.
 */
public interface MagnetEngine {

    /** What the engine reports; it may call from a thread of its own. */
    interface EngineCallback {
        void onChannelEvent(String node, EventType event, String channel);

        void onDataReceived(String node, String channel, String type, byte[][] data);

        void onFileReceiveStarted(String node, String channel, String originalName, String hash,
                String exchangeId, String type, long size, String transId);

        void onFileProgress(String node, String channel, String originalName, String hash,
                String exchangeId, String type, long size, long offset);

        void onFileReceived(String node, String channel, String originalName, String hash,
                String exchangeId, String type, long size, String path);

        void onFileFailed(String node, String channel, String originalName, String hash,
                String exchangeId, int error);

        /** a file transmission began towards the given receivers */
        void onTransferStarted(int transId, String channel, String[] receivers);

        /** a file transmission on channel ended for all its receivers; error is 0 when none */
        void onTransferCompleted(int transId, String channel, int error);
    }

    void setCallback(EngineCallback callback);

    void start();

    void stop();

    /** the service saw the first peers: the engine joins the default channel */
    void onPeersFound();

    String getLocalName();

    void joinChannel(String channel);

    void leaveChannel(String channel);

    /** the joined channel of that name, null if not joined */
    MagnetChannel getChannel(String channel);

    /** cancels an outgoing transmission by the sender's transmission id */
    void cancelTransmission(String transId);

    /** cancels every transfer, incoming or outgoing, of an exchange */
    void cancelExchange(String exchangeId);

    /** cancels one file transfer by the id its receiver got when it started */
    void cancelTransfer(String transferId);
}
