// Stand-in for the transfer SDK's remote progress callback (an AIDL interface of the transfer client; its real name is not in the tree).
package com.vivo.easytransfer.binder;

import android.os.RemoteException;

public interface RemoteProgressCallBack {
    void onStart(int code) throws RemoteException;

    void onProgressCount(long totalCount, long currentCount) throws RemoteException;

    void onProgressSize(long totalSize, long currentSize) throws RemoteException;

    void onFinish(int code) throws RemoteException;
}
