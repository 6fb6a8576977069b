package com.samsung.magnet.engine;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A channel the engine has joined: sends data and files to its members (or to one of them).
 */
public class MagnetChannel {

    private final DefaultMagnetEngine engine;
    private final String name;

    /** the other nodes on this channel */
    final Set<String> members = ConcurrentHashMap.newKeySet();

    MagnetChannel(DefaultMagnetEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    /** sends data of the given type to dest, or to every member when dest is null */
    public void send(String dest, String type, byte[][] data) {
        engine.send(name, dest, type, data);
    }

    /** sends the file at path to dest, or to every member when dest is null */
    public void sendFile(String dest, String exchangeId, String type, String path, int transId) {
        engine.sendFile(name, dest, exchangeId, type, path, transId);
    }

    /** cancels the outgoing file transmission transId of this channel */
    public void cancel(int transId) {
        engine.cancel(name, transId);
    }
}
