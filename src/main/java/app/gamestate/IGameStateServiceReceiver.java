/*
 * Callback side of the game-state link: a caller holding this binder sends transaction 1 to invoke
 * onStart and transaction 2 to deliver a text message to onMessage. Subclasses implement both
 * methods, and Stub handles unpacking and the reply.
 */
package app.gamestate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGameStateServiceReceiver extends IInterface {
    void onStart() throws RemoteException;

    void onMessage(String message) throws RemoteException;

    public abstract static class Stub extends Binder implements IGameStateServiceReceiver {
        public Stub() {
            this.attachInterface(this, "com.miHoYo.GameStateService.IGameStateServiceReceiver");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The range is FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION, so only user calls
            // must start with the interface token.
            if(code >= 1 && code <= 16777215) {
                data.enforceInterface("com.miHoYo.GameStateService.IGameStateServiceReceiver");
            }

            switch(code) {
                // This is Binder's INTERFACE_TRANSACTION code. It is answered with the descriptor
                // so a caller can check which interface it reached.
                case 1598968902:
                    reply.writeString("com.miHoYo.GameStateService.IGameStateServiceReceiver");
                    return true;
                case 1:
                    this.onStart();
                    // Writing the no-exception marker lets the caller's readException return
                    // normally before it reads anything further.
                    reply.writeNoException();
                    return true;
                case 2:
                    this.onMessage(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
