/*
 * Lazily binds to a remote service and sends it one-way binder transactions. fetchBinder starts
 * the bind and waits briefly for onServiceConnected to store the IBinder. The notify methods send
 * only while that binder is set, so fetchBinder has to have succeeded first or they do nothing. A
 * disconnect clears the binder, and the next fetchBinder binds again.
 */
package remote;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.BaseApplication;
import app.util.LogUtils;

public class PemRemote {

    private static PemRemote instance = new PemRemote();

    private IBinder binder;

    private final Object lock = new Object();

    private ConditionVariable connected = new ConditionVariable();

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            PemRemote.this.binder = binder;
            // Opening the condition releases a fetchBinder that is blocked in block(500L).
            PemRemote.this.connected.open();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (PemRemote.this.lock) {
                PemRemote.this.binder = null;
            }
        }
    };

    private PemRemote() {
        this.binder = null;
    }

    public static PemRemote getInstance() {
        return instance;
    }

    public boolean connect() {
        try {
            Intent intent = new Intent("com.vivo.pem.PemService");
            intent.setPackage("com.vivo.pem");
            return BaseApplication.bindService(intent, this.connection);
        } catch (Exception e) {
            LogUtils.logError("PemRemote", "connectPem", e);
            return false;
        }
    }

    /**
     * Closes the condition before binding, so block waits for this connection's callback and not
     * an earlier open. The wait ends after 500 ms, in which case null is returned and the
     * connection may still complete later.
     */
    public IBinder fetchBinder() {
        if (binder == null) {
            this.connected.close();
            if (connect()) {
                connected.block(500L);
            }
        }
        return binder;
    }

    /**
     * Writes the interface token, the int 132, then i, str and i2 in that order, which the remote
     * side must read in the same order. Flag 1 is IBinder.FLAG_ONEWAY, so transact returns without
     * waiting and the reply parcel is never read.
     */
    public void notifyGameSetting(int i, int i2, String str) {
        synchronized (lock) {
            if (binder != null) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.vivo.pem.IPemr");
                    obtain.writeInt(132);
                    obtain.writeInt(i);
                    obtain.writeString(str);
                    obtain.writeInt(i2);
                    binder.transact(7, obtain, obtain2, 1);
                } catch (RemoteException e) {
                    LogUtils.logError("PemRemote", "notifyGameSetting", e);
                } finally {
                    // Both parcels go back to the Parcel pool even when transact throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * Same transaction shape as notifyGameSetting, but it writes the int 124 and then z as 1 or 0
     * before str.
     */
    public void notifyTeamFlightState(boolean z, String str) {
        synchronized (this.lock) {
            if (this.binder != null) {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.vivo.pem.IPemr");
                    obtain.writeInt(124);
                    obtain.writeInt(z ? 1 : 0);
                    obtain.writeString(str);
                    this.binder.transact(7, obtain, obtain2, 1);
                } catch (RemoteException e) {
                    LogUtils.logError("PemRemote", "teamFlightState", e);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
