/*
 * Registry of game-side binders keyed by binder, filled through RegisterExecutor and emptied when
 * a client dies. A registerGameServer call, reached through the vgt_server_register executor,
 * records the caller's pid and uid. It then adds a VgtProxy whose death recipient later removes
 * it, and notifies every RegisterListener. updateMtr and writePref look a proxy up by name and
 * send it a Bundle. The proxy map is guarded by this object's lock and the listener list by its
 * own lock.
 */
package com.vivo.garlavex.core.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.util.ArrayMap;

import app.util.LogUtils;

import java.util.ArrayList;
import java.util.Map;

public class VgtProxyManager {
    private static VgtProxyManager sInstance = new VgtProxyManager();
    private final Map<IBinder, VgtProxy> proxies;
    private final ArrayList<RegisterListener> listeners;
    private RegisterExecutor registerExecutor;
    
    private VgtProxyManager() {
    	this.proxies = new ArrayMap<>();
    	this.registerExecutor = new RegisterExecutor("vgt_server_register");
    	this.listeners = new ArrayList<>();
    }
    
    private void addProxy(final int pid, final String name, final int uid, final IBinder binder, final boolean needReply) {
        synchronized (this) {
            if (binder != null) {
                VgtProxy proxy = this.proxies.get(binder);
                // A binder already present is kept unchanged with a warning, so a repeat
                // registration does not replace the stored name, pid or uid.
                if (proxy == null || proxy.binder != binder) {
                    proxy = new VgtProxy(pid, name, uid, binder);
                    this.proxies.put(binder, proxy);
                    proxy.linkToDeath(new ProxyDeathRecipient(binder));
                    LogUtils.logDebugFormat("VgtProxyManager", "Add proxy %s %s", name, Boolean.toString(needReply));
                } else {
                    LogUtils.logWarn("VgtProxyManager", "Proxy is already added");
                }
            }
        }
    }
    
    public static VgtProxyManager getInstance() {
        return VgtProxyManager.sInstance;
    }
    
    private VgtProxy findProxy(final String name) {
        synchronized (this) {
            // A linear scan by name: if two clients registered the same name, whichever the map
            // yields first gets the request, and with no match nothing is sent.
            for (VgtProxy proxy : this.proxies.values()) {
                if (proxy.name.equals(name)) {
                    return proxy;
                }
            }
        }
        return null;
    }
    
    private void removeProxy(final IBinder binder) {
        synchronized (this) {
            if (binder != null) {
                VgtProxy proxy = this.proxies.get(binder);
                if (proxy != null) {
                    this.proxies.remove(binder);
                    proxy.unlinkToDeath();
                    LogUtils.logDebugFormat("VgtProxyManager", "Remove proxy %s", proxy.name);
                }
            }
        }
    }
    
    public void addListener(RegisterListener listener){
        synchronized (this.listeners) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }
    
    public RegisterExecutor getRegisterExecutor() {
        return this.registerExecutor;
    }
    
    public void updateMtr(final String vgtName, final int mtr) {
        VgtProxy proxy = findProxy(vgtName);
        if (proxy != null) {
        	Bundle bundle = new Bundle();
        	bundle.putInt("flags", mtr);
            // Sent one-way, so the call does not wait for the client; the value travels under the
            // key flags.
            proxy.transactBundle("update_mtr", bundle, false);
        }
    }
    
    public void writePref(final String vgtName, final String prefName, final Bundle bundle) {
        VgtProxy proxy = this.findProxy(vgtName);
        if (proxy != null) {
        	Bundle args = new Bundle();
        	args.putString("name", prefName);
        	args.putInt("write_mode", 0);
        	args.putBundle("content", bundle);
            // This waits for the client's reply, which is then discarded.
            proxy.sendBundle("write_pref", args);
        }
    }
    
    private final class ProxyDeathRecipient implements IBinder.DeathRecipient {
        IBinder binder;
        
        ProxyDeathRecipient(final IBinder binder) {
            super();
            this.binder = binder;
        }
        
        @Override
        public void binderDied() {
        	VgtProxyManager.this.removeProxy(this.binder);
        }
    }
    
    class RegisterExecutor extends BaseExecutor {
        public RegisterExecutor(final String name) {
            super(name);
        }
        
        @Override
        protected void resolveMethod() {
            try {
            	// getMethod finds only public methods. A pack must carry a String, an IBinder and
            	// a Boolean in that order, and invoke unboxes the Boolean for needReply.
            	this.method = this.getClass().getMethod("registerGameServer", String.class, IBinder.class, boolean.class);
            }
            catch (NoSuchMethodException ex) {
            	LogUtils.logWarn("Executor", ex.toString());
            }
        }
        
        @Keep
        public void registerGameServer(final String name, final IBinder binder, final boolean needReply) {
            // Calling identity is read here, so this must run on the binder thread that is
            // handling the incoming execute call.
            int pid = Binder.getCallingPid();
            int uid = Binder.getCallingUid();
            VgtProxyManager.this.addProxy(pid, name, uid, binder, needReply);
            // Listeners are told even when the binder was null or already registered, since
            // addProxy reports no outcome.
            synchronized (VgtProxyManager.this.listeners) {
                for (RegisterListener listener : VgtProxyManager.this.listeners) {
                    listener.onGameServerRegistered(pid, name, uid, needReply);
                }
            }
        }
    }
    
    /**
     * Called with the caller's pid, its name, its uid and the needReply flag after each
     * registration attempt.
     */
    public interface RegisterListener {
        void onGameServerRegistered(final int p0, final String p1, final int p2, final boolean p3);
    }
}
