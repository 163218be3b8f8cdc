/*
 * Reacts to proxy-added events by writing preference bundles for fixed game packages through
 * VgtProxyManager. For two packages it writes EnableMTR=1 under the name pkg + ".v2.playerprefs"
 * whenever the game is not in the foreground, and while it is in the foreground only once three
 * days have passed since the last recorded refresh. For a third package it writes DisableMTR=0 on
 * every event. registerListener must run for any of this to happen.
 */
package app.garlavex;

import android.os.Bundle;

import com.vivo.garlavex.core.service.VgtProxyManager;

import app.base.BaseApplication;
import app.reflect.VersionCompat;
import store.ConfigStore;

/**
 * Writes MTR preference overrides into selected games through the proxy manager.
 */
public class MtrController implements VgtProxyManager.ProxyListener, VersionCompat {

    private static MtrController instance = new MtrController();
    private VgtProxyManager proxyManager = VgtProxyManager.getInstance();
    private ConfigStore prefs = new ConfigStore(BaseApplication.getContext(),
            "game_pref_override_config");

    private MtrController() {}

    private void enableMtr(String pkg) {
        Bundle optionBundle = new Bundle();
        optionBundle.putInt("EnableMTR", 1);
        proxyManager.writePref(pkg, pkg + ".v2.playerprefs", optionBundle);
    }

    private void disableMtr(String pkg) {
        Bundle optionBundle = new Bundle();
        optionBundle.putInt("DisableMTR", 0);
        proxyManager.writePref(pkg, pkg, optionBundle);
    }

    public static MtrController getInstance() {
        return instance;
    }

    /**
     * 判断是否需要刷新mtr
     * @param pkg 包名
     * @return true 需要刷新
     */
    private boolean isMtrRefreshDue(String pkg) {
        String mtrKey = String.format("%s_mtr_time", pkg);
        long lastTime = prefs.getLong(mtrKey, 0);
        long currentTime = System.currentTimeMillis();
        // The absolute difference makes a clock set backwards also count as due. 3 * 24 * 3600 *
        // 1000 is three days in milliseconds and still fits in an int.
        long delta = Math.abs(currentTime - lastTime);
        if (delta >= 3 * 24 * 3600 * 1000) {
            prefs.putLong(mtrKey, currentTime, false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onProxyAdded(int pid, String pkgName, int proxyType,
                             boolean isForeground) {
        switch (pkgName) {
            case "com.tencent.tmgp.sgame":
            case "com.tencent.tmgp.sgamece":
                // Short-circuit: for a background event the due check is skipped, so the stored
                // time is neither read nor updated.
                if (!isForeground || isMtrRefreshDue(pkgName)) {
                    enableMtr(pkgName);
                }
                break;
            case "com.tencent.tmgp.speedmobile":
                disableMtr(pkgName);
                break;
            default:
                break;
        }
    }

    public void registerListener() {
        proxyManager.addListener(this);
    }
}
