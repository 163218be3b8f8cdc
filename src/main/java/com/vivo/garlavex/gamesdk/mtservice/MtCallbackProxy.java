/*
 * Wraps one client's callback binder with the caller's pid, uid and a flag mask, and sends it
 * typed Bundle notifications through a raw binder transaction. A death recipient can be linked
 * once and later unlinked; the stored recipient is what unlinkDeathRecipient detaches.
 */
package com.vivo.garlavex.gamesdk.mtservice;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.util.LogUtils;

public final class MtCallbackProxy {
    /**
     * Transaction code sent with every notification; it is static, so all instances share it.
     */
    private static int transactCode = 1;
    private IBinder.DeathRecipient deathRecipient;
    public IBinder binder;
    public int flags;
    public int pid;
    public int uid;

    public MtCallbackProxy(int ppid, int uuid, int bits, IBinder bd) {
        this.pid = ppid;
        this.uid = uuid;
        this.flags = bits;
        this.binder = bd;
    }

    public void linkDeathRecipient(IBinder.DeathRecipient recipient) {
        // Links at most one recipient: a call is ignored while a recipient is already stored or
        // when there is no binder.
        if (this.binder != null && this.deathRecipient == null) {
            try {
                this.deathRecipient = recipient;
                this.binder.linkToDeath(recipient, 0);
            } catch (RemoteException e) {
                LogUtils.logError("MtCallbackProxy", "linkToDeath fail", e);
            }
        }
    }

    public void notifyClient(int type, Bundle data) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // A null Bundle or a null binder sends nothing, but both parcels are still recycled on
        // every path. The request carries the int type followed by the Bundle.
        if (data != null) {
            try {
                if (this.binder != null) {
                    LogUtils.logWarn("MtCallbackProxy", "notify type=" + type + ", pid = " + this.pid);
                    request.writeInt(type);
                    data.writeToParcel(request, 0);
                    // flag 1: one-way transaction
                    this.binder.transact(transactCode, request, reply, 1);
                    reply.readException();
                }
            } catch (Exception e) {
                LogUtils.logError("MtCallbackProxy", "notify exception", e);
            } catch (Throwable th) {
                reply.recycle();
                request.recycle();
                throw th;
            }
            reply.recycle();
            request.recycle();
        } else {
            reply.recycle();
            request.recycle();
        }
    }

    public void unlinkDeathRecipient() {
        if (!(this.deathRecipient == null || this.binder == null)) {
            this.binder.unlinkToDeath(this.deathRecipient, 0);
        }
        this.deathRecipient = null;
    }
}
