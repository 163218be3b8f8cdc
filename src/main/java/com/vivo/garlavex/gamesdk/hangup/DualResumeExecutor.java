/*
 * Exposes one reflectively invoked entry that forwards a package event (id, name and cloned flag)
 * to the shared GameSceneManager singleton.
 */
package com.vivo.garlavex.gamesdk.hangup;

import android.support.annotation.Keep;

import app.game.GameSceneManager;
import app.util.LogUtils;

import com.vivo.garlavex.core.service.BaseExecutor;

public class DualResumeExecutor extends BaseExecutor {
    private GameSceneManager engine = GameSceneManager.getInstance();
    public DualResumeExecutor(String str) {
        super(str);
    }

    /**
     * Looks up dualResume by name and its exact (int, String, int) signature; a mismatch is only
     * logged, and the method field is not assigned.
     */
    @Override
    protected void resolveMethod() {
        try {
            this.method = getClass().getMethod("dualResume", new Class[]{Integer.TYPE, String.class, Integer.TYPE});
        } catch (NoSuchMethodException e) {
            LogUtils.logWarn("Executor", e.toString());
        }
    }

    @Keep
    public void dualResume(int packageId, String packageName, int cloned) {
        this.engine.onPackageEvent(packageId, packageName, cloned);
    }
}
