package com.vivo.garlavex.gamesdk.mtservice;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseLongArray;

import app.BaseApplication;
import app.game.GamePidTracker;
import app.pkg.PackageUtils;
import app.report.VaptDataManager;
import app.util.LogUtils;
import app.util.VivoPerfHelper;

/**
 * Serves the game SDK's turbo requests (checkPermission, turbo, turbo2, vaptTurbo) and tells
 * whether a calling pid is a tracked game. The int results follow VaptDataManager: 1 for accepted
 * and -2 for rejected.
 */
public class MtServiceManager {
    private static MtServiceManager instance = new MtServiceManager();
    /**
     * Uptime of the last accepted turbo request per pid; a pid's next request is accepted only
     * after MtRequestLimit's interval in ms.
     */
    private final SparseLongArray lastRequests = new SparseLongArray();

    private MtServiceManager() {
    }

    public static MtServiceManager getInstance() {
        return instance;
    }

    /**
     * True while the pid is one GamePidTracker holds, the same set the callback pushes go to.
     */
    public boolean isPidRegistered(int pid) {
        return GamePidTracker.getInstance().snapshot().get(pid) != null;
    }

    /**
     * The package must be the caller's own, and VAPT must be enabled for it.
     */
    public boolean checkPermission(int uid, int pid, String pkg) {
        String callerPkg = PackageUtils.getPackageNameByUid(BaseApplication.getContext(), uid, pid);
        return TextUtils.equals(callerPkg, pkg) && VaptDataManager.getInstance().isVaptEnabledFor(uid, pid);
    }

    private boolean acceptRequest(int pid) {
        if (!isPidRegistered(pid)) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        synchronized (this.lastRequests) {
            long last = this.lastRequests.get(pid, -1);
            if (last >= 0 && now - last < MtRequestLimit.getInstance().getLimit()) {
                return false;
            }
            this.lastRequests.put(pid, now);
        }
        return true;
    }

    /**
     * A perf hint: resId is the hint id, timeoutMs its duration and params its type.
     */
    public Object dispatchAction1(int uid, int pid, int resId, int params, int timeoutMs, String pkg) {
        if (!acceptRequest(pid)) {
            LogUtils.logDebug("MtServiceManager", "turbo rejected pid = " + pid);
            return -2;
        }
        VivoPerfHelper.getInstance("mtservice").perfHint(resId, pkg, timeoutMs, params);
        return 1;
    }

    /**
     * The hint of dispatchAction1, plus a perf lock of timeoutMs on the resource list param1 when
     * it is not empty.
     */
    public Object dispatchAction2(int uid, int pid, int res1, int res2, int timeoutMs, String pkg,
                                  int[] param1, int[] param2, String[] param3, String[] param4) {
        if (!acceptRequest(pid)) {
            LogUtils.logDebug("MtServiceManager", "turbo2 rejected pid = " + pid);
            return -2;
        }
        VivoPerfHelper perfHelper = VivoPerfHelper.getInstance("mtservice");
        perfHelper.perfHint(res1, pkg, timeoutMs, res2);
        if (param1 != null && param1.length > 0) {
            perfHelper.acquireLock(timeoutMs, param1);
        }
        return 1;
    }

    /**
     * VAPT requests by resId: 100-102 query thermal, battery or performance info, 110 the VAPT
     * config, 130/1/7/8 set frame-rate level, perf, power or thermal mode to params, 111 the
     * shared-memory layout of the ids in array1 (params 1: all), 112 the caller's shared-memory
     * descriptor. Any other resId returns null.
     */
    public Object handleAction(int uid, int pid, int resId, int params, int timeoutMs, String pkg,
                               int[] array1, int[] array2, String[] array3, String[] array4) {
        VaptDataManager vaptDataManager = VaptDataManager.getInstance();
        switch (resId) {
            case 100:
            case 101:
            case 102:
                return vaptDataManager.queryVaptInfo(pid, resId);
            case 110:
                return vaptDataManager.getVaptConfigJson(uid, pid, resId);
            case 130:
            case 1:
            case 7:
            case 8:
                return vaptDataManager.dispatchVaptSetting(pkg, pid, resId, params);
            case 111:
                return vaptDataManager.getShareMemConfig(array1, params == 1);
            case 112:
                return vaptDataManager.getShareMemParcelFileDescriptor(pid);
            default:
                return null;
        }
    }
}
