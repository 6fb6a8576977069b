package com.samsung.magnet.connectivity;

/**
 * Told when the network the mesh runs on comes up or goes down.
 */
public interface ConnectivityListener {
    void onConnected();

    void onDisconnected();
}
