package com.samsung.magnet.protocol;

/**
 * Constants shared by the service and its clients.
 */
public final class ProtocolConstants {

    /** the client SDK versions this service accepts on registration */
    public static final int[] SDK_VERSIONS = { 1 };

    /** events of the mesh, on the node itself or on one of its channels */
    public enum EventType {
        /** the local node listens on the network */
        LISTENING,
        /** other nodes are reachable */
        PEERS,
        /** no other node is reachable any more */
        NO_PEERS,
        /** a node joined a channel */
        JOIN,
        /** a node left a channel */
        PART
    }

    private ProtocolConstants() {
    }
}
