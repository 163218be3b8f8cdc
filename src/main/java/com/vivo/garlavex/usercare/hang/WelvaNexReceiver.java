/*
 * Executor that resolves two public notifyWelvaNex overloads by reflection. On each execute it
 * sets the inherited method field to one of them before delegating to the base execute.
 */
package com.vivo.garlavex.usercare.hang;

import android.support.annotation.Keep;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.core.service.BaseExecutor;

import java.lang.reflect.Method;

import app.welvanex.WelvaNexManager;
import app.util.LogUtils;

/**
 * Holds two reflected overloads of notifyWelvaNex and picks one per call by argument count.
 */
public class WelvaNexReceiver extends BaseExecutor {
    protected Method notifyWithIntMethod;
    protected Method notifyMethod;
    private WelvaNexManager welvaNexManager;

    public WelvaNexReceiver(String name) {
        super(name);
        welvaNexManager= WelvaNexManager.getInstance();
    }

    @Keep
    public void notifyWelvaNex(String hangPkgName, String hangScene) {
        // The two-argument form passes a count of 1.
        welvaNexManager.notifyWelvaNex(hangPkgName, hangScene,1);
    }

    @Keep
    public void notifyWelvaNex(String hangPkgName, String hangScene, int times) {
        welvaNexManager.notifyWelvaNex(hangPkgName, hangScene, times);
    }


    private void selectNotifyMethod(ArgPack args) {
        // Three or more arguments select the overload that takes int times; two or fewer select
        // the other.
        if (args.size() > 2) {
            method = notifyWithIntMethod;
        } else {
            method = notifyMethod;
        }
    }

    @Override
    public synchronized ArgPack execute(ArgPack args) {
        selectNotifyMethod(args);
        return super.execute(args);
    }


    @Override
    protected void resolveMethod() {
        try {
            notifyMethod = getClass().getMethod("notifyWelvaNex", String.class, String.class);
            // If the first lookup throws, the second is skipped and both fields stay null; only a
            // warning is logged.
            notifyWithIntMethod = getClass().getMethod("notifyWelvaNex", String.class, String.class, int.class);
        } catch (NoSuchMethodException e) {
            LogUtils.logWarn("Executor", e.toString());
        }
    }
}
