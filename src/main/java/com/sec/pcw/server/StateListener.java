package com.sec.pcw.server;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Listener of the node server's state, registered through {@link RemoteServiceInterface}: told when the server runs
 * (its pid/config), of its progress (1 request start/end, 2 copying/loading, else log levels) and when it finishes.
 */
public interface StateListener extends IInterface {

    void onRunning(String pid) throws RemoteException;

    void onProgress(int type, String extras, String progress) throws RemoteException;

    void onFinished() throws RemoteException;
}
