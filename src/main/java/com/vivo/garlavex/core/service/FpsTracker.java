/*
 * Drives frame-rate tracing and layer listening in the SurfaceFlinger system service by sending
 * raw binder transactions that start with the ISurfaceComposer interface token. Every call except
 * setDfps also writes the GarlaVexServer instance as a strong binder. Most transaction codes are a
 * base from 20002 to 20007 plus an SDK-dependent offset. One shared instance serializes all calls
 * on its own monitor. The tracing flag enforces the order: beginTrace must succeed before
 * setFrameThreshold or stopTrace do anything, and the listener calls ignore that flag.
 */
package com.vivo.garlavex.core.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.support.annotation.NonNull;

import app.reflect.LogUtils;
import app.reflect.VersionCompat;
import com.vivo.garlavex.common.ArgPack;

public class FpsTracker implements VersionCompat {
    /**
     * Set only after a beginTrace transact returns without throwing, and cleared only after a
     * stopTrace transact does; a second beginTrace is a no-op while it is true.
     */
    private boolean tracing;
    private GarlaVexServer token;

    private FpsTracker() {
        token = GarlaVexServer.getInstance();
    }

    /**
     * Created when the class loads, so GarlaVexServer.getInstance() is also called at that moment.
     */
    private static FpsTracker INSTANCE = new FpsTracker();

    /**
     * Shifts the base transaction codes by Android version: SDK 33 or later sends 20002 as 110002,
     * SDK 31 and 32 send it as 21002, and older versions send 20002 unchanged.
     */
    public int getTransactionOffset() {
        if (VersionCompat.isAtLeastSdk(33)) { // 13
            return 90000;
        } else if (VersionCompat.isAtLeastSdk(31)) { // 12+12.1
            return 1000;
        }
        return 0;
    }

    /**
     * Silently does nothing unless a trace is running and the service is found; no reply parcel is
     * read.
     */
    public void setFrameThreshold(int frame) {
        synchronized (this) {
            if (!tracing) {
                return;
            }
            IBinder surfaceFlinger = ServiceManager.checkService("SurfaceFlinger");
            if (surfaceFlinger == null) {
                return;
            }
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("android.ui.ISurfaceComposer");
                data.writeStrongBinder(token);
                data.writeInt(frame);
                surfaceFlinger.transact(getTransactionOffset() + 20004, data, null, 0);
            } catch (Exception e) {
                LogUtils.logError("GarlaVexManager", "FPSTracker setFrameThreshold error : ", e);
            } finally {
                data.recycle();
            }
        }
    }

    public static FpsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike the other calls, this ignores the tracing flag, writes no token binder, and uses the
     * fixed code 9998 without the version offset.
     */
    public void setDfps(int dfps) {
        synchronized (this) {
            IBinder sf = ServiceManager.checkService("SurfaceFlinger");
            if (sf != null) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.ui.ISurfaceComposer");
                    data.writeInt(dfps);
                    sf.transact(9998, data, null, 0);
                } catch (Exception e) {
                    LogUtils.logError("GarlaVexManager", "InterpolatedFpsAdjuster FPSTracker setDfps error : ", e);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Writes name, type, bufferSize and threshold in that order after the token. Tracing becomes
     * true whenever transact returns without throwing, whatever its boolean result.
     */
    public void beginTrace(@NonNull String name, int type, int bufferSize, int threshold) {
        synchronized (this) {
            if (tracing) {
                return;
            }
            IBinder surfaceFlinger = ServiceManager.checkService("SurfaceFlinger");
            if (surfaceFlinger == null) {
                return;
            }
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("android.ui.ISurfaceComposer");
                data.writeStrongBinder(token);

                data.writeString(name);
                data.writeInt(type);
                data.writeInt(bufferSize);
                data.writeInt(threshold);
                surfaceFlinger.transact(getTransactionOffset() + 20002, data, null, 0);
                tracing = true;
            } catch (Exception e) {
                LogUtils.logError("GarlaVexManager", "FpsTracker beginTrace", e);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * Runs whether or not a trace is active; a null layer is sent as an empty string so the parcel
     * always carries two strings before the type.
     */
    public void beginListener(@NonNull String name, String layer, int type) {
        LogUtils.logDebug("GarlaVexManager", "FpsTracker beginListener " + layer);
        synchronized (this) {
            IBinder surfaceFlinger = ServiceManager.checkService("SurfaceFlinger");
            if (surfaceFlinger == null) {
                return;
            }
            if (layer == null) layer = "";
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("android.ui.ISurfaceComposer");
                data.writeStrongBinder(token);

                data.writeString(name);
                data.writeString(layer);
                data.writeInt(type);
                surfaceFlinger.transact(getTransactionOffset() + 20005, data, null, 0);
            } catch (Exception e) {
                LogUtils.logError("GarlaVexManager", "FpsTracker beginListener", e);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * Sends only the interface token and the binder; it is not tied to the tracing flag.
     */
    public void endListener() {
        LogUtils.logDebug("GarlaVexManager", "FpsTracker endListener");
        synchronized (this) {
            IBinder surfaceFlinger = ServiceManager.checkService("SurfaceFlinger");
            if (surfaceFlinger == null) {
                return;
            }
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("android.ui.ISurfaceComposer");
                data.writeStrongBinder(token);
                surfaceFlinger.transact(getTransactionOffset() + 20006, data, null, 0);
            } catch (Exception e) {
                LogUtils.logError("GarlaVexManager", "FpsTracker endListener", e);
            } finally {
                data.recycle();
            }
        }
    }


    /**
     * Returns null when no trace is running, the service is missing, the transact throws, or the
     * reply has no data or a non-zero leading status. If the transact throws, tracing stays true.
     */
    public ArgPack stopTrace() {
        synchronized (this) {
            if (!tracing) {
                return null;
            }
            IBinder surfaceFlinger = ServiceManager.checkService("SurfaceFlinger");
            if (surfaceFlinger == null) {
                return null;
            }
            Parcel data = Parcel.obtain();
            Parcel result = Parcel.obtain();
            try {
                data.writeInterfaceToken("android.ui.ISurfaceComposer");
                data.writeStrongBinder(token);
                surfaceFlinger.transact(getTransactionOffset() + 20003, data, result, 0);
                // Cleared before the reply is checked, so a failed status still ends the trace
                // locally.
                tracing = false;
                if (result.dataCapacity() > 0 && result.readInt() == 0) {
                    // The pack is built before the finally block recycles both parcels.
                    return ArgPack.createFromParcel(result);
                }
            } catch (Exception e) {
                LogUtils.logError("GarlaVexManager", "FpsTracker stopTrace", e);
            } finally {
                data.recycle();
                result.recycle();
            }
            return null;
        }
    }

    /**
     * Asks the service for the surface name of a layer and returns the first element of the reply
     * pack. A non-String element causes a ClassCastException, which is caught and logged, so the
     * method then returns null.
     */
    public String getSurfaceName(String layer) {
        LogUtils.logDebug("GarlaVexManager", "FpsTracker getSurfaceName");
        synchronized (this) {
            IBinder surfaceFlinger = ServiceManager.checkService("SurfaceFlinger");
            if (surfaceFlinger == null) {
                return null;
            }
            Parcel data = Parcel.obtain();
            Parcel result = Parcel.obtain();
            try {
                data.writeInterfaceToken("android.ui.ISurfaceComposer");
                data.writeStrongBinder(token);
                data.writeString(layer);
                surfaceFlinger.transact(getTransactionOffset() + 20007, data, result, 0);
                if (result.dataCapacity() > 0 && result.readInt() == 0) {
                    ArgPack pack = ArgPack.createFromParcel(result);
                    LogUtils.logDebug("GarlaVexManager", "FpsTracker getSurfaceName " + pack.toString());
                    return (String) (pack.get(0));
                }
            } catch (Exception e) {
                LogUtils.logError("GarlaVexManager", "FpsTracker getSurfaceName", e);
            } finally {
                data.recycle();
                result.recycle();
            }
            return null;
        }

    }
}
