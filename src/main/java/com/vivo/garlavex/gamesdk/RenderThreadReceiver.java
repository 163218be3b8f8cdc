/*
 * Receives render-thread reports through an entry point looked up by reflection. For each process
 * it records the render thread's id in the PidValueStore singleton, keyed by pid.
 */
package com.vivo.garlavex.gamesdk;

import android.support.annotation.Keep;

import com.vivo.garlavex.core.service.BaseExecutor;

import app.game.PidValueStore;
import app.util.LogUtils;

public class RenderThreadReceiver extends BaseExecutor {
    private PidValueStore renderMonitor;

    public RenderThreadReceiver(String str) {
        super(str);
        this.renderMonitor = PidValueStore.getInstance();
    }

    @Override
    protected void resolveMethod() {
        try {
            Class<?> cls = getClass();
            Class<?> cls2 = Integer.TYPE;
            // This list must match notifyRenderThread exactly: a String, an int, a String, then
            // three ints. A mismatch leaves method unset.
            this.method = cls.getMethod("notifyRenderThread", String.class, cls2, String.class, cls2, cls2, cls2);
        } catch (NoSuchMethodException e) {
            LogUtils.logWarn("Executor", e.toString());
        }
    }

    @Keep
    public void notifyRenderThread(String pkgName, int pid, String threadName, int threadId, int width, int height) {
        LogUtils.logDebugFormat("VGT", "pkgName=%s,pid=%d,threadName=%s,threadId=%d width=%d height=%d", pkgName, pid, threadName, threadId, width, height);
        // Of the six values, only the pid-to-threadId pair is kept. The names and the size reach
        // the log only.
        this.renderMonitor.putValue(pid, threadId);
    }
}
