/*
 * Decides, per game package, whether the device should switch a frame-rate setting, and records
 * which processes have it on. XML config is parsed into FrameAdjustBean, and the package list for
 * the model named DeviceInfo.productModel replaces pkgList. Scene changes look up the current rate
 * and quality in that list and call PemRemote.notifyGameSetting when the state flips. Foreground
 * and process-state callbacks update or clear entries in activePids. No callback arrives until
 * init registers this instance with all three sources.
 */
package com.vivo.garlavex.gamesdk.pem;

import android.util.SparseArray;

import app.config2.ConfigManager;
import app.device.DeviceInfo;
import app.listener.Listeners;
import app.listener.ProcessListener;
import app.reflect.LogUtils;
import app.remote.PemRemote;
import app.xmlmap.XmlToObject;
import game.perf.GameSdkLog;
import util.StreamCloser;
import scene.SceneBean;
import scene.SceneListenerManager;

import java.io.InputStream;
import java.util.ArrayList;

public class DfpsManager implements ProcessListener, ConfigManager.ConfigListener, SceneListenerManager.SceneListener {
    private static DfpsManager instance = new DfpsManager();
    private ArrayList<FrameAdjustBean.Dfps.Model.Pkg> pkgList = new ArrayList<FrameAdjustBean.Dfps.Model.Pkg>();
    /**
     * Holds 1 while a matched setting is active and in the foreground, 0 once backgrounded, and no
     * entry when nothing was sent. Callbacks lock on this map, apart from the instance lock that
     * guards pkgList.
     */
    final SparseArray<Integer> activePids = new SparseArray<Integer>();
    private DfpsManager() {
    }

    public static DfpsManager getInstance() {
        return instance;
    }

    /**
     * Returns 1 when the first pkgList entry for pkgName holds a GameSetting with rate equal to
     * duration and the same quality, else 0. For example, a setting with rate 60 and quality 2
     * matches duration 60 with quality 2 but not duration 90. The break stops the search at that
     * first entry.
     */
    private synchronized int matchDfps(String pkgName, int duration, int quality) {
        // Null when updateConfig copied a null pkg list from the matched model.
        if (pkgList == null) {
            return 0;
        }
        if (pkgList.size() > 0) {
            if (pkgName == null) {
                return 0;
            }
            for (FrameAdjustBean.Dfps.Model.Pkg pkg : pkgList) {
                GameSdkLog.logInfo("needDfps " + pkg.pkgName);
                if (pkgName.equals(pkg.pkgName)) {
                    if (pkg.gSetting.size() > 0) {
                        for (FrameAdjustBean.Dfps.Model.Pkg.GameSetting gameSetting : pkg.gSetting) {
                            GameSdkLog.logInfo("needDfps gameSetting.rate = " + gameSetting.rate
                                    + ", gameSetting.quality = " + gameSetting.quality
                                    + "rate = " + duration
                                    + ", quality=" + quality);
                            if (duration == gameSetting.rate
                                    && quality == gameSetting.quality) {
                                return 1;
                            }
                        }
                        break;
                    } else {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    private synchronized void updateConfig(FrameAdjustBean frameAdjustBean){
        if (frameAdjustBean == null
                || frameAdjustBean.dfps == null
                || frameAdjustBean.dfps.model == null) {
            LogUtils.logDebug("ConfigParser", "ConfigBean or Item is null.");
            return;
        }
        // Reset before the search so a device with no matching model ends up with an empty list,
        // which never matches. A null bean above keeps the previous list instead.
        pkgList = new ArrayList<FrameAdjustBean.Dfps.Model.Pkg>();
        if (frameAdjustBean.dfps.model.size() > 0) {
            for (FrameAdjustBean.Dfps.Model model : frameAdjustBean.dfps.model) {
                GameSdkLog.logInfo("updateWhenConfigChanged " + model.name);
                if (DeviceInfo.productModel.equals(model.name)) {
                    pkgList = model.pkg;
                    break;
                }
            }
        }
    }

    public void init() {
        SceneListenerManager.getInstance().registerListener(this);
        ConfigManager.getInstance().registerListener("com_vivo_gw_dfps_control.xml", this);
        Listeners.addWindowListener(this);
    }



    @Override
    public void onSceneChanged(String pkgName, int uid, SceneBean bean) {
        int reason = bean.getFlags();
        // Only bit 8 or bit 0x10 triggers a check: flags 0x09 pass, 0x04 is ignored.
        if ((reason & 8) != 0
                || (reason & 0x10) != 0) {
            int dfps = matchDfps(pkgName, bean.getDuration(), bean.getLevel());
            GameSdkLog.logInfo("dfps = " + dfps + " mDfpsList = " + activePids.get(uid));
            // The remote gets 1 only on the first match for a uid, and gets 0 only when a recorded
            // uid stops matching, so repeated scenes send nothing.
            synchronized (activePids) {
                if (dfps == 1) {
                    if (activePids.get(uid) == null) {
                        PemRemote.getInstance().notifyGameSetting(bean.getDuration(),1,pkgName);
                    }
                    activePids.put(uid, 1);
                } else {
                    if (activePids.get(uid) != null) {
                        activePids.remove(uid);
                        PemRemote.getInstance().notifyGameSetting(bean.getDuration(),0,pkgName);
                    }
                }
            }
        }
    }



    @Override
    public void onForegroundChanged(int type, boolean isForeground, int pid, String pkgName) {
        if (pkgName == null) {
            return;
        }
        synchronized (activePids) {
            // Only recorded processes are touched; the remote gets rate 60 with the matching
            // on/off flag.
            if (activePids.get(pid) != null) {
                activePids.put(pid, isForeground ? 1 : 0);
                PemRemote.getInstance().notifyGameSetting(60,isForeground?1:0,pkgName);
            }
        }
    }

    @Override
    public void onConfigChanged(String fileName, int version, InputStream in) {
        if (in == null) {
            LogUtils.logInfoFormat("ConfigParser", "%s is not part of this module or file is null.", fileName);
            StreamCloser.closeQuietly(in);
            return;
        }
        updateConfig(new XmlToObject.Builder(in).build().parseAs(FrameAdjustBean.class));
    }

    @Override
    public void onProcessStateChanged(int type, int pid, String pkgName) {
        synchronized (activePids) {
            // The entry is dropped, and rate 60 with 0 is sent only if it was still 1, since a
            // backgrounded entry already sent 0.
            if(activePids.get(pid) != null) {
                if (activePids.get(pid) == 1) {
                    PemRemote.getInstance().notifyGameSetting(60,0,pkgName);
                }
                activePids.remove(pid);
            }
        }
    }
}
