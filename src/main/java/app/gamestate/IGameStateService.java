/*
 * Client-side binding for a remote game-state service: asInterface turns an IBinder into an
 * IGameStateService, and the private Proxy marshals each call into a Binder transaction.
 * registerReceiver hands the service a receiver binder, which the service can later call back
 * through IGameStateServiceReceiver. reportState pushes a state code with text, and getState
 * fetches a string. Each proxy call is sent with flags 0, so it waits for the remote reply and
 * rethrows any exception the remote side reported.
 */
package app.gamestate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGameStateService extends IInterface {
    boolean registerReceiver(IGameStateServiceReceiver receiver) throws RemoteException;

    void reportState(int state, String info) throws RemoteException;

    String getState() throws RemoteException;

    public abstract static class Stub extends Binder implements IGameStateService {
        public Stub() {
        }

        public static IGameStateService asInterface(IBinder binder) {
            // A null binder yields null rather than a proxy, so callers must check the result
            // before use.
            if(binder == null) {
                return null;
            } else {
                // When the binder lives in this process and was attached under the same
                // descriptor, the local object is returned and calls skip marshalling. Otherwise a
                // Proxy wraps the remote binder.
                IInterface localInterface = binder.queryLocalInterface("com.miHoYo.GameStateService.IGameStateService");
                return (IGameStateService)(localInterface != null && localInterface instanceof IGameStateService?(IGameStateService)localInterface:new Proxy(binder));
            }
        }

        private static class Proxy implements IGameStateService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public boolean registerReceiver(IGameStateServiceReceiver receiver) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in the finally block
                // even when transact or readException throws, so neither leaks on failure.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.miHoYo.GameStateService.IGameStateService");
                    // The receiver travels as a binder reference, so the service holds a live
                    // object it can call back on in this process.
                    data.writeStrongInterface(receiver);
                    this.mRemote.transact(1, data, reply, 0);
                    // readException rethrows an exception the remote side wrote into the reply,
                    // before any result is read.
                    reply.readException();
                    // The service answers with an int, where any non-zero value means true.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public void reportState(int state, String info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.miHoYo.GameStateService.IGameStateService");
                    data.writeInt(state);
                    data.writeString(info);
                    // The transaction codes here are 1, 4 and 3 for registerReceiver, reportState
                    // and getState. Each must match the service's own numbering, not the order of
                    // the declarations.
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public String getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    data.writeInterfaceToken("com.miHoYo.GameStateService.IGameStateService");
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    // A null string written by the service comes back as null.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
