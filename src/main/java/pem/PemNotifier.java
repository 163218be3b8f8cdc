/*
 * Sends two kinds of binder transactions to services reached through the PemRemote and RmsRemote
 * singletons; report chains both, first the synchronous noteNoKill and then a one-way noteEvent
 * with 20 as the second int and a zero long. Each call does nothing when its binder is not
 * available.
 */
package pem;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.remote.PemRemote;
import app.remote.RmsRemote;
import game.perf.GameSdkLog;

public class PemNotifier {

    private static PemNotifier instance = new PemNotifier();
    private RmsRemote serviceBinder;
    private PemRemote pemBinder;

    private PemNotifier() {
        serviceBinder = RmsRemote.getInstance();
        pemBinder = PemRemote.getInstance();
    }

    public static PemNotifier getInstance() {
        return instance;
    }

    public void report(int i, int i2, String str) {
        noteNoKill(i2, str);
        noteEvent(i, 20, i2, 0);
    }

    public boolean noteNoKill(int i, String str) {
        boolean z = false;
        IBinder binder = pemBinder.getBinder();
        if (binder != null) {
            Parcel obtain = Parcel.obtain();
            Parcel obtain2 = Parcel.obtain();
            try {
                obtain.writeInterfaceToken("com.vivo.pem.IPemr");
                obtain.writeInt(106);
                // Only i == 1 maps to 30; every other value sends 0.
                obtain.writeInt(i == 1 ? 30 : 0);
                obtain.writeString(str);
                binder.transact(7, obtain, obtain2, 0);
                // readException rethrows an error reported by the remote side; a RemoteException
                // is printed and yields false, while other runtime exceptions propagate after
                // finally recycles both parcels.
                obtain2.readException();
                if (obtain2.readInt() != 0) {
                    z = true;
                }
                GameSdkLog.logInfo("noteNoKill result =" + z);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                obtain2.recycle();
                obtain.recycle();
            }
        }
        return z;
    }


    public void noteEvent(int i, int i2, int i3, long j) {
        IBinder binder = serviceBinder.getBinder();
        if (binder != null) {
            Parcel obtain = Parcel.obtain();
            try {
                obtain.writeInt(i);
                obtain.writeInt(i2);
                obtain.writeInt(i3);
                obtain.writeLong(j);
                // Flag 1 is IBinder.FLAG_ONEWAY: the call returns without waiting, so no reply
                // parcel is passed and any failure is swallowed.
                binder.transact(1, obtain, null, 1);
            } catch (Exception unused) {
            } finally {
                obtain.recycle();
            }
        }
    }
}
