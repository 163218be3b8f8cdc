/*
 * Forwards the reflective turbo call to MtServiceManager.dispatchAction1, adding the uid and pid
 * of the binder caller in front of the arguments, and returns the resulting object unchanged.
 */
package com.vivo.garlavex.gamesdk.mtservice;

import android.os.Binder;
import android.support.annotation.Keep;

import app.log.TaggedLog;

import com.vivo.garlavex.core.service.BaseExecutor;

public class MtServiceExecutor extends BaseExecutor {
    public MtServiceExecutor(String name) {
        super(name);
    }

    @Override
    protected void resolveMethod() {
        try {
            this.method = getClass().getMethod("turbo", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE, String.class});
        } catch (NoSuchMethodException e) {
            TaggedLog.error("Executor", e.toString());
        }
    }

    @Keep
    public Object turbo(int resId, int params, int timeoutMs, String packageName) {
        // The caller uid and pid identify the sender only while a binder transaction is being
        // handled.
        return MtServiceManager.getInstance().dispatchAction1(Binder.getCallingUid(), Binder.getCallingPid(), resId, params, timeoutMs, packageName);
    }
}
