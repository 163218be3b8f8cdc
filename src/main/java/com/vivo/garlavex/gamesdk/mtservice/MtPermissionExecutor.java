/*
 * Answers a reflective permission query for a package name by passing it to MtServiceManager
 * together with the binder caller's uid and pid.
 */
package com.vivo.garlavex.gamesdk.mtservice;

import android.os.Binder;
import android.support.annotation.Keep;

import app.log.TaggedLog;

import com.vivo.garlavex.core.service.BaseExecutor;

public class MtPermissionExecutor extends BaseExecutor {
    public MtPermissionExecutor(String name) {
        super(name);
    }

    @Override
    protected void resolveMethod() {
        try {
            this.method = getClass().getMethod("checkPermission", new Class[]{String.class});
        } catch (NoSuchMethodException e) {
            TaggedLog.error("Executor", e.toString());
        }
    }

    @Keep
    public boolean checkPermission(String packageName) {
        // An empty name is denied without asking the manager; the name must be non-null.
        if (packageName.isEmpty()) {
            return false;
        }
        return MtServiceManager.getInstance().checkPermission(Binder.getCallingUid(), Binder.getCallingPid(), packageName);
    }
}
