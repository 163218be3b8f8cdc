/*
 * Dispatches incoming IRmsGather transactions to the abstract methods a subclass implements. Each
 * case first checks the interface token, then reads the arguments in the order RmsGatherProxy
 * writes them. Only execute writes a reply: the no-exception header, then the result pack through
 * writePack.
 */
package com.vivo.garlavex.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The receiving side of IRmsGather: reads each call's arguments from the Parcel and writes the
 * reply of execute. Other codes (dump, interface) go to Binder.
 */
public abstract class GarlaVexStub extends Binder implements IRmsGather {

    public GarlaVexStub() {
        // Registers this object under DESCRIPTOR, so queryLocalInterface in
        // RmsGatherProxy.asInterface hands it straight back to callers in the same process.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            case TRANSACTION_BEGIN_GATHER:
                data.enforceInterface(DESCRIPTOR);
                beginGather(data.readString(), readPack(data));
                return true;
            case TRANSACTION_END_GATHER:
                data.enforceInterface(DESCRIPTOR);
                endGather(data.readString(), readPack(data));
                return true;
            case TRANSACTION_GATHER:
                data.enforceInterface(DESCRIPTOR);
                gather(data.readString(), readPack(data));
                return true;
            case TRANSACTION_GATHERS:
                data.enforceInterface(DESCRIPTOR);
                gathers(data.createStringArray(), data.createTypedArray(ArgPack.CREATOR));
                return true;
            case TRANSACTION_EXECUTE:
                data.enforceInterface(DESCRIPTOR);
                ArgPack result = execute(data.readString(), readPack(data));
                // A one-way transaction arrives with a null reply Parcel, and the result is then
                // dropped.
                if (reply != null) {
                    reply.writeNoException();
                    writePack(reply, result);
                }
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    static ArgPack readPack(Parcel parcel) {
        // A leading int flags presence: 0 stands for a null pack and any other value means the
        // pack follows; writePack writes 1.
        return parcel.readInt() != 0 ? ArgPack.createFromParcel(parcel) : null;
    }

    static void writePack(Parcel parcel, ArgPack pack) {
        if (pack == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            pack.writeToParcel(parcel, 0);
        }
    }
}
