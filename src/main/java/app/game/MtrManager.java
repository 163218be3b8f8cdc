/*
 * Once registered with VgtProxyManager, reacts to game servers registering by writing per-game
 * preference bundles through the proxy. Two listed packages get an enable setting, subject to a
 * three-day gate kept in a preference store. One other package gets a disable setting.
 */
package app.game;

import android.os.Bundle;

import com.vivo.garlavex.core.service.VgtProxyManager;

import app.BaseApplication;
import app.fileio.PrefsStore;
import app.util.SdkChecks;

public class MtrManager implements VgtProxyManager.RegisterListener, SdkChecks {
    private VgtProxyManager proxyManager = VgtProxyManager.getInstance();
    private PrefsStore prefs = new PrefsStore(BaseApplication.getContext(), "game_pref_override_config");

    public  static MtrManager getInstance(){
        return instance;
    }
    private static MtrManager instance = new MtrManager();

    public void register() {
        proxyManager.addListener(this);
    }

    private void enableMtrPlayerPrefs(String pkg) {
            Bundle bundle = new Bundle();
            bundle.putInt("EnableMTR", 1);
            proxyManager.writePref(pkg, pkg + ".v2.playerprefs", bundle);

    }

    private void disableMtr(String pkg) {
            Bundle bundle = new Bundle();
            bundle.putInt("DisableMTR", 0);
            proxyManager.writePref(pkg, pkg, bundle);

    }

    private MtrManager() {
    }
    /**
     * Due when at least three days (259,200,000 ms) lie between now and the stored time in either
     * direction, or when no time is stored yet. A check that finds it due stores the current time.
     */
    private boolean isMtrDue(String pkg) {
        String key = String.format("%s_mtr_time", pkg);
        long time = prefs.getLong(key, 0L);
        long current = System.currentTimeMillis();
        if (Math.abs(current - time) >= 3 * 24 * 60 * 60 * 1000L) {
            prefs.putLong2(key, current, false);
            return true;
        }
        return false;
    }

    @Override
    public void onGameServerRegistered(int type, String pkg, int pid, boolean is_first) {
        switch (pkg) {
            case "com.tencent.tmgp.sgame":
            case "com.tencent.tmgp.sgamece":
                // On a first registration the value is written only when due. Any later
                // registration writes it every time and leaves the stored time alone, because
                // isMtrDue is not evaluated then.
                if (!is_first || isMtrDue(pkg)) {
                    enableMtrPlayerPrefs(pkg);
                }
                break;
            case "com.tencent.tmgp.speedmobile":
                disableMtr(pkg);
                break;
            default:
                break;
        }
    }
}
