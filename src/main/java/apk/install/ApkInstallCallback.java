/*
 * Declares the install status callbacks that a remote installer calls over Binder, plus a stub
 * that receives them. The stub registers itself under a fixed descriptor. onTransact maps each
 * transaction code to one callback: it checks the interface token, reads the arguments in order
 * and writes an empty no-exception reply. A subclass supplies the three callback bodies, and
 * passing it to registerCallback in ApkInstallInterface lets the remote side reach it.
 */
package apk.install;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Apk安装状态回调接口
 */
public interface ApkInstallCallback extends IInterface {

    void onInstallStarted();

    void onInstallProgress(String packageName, int processingState,
                           int percent);

    void onInstallResult(String packageName, int result, int checkType);

    public static abstract class ApkInstallCallbackStub extends Binder
            implements ApkInstallCallback {
        private static final java.lang.String DESCRIPTOR = "com.vivo.appstore.installserver.IApkInstallStatusCallback";

        /**
         * Codes are fixed offsets from FIRST_CALL_TRANSACTION, and the calling side must use the
         * same numbering, so reordering them breaks the wire contract.
         */
        static final int TRANSACTION_ON_INSTALL_STARTED = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_ON_INSTALL_PROGRESS = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_ON_INSTALL_RESULT = IBinder.FIRST_CALL_TRANSACTION + 2;

        public ApkInstallCallbackStub() {
            // Lets queryLocalInterface return this object for the descriptor, so an in-process
            // caller gets the object directly without parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the interface query with the descriptor so the caller can confirm which
                // interface this Binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_ON_INSTALL_STARTED: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onInstallStarted();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_ON_INSTALL_PROGRESS: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the sender wrote them: package name first,
                    // then the two ints.
                    String packageName = data.readString();
                    int processingState = data.readInt();
                    int percent = data.readInt();
                    this.onInstallProgress(packageName, processingState, percent);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_ON_INSTALL_RESULT: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int result = data.readInt();
                    int checkType = data.readInt();
                    this.onInstallResult(packageName, result, checkType);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
