/*
 * Forwards the reflective turbo2 call to MtServiceManager.dispatchAction2, passing its two ints,
 * timeout, package name and four arrays together with the binder caller's uid and pid, and returns
 * that result as is.
 */
package com.vivo.garlavex.gamesdk.mtservice;

import android.os.Binder;
import android.support.annotation.Keep;

import app.log.TaggedLog;

import com.vivo.garlavex.core.service.BaseExecutor;

public class MtServiceExecutor2 extends BaseExecutor {
    public MtServiceExecutor2(String name) {
        super(name);
    }

    @Override
    protected void resolveMethod() {
        try {
            // The eight parameter types must match turbo2 in order; a change to either side must
            // be made in the other too.
            this.method = getClass().getMethod("turbo2", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE, String.class, int[].class, int[].class, String[].class, String[].class});
        } catch (NoSuchMethodException e) {
            TaggedLog.error("MtVaptExecutor2", e.toString());
        }
    }

    @Keep
    public Object turbo2(int res1, int res2, int timeoutMs, String packageName, int[] param1, int[] param2, String[] param3, String[] param4) {
        return MtServiceManager.getInstance().dispatchAction2(Binder.getCallingUid(), Binder.getCallingPid(), res1, res2, timeoutMs, packageName, param1, param2, param3, param4);
    }
}
