/*
 * Keeps a registry of client callbacks that want SDK info about games and pushes matching info to
 * them. A client registers through the executor and is accepted only if its package, resolved from
 * the calling uid and pid, is on the static allow list filled by addPkgNames. Its JSON argument
 * becomes a filter map from package name or "*" to info keys. dispatchInfo posts to the background
 * thread, where each proxy whose filter matches receives the pid, package name and JSON text.
 * DeathWatcher drops a proxy when its client dies.
 */
package com.vivo.garlavex.gamesdk.notify;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.BaseApplication;
import app.gamesdk.GameSdkLog;
import app.pkg.PackageUtils;
import app.thread.BackgroundThread;
import app.util.LogUtils;

import com.vivo.garlavex.core.service.BaseExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SdkInfoGetterProxyManager {
    private static final SdkInfoGetterProxyManager INSTANCE = new SdkInfoGetterProxyManager();
    /**
     * The allow list of package names is guarded by its own lock, not the instance lock that
     * guards proxies.
     */
    private static final ArrayList pendingPkgs = new ArrayList();
    /**
     * Keyed by the client's callback binder, so a client registering again with the same binder
     * gets no second entry.
     */
    private final Map proxies = new ArrayMap();
    private final RegisterSdkInfoGetterExecutor registerExecutor = new RegisterSdkInfoGetterExecutor("sdkinfo_getter_register");

    private SdkInfoGetterProxyManager() {
    }

    /**
     * Each value is split on commas, so {"com.a":"fps,temp"} maps com.a to [fps, temp]. On a parse
     * error the map built so far is returned and later keys are lost.
     */
    private ConcurrentHashMap parseFilter(JSONObject filters) {
        ConcurrentHashMap map = new ConcurrentHashMap();
        if (filters != null) {
            try {
                Iterator it = filters.keys();
                while (it.hasNext()) {
                    String next = (String)it.next();
                    map.put(next, Arrays.asList(filters.getString(next).split(",")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    private void addProxy(int pid, int uid, JSONObject filters, IBinder callback) {
        if (callback != null) {
            synchronized(this) {
                MtCallbackProxy proxy = (MtCallbackProxy)this.proxies.get(callback);
                // A second registration with the same binder keeps the first proxy and its
                // filters; the new filters are not applied.
                if (proxy == null || proxy.binder != callback) {
                    LogUtils.logWarn("MtCallbackProxyManager", "Proxy is added pid = " + pid);
                    MtCallbackProxy proxy2 = new MtCallbackProxy(pid, uid, this.parseFilter(filters), callback);
                    // Linking happens under the lock and before the put, so a death callback's
                    // removeProxy waits until the entry is stored.
                    proxy2.linkDeath(new SdkInfoGetterProxyManager.DeathWatcher(callback));
                    this.proxies.put(callback, proxy2);
                } else {
                    LogUtils.logWarn("MtCallbackProxyManager", "Proxy is already added");
                }

            }
        }
    }

    public static void addPkgNames(String pkgNames) {
        synchronized(pendingPkgs) {
            // The input is split on '|' and each part trimmed, so "a | b" adds "a" and "b".
            // Duplicates are kept, and clearPkgNames is the only way to remove names.
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(pkgNames);
            Iterator it = splitter.iterator();

            while(it.hasNext()) {
                String name = (String)it.next();
                pendingPkgs.add(name.trim());
            }

        }
    }

    public static void clearPkgNames() {
        synchronized(pendingPkgs) {
            pendingPkgs.clear();
        }
    }

    public static SdkInfoGetterProxyManager getInstance() {
        return INSTANCE;
    }

    public static boolean isPkgAllowed(String pkgName) {
        synchronized(pendingPkgs) {
            return pendingPkgs.contains(pkgName);
        }
    }

    private void notifyProxies(String pkgName, JSONObject value, int pid) {
        // The lock is held through every client transaction, so registrations and death removals
        // wait until the whole pass ends.
        synchronized(this) {
            Iterator it = this.proxies.values().iterator();

            while(true) {
                while(true) {
                    MtCallbackProxy proxy;
                    do {
                        if (!it.hasNext()) {
                            return;
                        }

                        proxy = (MtCallbackProxy)it.next();
                    } while(proxy == null);

                    if (this.matchesFilter(pkgName, value, proxy.filters)) {
                        Bundle sendValue = new Bundle();
                        sendValue.putInt("pid", pid);
                        sendValue.putString("pkgname", pkgName);
                        sendValue.putString("value", value.toString());
                        proxy.notifyClient(sendValue);
                    }
                }
            }
        }
    }

    /**
     * The package's own entry takes precedence: if the filter names the package, "*" is not
     * consulted even when no key matches. Example: with filters {"com.a":[fps], "*":["*"]} and
     * info {temp:1}, com.a gives false but com.b gives true. A "*" in a key list matches any info;
     * otherwise any listed top-level info key matches.
     */
    private boolean matchesFilter(String pkgName, JSONObject info, ConcurrentHashMap<String, List<String>> filters) {
        if (info != null && filters != null) {
            List key;
            if (filters.containsKey(pkgName)) {
                key = (List)filters.get(pkgName);
                // An empty or null key list matches nothing.
                if (key != null && !key.isEmpty()) {
                    if (key.contains("*")) {
                        return true;
                    }

                    Iterator itr1 = info.keys();

                    while(itr1.hasNext()) {
                        if (key.contains(itr1.next())) {
                            return true;
                        }
                    }
                }
            } else if (filters.containsKey("*")) {
                key = (List)filters.get("*");
                if (key != null && !key.isEmpty()) {
                    if (key.contains("*")) {
                        return true;
                    }

                    Iterator it = info.keys();

                    while(it.hasNext()) {
                        if (key.contains(it.next())) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    private void removeProxy(IBinder callback) {
        synchronized(this) {
            if (callback != null) {
                MtCallbackProxy proxy = (MtCallbackProxy)this.proxies.get(callback);
                if (proxy != null) {
                    this.proxies.remove(callback);
                    proxy.unlinkDeath();
                }
            }

        }
    }

    public SdkInfoGetterProxyManager.RegisterSdkInfoGetterExecutor getRegisterExecutor() {
        return this.registerExecutor;
    }

    public void dispatchInfo(int pid, String pkgName, final JSONObject value) {
        // Delivery runs later on the background thread in post order, so the caller never blocks
        // on client binder calls.
        BackgroundThread.getHandler().post(() -> {
            notifyProxies(pkgName, value, pid);
        });

    }

    public class RegisterSdkInfoGetterExecutor extends BaseExecutor {
        public RegisterSdkInfoGetterExecutor(String key) {
            super(key);
        }

        @Override
        protected void resolveMethod() {
            try {
                method = this.getClass().getMethod("registerGetter", String.class, IBinder.class);
            } catch (NoSuchMethodException e) {
                LogUtils.logWarn("Executor", e.toString());
            }
        }
        @Keep
        public void registerGetter(String ipkgName, IBinder callback) {
            // These only mean something while serving the incoming binder call, where they
            // identify the registering client.
            int pid = Binder.getCallingPid();
            int uid = Binder.getCallingUid();
            try {
                String pkgName = PackageUtils.getPackageNameByUid(BaseApplication.getContext(), uid, pid);
                if(SdkInfoGetterProxyManager.isPkgAllowed(pkgName)) {
                    // The first argument is parsed as the filter JSON; the package checked against
                    // the allow list is the one resolved from the uid.
                    JSONObject params = new JSONObject(ipkgName);
                    SdkInfoGetterProxyManager.this.addProxy(pid, uid, params, callback);
                }
            } catch (Exception e) {
                GameSdkLog.logWarning("info change JSONObject Exception");
            }
        }
    }

    private final class DeathWatcher implements IBinder.DeathRecipient {
        IBinder binder = null;

        DeathWatcher(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public void binderDied() {
            // Removes the proxy keyed by the dead binder and unlinks its recipient.
            SdkInfoGetterProxyManager.this.removeProxy(binder);
        }
    }
}
