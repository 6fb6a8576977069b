// Stand-in for the UPnP stack's device (org.cybergarage.d.f, a ProGuard-renamed CyberGarage class); outside library.
// Only the accessors DlnaWrapper calls: h() location URL, m() friendly name, n() cName, p() peer id.
package org.cybergarage.d;

public class f {

    private final String location;
    private final String name;
    private final String cName;
    private final String peerId;

    public f(String location, String name, String cName, String peerId) {
        this.location = location;
        this.name = name;
        this.cName = cName;
        this.peerId = peerId;
    }

    public String h() {
        return location;
    }

    public String m() {
        return name;
    }

    public String n() {
        return cName;
    }

    public String p() {
        return peerId;
    }
}
