// Stand-in for the UPnP stack's device list (org.cybergarage.d.g, a ProGuard-renamed CyberGarage class); outside library.
package org.cybergarage.d;

import java.util.Vector;

public class g extends Vector<f> {
}
