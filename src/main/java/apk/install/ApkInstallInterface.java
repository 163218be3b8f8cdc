/*
 * Declares a remote install service and a client-side proxy that turns each call into a Binder
 * transaction. asInterface returns the local implementation when the Binder lives in the same
 * process, and otherwise wraps it in ApkInstallProxy. Each proxy method writes the interface token
 * and then its arguments. It calls transact with a fixed code, rethrows any remote exception
 * through readException, reads the result and recycles both parcels in finally.
 */
package apk.install;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 远程服务，安装Apk和回调安装结果。
 */
public interface ApkInstallInterface extends IInterface {

    /**
     * Apk安装方法
     */
    void install(ApkInfo apkInfo, boolean enableCallback, int installType) throws RemoteException;

    boolean checkInstall(int checkType) throws RemoteException;

    /**
     * 注册安装回调接口
     */
    void registerCallback(ApkInstallCallback callback) throws RemoteException;

    boolean isInstalling() throws RemoteException;

    boolean isCancelled(int checkType) throws RemoteException;

    String getInstallInfo(int checkType) throws RemoteException;

    public static abstract class ApkInstallStub extends Binder implements ApkInstallInterface {
        /**
         * A null binder gives null. The descriptor must match the one the implementation
         * registers, or the local lookup misses and a proxy is built.
         */
        public static ApkInstallInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.vivo.appstore.installserver.IApkInstallInterface");
            if (iin !=null && iin instanceof ApkInstallInterface) {
                return (ApkInstallInterface)iin;
            }
            return new ApkInstallProxy(obj);
        }

       private static final class ApkInstallProxy implements ApkInstallInterface {
           /**
            * The binder that every transaction goes through; asBinder returns it unchanged.
            */
           private IBinder remote;

           ApkInstallProxy(IBinder proxy){
               remote = proxy;
           }

           @Override
           public final IBinder asBinder() {
               return remote;
           }

           @Override
           public final void install(ApkInfo apkInfo,boolean enableCallback, int installType) throws RemoteException {
               Parcel data = Parcel.obtain();
               Parcel reply = Parcel.obtain();
               try {
                   data.writeInterfaceToken("com.vivo.appstore.installserver.IApkInstallInterface");
                   // A leading 1 or 0 tells the receiver whether an ApkInfo follows, so a null
                   // argument is sent as a bare 0 with no strings after it.
                   if (apkInfo != null) {
                       data.writeInt(1);
                       apkInfo.writeToParcel(data, 0);
                   } else {
                       data.writeInt(0);
                   }
                   // The boolean goes out as an int, 1 for true and 0 for false, followed by the
                   // install type.
                   data.writeInt(enableCallback ? 1: 0);
                   data.writeInt(installType);
                   // Code 1 selects install. The codes used here are 1, 3, 4, 5, 6 and 7, and each
                   // must match the receiving side's numbering.
                   remote.transact(1, data, reply, 0);
                   // Throws if the remote side wrote an exception into the reply, so a remote
                   // failure surfaces as an exception here instead of a normal return.
                   reply.readException();
               } finally {
                   // Parcels come from a shared pool, so they are returned in finally even when
                   // transact or readException throws.
                   reply.recycle();
                   data.recycle();
               }
           }

           @Override
           public final boolean checkInstall(int checkType) throws RemoteException {
               Parcel data = Parcel.obtain();
               Parcel reply = Parcel.obtain();
               try {
                   data.writeInterfaceToken("com.vivo.appstore.installserver.IApkInstallInterface");
                   data.writeInt(checkType);
                   remote.transact(4, data, reply, 0);
                   reply.readException();
                   // The reply holds an int, and any nonzero value reads as true.
                   return reply.readInt() != 0;
               } finally {
                   reply.recycle();
                   data.recycle();
               }
           }

           @Override
           public final void registerCallback(ApkInstallCallback callback) throws RemoteException {
               Parcel data = Parcel.obtain();
               Parcel reply = Parcel.obtain();
               try {
                   data.writeInterfaceToken("com.vivo.appstore.installserver.IApkInstallInterface");
                   // Only the callback's binder crosses the process boundary, and a null callback
                   // is written as a null binder.
                   data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                   remote.transact(7, data, reply, 0);
                   reply.readException();
               } finally {
                   reply.recycle();
                   data.recycle();
               }
           }

           @Override
           public final boolean isInstalling() throws RemoteException {
               Parcel data = Parcel.obtain();
               Parcel reply = Parcel.obtain();
               try {
                   data.writeInterfaceToken("com.vivo.appstore.installserver.IApkInstallInterface");
                   remote.transact(3, data, reply, 0);
                   reply.readException();
                   return (0 != reply.readInt());
               } finally {
                   reply.recycle();
                   data.recycle();
               }
           }

           @Override
           public final boolean isCancelled(int checkType) throws RemoteException {
               Parcel data = Parcel.obtain();
               Parcel reply = Parcel.obtain();
               try {
                   data.writeInterfaceToken("com.vivo.appstore.installserver.IApkInstallInterface");
                   data.writeInt(checkType);
                   remote.transact(5, data, reply, 0);
                   reply.readException();
                   return (0 != reply.readInt());
               } finally {
                   reply.recycle();
                   data.recycle();
               }
           }
           @Override
           public final String getInstallInfo(int checkType) throws RemoteException{
               Parcel data = Parcel.obtain();
               Parcel reply = Parcel.obtain();
               try {
                   data.writeInterfaceToken("com.vivo.appstore.installserver.IApkInstallInterface");
                   data.writeInt(checkType);
                   remote.transact(6, data, reply, 0);
                   reply.readException();
                   // Returns whatever string the reply holds, which may be null.
                   return reply.readString();
               } finally {
                   reply.recycle();
                   data.recycle();
               }
           }

       }
    }
}
