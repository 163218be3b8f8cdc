/*
 * Client side of a game-state service binder. asInterface returns the local object when the binder
 * lives in this process, and otherwise wraps it in a ServiceProxy that turns each call into a
 * transaction. registerCallback uses code 1, getGameState code 3 and reportGameState code 4. Every
 * call writes the same interface token first so the service side can verify it.
 */
package app.gamestate.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the game state service.
 */
public interface GameStateService extends IInterface {
    boolean registerCallback(GameStateReceiver mReceiver) throws RemoteException;
    String getGameState() throws RemoteException;
    void reportGameState(int scene, String state) throws RemoteException;

    abstract class ServiceStub extends Binder implements GameStateService {

        public static GameStateService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface localInterface = binder.queryLocalInterface("com.miHoYo.SRGameStateService.ISRGameStateService");
            // queryLocalInterface yields an object only when the binder is in this process, so
            // calls skip parceling; the instanceof check keeps a local object of another type from
            // being cast.
            if (localInterface != null && localInterface instanceof GameStateService) {
                return (GameStateService)localInterface;
            }

            return new ServiceProxy(binder);
        }

        private static class ServiceProxy implements GameStateService {
            private IBinder remote;

            ServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public void reportGameState(int scene, String state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.miHoYo.SRGameStateService.ISRGameStateService");
                    data.writeInt(scene);
                    data.writeString(state);
                    // Flag 1 makes this a one-way call: it returns without waiting, and with no
                    // reply parcel any exception raised by the service never reaches the caller.
                    remote.transact(4, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            public IBinder asBinder() {
                return remote;
            }

            public String getGameState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.miHoYo.SRGameStateService.ISRGameStateService");
                    remote.transact(3, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply before the result
                    // string is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean registerCallback(GameStateReceiver receiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.miHoYo.SRGameStateService.ISRGameStateService");
                    data.writeStrongInterface(receiver);
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    // The service answers with an int, and any non-zero value counts as a
                    // successful registration.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
