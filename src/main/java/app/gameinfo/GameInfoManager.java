/*
 * Decides whether the gyro promotion system setting should be on, using the latest scene, frame
 * rate, quality and mode values that scene and power-state callbacks push in. onSceneChanged and
 * onPowerStateChanged update the cached fields and then call updateGyroSetting. That method does
 * nothing unless the current package is in the set filled by loadSupportedApps. The fields are
 * shared state that every update reads, and the callbacks only arrive after register has run.
 */
package app.gameinfo;

import android.text.TextUtils;

import app.BaseApplication;
import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.fps.UserFpsSetting;
import app.fps.VsyncImdAdjuster;
import app.util.LogUtils;

import java.util.HashSet;

/**
 * Turns the gyro promotion setting on or off from the last scene, fps, quality and mode. It writes
 * only when the state, or the package it names while on, changes.
 */
public class GameInfoManager implements SceneListenerManager.SceneListener, UserFpsSetting.FpsListener {

    /**
     * Starts at -1, meaning the mode has not been read yet. It is filled on first use from
     * getTargetFps and re-read on each power-state change. Only the value 1 lets the setting turn
     * on.
     */
    private int mMode   = -1;
    private String mPkgName = "";
    private int mPid   = -1;
    /**
     * mFps, mQuality and mScene stay at -1 until their scene flag first arrives. With mScene at -1
     * the setting stays off. An mFps of -1 counts as below 90 in the package-specific rule.
     */
    private int mFps   = -1;
    private int mQuality = -1;
    private int mScene  = -1;
    private HashSet<String>mSupportedAppList = new HashSet<>();

    private static abstract class InstanceHolder {
        private static final GameInfoManager instance = new GameInfoManager();

        static GameInfoManager get() {
            return instance;
        }
    }

    public static GameInfoManager getInstance() {
        return InstanceHolder.get();
    }

    private void updateGyroSetting() {
        // An empty set means no package is supported, so nothing is ever written.
        if (mSupportedAppList.isEmpty() || !mSupportedAppList.contains(mPkgName)) {
            LogUtils.logDebug("GameInfoManager","unsupported game:" + mPkgName);
            return;
        }

        // parseInt throws NumberFormatException if getTargetFps returns a string that is not an
        // integer.
        if(mMode == -1){
            mMode = Integer.parseInt(UserFpsSetting.getInstance().getTargetFps());
        }
        boolean newGyroPromotionState = false;
        if (mMode == 1) {
            if (mPkgName.equals("com.tencent.tmgp.pubgmhd")) {
                // Example: with scene 1, fps 90 and quality 3 the setting turns on. With quality
                // 4, or with fps 120, it stays off.
                newGyroPromotionState = mScene == 1 && (mFps < 90 || (mFps == 90 && mQuality < 4));
            } else {
                newGyroPromotionState = mScene == 1;
            }
        }

        //0表示via关闭陀螺仪增强；1表示via开启陀螺仪增强
        String oldMode = BaseApplication.getSystemSettingString("vivo_game_gyro_promotion");
        // Any stored value that starts with "1", such as "1@pkg", counts as on. Null, empty or "0"
        // count as off.
        boolean oldGyroPromotionState = (oldMode != null && oldMode.length() > 0 && oldMode.startsWith("1"));
        LogUtils.logDebug("GameInfoManager", "mMode:" + mMode + ",mPkgName:" + mPkgName + ",mFps:" + mFps + ",mQuality:" + mQuality + ",mScene:" + mScene + ",oldGyroPromotionState:" + oldGyroPromotionState + ",newGyroPromotionState:" + newGyroPromotionState);

        if (oldGyroPromotionState != newGyroPromotionState
                || (newGyroPromotionState && !("1@" + mPkgName).equals(oldMode))){
            if (newGyroPromotionState) {
                LogUtils.logDebug("GameInfoManager","updateGyroSetting:on");
                BaseApplication.putSystemString("vivo_game_gyro_promotion","1@"+mPkgName);
            } else {
                LogUtils.logDebug("GameInfoManager","updateGyroSetting:off");
                BaseApplication.putSystemString("vivo_game_gyro_promotion", "0");
            }
        }
    }

    public void register() {
        SceneListenerManager.getInstance().registerListener(this);
        UserFpsSetting.getInstance().addListener(this);
    }

    /**
     * Called before a namelist reload, so apps dropped from the list stop being supported.
     */
    public void clearSupportedApps() {
        mSupportedAppList.clear();
    }

    public void loadSupportedApps(String appList) {
        if (!TextUtils.isEmpty(appList)) {
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(appList);
            
            // Splits on '|' and trims each piece, so "a | b" gives "a" and "b". Entries are
            // added here and dropped only by clearSupportedApps.
            for (String pkg : splitter) {
                 mSupportedAppList.add(pkg.trim());
            }
        }
        LogUtils.logDebug("GameInfoManager", "mSupportedAppList :" + mSupportedAppList.toString());
    }

    @Override
    public void onSceneChanged(String pkgName, int pid, SceneBean sceneBean) {
        // The package is recorded even when no flag below matches, so a later power-state update
        // evaluates the newest package.
        mPkgName = pkgName;
        boolean refresh = false;
        // Flag bit 1 carries the scene. Scenes 1 and 2 map to 1, and scenes 3 to 5 map to 0. Any
        // other scene keeps the previous mScene but still triggers a refresh.
        if ((1 & sceneBean.getFlags()) != 0) {
            LogUtils.logDebug("GameInfoManager", "SceneBean:" + sceneBean);
            int scene = sceneBean.getScene();
            if (scene == 1 || scene == 2)   {
                mScene = 1;
            } else if (scene == 3 || scene == 4 || scene == 5) {
                mScene = 0;
            }
            refresh = true;
        }
        if ((8 & sceneBean.getFlags()) != 0) {
            // Flag bit 8 carries the interval, which is stored as the game fps and forwarded to
            // VsyncImdAdjuster before its flags are updated.
            mFps = sceneBean.getInterval();
            mPid = pid;
            VsyncImdAdjuster.getInstance().setGameFps(mFps);
            VsyncImdAdjuster.getInstance().updateFlags();
            refresh = true;
        }
        if ((0x10 & sceneBean.getFlags()) != 0) {
            mQuality = sceneBean.getTargetLevel();
            refresh = true;
        }
        // When the bean carries none of bits 1, 8 and 0x10, the setting is left untouched.
        if (!refresh) {
            return;
        }
        updateGyroSetting();
    }

    @Override
    public void onPowerStateChanged() {
       // The mode is re-read before every evaluation here, unlike the lazy read in
       // updateGyroSetting.
       mMode = Integer.parseInt(UserFpsSetting.getInstance().getTargetFps());
       updateGyroSetting();
    }
}
