package com.sec.pcw.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of {@link NodeServerService} (bind action = this class's name): clients register a
 * {@link StateListener} to follow the server's state.
 */
public interface RemoteServiceInterface extends IInterface {

    void registerCallback(StateListener listener) throws RemoteException;

    void unregisterCallback(StateListener listener) throws RemoteException;

    abstract class RemoteServiceStub extends Binder implements RemoteServiceInterface {

        public RemoteServiceStub() {
            attachInterface(this, RemoteServiceInterface.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
