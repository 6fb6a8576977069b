/*
 * Plain holder for one connection: a numeric id, a char type code and the remote peer id. Each
 * field is zero or null until its setter is called.
 */
package com.solvalor.seclib;

public class ConnInfo {

    private int conn_id;
    /**
     * conn_type is a char code, the same type as the conn_type parameter of peerConnNotify.
     */
    private char conn_type;
    private String remote_peer_id;

    public int getConn_id() {
        return conn_id;
    }
    public void setConn_id(int conn_id) {
        this.conn_id = conn_id;
    }
    public char getConn_type() {
        return conn_type;
    }
    public void setConn_type(char conn_type) {
        this.conn_type = conn_type;
    }
    public String getRemote_peer_id() {
        return remote_peer_id;
    }
    public void setRemote_peer_id(String remote_peer_id) {
        this.remote_peer_id = remote_peer_id;
    }
}
