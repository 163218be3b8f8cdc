/*
 * Decides for each game process whether a frame-adjust setting is on, and tells PemRemote when
 * that changes. The XML config yields the package list for this device's model. Scene changes
 * carrying flag bit 8 or 16 look up the package, interval and target level in that list.
 * enabledFlags keeps a state for each pid, and foreground and process-death events update it.
 * register subscribes the instance to scene, config and process events.
 */
package com.vivo.garlavex.gamesdk.pem;

import android.util.SparseArray;

import app.config.ConfigManager;
import app.device.DeviceInfo;
import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.fileio.IoUtils;
import app.gamesdk.GameSdkLog;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.util.LogUtils;
import app.xmlmap.XmlToObject;

import remote.PemRemote;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class DfpsController implements ProcessEventListener, ConfigManager.ConfigListener, SceneListenerManager.SceneListener {
    private static DfpsController INSTANCE = new DfpsController();
    /**
     * Holds the Pkg entries for the matched device model. The list is replaced wholesale on each
     * accepted config load and may be null.
     */
    private ArrayList dfpsPkgs = new ArrayList();
    /**
     * Maps each pid to Integer 1 or 0. A pid appears only after a scene match, and this map has
     * its own lock, separate from the instance lock used for the config.
     */
    final SparseArray enabledFlags = new SparseArray<>();

    public static DfpsController getInstance() {
        return INSTANCE;
    }

    private DfpsController() {
    }

    /**
     * Returns 1 only when the first entry for the package has a game setting equal in both rate
     * and quality; otherwise it returns 0. Example: a setting with rate 60 and quality 2 gives 1
     * for (60, 2) and 0 for (60, 1), and a package not in the list gives 0.
     */
    private synchronized int matchDfps(String packageName, int rate, int quality) {
        if (this.dfpsPkgs != null ) {
            if (this.dfpsPkgs.size() > 0 && packageName != null) {
                Iterator pkgIt = this.dfpsPkgs.iterator();

                while(true) {
                    while(pkgIt.hasNext()) {
                        FrameAdjustBean.Dfps.Model.Pkg pkg = (FrameAdjustBean.Dfps.Model.Pkg)pkgIt.next();
                        GameSdkLog.logDebug("needDfps " + pkg.pkgName);
                        if (packageName.equals(pkg.pkgName)) {
                            // A listed package with no settings never matches.
                            if (pkg.gSetting.size() <= 0) {
                                return 0;
                            }

                            Iterator settingIt = pkg.gSetting.iterator();

                            while(settingIt.hasNext()) {
                                FrameAdjustBean.Dfps.Model.Pkg.GameSetting gSetting = (FrameAdjustBean.Dfps.Model.Pkg.GameSetting)settingIt.next();
                                GameSdkLog.logDebug("needDfps gameSetting.rate = " + gSetting.rate + ", gameSetting.quality = " + gSetting.quality + "rate = " + rate + ", quality=" + quality);
                                if (rate == gSetting.rate && quality == gSetting.quality) {
                                    return 1;
                                }
                            }

                            return 0;
                        }
                    }

                    return 0;
                }
            }
        }

        return 0;
    }

    private synchronized void updateFromConfig(FrameAdjustBean configBean) {
        if (configBean == null || configBean.dfps == null || configBean.dfps.model == null) {
            LogUtils.logDebug("ConfigParser", "ConfigBean or Item is null.");
            return;
        }

        // Cleared first, so a config with no entry for this device's model leaves no packages
        // enabled. A new list, since a model without packages left a null one.
        this.dfpsPkgs = new ArrayList();
        if (configBean.dfps.model != null && configBean.dfps.model.size() > 0) {
            Iterator modelIt = configBean.dfps.model.iterator();

            while(modelIt.hasNext()) {
                FrameAdjustBean.Dfps.Model model = (FrameAdjustBean.Dfps.Model)modelIt.next();
                GameSdkLog.logDebug("updateWhenConfigChanged " + model.name);
                // The first model whose name equals the device's product model wins, and later
                // entries are ignored.
                if (DeviceInfo.productModel.equals(model.name)) {
                    this.dfpsPkgs = model.pkg;
                    return;
                }
            }
        }

    }

    public void register() {
        SceneListenerManager.getInstance().registerListener(this);
        ConfigManager.getInstance().register("com_vivo_gw_dfps_control.xml", this);
        ListenerRegistry.addCustomListener(this);
    }

    @Override
    public void onConfigLoaded(String fileName, int status, InputStream stream) {
        if (stream == null) {
            LogUtils.logWarnFormat("ConfigParser", "%s is not part of this module or file is null.", fileName);
            IoUtils.closeQuietly(stream);
        } else {
            // A null parse result is rejected early in updateFromConfig, which leaves the previous
            // list in place.
            XmlToObject xparser = (new XmlToObject.Builder(stream)).build();
            FrameAdjustBean params = (FrameAdjustBean)xparser.parseObject(FrameAdjustBean.class);
            this.updateFromConfig(params);
        }
    }

    @Override
    public void onSceneChanged(String pkgName, int pid, SceneBean sceneBean) {
        int flags = sceneBean.getFlags();
        // Scene events with neither bit set leave enabledFlags untouched.
        if (((flags & 8) != 0) || ((flags & 16) != 0)) {
            int dfps = this.matchDfps(pkgName, sceneBean.getInterval(), sceneBean.getTargetLevel());
            GameSdkLog.logDebug("dfps = " + dfps + " mDfpsList = " + this.enabledFlags.get(pid));
            synchronized (this.enabledFlags) {
                if (dfps == 1) {
                    // PemRemote is told "on" only on the change from untracked to matched, and
                    // "off" only when a tracked pid stops matching. Example: match, match, then no
                    // match for one pid sends "on" once and then "off" once.
                    if (this.enabledFlags.get(pid) == null) {
                        PemRemote.getInstance().notifyGameSetting(sceneBean.getInterval(), 1, pkgName);
                    }
                    this.enabledFlags.put(pid, 1);
                } else if (this.enabledFlags.get(pid) != null) {
                    this.enabledFlags.remove(pid);
                    PemRemote.getInstance().notifyGameSetting(sceneBean.getInterval(), 0, pkgName);
                }
            }
            return;
        }
        return;
    }

    @Override
    public void onProcessGone(int uid, int pid, String pkgName) {
        synchronized(this.enabledFlags) {
            if (this.enabledFlags.get(pid) != null) {
                // The off notice is sent only if the pid's state is still 1. A pid last set to 0
                // by going to the background is removed without one.
                if (((Integer)this.enabledFlags.get(pid)).intValue() == 1) {
                    PemRemote.getInstance().notifyGameSetting(60, 0, pkgName);
                }
                this.enabledFlags.remove(pid);
            }
        }
    }

    @Override
    public void onProcessForegroundChanged(int uid, boolean isStart, int pid, String pkgName) {
        if (pkgName == null){
            return;
        }
        synchronized (this.enabledFlags) {
            // Only pids that are already tracked are updated. Each foreground change re-sends the
            // state with interval 60, whatever the scene's interval was.
            if (this.enabledFlags.get(pid) != null) {
                this.enabledFlags.put(pid, isStart ? 1 : 0);
                PemRemote.getInstance().notifyGameSetting(60, isStart ? 1 : 0, pkgName);
            }
        }
    }
}
