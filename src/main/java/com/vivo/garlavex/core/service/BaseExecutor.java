/*
 * Reflective command handler: a subclass's resolveMethod, called from this constructor before
 * subclass fields are initialized, sets method, and execute invokes it on this object with the
 * pack's objects as arguments.
 */
package com.vivo.garlavex.core.service;

import com.vivo.garlavex.common.ArgPack;

import app.util.LogUtils;

import java.lang.reflect.Method;

public abstract class BaseExecutor {
    protected final String name;
    protected Method method;
    
    public BaseExecutor(final String name) {
		this.name = name;
		this.resolveMethod();
    }
    
    public ArgPack execute(final ArgPack pack) {
        // Returns null only when no method was resolved; void methods and failed invocations give
        // an empty pack instead.
        if (this.method == null) {
        	LogUtils.logWarnFormat("Executor", "execute can't find func name:%s", this.name);
            return null;
        }
        final ArgPack pack2 = new ArgPack();
        try {
            final Object invoke = this.method.invoke(this, pack.getObjects());
            if (this.method.getReturnType() == void.class) {
                return pack2;
            }
            pack2.fill(invoke);
        }
        catch (Exception ex) {
        	LogUtils.logError("Executor", this.name, ex);
        }
        return pack2;
    }
    
    protected abstract void resolveMethod();
}
