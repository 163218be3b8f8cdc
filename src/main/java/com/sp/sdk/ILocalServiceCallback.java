/*
 * Binder interface with one one-way call that carries a process id. Stub is the receiving side.
 * Its onTransact unpacks incoming calls and dispatches them to onProcessDied. asInterface returns
 * the local object when the binder lives in this process, and otherwise wraps the binder in Proxy,
 * which writes the pid and sends it without waiting. A default implementation can be stored once
 * and serves Proxy calls when transact returns false. Default is a no-op.
 */
package com.sp.sdk;

import android.os.IBinder;
import android.os.RemoteException;

public interface ILocalServiceCallback extends android.os.IInterface {
    public void onProcessDied(int pid) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements ILocalServiceCallback {
        /**
         * Transaction code written by Proxy and matched in onTransact; both sides must use the
         * same value.
         */
        static final int TRANSACTION_onProcessDied = 1;

        public Stub() {
            this.attachInterface(this, ILocalServiceCallback.Stub.DESCRIPTOR);
        }

        public static ILocalServiceCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface gives a non-null result only for a binder created in this
            // process under the same descriptor, so same-process callers skip marshalling.
            android.os.IInterface iin = obj.queryLocalInterface(ILocalServiceCallback.Stub.DESCRIPTOR);
            if (((iin != null) && (iin instanceof ILocalServiceCallback))) {
                return ((ILocalServiceCallback) iin);
            }
            return new ILocalServiceCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(ILocalServiceCallback.Stub.DESCRIPTOR);
                    return true;
                }
                // Reads fields in the order Proxy wrote them: interface token, then the pid. No
                // reply is written because the call is one-way.
                case TRANSACTION_onProcessDied: {
                    // enforceInterface checks the token that Proxy wrote with writeInterfaceToken
                    // and throws SecurityException on a mismatch.
                    data.enforceInterface(ILocalServiceCallback.Stub.DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onProcessDied(_arg0);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ILocalServiceCallback {
            /**
             * Shared by every proxy of this interface and set only through Stub.setDefaultImpl.
             */
            public static ILocalServiceCallback sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onProcessDied(int pid) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pid);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply parcel is passed and nothing thrown by the receiver comes back.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onProcessDied, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onProcessDied(pid);
                        return;
                    }
                } finally {
                    // The pooled parcel from obtain goes back to the pool here, even when transact
                    // throws.
                    _data.recycle();
                }
            }
        }

        private static final java.lang.String DESCRIPTOR = "com.sp.sdk.ILocalServiceCallback";

        public static ILocalServiceCallback getDefaultImpl() {
            return ILocalServiceCallback.Stub.Proxy.sDefaultImpl;
        }

        /**
         * Returns true only when this call stored impl; a null impl or any later call returns
         * false and keeps the stored value.
         */
        public static boolean setDefaultImpl(ILocalServiceCallback impl) {
            // Only the first non-null implementation is accepted.
            if (ILocalServiceCallback.Stub.Proxy.sDefaultImpl != null) {
                return false;
            }
            if (impl != null) {
                ILocalServiceCallback.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
    }

    /**
     * No-op implementation whose asBinder returns null, so writing it into a parcel passes a null
     * binder.
     */
    class Default implements ILocalServiceCallback {
        @Override
        public void onProcessDied(int pid) {
        }
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
