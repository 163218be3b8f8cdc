/*
 * Reflectively invokes the Method that a subclass picks in resolveMethod, which runs during
 * construction, on this instance, with the arguments unpacked from an ArgPack, and packs the
 * return value into a new ArgPack.
 */
package com.vivo.garlavex.core.service;

import app.reflect.LogUtils;
import com.vivo.garlavex.common.ArgPack;

import java.lang.reflect.Method;

public abstract class Executor2 {
    protected final String name;
    protected Method method;

    public Executor2(String name) {
        this.name = name;
        resolveMethod();
    }

    /**
     * Returns null when no method was resolved, but returns an empty pack when the invocation
     * throws, since the exception is only logged.
     */
    public ArgPack execute(ArgPack parameter) {
        if (method == null) {
            LogUtils.logInfoFormat("Executor", "execute can't find func name:%s", name);
            return null;
        }
        ArgPack result = new ArgPack();
        try {
            Object retObj = method.invoke(this, parameter.getObjects());
            if (retObj == null || retObj.getClass() != Void.class) {
                result.fill(retObj);
            }
        } catch (Exception ex) {
            LogUtils.logError("Executor", name, ex);
        }
        return result;
    }

    protected abstract void resolveMethod();
}
