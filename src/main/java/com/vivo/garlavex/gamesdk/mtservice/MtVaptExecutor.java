/*
 * Forwards the reflective vaptTurbo call to MtServiceManager.handleAction, passing its ints,
 * timeout, package name and four arrays together with the binder caller's uid and pid, and returns
 * that result as is.
 */
package com.vivo.garlavex.gamesdk.mtservice;

import android.os.Binder;
import android.support.annotation.Keep;

import app.log.TaggedLog;

import com.vivo.garlavex.core.service.BaseExecutor;

public class MtVaptExecutor extends BaseExecutor {
    public MtVaptExecutor(String name) {
        super(name);
    }

    @Override
    protected void resolveMethod() {
        try {
            // The eight parameter types must match vaptTurbo in order; a change to either side
            // must be made in the other too.
            this.method = getClass().getMethod("vaptTurbo", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE, String.class, int[].class, int[].class, String[].class, String[].class});
        } catch (NoSuchMethodException e) {
            TaggedLog.error("MtVaptExecutor", e.toString());
        }
    }

    @Keep
    public Object vaptTurbo(int resId, int params, int timeoutMs, String packageName, int[] array1, int[] array2, String[] array3, String[] array4) {
        return MtServiceManager.getInstance().handleAction(Binder.getCallingUid(), Binder.getCallingPid(), resId, params, timeoutMs, packageName, array1, array2, array3, array4);
    }
}
