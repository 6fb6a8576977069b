/*
 * Connects Java code to the native "magnet" library: outgoing calls pass through public wrappers
 * to native methods, and incoming events arrive at private methods that forward each one to a
 * single MeshMessageReceiver. The library is loaded when the class initialises, onCreate runs
 * launch on a worker thread, and onDestroy clears the listening flag before calling terminate. The
 * forwarding methods dereference the receiver without a null check, so setMeshMessageReceiver must
 * be called before any event reaches them. Send wrappers replace null arguments with empty values
 * and return -1 when required arguments are missing.
 */
package com.samsung.magnet;

import java.util.ArrayList;
import java.util.List;

public class MeshMessaging {
    /**
     * Callbacks that receive every event this class forwards; each forwarding method below maps to
     * exactly one of them.
     */
    public interface MeshMessageReceiver {
        void onNodeStateChanged(
                NodeState state);
        void onDataReceived(
                String channel, String from, String to, byte[][] data);
        void onFileNotify(
                String channel, String fileName, String from, String to,
                String extInfo, String type, long length, String fileId);
        void onFileChunk(
                String channel, String fileName, String from, String to,
                String extInfo, String type, long length, long progress);
        void onFileComplete(
                String channel, String fileName, String from, String to,
                String extInfo, String type, long length, String fileId);
        void onFileFailed(
                String channel, String fileName, String from, String to,
                 String extInfo,  int reason);
        void onConnectedNodes2(
                int result, String channel, String nodeList[]);
        void onNodeJoined2(
                String channel, String node);
        void onNodeParted2(
                String channel, String node);
    }

    public enum NodeState {
        LISTENING,
        APPEARED,
        DISAPPEARED
    }

    /**
     * Null until setMeshMessageReceiver runs; a forwarding method reached before then throws
     * NullPointerException.
     */
    private MeshMessageReceiver messageReceiver;
    /**
     * Gates getName: set true only in onCoreListening and false in onDestroy.
     */
    private boolean isListening = false;
    private String nodename;

    static {
        // Loading the library here lets the native methods below resolve; if it cannot be found,
        // class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("magnet");
    }


    public void setMeshMessageReceiver(MeshMessageReceiver messageReceiver) {
        // The assert is checked only when assertions are enabled; otherwise a null receiver is
        // stored and later events throw.
        assert messageReceiver != null;
        this.messageReceiver = messageReceiver;
    }

    private void recvData(
        String channel,
        String from,
        String to,
        byte[][] data)
    {
        messageReceiver.onDataReceived(channel, from, to, data);
    }

    private void recvError(String msg) {
    }

    private void recvFileNotify(
        String channel,
        String fileName,
        String from,
        String to,
        String extInfo,
        String type,
        long length,
        String fileId)
    {
        messageReceiver.onFileNotify(
                channel, fileName, from, to, extInfo, type, length, fileId);
    }

    private void recvFileChunk(
        String channel,
        String fileName,
        String from,
        String to,
        String extInfo,
        String type,
        long length,
        long progress)
    {
        messageReceiver.onFileChunk(
                channel, fileName, from, to, extInfo, type, length, progress);
    }

    private void recvFileComplete(
        String channel,
        String fileName,
        String from,
        String to,
        String extInfo,
        String type,
        long length,
        String fileId)
    {
        messageReceiver.onFileComplete(
                channel, fileName, from, to, extInfo, type, length, fileId);
    }

    private void recvFileFailed(
        String channel,
        String fileName,
        String from,
        String to,
        String extInfo,
        int reason)
    {
        messageReceiver.onFileFailed(
                channel, fileName, from, to, extInfo, reason);
    }

    private void onNodeAppeared(String nodename) {
        // The node name argument is ignored; the receiver learns only the new state.
        messageReceiver.onNodeStateChanged(
                NodeState.APPEARED);
    }

    private void onNodeDisappeared(String nodename) {
        messageReceiver.onNodeStateChanged(
                NodeState.DISAPPEARED);
    }

    private void onNodeJoined(
        String channel,
        String node)
    {
        messageReceiver.onNodeJoined2(channel, node);
    }

    private void onNodeParted(
        String channel,
        String node)
    {
        messageReceiver.onNodeParted2(channel, node);
    }

    private void onConnectedNodes(
        int result,
        String channel,
        String nodes[])
    {
        messageReceiver.onConnectedNodes2(result, channel, nodes);
    }

    private void onCoreListening() {
        // Set before notifying the receiver, so getName already reflects the listening state
        // inside onNodeStateChanged.
        isListening = true;
        getName();
        messageReceiver.onNodeStateChanged(
                NodeState.LISTENING);
    }

    /**
     * Static, so it is shared by all instances; a second onCreate replaces the reference to the
     * first thread.
     */
    private static Thread worker;

    public void onCreate() {
        // launch runs on this thread rather than on the caller's.
        worker = new Thread() {
            public void run() {
                launch();
            }
        };
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
    }

    public void onDestroy() {
        // Cleared before terminate so getName returns null from this point on.
        isListening = false;
        terminate();
    }

    /**
     * Null or empty input becomes one empty byte array, e.g. an empty list yields {{}}; an empty
     * caller list is also modified by the added element, and other lists are copied in order by
     * reference.
     */
    private byte[][] listToArray(List<byte[]> dataList) {
        if (dataList == null) {
            dataList = new ArrayList<byte[]>(1);
            dataList.add(new byte[0]);
        }
        else if (dataList.size() == 0) {
            dataList.add(new byte[0]);
        }
        byte[][] data = new byte[dataList.size()][];
        int count = 0;
        for(byte[] aData : dataList) {
            data[count++] = aData;
        }
        return data;
    }


    public int sendData_(
            String channel,
            String from,
            String to,
            List<byte[]> data)
    {
        return sendData(channel, from, to, listToArray(data));
    }

    public int sendData(
            String channel,
            String from,
            String to,
            byte[][] data)
    {   
        // Rejects only when both channel and from are null: channel "c" with from null is sent,
        // while null with null returns -1.
        if(channel == null && from == null) {
            return -1;
        }
        else {
            // A null recipient is sent as "" and null data as a single empty array, so the native
            // call never receives null for either.
            return send_data(
                    channel,
                    from,
                    to == null ? "" : to,
                    data == null ?
                            new byte[][] {
                                    new byte[0]
                            } :
                    data);
        }
    }

    public int shareFile(
            String channel,
            String from,
            String to,
            String extInfo,
            String fileId)
    {   
        // Requires a fileId plus at least one of channel or from; anything else returns -1 without
        // calling native code.
        if((channel != null || from != null) && fileId != null) {
            return share_file(
                    channel,
                    from,
                    to == null ? "" : to,
                    extInfo,
                    fileId);
        }
        else {
            return -1;
        }
    }

    public void acceptFile(String fileId) {
        accept_file(fileId);
    }

    public void rejectFile(String fileId) {
        reject_file(fileId);
    }
    
    public void cancelFile(String fileId) {
        cancel_file(fileId);
    }

    public void joinChannel(String channel) {
        join_channel(channel);
    }

    public void leaveChannel(String channel) {
        leave_channel(channel);
    }

    public String getName() {
        // Returns null until onCoreListening has run, and again after onDestroy, whatever nodename
        // holds.
        return isListening ? nodename : null;
    }

    public int setIncomingTempFolder(String path) {
        return set_tmp_folder(path);
    }

    public String getIncomingTempFolder() {
        return get_tmp_folder();
    }

    public void getConnectedNodes(
            int nodeType,
            String channel)
    {
        get_connected_nodes(nodeType, channel);
    }
    
    /***************** NATIVE ENTRY POINTS **********************/

    native int launch();
    native int terminate();
    /**
     * Reached only through sendData, which has already replaced a null to or data.
     */
    native int send_data(
            String channel,
            String from,
            String to,
            byte[][] data);
    native int share_file(
            String channel,
            String from,
            String to,
            String extInfo,
            String fileId);
    native void accept_file(String fileId);
    native void reject_file(String fileId);
    native void cancel_file(String fileId);
    native int join_channel(String channel);
    native int leave_channel(String channel);
    native int set_tmp_folder(String path);
    native String get_tmp_folder();
    native void get_connected_nodes(
            int nodeType,
            String channel);

    /***************** END NATIVE ENTRY POINTS **********************/
}
