// Stand-in for the vendor message-core AIDL interface com.vivo.core.interfaces.messagecore.IDisplayCallback
// (the display service's answer channel): no call of it is made by this app, only its binder is passed.
package com.vivo.core.interfaces.messagecore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IDisplayCallback extends IInterface {
    String DESCRIPTOR = "com.vivo.core.interfaces.messagecore.IDisplayCallback";

    abstract class Stub extends Binder implements IDisplayCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDisplayCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDisplayCallback) {
                return (IDisplayCallback) local;
            }
            final IBinder remote = obj;
            return () -> remote;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
