/*
 * Writes and reads SSDP text messages. mSearch builds the multicast search; response builds the
 * answer carrying this device's location, peer id, model name and cName; parse splits either kind
 * into a header map. group and PORT give the multicast address both sides use.
 */
package com.sec.pcw.service.dlna;

import android.os.Build;

import com.sec.pcw.service.push.settings.PushRegistrar;
import com.sec.pcw.util.DLNAUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

/** SSDP (UPnP discovery) constants and message helpers shared by {@link Device2} and {@link DlnaControlPoint}. */
final class Ssdp {
    static final String ADDRESS = "239.255.255.250";
    static final int PORT = 1900;
    static final String HEADER_NAME = "X-PCW-NAME";
    static final String HEADER_CNAME = "X-PCW-CNAME";

    private Ssdp() {
    }

    static InetAddress group() throws java.net.UnknownHostException {
        return InetAddress.getByName(ADDRESS);
    }

    static String mSearch(String searchTarget) {
        // MX: 3 lets devices delay their answer by up to 3 s, which matches DlnaControlPoint's 3 s
        // receive timeout.
        return "M-SEARCH * HTTP/1.1\r\nHOST: " + ADDRESS + ":" + PORT + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: "
                + searchTarget + "\r\n\r\n";
    }

    /** This device's answer to a search for the PCW device type. */
    static String response(String location) {
        String peerId = DLNAUtils.Discovery.getPeerID();
        // The USN is "uuid:<peer id>::<device type>", the form DlnaControlPoint splits at "::" to
        // recover the peer id.
        return "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location + "\r\nST: "
                + DLNAUtils.Discovery.PCW_DEVICE_TYPE + "\r\nUSN: uuid:" + peerId + "::" + DLNAUtils.Discovery.PCW_DEVICE_TYPE
                + "\r\n" + HEADER_NAME + ": " + Build.MODEL + "\r\n" + HEADER_CNAME + ": "
                + PushRegistrar.getCName(DLNAUtils.getContext()) + "\r\n\r\n";
    }

    /** The headers of an SSDP message, names upper-cased; the first line under key "". */
    static HashMap<String, String> parse(String message) {
        HashMap<String, String> headers = new HashMap<String, String>();
        String[] lines = message.split("\r\n");
        headers.put("", lines[0]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.US), lines[i].substring(colon + 1).trim());
            }
        }
        return headers;
    }
}
