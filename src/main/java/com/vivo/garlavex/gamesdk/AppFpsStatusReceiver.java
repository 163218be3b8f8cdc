/*
 * Receives frame-rate status reports through an entry point looked up by reflection, and hands
 * them to the AppFpsStatusManager singleton. The constructor caches that singleton, so every
 * report reaches the same instance. resolveMethod finds notifyTargetFps by name and parameter list
 * and stores it in the inherited method field.
 */
package com.vivo.garlavex.gamesdk;

import android.support.annotation.Keep;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.core.service.BaseExecutor;

import app.game.AppFpsStatusManager;
import app.util.LogUtils;

public class AppFpsStatusReceiver extends BaseExecutor {
    private AppFpsStatusManager fpsMonitor;

    public AppFpsStatusReceiver(String str) {
        super(str);
        this.fpsMonitor = AppFpsStatusManager.getInstance();
    }

    @Override
    public ArgPack execute(ArgPack argPack) {
        return super.execute(argPack);
    }

    @Override
    protected void resolveMethod() {
        try {
            Class<?> cls = getClass();
            Class<?> cls2 = Integer.TYPE;
            // The lookup needs a String followed by exactly eight int.class parameters. If
            // notifyTargetFps changes without this list, method stays unset and only a warning is
            // logged.
            this.method = cls.getMethod("notifyTargetFps", String.class, cls2, cls2, cls2, cls2, cls2, cls2, cls2, cls2);
        } catch (NoSuchMethodException e) {
            LogUtils.logWarn("AppFpsStatusReceiver", e.toString());
        }
    }

    @Keep
    public void notifyTargetFps(String pkgName, int pid, int fps, int isBackground, int frequencyThrottleCount, int deviceTemperatureThrottleCount, int memoryLimitReachedThrottleCount, int cpuCycleBudgetThrottleCount, int extraThrottleCount) {
        LogUtils.logDebug("AppFpsStatusReceiver", "notifyTargetFps " + pkgName + " " + pid + " " + fps + " (" + isBackground + "," + frequencyThrottleCount + "," + deviceTemperatureThrottleCount + "," + memoryLimitReachedThrottleCount + "," + cpuCycleBudgetThrottleCount + "," + extraThrottleCount + ")");
        // The values are passed on in the same order they were received.
        this.fpsMonitor.postStatus(pkgName, pid, fps, isBackground, frequencyThrottleCount, deviceTemperatureThrottleCount, memoryLimitReachedThrottleCount, cpuCycleBudgetThrottleCount);
    }
}
