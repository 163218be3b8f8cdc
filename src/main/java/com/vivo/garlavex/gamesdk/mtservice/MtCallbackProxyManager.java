/*
 * Keeps a registry of client callback binders, each wrapped in an MtCallbackProxy, and routes
 * typed notifications to the client that matches a pid. Clients register through the nested
 * executor, which reads the caller's pid and uid from the binder call. It only adds a proxy when
 * MtServiceManager reports that pid as registered. Each added proxy gets a DeathWatcher, so a
 * dying client process removes its own entry. Every map access runs under the manager's monitor.
 */
package com.vivo.garlavex.gamesdk.mtservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.util.ArrayMap;

import app.util.LogUtils;

import com.vivo.garlavex.core.service.BaseExecutor;

import java.util.Map;

public class MtCallbackProxyManager {
    private static MtCallbackProxyManager instance = new MtCallbackProxyManager();
    /**
     * Keyed by the client binder, so each binder is stored once, while one pid can own several
     * entries.
     */
    private final Map<IBinder, MtCallbackProxy> callbacks = new ArrayMap<>();
    private RegisterMtCallbackExecutor registerExecutor = new RegisterMtCallbackExecutor("callback_register");

    private final class DeathWatcher implements IBinder.DeathRecipient {
        IBinder binder;

        DeathWatcher(IBinder binder) {
            this.binder = binder;
        }

        /**
         * Runs when the client's process dies; removeProxy takes the manager's lock before it
         * changes the map.
         */
        @Override
        public void binderDied() {
            MtCallbackProxyManager.this.removeProxy(this.binder);
        }
    }

    private MtCallbackProxyManager() {
    }

    public static MtCallbackProxyManager getInstance() {
        return instance;
    }

    private void addProxy(int pid, int uid, int flags, IBinder binder) {
        synchronized (this) {
            if (binder != null) {
                MtCallbackProxy existing = (MtCallbackProxy) this.callbacks.get(binder);
                // A binder already present keeps its original pid, uid and flags, so registering
                // it again with new flags does not update them.
                if (existing == null || existing.binder != binder) {
                    LogUtils.logWarn("MtCallbackProxyManager", "Proxy is added pid = " + pid + " flags " + flags);
                    MtCallbackProxy newProxy = new MtCallbackProxy(pid, uid, flags, binder);
                    newProxy.linkDeathRecipient(new DeathWatcher(binder));
                    this.callbacks.put(binder, newProxy);
                    return;
                }
                LogUtils.logWarn("MtCallbackProxyManager", "Proxy is already added");
            }
        }
    }

    private MtCallbackProxy findProxyByPid(int pid) {
        synchronized (this) {
            // Linear scan that returns the first proxy with that pid in map iteration order, or
            // null if there is none.
            for (MtCallbackProxy callback : this.callbacks.values()) {
                if (callback.pid == pid) {
                    return callback;
                }
            }
            return null;
        }
    }

    private void removeProxy(IBinder binder) {
        synchronized (this) {
            if (binder != null) {
                MtCallbackProxy callback = (MtCallbackProxy) this.callbacks.get(binder);
                if (callback != null) {
                    this.callbacks.remove(binder);
                    callback.unlinkDeathRecipient();
                }
            }
        }
    }

    public RegisterMtCallbackExecutor getRegisterExecutor() {
        return this.registerExecutor;
    }

    public void dispatchNotify(int pid, int type, Bundle value) {
        MtCallbackProxy mtCallback = findProxyByPid(pid);
        // The type is tested as a bit against the registered mask. With flags 5 and type 4 the
        // result is 4, so the notification is sent; with type 2 the result is 0 and it is dropped.
        // notifyClient runs outside the lock.
        if (mtCallback != null && (mtCallback.flags & type) != 0) {
            mtCallback.notifyClient(type, value);
        }
    }

    public class RegisterMtCallbackExecutor extends BaseExecutor {
        public RegisterMtCallbackExecutor(String name) {
            super(name);
        }

        @Override
        protected void resolveMethod() {
            try {
                this.method = getClass().getMethod("registerCallback", new Class[]{Integer.TYPE, IBinder.class});
            } catch (NoSuchMethodException e) {
                LogUtils.logWarn("Executor", e.toString());
            }
        }

        @Keep
        public void registerCallback(int flags, IBinder binder) {
            int pid = Binder.getCallingPid();
            int uid = Binder.getCallingUid();
            if (MtServiceManager.getInstance().isPidRegistered(pid)) {
                MtCallbackProxyManager.this.addProxy(pid, uid, flags, binder);
            }
        }
    }
}
