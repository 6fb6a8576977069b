// Stand-in for the vendor's TV-out (HDMI) system service interface (android.os.ITvoutService); outside SDK.
// Stock Android has no "tvoutservice", so asInterface gets null and gives null, as for any absent service;
// a binder of this interface in the same process is handed back as is.
package android.os;

public interface ITvoutService extends IInterface {

    /** True when a TV is connected. */
    boolean TvoutGetStatus() throws RemoteException;

    abstract class Stub extends Binder implements ITvoutService {
        private static final String DESCRIPTOR = "android.os.ITvoutService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITvoutService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITvoutService ? (ITvoutService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
