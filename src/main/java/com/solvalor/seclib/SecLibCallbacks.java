/*
 * Declares the notification callbacks an implementing class must handle: peer and group status,
 * presence connect and disconnect, peer connection, short messages, network status changes and
 * termination.
 */
package com.solvalor.seclib;

public interface SecLibCallbacks {
    int groupPeerStatusNotify(PeerInfo ui);

    void presConnNotify();

    int presDisconnNotify(int reason);

    int peerConnNotify(PeerInfo ui, int user_idx, char prenotify);

    void smsNotify(String sender, String msg, String type, int statusCode);

    void smsNotifyEx(String src_peer_id, String src_group_id, String src_instance_id, String sms_text, int sms_length);

    void netChangedNotify(char network_status);

    int terminateNotify();
}
