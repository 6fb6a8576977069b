// Stand-in for the mini-mode host's callback interface (com.sec.android.app.minimode.aidl.MiniModeCallback, an AIDL
// interface); outside SDK. The host stand-in calls it in process, so Stub needs no parcelling.
package com.sec.android.app.minimode.aidl;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface MiniModeCallback extends IInterface {

    void onFocusChanged(ComponentName name, boolean focused) throws RemoteException;

    void onMovementRequested(ComponentName name, int dx, int dy) throws RemoteException;

    void onCloseRequested(ComponentName name) throws RemoteException;

    void onDismiss() throws RemoteException;

    void onShow() throws RemoteException;

    void onHide() throws RemoteException;

    Bitmap createSnapshot() throws RemoteException;

    abstract class Stub extends Binder implements MiniModeCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
