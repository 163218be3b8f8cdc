/*
 * Connects to a remote service through a bound Android service connection and sends it raw Binder
 * transactions built by hand in parcels. A caller first gets the binder through getBinder, which
 * starts a bind and waits briefly for the connection callback. The query and notify methods then
 * use that shared binder under the lock, and they do nothing when it is absent. A single instance
 * serves the whole process.
 */
package app.remote;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.base.BaseApplication;
import app.reflect.LogUtils;

public class PemRemote {
    /**
     * Created eagerly; the private constructor below forces every caller through getInstance.
     */
    private static PemRemote instance = new PemRemote();

    /**
     * Set by the connection callbacks: null until the service connects, and null again after a
     * disconnect.
     */
    private IBinder binder = null;
    private final Object lock = new Object();

    /**
     * Opened in onServiceConnected so that a thread waiting in getBinder wakes up as soon as the
     * binder arrives.
     */
    private ConditionVariable bindCondition = new ConditionVariable();
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (lock) {
                binder = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            bindCondition.open();
        }

    };

    public static PemRemote getInstance() {
        return instance;
    }

    private PemRemote() {
    }

    /**
     * Binds by action and explicit package and returns what bindAppService reports, or false after
     * logging if binding throws; the binder itself arrives later through onServiceConnected.
     */
    public boolean bindPem() {
        boolean result = false;
        try {
            Intent intent = new Intent("com.vivo.pem.PemService");
            intent.setPackage("com.vivo.pem");
            result = BaseApplication.bindAppService(intent, connection);
        } catch (Exception e) {
            LogUtils.logError("PemRemote", "connectPem", e);
        }
        return result;
    }

    public IBinder getBinder() {
        if (binder == null) {
            // Closing first makes the block below wait for this bind's callback, instead of
            // passing straight through an open left by an earlier connection.
            bindCondition.close();
            if (bindPem()) {
                // Waits at most 500 ms; if the callback is late or the bind failed, the null
                // binder is returned and callers must handle it.
                bindCondition.block(500);
            }
        }
        return binder;
    }

    /**
     * A two-way call (flag 0): after the transaction, readException rethrows any remote failure
     * before the single int is read, and any non-zero value means enabled; it returns false when
     * not bound or on RemoteException.
     */
    public boolean isInPkgDdcEnable(String pkgName) {
        boolean enable = false;
        synchronized (lock) {
            if (binder != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token, the int and the arguments must follow the layout the remote side
                    // reads, in this order; all three methods use transaction 7 and differ by the
                    // int written after the token.
                    data.writeInterfaceToken("com.vivo.pem.IPemr");
                    data.writeInt(131);
                    data.writeString(pkgName);
                    binder.transact(7, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        enable = true;
                    }
                } catch (RemoteException e) {
                    LogUtils.logError("PemRemote", "isInPkgDdcEnable", e);
                } finally {
                    // Both parcels come from the pool and are recycled on every path, including
                    // after an exception.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
        return enable;
    }

    /**
     * Flag 1 is IBinder.FLAG_ONEWAY, so the call returns without waiting and the reply parcel is
     * never read; ringOri is written after pkgName, which is not the parameter order.
     */
    public void notifyGameSetting(int showListener, int ringOri, String pkgName) {
        synchronized (lock) {
            if (binder != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.vivo.pem.IPemr");
                    data.writeInt(132);
                    data.writeInt(showListener);
                    data.writeString(pkgName);
                    data.writeInt(ringOri);
                    binder.transact(7, data, reply, 1);
                } catch (RemoteException e) {
                    LogUtils.logError("PemRemote", "notifyGameSetting", e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Also one-way; the boolean goes into the parcel as the int 1 or 0.
     */
    public void notifyTeamFlightState(boolean flight, String curPackage) {
        synchronized (lock) {
            if (binder != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.vivo.pem.IPemr");
                    data.writeInt(124);
                    data.writeInt(flight ? 1 : 0);
                    data.writeString(curPackage);
                    binder.transact(7, data, reply, 1);
                } catch (RemoteException e) {
                    LogUtils.logError("PemRemote", "teamFlightState", e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
