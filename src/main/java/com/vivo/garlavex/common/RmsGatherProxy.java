/*
 * Turns IRmsGather calls into binder transactions against a remote object. Each call obtains a
 * Parcel, writes the DESCRIPTOR token and the arguments in the order GarlaVexStub reads them, and
 * transacts. The Parcel is recycled in finally even when transact throws, and execute also obtains
 * and recycles a reply Parcel.
 */
package com.vivo.garlavex.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The calling side of IRmsGather: writes each call into a Parcel and transacts it on the remote
 * binder. The gathers are one-way; execute waits for its reply pack.
 */
public class RmsGatherProxy implements IRmsGather {
    private final IBinder remote;

    private RmsGatherProxy(IBinder remote) {
        this.remote = remote;
    }

    public static IRmsGather asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A binder owned by this process that registered an IRmsGather, as GarlaVexStub does, is
        // returned itself, so local calls skip parcelling.
        if (binder.queryLocalInterface(DESCRIPTOR) instanceof IRmsGather) {
            return (IRmsGather) binder.queryLocalInterface(DESCRIPTOR);
        }
        return new RmsGatherProxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void beginGather(String category, ArgPack argPack) throws RemoteException {
        send(TRANSACTION_BEGIN_GATHER, category, argPack);
    }

    @Override
    public void endGather(String category, ArgPack argPack) throws RemoteException {
        send(TRANSACTION_END_GATHER, category, argPack);
    }

    @Override
    public void gather(String category, ArgPack argPack) throws RemoteException {
        send(TRANSACTION_GATHER, category, argPack);
    }

    @Override
    public void gathers(String[] categories, ArgPack[] argPacks) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeStringArray(categories);
            // writeTypedArray pairs with createTypedArray(ArgPack.CREATOR) in the stub, which
            // rebuilds each element through that CREATOR.
            data.writeTypedArray(argPacks, 0);
            // FLAG_ONEWAY returns without waiting and without a reply Parcel, so exceptions thrown
            // by the receiver never reach this caller.
            remote.transact(TRANSACTION_GATHERS, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public ArgPack execute(String key, ArgPack argPack) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(key);
            GarlaVexStub.writePack(data, argPack);
            remote.transact(TRANSACTION_EXECUTE, data, reply, 0);
            // Rethrows an exception the receiver reported in the reply header; otherwise the
            // result pack follows that header.
            reply.readException();
            return GarlaVexStub.readPack(reply);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    private void send(int code, String category, ArgPack argPack) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(category);
            GarlaVexStub.writePack(data, argPack);
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
