/*
 * Discovers peers over SSDP. start and stop only toggle a flag that search checks on entry. search
 * sends one M-SEARCH from a fresh socket and reads answers on the calling thread until a receive
 * times out; each matching answer is added to devices or replaces an entry there. getDeviceList
 * hands out a new g, filled under the same lock that add uses.
 */
package com.sec.pcw.service.dlna;

import com.sec.pcw.util.DLNAUtils;

import org.cybergarage.d.f;
import org.cybergarage.d.g;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

/**
 * Finds the other PCW devices on the LAN: a search sends an SSDP M-SEARCH and, for 3 s, adds each answer (location,
 * name, cName, peer id) to the device list, one entry per peer id.
 */
public class DlnaControlPoint {
    private final g devices = new g();
    /**
     * volatile so that a stop on another thread is seen by the next search; a search already
     * running is not cut short.
     */
    private volatile boolean started;

    public boolean start() {
        started = true;
        return true;
    }

    public void stop() {
        started = false;
    }

    public void search(String searchTarget) {
        if (!started) {
            return;
        }
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // The timeout applies to each receive, so the search ends 3 s after the last packet,
            // not 3 s after sending, and the caller blocks that long.
            socket.setSoTimeout(3000);
            byte[] request = Ssdp.mSearch(searchTarget).getBytes("UTF-8");
            socket.send(new DatagramPacket(request, request.length, Ssdp.group(), Ssdp.PORT));
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                HashMap<String, String> headers = Ssdp.parse(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                String usn = headers.get("USN");
                // Only answers whose ST equals the searched target and whose USN starts with
                // "uuid:" are kept.
                if (!searchTarget.equals(headers.get("ST")) || usn == null || !usn.startsWith("uuid:")) {
                    continue;
                }
                // E.g. USN "uuid:abc::urn:x" gives "abc"; without "::", everything after "uuid:"
                // is taken.
                String peerId = usn.substring(5, usn.indexOf("::") > 0 ? usn.indexOf("::") : usn.length());
                add(new f(headers.get("LOCATION"), headers.get(Ssdp.HEADER_NAME), headers.get(Ssdp.HEADER_CNAME), peerId));
            }
        } catch (SocketTimeoutException e) {
            // the search window is over
        } catch (IOException e) {
            DLNAUtils.printStackTrace("DlnaControlPoint", e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private void add(f device) {
        synchronized (devices) {
            for (int i = 0; i < devices.size(); i++) {
                // An entry whose p() equals the new one's is replaced in place, so a repeated
                // answer keeps its list position; otherwise the device is appended.
                if (devices.get(i).p().equals(device.p())) {
                    devices.set(i, device);
                    return;
                }
            }
            devices.add(device);
        }
    }

    public void clearDeviceCache() {
        devices.clear();
    }

    public g getDeviceList() {
        synchronized (devices) {
            g copy = new g();
            copy.addAll(devices);
            return copy;
        }
    }
}
