/*
 * Holds one client's binder callback with its pid, uid and filter map, and pushes Bundles to it as
 * one-way binder transactions. Callers link a death recipient after construction and unlink it
 * when the proxy is dropped.
 */
package com.vivo.garlavex.gamesdk.notify;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.util.LogUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class MtCallbackProxy {

    public int pid;
    public int uid;
    public IBinder binder;
    public ConcurrentHashMap<String, List<String>> filters = new ConcurrentHashMap();
    private IBinder.DeathRecipient deathRecipient;
    private static int notifyCode = 2;

    public MtCallbackProxy(int pid, int uid, ConcurrentHashMap<String, List<String>> filters, IBinder callback) {
        this.pid = pid;
        this.uid = uid;
        this.filters = filters;
        this.binder = callback;
    }

    public void linkDeath(IBinder.DeathRecipient deathRecipient) {
        // Links at most once; a second call while a recipient is held does nothing.
        if (this.binder != null && this.deathRecipient == null) {
            try {
                this.deathRecipient = deathRecipient;
                this.binder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                LogUtils.logError("MtCallbackProxy", "linkToDeath fail", e);
            }
        }
    }

    public void notifyClient(Bundle message) {
        if (this.binder == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            message.writeToParcel(data, 0);
            // The Bundle written into the parcel is the whole payload, sent under the shared
            // transaction code.
            this.binder.transact(notifyCode, data, reply, IBinder.FLAG_ONEWAY);
            reply.readException();
        } catch (Exception e) {
            // Any failure, including a dead binder, is logged and swallowed, so a caller looping
            // over proxies carries on.
            LogUtils.logError("MtCallbackProxy", "notify exception", e);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public void unlinkDeath() {
        if (this.deathRecipient != null && this.binder != null) {
            this.binder.unlinkToDeath(this.deathRecipient, 0);
        }

        this.deathRecipient = null;
    }
}
