/*
 * Binder callback contract for a game-state service. A remote caller sends transaction 1 to signal
 * a state change, or 2 with a string message. ReceiverStub unpacks the parcel and calls the
 * matching abstract method on the implementing subclass.
 */
package app.gamestate.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GameStateReceiver extends IInterface {
	public void onStateChanged() throws RemoteException;
	public void onMessage(String msg) throws RemoteException;

	public abstract class ReceiverStub extends Binder implements GameStateReceiver {
		public ReceiverStub() {
			this.attachInterface(this, "com.miHoYo.SRGameStateService.ISRGameStateServiceReceiver");
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// The interface token is checked only for call codes 1 through 16777215, so a caller
			// writing another descriptor gets an exception before dispatch.
			if (code >= 1 && code <= 16777215) {
				data.enforceInterface("com.miHoYo.SRGameStateService.ISRGameStateServiceReceiver");
			}

			if (code == 1598968902) {
				reply.writeString("com.miHoYo.SRGameStateService.ISRGameStateServiceReceiver");
				return true;
			} else {
				switch(code) {
					case 1:
						onStateChanged();
						reply.writeNoException();
						return true;
					case 2:
						String des = data.readString();
						onMessage(des);
						reply.writeNoException();
						return true;
					default:
						return super.onTransact(code, data, reply, flags);
				}
			}
		}
	}
}
