/*
 * A BaseExecutor with a fixed target: resolveMethod binds the inherited method field to the
 * no-argument getAppConfig, which returns VsyncImdAdjuster's vsync configs.
 */
package com.vivo.garlavex.modules.display;

import android.support.annotation.Keep;

import app.fps.VsyncImdAdjuster;
import app.util.LogUtils;

import com.vivo.garlavex.core.service.BaseExecutor;

public class VsyncImdExecutor extends BaseExecutor {
    private VsyncImdAdjuster settings = VsyncImdAdjuster.getInstance();

    public VsyncImdExecutor(String name) {
        super(name);
    }

    @Override
    protected void resolveMethod() {
        try {
            // Looks up a method with no parameters; if the lookup fails, the error is only logged
            // and method keeps its previous value.
            method = getClass().getMethod("getAppConfig");
        } catch (NoSuchMethodException e) {
            LogUtils.logWarn("GameFpsAdjuster_VsyncImdExecutor", e.toString());
        }
    }

    @Keep
    public Object getAppConfig() {
        return settings.getVsyncConfigs();
    }
}
