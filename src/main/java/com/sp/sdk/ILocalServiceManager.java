/*
 * Binder interface with two blocking calls: doSth sends a string, and registerCallBack hands over
 * an ILocalServiceCallback binder. On the client side, Proxy writes the interface token and the
 * arguments, waits in transact, then rethrows any exception recorded in the reply. On the server
 * side, Stub.onTransact reads the same fields in the same order, calls the implementation and
 * writes a no-exception status. asInterface picks the local object when the binder lives in this
 * process, and a Proxy otherwise. A default implementation, settable once, serves Proxy calls when
 * transact returns false.
 */
package com.sp.sdk;

import android.os.RemoteException;

public interface ILocalServiceManager extends android.os.IInterface {
    public void doSth(String s) throws RemoteException;

    public void registerCallBack(ILocalServiceCallback callback) throws RemoteException;


    public static abstract class Stub extends android.os.Binder implements ILocalServiceManager {
        /**
         * Codes must match between Proxy and onTransact; changing one side alone sends calls to
         * the wrong method.
         */
        static final int TRANSACTION_doSth = 1;
        static final int TRANSACTION_registerCallBack = 2;
        public Stub() {
            this.attachInterface(this, ILocalServiceManager.Stub.DESCRIPTOR);
        }

        public static ILocalServiceManager asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(ILocalServiceManager.Stub.DESCRIPTOR);
            if (((iin != null) && (iin instanceof ILocalServiceManager))) {
                return ((ILocalServiceManager) iin);
            }
            return new ILocalServiceManager.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the Binder query for the descriptor; the answer lets
                // callers confirm which interface the binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(ILocalServiceManager.Stub.DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_doSth: {
                    data.enforceInterface(ILocalServiceManager.Stub.DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.doSth(_arg0);
                    // Proxy's readException expects this status at the start of the reply before
                    // any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallBack: {
                    data.enforceInterface(ILocalServiceManager.Stub.DESCRIPTOR);
                    ILocalServiceCallback _arg0;
                    // The callback arrives as a raw binder. asInterface turns it into a local
                    // object or a Proxy, and a null binder yields a null callback.
                    _arg0 = ILocalServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallBack(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ILocalServiceManager {

            public static ILocalServiceManager sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void doSth(String s) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(s);
                    // Flags 0 makes this a blocking call that waits for the reply parcel.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_doSth, _data, _reply, 0);
                    // When transact returns false and a default is set, the default serves the
                    // call and the reply is not read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().doSth(s);
                        return;
                    }
                    // Rethrows an exception the server wrote into the reply; on success it
                    // consumes the no-exception status.
                    _reply.readException();
                } finally {
                    // Both pooled parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerCallBack(ILocalServiceCallback callback) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is written as a null binder, which onTransact reads back as
                    // a null callback.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallBack, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerCallBack(callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        private static final java.lang.String DESCRIPTOR = "com.sp.sdk.ILocalServiceManager";

        public static ILocalServiceManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Returns true only when this call stored impl; a null impl or any later call leaves the
         * stored value as it was.
         */
        public static boolean setDefaultImpl(ILocalServiceManager impl) {
            // Only the first non-null implementation is accepted.
            if (Proxy.sDefaultImpl != null) {
                return false;
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
    }

    /**
     * No-op implementation; asBinder returns null.
     */
    class Default implements ILocalServiceManager {
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public void doSth(String s) {
        }

        @Override
        public void registerCallBack(ILocalServiceCallback callback) {
        }
    }
}
