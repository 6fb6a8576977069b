package com.samsung.magnet.service.property;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The properties this node shares with its peers and those the peers shared with it. A packet
 * holds key/value pairs as consecutive parts: key (UTF-8), value, key, value, ...
 */
public class PropertyStore {

    private final Map<String, byte[]> local = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Map<String, byte[]>> remote = new ConcurrentHashMap<String, Map<String, byte[]>>();

    /** sets a local property and returns the packet that shares it */
    public byte[][] set(String key, byte[] value) {
        if (value == null) {
            local.remove(key);
            value = new byte[0];
        } else {
            local.put(key, value);
        }
        return new byte[][] { key.getBytes(StandardCharsets.UTF_8), value };
    }

    /** a local property when origin is empty, else the property shared by the node origin */
    public byte[] get(String key, String origin) {
        if (origin == null || origin.isEmpty()) {
            return local.get(key);
        }
        Map<String, byte[]> properties = remote.get(origin);
        return properties == null ? null : properties.get(key);
    }

    /** the packet that shares all local properties */
    public byte[][] packAll() {
        List<byte[]> packet = new ArrayList<byte[]>();
        for (Map.Entry<String, byte[]> property : local.entrySet()) {
            packet.add(property.getKey().getBytes(StandardCharsets.UTF_8));
            packet.add(property.getValue());
        }
        return packet.toArray(new byte[packet.size()][]);
    }

    /** replaces all properties of node by those of the packet */
    public void putRemoteProperties(String node, byte[][] packet) {
        remote.put(node, new ConcurrentHashMap<String, byte[]>());
        putRemoteProperty(node, packet);
    }

    /** adds the properties of the packet to those of node */
    public void putRemoteProperty(String node, byte[][] packet) {
        Map<String, byte[]> properties = remote.get(node);
        if (properties == null) {
            properties = new ConcurrentHashMap<String, byte[]>();
            remote.put(node, properties);
        }
        for (int i = 0; i + 1 < packet.length; i += 2) {
            properties.put(new String(packet[i], StandardCharsets.UTF_8), packet[i + 1]);
        }
    }
}
