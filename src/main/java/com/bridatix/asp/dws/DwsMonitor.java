/*
 * Works out, on creation and on each onNetworkChanged call, whether the active network is a
 * connected Wi-Fi network and what this device's IPv4 address on it is. It stores both on the data
 * model's local device. It registers itself with the ServiceLocator so that other code can reach
 * it to report network changes.
 */
package com.bridatix.asp.dws;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.DataModel;
import com.bridatix.asp.datamodel.IDevice;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Keeps what peers need to reach this device's web server on the local network current on the
 * local device: its IPv4 address and whether it is on Wi-Fi (reachable without NTS).
 */
public class DwsMonitor {

    private final Context context;

    public DwsMonitor(Context context) {
        // Holds the application context, so a passed activity context is not kept alive.
        this.context = context.getApplicationContext();
        ServiceLocator.bind(this, DwsMonitor.class);
        onNetworkChanged();
    }

    public void onNetworkChanged() {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        // Only a connected Wi-Fi network counts; mobile data, no network or a Wi-Fi that is still
        // connecting all clear the address and mark the server unreachable.
        final boolean onWifi = active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI;
        final IDevice local;
        try {
            local = DataModel.getInstance().getLocalDevice();
        } catch (IllegalStateException notYetSynced) {
            return; // right after the first sign-in: the next network change finds this phone's row
        }
        // The link properties of the active network name its interface, so the address is taken
        // from that interface rather than from any interface.
        final Network network = onWifi ? cm.getActiveNetwork() : null;
        final LinkProperties link = network == null ? null : cm.getLinkProperties(network);
        local.setLocalIp(onWifi ? localAddress(link == null ? null : link.getInterfaceName()) : null);
        local.setWebServerReachable(onWifi);
    }

    private static String localAddress(String interfaceName) {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // With a known interface name, all other interfaces are skipped; with none, every
                // interface is searched and the first non-loopback IPv4 address found is used.
                if (interfaceName != null && !interfaceName.equals(nic.getName())) {
                    continue;
                }
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failed interface enumeration yields no address, the same as finding none.
            return null;
        }
        return null;
    }
}
