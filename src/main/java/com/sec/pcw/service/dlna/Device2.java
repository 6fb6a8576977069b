package com.sec.pcw.service.dlna;

import com.sec.pcw.util.DLNAUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.util.HashMap;

/**
 * This phone as a UPnP device of type urn:samsung.com:device:PCW:1 on the Wi-Fi LAN: answers SSDP searches for that
 * type (or ssdp:all) with its location (the agent's server, port 16716), peer id, name and cName.
 */
public class Device2 {
    private MulticastSocket socket;
    private Thread listener;
    private volatile String location;

    public synchronized boolean start() {
        if (socket != null) {
            return true;
        }
        try {
            updateDescription();
            socket = new MulticastSocket(Ssdp.PORT);
            socket.joinGroup(Ssdp.group());
        } catch (IOException e) {
            DLNAUtils.printStackTrace("Device2", e);
            stop();
            return false;
        }
        final MulticastSocket s = socket;
        listener = new Thread("Device2") {
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                while (!s.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        s.receive(packet);
                        HashMap<String, String> headers = Ssdp.parse(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                        String st = headers.get("ST");
                        if (headers.get("").startsWith("M-SEARCH")
                                && (DLNAUtils.Discovery.PCW_DEVICE_TYPE.equals(st) || "ssdp:all".equals(st))) {
                            byte[] answer = Ssdp.response(location).getBytes("UTF-8");
                            s.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                        }
                    } catch (IOException e) {
                        // closed by stop(), or a bad packet: the loop condition decides
                    }
                }
            }
        };
        listener.start();
        return true;
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        listener = null;
    }

    /** Takes up the current address (the peer id and cName are read for every answer). */
    public void updateDescription() {
        location = "http://" + DLNAUtils.getIPAddress() + ":" + DLNAUtils.PCWMediaStore.MEDIA_PORT + "/";
    }
}
