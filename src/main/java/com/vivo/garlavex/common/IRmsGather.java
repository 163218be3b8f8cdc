/*
 * Declares the five calls of one binder interface and the transaction codes that RmsGatherProxy
 * sends and GarlaVexStub switches on.
 */
package com.vivo.garlavex.common;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The statistics and command interface that garlavex_server serves and rms_statistics receives.
 */
public interface IRmsGather extends IInterface {
    String DESCRIPTOR = "com.vivo.garlavex.common.IRmsGather";
    /**
     * The codes count up from FIRST_CALL_TRANSACTION and both sides read these constants, so
     * reordering them changes the wire protocol; a peer compiled with the old values would
     * dispatch to the wrong method.
     */
    int TRANSACTION_BEGIN_GATHER = android.os.IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_END_GATHER = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
    int TRANSACTION_GATHER = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
    int TRANSACTION_GATHERS = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
    int TRANSACTION_EXECUTE = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;

    void beginGather(String category, ArgPack argPack) throws RemoteException;

    void endGather(String category, ArgPack argPack) throws RemoteException;

    void gather(String category, ArgPack argPack) throws RemoteException;

    void gathers(String[] categories, ArgPack[] argPacks) throws RemoteException;

    ArgPack execute(String key, ArgPack argPack) throws RemoteException;
}
