/*
 * Sends statistics events to the "rms_statistics" system service through an IRmsGather proxy,
 * using one eagerly built instance. Each call looks the service up again, does nothing when it is
 * absent, wraps varargs in an ArgPack and logs a RemoteException instead of throwing it.
 */
package com.vivo.garlavex.common;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import app.util.LogUtils;

public class RmsGatherManager {

    private static final String TAG = "RMSGatherManager";

    private static RmsGatherManager sInstance = new RmsGatherManager();

    private RmsGatherManager() {}

    public static RmsGatherManager getInstance() {
        return sInstance;
    }

    /**
     * No caching: a service registered later is found on the next call, and null is returned while
     * it is missing.
     */
    public IRmsGather getService() {
        IBinder service = ServiceManager.checkService("rms_statistics");
        if (service == null) {
            return null;
        } else {
            return RmsGatherProxy.asInterface(service);
        }
    }

    /**
     * With no params Java passes an empty array, so an ArgPack built from it is still sent.
     */
    public void beginGather(String gatherEvent, Object... params) {
        IRmsGather rmsGather = getService();
        if (rmsGather == null) {
            return;
        }
        try {
            rmsGather.beginGather(gatherEvent, new ArgPack(params));
        } catch (RemoteException e) {
            LogUtils.logError(TAG, "beginGather exception", e);
        }
    }

    public void endGather(String gatherEvent, Object... params) {
        IRmsGather rmsGather = getService();
        if (rmsGather == null) {
            return;
        }
        try {
            rmsGather.endGather(gatherEvent, new ArgPack(params));
        } catch (RemoteException e) {
            LogUtils.logError(TAG, "endGather exception", e);
        }
    }

    public void gather(String gatherEvent, Object... params) {
        IRmsGather rmsGather = getService();
        if (rmsGather == null) {
            return;
        }

        try {
            rmsGather.gather(gatherEvent, new ArgPack(params));
        } catch (RemoteException e) {
            LogUtils.logError(TAG, "gather exception", e);
        }
    }

    /**
     * The names and ArgPack array go through as given, with no check that their lengths match.
     */
    public void gathers(String[] gatherEvents, ArgPack[] params) {
        IRmsGather rmsGather = getService();
        if (rmsGather == null) {
            return;
        }

        try {
            rmsGather.gathers(gatherEvents, params);
        } catch (RemoteException e) {
            LogUtils.logError(TAG, "gathers exception", e);
        }
    }
}
