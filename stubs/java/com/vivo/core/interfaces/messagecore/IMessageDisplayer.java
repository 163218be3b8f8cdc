// Stand-in for the vendor message-core AIDL interface com.vivo.core.interfaces.messagecore.IMessageDisplayer
// (the display service of com.vivo.abe): notify(id, content, callback) over a binder.
package com.vivo.core.interfaces.messagecore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMessageDisplayer extends IInterface {
    String DESCRIPTOR = "com.vivo.core.interfaces.messagecore.IMessageDisplayer";

    void notify(int id, String content, IDisplayCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IMessageDisplayer {
        static final int TRANSACTION_notify = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMessageDisplayer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMessageDisplayer) {
                return (IMessageDisplayer) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_notify) {
                data.enforceInterface(DESCRIPTOR);
                int id = data.readInt();
                String content = data.readString();
                IDisplayCallback callback = IDisplayCallback.Stub.asInterface(data.readStrongBinder());
                notify(id, content, callback);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMessageDisplayer {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void notify(int id, String content, IDisplayCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    data.writeString(content);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_notify, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
