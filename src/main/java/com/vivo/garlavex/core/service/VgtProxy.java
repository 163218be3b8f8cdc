/*
 * Client handle for a registered game-side binder that holds its name, pid and uid and sends it
 * named Bundle requests. Every request uses transaction code 1, with the request name written
 * before the Bundle. A death recipient can be attached once and later detached, so the owner
 * learns when the client process dies.
 */
package com.vivo.garlavex.core.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.util.LogUtils;

public final class VgtProxy {
    private static int transactCode;
    private IBinder.DeathRecipient deathRecipient;
    public IBinder binder;
    public String name;
    public int pid;
    public int uid;
    
    static {
        transactCode = 1;
    }
    
    public VgtProxy(final int pid, final String name, final int uid, final IBinder binder) {
        this.pid = pid;
        this.name = name;
        this.uid = uid;
        this.binder = binder;
    }
    
    public void linkToDeath(final IBinder.DeathRecipient deathRecipient) {
        if (this.binder != null && this.deathRecipient == null) {
            try {
                this.deathRecipient = deathRecipient;
                // If linking fails the binder is already dead, so the recipient is cleared and
                // binderDied is called directly to run the same cleanup.
                this.binder.linkToDeath(deathRecipient, 0);
            }
            catch (RemoteException e) {
            	LogUtils.logError("VgtProxy", "linkToDeath fail", e);
            	this.deathRecipient = null;
            	deathRecipient.binderDied();
            }
        }
    }
    
    public Bundle sendBundle(String key, Bundle bundle) {
        return this.transactBundle(key, bundle, true);
    }
    
    public Bundle transactBundle(String name, Bundle bundle, boolean needReturn) {
    	Bundle reply = new Bundle();
    	final Parcel data = Parcel.obtain();
        final Parcel replyParcel = Parcel.obtain();
        try {
            // With a null name, bundle or binder nothing is sent and an empty Bundle is returned;
            // on errors the caller gets whatever the reply held so far.
            if (name != null && bundle != null && this.binder != null) {
                data.writeString(name);
                bundle.writeToParcel(data, 0);
                // one-way transaction when no reply is expected
                final int flags = needReturn ? 0 : 1;
                this.binder.transact(VgtProxy.transactCode, data, replyParcel, flags);
                if (needReturn) {
                    reply.readFromParcel(replyParcel);
                }
                replyParcel.readException();
            }
        }
        catch (Exception ex) {
        	LogUtils.logError("VgtProxy", "setBundle exception", ex);
        }
        finally {
            replyParcel.recycle();
            data.recycle();
        }
        return reply;
    }
    
    public void unlinkToDeath() {
        if (this.deathRecipient != null && this.binder != null) {
            this.binder.unlinkToDeath(this.deathRecipient, 0);
        }
        // The recipient is cleared even when no binder is set, so a later linkToDeath can attach a
        // new one.
        this.deathRecipient = null;
    }
}
