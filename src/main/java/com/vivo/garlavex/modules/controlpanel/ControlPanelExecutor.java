/*
 * A BaseExecutor that picks its target method on each call from the argument count. resolveMethod
 * looks up three public methods by reflection, and execute stores the chosen one in the inherited
 * method field before delegating to BaseExecutor.execute. Each target forwards to
 * ControlPanelManager or ZendetixManager and returns that result unchanged.
 */
package com.vivo.garlavex.modules.controlpanel;

import app.zendetix.ZendetixManager;
import app.zendetix.ControlPanelManager;
import app.util.LogUtils;

import android.support.annotation.Keep;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.core.service.BaseExecutor;

import java.lang.reflect.Method;

public class ControlPanelExecutor extends BaseExecutor {

    private ControlPanelManager appConfigStore = ControlPanelManager.getInstance();
    private ZendetixManager zendeTixStore = ZendetixManager.getInstance();

    /**
     * These stay null until resolveMethod runs. If one lookup throws, the fields after it in
     * resolveMethod are not assigned.
     */
    protected Method saveAppConfigMethod;
    protected Method saveZendeTixMethod;
    protected Method getAppConfigMethod;

    public ControlPanelExecutor(String name) {
        super(name);
    }

    /**
     * More than two args selects saveAppConfig with four strings. Exactly two selects saveZendeTix,
     * and fewer selects getAppConfig.
     */
    private void selectMethod(ArgPack args) {
        if (args.size() > 2) {
            method = saveAppConfigMethod;
        } else if (args.size() == 2) {
            method = saveZendeTixMethod;
        } else {
            method = getAppConfigMethod;
        }
    }

    @Override
    public synchronized ArgPack execute(ArgPack args) {
        selectMethod(args);
        return super.execute(args);
    }

    @Override
    protected void resolveMethod() {
        try {
            // getMethod finds only public methods and searches the runtime class, so these three
            // targets must stay public.
            saveAppConfigMethod = getClass().getMethod("saveAppConfig", String.class, String.class, String.class, String.class);
            saveZendeTixMethod = getClass().getMethod("saveZendeTix", String.class, String.class);
            getAppConfigMethod = getClass().getMethod("getAppConfig", String.class);
        } catch (NoSuchMethodException e) {
            LogUtils.logWarn("Executor", e.toString());
        }
    }

    @Keep
    public Object getAppConfig(String packageName) {
        return appConfigStore.getAppConfig(packageName);
    }

    @Keep
    public Object saveZendeTix(String packageName, String mode) {
        return zendeTixStore.setAppVrs(packageName, mode);
    }

    @Keep
    public Object saveAppConfig(String packageName, String mode, String highhz, String hall) {
        return appConfigStore.setAppConfig(packageName, mode, highhz, hall);
    }
}
