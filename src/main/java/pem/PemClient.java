/*
 * Sends process-related calls to two remote services through raw Binder transactions.
 * updateProcessState first calls noteNoKill with the pid and package name. It then sends a one-way
 * event to the other service carrying the state, the fixed code 20, the pid and zero. Both methods
 * skip the call when their binder holder returns null.
 */
package pem;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.gamesdk.GameSdkLog;
import remote.PemRemote;
import remote.RmsRemote;

public class PemClient {
  private static PemClient instance = new PemClient();
  private RmsRemote serviceHolder = RmsRemote.getInstance();
  private PemRemote binderHolder = PemRemote.getInstance();

  private PemClient() {}

  public static PemClient getInstance() {
    return instance;
  }

  public void updateProcessState(int state, int pid, String packageName) {
    noteNoKill(pid, packageName);
    sendEvent(state, 20, pid, 0L);
  }

  public boolean noteNoKill(int noKill, String packageName) {
    IBinder binder = this.binderHolder.fetchBinder();
    boolean noKill1 = false;
    if(binder != null) {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      try {
        _data.writeInterfaceToken("com.vivo.pem.IPemr");
        _data.writeInt(106);
        // Only a first argument of 1 sends 30; every other value sends 0.
        _data.writeInt(noKill == 1?30:0);
        _data.writeString(packageName);
        binder.transact(7, _data, _reply, 0);
        // Rethrows any exception the remote side wrote before the result is read. A
        // RemoteException from transact is printed, and the method returns false.
        _reply.readException();
        // Any non-zero reply integer counts as true.
        noKill1 = _reply.readInt() != 0;
        GameSdkLog.logDebug("noteNoKill result =" + noKill1);
      } catch (RemoteException e) {
        e.printStackTrace();
      } finally {
        // Both parcels return to the pool on every path, including failure.
        _reply.recycle();
        _data.recycle();
      }
    }

    return noKill1;
  }

  public void sendEvent(int uid, int what, int pid, long info) {
    IBinder binder = this.serviceHolder.fetchBinder();
    if(binder != null) {
      Parcel data = Parcel.obtain();

      try {
        // The receiving side reads fields in write order, so uid, what, pid and the long must stay
        // in this sequence.
        data.writeInt(uid);
        data.writeInt(what);
        data.writeInt(pid);
        data.writeLong(info);
        // One-way call, so no reply parcel.
        binder.transact(1, data, null, 1);
      } catch (Exception e) {
        // Failures are ignored.
      } finally {
        data.recycle();
      }

    }
  }
}
