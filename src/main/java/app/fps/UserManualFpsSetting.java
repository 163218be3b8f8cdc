/*
 * Keeps a per-package on/off choice for higher refresh rates on launchable apps, stores it in
 * shared preferences, and sends it as nested Bundles through RmsManager. Config lists read by
 * parseConfig set the defaults. initialize loads the supported rates and, when promotion is
 * supported, creates a PromotionDisabler. scheduleInit, forceUpdateConfigs and onUserPresent post
 * message 1, whose syncPkgStates matches the stored states against installed launcher apps and
 * then sends the full map. Package events arrive as messages 2 and 3; additions wait in
 * pkgUpdateMap until message 4 sends them and merges them into pkgStateMap, all on
 * FpsAdjusterThread's looper.
 */
package app.fps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.FtFeature;

import app.BaseApplication;
import app.device.DeviceInfo;
import app.gamelist.CommonGameManager;
import app.listener.ListenerRegistry;
import app.listener.PackageChangeListener;
import app.listener.UserPresentListener;
import app.log.TaggedLog;
import app.thread.BackgroundThread;

import com.vivo.garlavex.common.RefreshRateRequester;
import com.vivo.garlavex.common.RmsManager;
import com.vivo.garlavex.modules.display.UserManualFpsProvider;
import com.vivo.garlavex.modules.namelist.NameListConfigApplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 1.读取应用配置白名单信息，用于xml配置，初次初始化时，记录所有可启动的应用
 * 2.安装应用后修改名单应用的帧率
 * 3.卸载应用后清除内存记录用户的选择
 * 4.整机重启或初始化完成后 将整机应用的帧率设置到策略中心
 * 5.hideList : 待隐藏的应用包名
 * 6.defaultOnList: 默认开启的应用包名
 */
public class UserManualFpsSetting implements PackageChangeListener, Handler.Callback, UserPresentListener {

    /**
     * Created eagerly when the class loads, so the constructor's SharedPreferences lookup runs at
     * that moment.
     */
    private static UserManualFpsSetting instance = new UserManualFpsSetting();
    /**
     * The six static sets are filled only by parseConfig from '|'-separated values, and
     * clearDefaultLists empties them all; this one feeds the default-on choice in initPkgState and
     * onPkgAdded.
     */
    private static final HashSet defaultOnPkgs = new HashSet();
    /**
     * Configured hidden packages; the instance set hiddenPkgs holds those that were actually seen
     * installed and is the one that gets stored.
     */
    private static final HashSet hiddenPkgs2 = new HashSet();
    /**
     * Packages forced to state 1 whenever a full map is built by buildPkgStateMap or pending
     * updates are applied by applyUpdates, whatever the stored choice.
     */
    private static final HashSet alwaysOnPkgs = new HashSet();
    /**
     * Read only when oldProjectModel is set: listed packages default to 0 and every other package
     * defaults to 1.
     */
    private static final HashSet oldProjectDefaultOffPkgs = new HashSet();
    /**
     * Packages in state 1 found here are sent with the touch bundle (touch max 90, min 60) instead
     * of the default bundle.
     */
    private static final HashSet mode120To90Pkgs = new HashSet();
    /**
     * Packages found here are sent through buildPriorityBundle, which adds a request priority to
     * the default bundle shape.
     */
    private static final HashSet enhancePriorityPkgs = new HashSet();
    /**
     * Package name to 1 (on) or 0 (off); hidden packages are kept out, and savePkgStates stores it
     * as two string sets.
     */
    private static HashMap pkgStateMap = new HashMap();
    /**
     * Pending states from onPkgAdded or putPkgUpdate; every access synchronizes on this map, and
     * commitUpdates drains it into pkgStateMap.
     */
    private static HashMap pkgUpdateMap = new HashMap();
    private static boolean dc18PulseSupported = FtFeature.isFeatureSupport("vivo.hardware.dc_18_pulse");
    private static boolean dc18Version2 = "2.0".equals(FtFeature.getFeatureAttribute("vivo.hardware.dc_18_pulse", "version", "1.0"));
    /**
     * True only when the feature is present and its version attribute equals "2.0"; a missing
     * attribute reads as "1.0".
     */
    private static boolean dc18Enabled = dc18PulseSupported && dc18Version2;
    public static boolean userRefreshRateSetting = SystemProperties.get("ro.vivo.user_refresh_rate_setting", "false").equals("true");
    public static boolean promotionSupported = SystemProperties.getBoolean("persist.sys.promotion_supported", false);
    private static final String promotionDisableDefault = SystemProperties.get("ro.vivo.promotion_disable_default_state");
    /**
     * True whenever promotion is supported, otherwise follows the user refresh-rate property;
     * initialize, parseConfig, scheduleInit, forceUpdateConfigs and clearDefaultLists return early
     * when it is false.
     */
    public static boolean featureEnabled = !promotionSupported ? userRefreshRateSetting : true;
    /**
     * Counts the delayed re-syncs scheduled when fewer than 10 launchable packages are found;
     * nothing resets it, so a process retries at most 10 times in all.
     */
    private static int retryCount = 0;
    /**
     * Set by onUserPresent so that the next sync unregisters the user-present listener.
     */
    private static boolean userPresent = false;
    /**
     * Makes sure the package listener is added only once, after states first load.
     */
    private static boolean listenerRegistered = false;
    /**
     * Gates requestApply; set once a sync sees at least 10 launchable packages.
     */
    public static boolean pkgStatesLoaded = false;
    public static boolean oldProjectModel = false;
    /**
     * Makes the next initialized sync reconcile even when the counts match; cleared when that path
     * uses it.
     */
    private static boolean forceUpdate = false;
    /**
     * Together with lastPkgState, remembers the previous package event so a removal followed by an
     * add of the same package can be paired.
     */
    private static String lastPkg = null;
    private static int lastPkgState = 0;
    /**
     * Rates above 62 from RefreshRateManager; each becomes a key in the built bundles, so bundles
     * built before initialize runs have no rate entries.
     */
    private final HashSet supportedRefreshRates = new HashSet();
    /**
     * Launcher packages found by the most recent sync.
     */
    private HashSet installedPkgs = new HashSet();
    private HashSet hiddenPkgs = new HashSet();
    private SharedPreferences prefs;
    /**
     * Set only by initialize when promotion is supported; applyConfigs calls it on the promotion
     * path without a null check.
     */
    public static PromotionDisabler promotionDisabler;
    /**
     * Uses this object as the callback on the fps thread's looper, so every message-driven step
     * runs one at a time on that thread.
     */
    private Handler handler = new Handler(FpsAdjusterThread.getInstance().getLooper(), this);

    /**
     * Tracks which non-game packages have promotion disabled and pushes that list and per-package
     * bundles, but only while the stored switch flag is on.
     */
    public class PromotionDisabler {
        /**
         * Non-game packages whose last seen state was 1; buildPromotionMap adds and removes
         * entries.
         */
        private final HashSet promotionDisabledPkgs = new HashSet();
        /**
         * Every non-game package ever passed to buildPromotionMap; it never shrinks, and
         * applyDisabledList resets all of them at once.
         */
        private final HashSet changedPkgs = new HashSet();
        private final String keyDisabledList = "key_has_promotion_disabled_list";
        private final String keyMode120DisabledList = "key_mode120_promotion_disabled_list";
        private Boolean promotionSwitchEnabled = SystemProperties.getBoolean("persist.sys.promotion_switch_enable", false);
        /**
         * Built in a field initializer with the outer handler, so registering happens during
         * construction and onChange runs on the fps thread.
         */
        private PromotionSwitchObserver switchObserver = new PromotionSwitchObserver(UserManualFpsSetting.this.handler);

        private class PromotionSwitchObserver extends ContentObserver {
            private final Uri switchUri;
            private final String switchKey = "vivo_promotion_switch_setting";

            /**
             * Registers itself for the secure setting's URI as soon as it is built.
             */
            public PromotionSwitchObserver(Handler handler) {
                super(handler);
                this.switchUri = Settings.Secure.getUriFor("vivo_promotion_switch_setting");
                BaseApplication.registerObserver(this.switchUri, (ContentObserver)this);
            }
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Changes to any other URI are ignored.
                if (uri.equals(this.switchUri)) {
                    if (Settings.Secure.getInt(BaseApplication.getContentResolver2(), "vivo_promotion_switch_setting", 0) == 1) {
                        SystemProperties.set("persist.sys.promotion_switch_enable", "true");
                        promotionSwitchEnabled = SystemProperties.getBoolean("persist.sys.promotion_switch_enable", false);
                        applyPromotionMap(UserManualFpsSetting.this.buildPkgStateMap());
                    } else {
                        SystemProperties.set("persist.sys.promotion_switch_enable", "false");
                        // sent while the switch flag is still on
                        applyDisabledList();
                        promotionSwitchEnabled = SystemProperties.getBoolean("persist.sys.promotion_switch_enable", false);
                    }
                }
            }
        }

        /**
         * Sends an empty disabled list, then gives every package in changedPkgs the off-shape
         * bundle that requests 120 fps for each rate.
         */
        private void applyDisabledList() {
            Bundle bundleCmd = new Bundle();
            setDisabledList(new ArrayList());
            bundleCmd.putBundle(UserManualFpsSetting.this.joinPkgNames(changedPkgs), buildPromotionBundle(false));
            sendPromotionBundle(bundleCmd);
        }

        /**
         * Maps each supported rate to one shared inner bundle, which is filled after it is
         * attached because the outer bundle keeps the reference. Example: rates {90, 120} with
         * true give {"90": inner, "120": inner}, where inner holds touch max 120 and min 60; false
         * gives key_req_fps 120 instead.
         */
        private Bundle buildPromotionBundle(boolean vProMotionEnable) {
            int promotionFps = 120;
            int touchMin = 60;
            String pkgStr = new String();
            Bundle bundleVToR = new Bundle();
            Bundle vProMotionFpsBundle = new Bundle();

            Iterator itor = supportedRefreshRates.iterator();
            while (itor.hasNext()) {
                pkgStr = Integer.toString(((Integer) itor.next()).intValue());
                bundleVToR.putBundle(pkgStr, vProMotionFpsBundle);
            }

            if (vProMotionEnable) {
                vProMotionFpsBundle.putInt("key_touch_max", promotionFps);
                vProMotionFpsBundle.putInt("key_touch_min", touchMin);
            } else {
                vProMotionFpsBundle.putInt("key_req_fps", promotionFps);
            }
            return bundleVToR;
        }

        /**
         * Does nothing for a null or empty command or while the switch flag is off; otherwise
         * wraps the command in the same envelope sendRefreshRateConfigs uses, where a version of
         * -1 means the version key is left out.
         */
        private void sendPromotionBundle(Bundle disablePromotionCmd) {
            if (disablePromotionCmd != null && !disablePromotionCmd.isEmpty()) {
                if (!promotionSwitchEnabled) {
                    return;
                }
                Bundle valueBundle = new Bundle();
                valueBundle.putBundle("key_xml_settings", disablePromotionCmd);

                int disablePromotionVersion = NameListConfigApplier.getInstance().appFpsSettingsVersion;
                if (disablePromotionVersion != -1) {
                    valueBundle.putInt("key_version", disablePromotionVersion);
                }
                valueBundle.putBoolean("key_pending", true);
                RmsManager.setBundle("key_app_fps_settings", valueBundle);
            }
        }


        /**
         * Skips game packages and groups the rest by state. Packages in state 1 get the touch
         * bundle and join promotionDisabledPkgs; every other value gets the 120 fps request bundle
         * and leaves that set. Example: {a:1, b:0, game:1} gives "a" → touch bundle and "b" →
         * request bundle, with the game absent.
         */
        public Bundle buildPromotionMap(HashMap pkgList) {
            boolean vProMotionEnable = true;
            int promotionFps = 120;
            String pkgStr = new String();
            Bundle bundleVToR = new Bundle();

            HashSet promotionPkgs = new HashSet();
            HashSet refreshRatePkgs = new HashSet();

            Iterator itor = pkgList.entrySet().iterator();
            while (itor.hasNext()) {
                Map.Entry entry = (Map.Entry) itor.next();
                if (((Integer) entry.getValue()).intValue() == 1) {
                    if (!CommonGameManager.getInstance().isGamePackage((String) entry.getKey())) {
                        promotionPkgs.add((String) entry.getKey());
                        promotionDisabledPkgs.add((String) entry.getKey());
                        changedPkgs.add((String) entry.getKey());
                    }
                } else if (!CommonGameManager.getInstance().isGamePackage((String) entry.getKey())) {
                    refreshRatePkgs.add((String) entry.getKey());
                    if (promotionDisabledPkgs.contains(entry.getKey())) {
                        promotionDisabledPkgs.remove(entry.getKey());
                    }
                    changedPkgs.add((String) entry.getKey());
                }
            }
            // Each group becomes a single entry keyed by its '|'-joined package names.
            if (promotionPkgs.size() > 0) {
                pkgStr = joinPkgNames(promotionPkgs);
                bundleVToR.putBundle(pkgStr, buildPromotionBundle(vProMotionEnable));
            }
            if (refreshRatePkgs.size() > 0) {
                pkgStr = joinPkgNames(refreshRatePkgs);
                bundleVToR.putBundle(pkgStr, buildPromotionBundle(false));
            }
            return bundleVToR;
        }


        /**
         * Builds first, so promotionDisabledPkgs already matches pkgList when the list is copied
         * and sent, and only then sends the per-package bundles.
         */
        public void applyPromotionMap(HashMap pkgList) {
            Bundle promotionBundle = buildPromotionMap(pkgList);
            List promotionPkg = new ArrayList(promotionDisabledPkgs);
            setDisabledList((ArrayList) promotionPkg);
            sendPromotionBundle(promotionBundle);
        }


        /**
         * Sends nothing while the switch is off or the list is null; an empty list is still sent,
         * which is how applyDisabledList clears the list.
         */
        public void setDisabledList(ArrayList pkgList) {
            if (promotionSwitchEnabled) {
                if (pkgList != null) {
                    Bundle pkgStateBundle = new Bundle();
                    pkgStateBundle.putBoolean("key_has_promotion_disabled_list", true);
                    pkgStateBundle.putStringArrayList("key_mode120_promotion_disabled_list", pkgList);
                    RmsManager.setBundle("key_promotion_settings", pkgStateBundle);
                }
            }
        }
    }

    /**
     * Private, so only the eager static instance exists.
     */
    private UserManualFpsSetting() {
        prefs = BaseApplication.getSharedPreferences("user_manual_fps_set_prefs");
    }

    /**
     * Runs from message 3 three seconds after a removal event. It sends nothing to RMS and clears
     * lastPkg, so a later add of the same name is not treated as paired with this removal.
     */
    private void removePkgState(String pkgName) {
        if (pkgStateMap.containsKey(pkgName)) {
            pkgStateMap.remove(pkgName);
        }
        // savePkgStates writes nothing when the map is empty, so removing the last entry leaves
        // the stored sets as they were.
        savePkgStates();
        lastPkg = null;
        // Only configured-hidden packages ever enter hiddenPkgs, so the first check limits the
        // removal to them.
        if (hiddenPkgs2.contains(pkgName) && hiddenPkgs.contains(pkgName)) {
            hiddenPkgs.remove(pkgName);
            saveHiddenPkgs();
        }
    }

    /**
     * Takes one of two paths, chosen by the stored init flag. The initialized path loads stored
     * states and reconciles them with launcher packages only when needed; the first-run path gives
     * every launcher package a default. Both retry when under 10 packages are seen, and both then
     * register the listener, send the full map and enable the provider.
     */
    private void syncPkgStates() {
        // The flag is written only after a first-run pass sees at least 10 launchable packages.
        if (prefs.getInt("key_pkg_state_inited", 0) == 1) {
            loadPkgStates();
            loadHiddenPkgs();
            // Drops any stored state for a package that is now in the configured hidden list.
            Iterator itor = hiddenPkgs2.iterator();
            while (itor.hasNext()) {
                String hiddenPkg = (String) itor.next();
                if (pkgStateMap.containsKey(hiddenPkg)) {
                    pkgStateMap.remove(hiddenPkg);
                }
            }
            installedPkgs = queryLaunchablePkgs();
            TaggedLog.debug("UserManualFpsSetting", "mInstalledPkg size= " + installedPkgs.size()
                    + " mHiddenPkg size= " + hiddenPkgs.size() + " sPkgStateMap size = " + pkgStateMap.size());

            // && binds tighter than ||, so this runs on forceUpdate or on a count mismatch with
            // more than 10 packages. Example: 50 installed, 3 hidden and 47 states match and skip;
            // 48 states reconcile. At exactly 10 packages a mismatch is not reconciled, yet states
            // still count as loaded below.
            if (installedPkgs.size() != hiddenPkgs.size() + pkgStateMap.size() && installedPkgs.size() > 10
                    || forceUpdate) {
                if (forceUpdate) {
                    forceUpdate = false;
                }
                Iterator it = installedPkgs.iterator();
                while (it.hasNext()) {
                    String addedPkg = (String) it.next();
                    // New packages get their default through initPkgState, which puts
                    // configured-hidden ones into hiddenPkgs instead of the map.
                    if (!pkgStateMap.containsKey(addedPkg) && !hiddenPkgs.contains(addedPkg)) {
                        initPkgState(addedPkg);
                    }
                }
                // Removals are collected first because removing while iterating entrySet would
                // throw ConcurrentModificationException.
                HashSet deletePkg = new HashSet();
                for (Map.Entry otherEntry : (Set<Map.Entry>) pkgStateMap.entrySet()) {
                    if (!installedPkgs.contains(otherEntry.getKey())) {
                        deletePkg.add((String) otherEntry.getKey());
                    }
                }
                if (!deletePkg.isEmpty()) {
                    Iterator deletePkgItor = deletePkg.iterator();
                    while (deletePkgItor.hasNext()) {
                        String pkg = (String) deletePkgItor.next();
                        pkgStateMap.remove(pkg);
                    }
                }
                savePkgStates();
                saveHiddenPkgs();
            }
            // too few packages found: retry later, up to 10 times
            if (installedPkgs.size() < 10) {
                if (retryCount < 10) {
                    retryCount++;
                    TaggedLog.debug("UserManualFpsSetting", "retry get, mInstalledPkg size= "
                            + installedPkgs.size() + " mRetryCount=" + retryCount);
                    // Message 1 re-runs the whole sync two seconds later.
                    handler.sendEmptyMessageDelayed(1, 2000L);
                }
            } else {
                pkgStatesLoaded = true;
            }
        } else {
            // First-run path: stored states are ignored and every launcher package gets its
            // default.
            installedPkgs = queryLaunchablePkgs();
            TaggedLog.debug("UserManualFpsSetting", "init, mInstalledPkg size= " + installedPkgs.size());
            Iterator initItor = installedPkgs.iterator();
            while (initItor.hasNext()) {
                initPkgState((String) initItor.next());
            }
            savePkgStates();
            saveHiddenPkgs();
            if (installedPkgs.size() < 10) {
                if (retryCount < 10) {
                    retryCount++;
                    TaggedLog.debug("UserManualFpsSetting", "retry get, mInstalledPkg size= "
                            + installedPkgs.size() + " mRetryCount=" + retryCount);
                    handler.sendEmptyMessageDelayed(1, 2000L);
                }
            } else {
                // Because the flag waits for 10 packages, a boot that sees fewer repeats this
                // first-run path on each retry.
                prefs.edit().putInt("key_pkg_state_inited", 1).apply();
                pkgStatesLoaded = true;
            }
        }

        // Package events are not received until states load, so earlier installs are picked up
        // only by a later sync.
        if (pkgStatesLoaded && !listenerRegistered) {
            ListenerRegistry.addPackageListener(this);
            listenerRegistered = true;
        }
        // The full map, including alwaysOn overrides, is sent on every sync, retries included.
        applyConfigs(buildPkgStateMap());
        enableStateProvider();
    }

    /**
     * Called from initialize. Example: rates {60, 90, 120} keep {90, 120}.
     */
    private void loadSupportedRefreshRates() {
        ArrayList supportedRates = RefreshRateManager.getSupportedRates();
        Iterator ite = supportedRates.iterator();
        while (ite.hasNext()) {
            Integer rate = (Integer) ite.next();
            if (rate.intValue() > 62) {
                this.supportedRefreshRates.add(rate);
            }
        }
        TaggedLog.debug("UserManualFpsSetting", "mSupportedRefreshRates = "
                + this.supportedRefreshRates.toString());
    }

    /**
     * Picks the output path. With promotion and neither a default-disable property nor DC18 v2,
     * PromotionDisabler handles it; otherwise promotion goes to the disable-promotion key. Without
     * promotion but with the user setting, refresh-rate configs are sent, preceded by
     * disable-promotion configs under DC18 v2. With neither, nothing is sent.
     */
    private void applyConfigs(HashMap pkgList) {
        if (promotionSupported) {
            if (TextUtils.isEmpty(promotionDisableDefault) && !dc18Enabled) {
                promotionDisabler.applyPromotionMap(pkgList);
                return;
            }
            sendDisablePromotionConfigs(buildConfigBundle(pkgList));
        } else if (userRefreshRateSetting) {
            if (dc18Enabled) {
                sendDisablePromotionConfigs(buildConfigBundle(pkgList));
            }
            sendRefreshRateConfigs(buildConfigBundle(pkgList));
        }
    }

    /**
     * A version of -1 means the key_version entry is left out; key_pending is always set.
     */
    private void sendRefreshRateConfigs(Bundle refreshRateCmd) {
        Bundle valueBundle = new Bundle();
        valueBundle.putBundle("key_xml_settings", refreshRateCmd);
        int refreshRateVersion = NameListConfigApplier.getInstance().appFpsSettingsVersion;
        if (refreshRateVersion != -1) {
            valueBundle.putInt("key_version", refreshRateVersion);
        }
        valueBundle.putBoolean("key_pending", true);
        RmsManager.setBundle("key_app_fps_settings", valueBundle);
        TaggedLog.debug("UserManualFpsSetting", "setRefreshRateConfigs KEY_VERSION = "
                + refreshRateVersion);
    }

    /**
     * Same envelope as sendRefreshRateConfigs, but versioned by promotionAdjusterVersion and sent
     * under the disable-promotion key.
     */
    private void sendDisablePromotionConfigs(Bundle disablePromotionCmd) {
        Bundle valueBundle = new Bundle();
        valueBundle.putBundle("key_xml_settings", disablePromotionCmd);
        int disablePromotionVersion = NameListConfigApplier.getInstance().promotionAdjusterVersion;
        if (disablePromotionVersion != -1) {
            valueBundle.putInt("key_version", disablePromotionVersion);
        }
        valueBundle.putBoolean("key_pending", true);
        RmsManager.setBundle("key_disable_promotion_settings", valueBundle);
        TaggedLog.debug("UserManualFpsSetting", "setRefreshRateConfigsForDisablePromotion KEY_VERSION = "
                + disablePromotionVersion);
    }

    /**
     * Copies hiddenPkgs into a new ArraySet before storing it.
     */
    private void saveHiddenPkgs() {
        // An empty set is written too, so a removed last entry does not come back.
        ArraySet moudleHiddenSet = new ArraySet();
        Iterator hiddenPkgs2 = hiddenPkgs.iterator();
        while (hiddenPkgs2.hasNext()) {
            moudleHiddenSet.add((String) hiddenPkgs2.next());
        }
        prefs.edit().putStringSet("key_prefs_set_pkg_state_hidden", moudleHiddenSet)
                .apply();
    }

    /**
     * Splits the map into on and off sets; when the map is empty, nothing is written and the
     * previous sets stay stored.
     */
    private void savePkgStates() {
        if (!pkgStateMap.isEmpty()) {
            ArraySet onSet = new ArraySet();
            ArraySet offSet = new ArraySet();

            Iterator it = pkgStateMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                // Any value other than 1 is stored as off.
                if (((Integer) entry.getValue()).intValue() == 1) {
                    onSet.add((String) entry.getKey());
                } else {
                    offSet.add((String) entry.getKey());
                }
            }
            // Two separate edits, each applied asynchronously.
            prefs.edit().putStringSet("key_prefs_set_pkg_state_on", onSet).apply();
            prefs.edit().putStringSet("key_prefs_set_pkg_state_off", offSet).apply();
        }
    }

    /**
     * Default order: configured hidden goes to hiddenPkgs with no state; on the old project model
     * only the default-off list is 0; otherwise default-on packages and games (per isGamePkg) get
     * 1, and the rest get 0.
     */
    private void initPkgState(String pkgName) {
        if (hiddenPkgs2.contains(pkgName)) {
            hiddenPkgs.add(pkgName);
        } else if (oldProjectModel) {
            if (oldProjectDefaultOffPkgs.contains(pkgName)) {
                pkgStateMap.put(pkgName, 0);
            } else {
                pkgStateMap.put(pkgName, 1);
            }
        } else if (defaultOnPkgs.contains(pkgName) || isGamePkg(pkgName)) {
            pkgStateMap.put(pkgName, 1);
        } else {
            pkgStateMap.put(pkgName, 0);
        }
    }

    /**
     * Snapshots the pending map under its lock, forces alwaysOn packages to 1 in the snapshot
     * only, and sends just those packages rather than the full map. commitUpdates then merges the
     * raw pending values, and buildPkgStateMap re-applies the alwaysOn override on later full
     * sends.
     */
    private void applyUpdates() {
        TaggedLog.debug("UserManualFpsSetting", "applyUpdateFpsSettings ");
        HashMap mUpdateMap = new HashMap();
        synchronized (pkgUpdateMap) {
            if (pkgUpdateMap.isEmpty()) {
                return;
            }
            mUpdateMap.putAll(pkgUpdateMap);
        }
        Iterator alwaysOnItor = alwaysOnPkgs.iterator();
        while (alwaysOnItor.hasNext()) {
            String alwaysOnPkg = (String) alwaysOnItor.next();
            if (mUpdateMap.containsKey(alwaysOnPkg)) {
                mUpdateMap.put(alwaysOnPkg, 1);
            }
        }
        if (!mUpdateMap.isEmpty()) {
            applyConfigs(mUpdateMap);
            commitUpdates();
        }
    }

    /**
     * 1 is PackageManager's enabled state and, as the flag, DONT_KILL_APP; a provider left in its
     * default or disabled state is switched to enabled.
     */
    private void enableStateProvider() {
        Context context = BaseApplication.getContext();
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(), UserManualFpsProvider.class.getName());

        int state = pm.getComponentEnabledSetting(componentName);
        if (state != 1) {
            pm.setComponentEnabledSetting(componentName, 1, 1);
            TaggedLog.debug("UserManualFpsSetting", "disabled,  setComponentEnabledSetting enable .. ");
        }
    }

    /**
     * For each supported rate registers a rule for the packages: on requests that rate itself, off
     * requests 60. Example: rates {90, 120} with on give (pkgs, "90", 90) and (pkgs, "120", 120).
     */
    private void addFpsToList(ArrayList pkgs, boolean isOn) {
        Iterator itor = supportedRefreshRates.iterator();
        while (itor.hasNext()) {
            String rate = Integer.toString(((Integer) itor.next()));
            if (isOn) {
                RefreshRateManager.putRateRules(pkgs, rate, Integer.parseInt(rate));
            } else {
                RefreshRateManager.putRateRules(pkgs, rate, 60);
            }
        }
    }

    /**
     * A package counts as a game here only when DC18 v2 and promotion are both on; the log line
     * shows the plain game check either way.
     */
    private boolean isGamePkg(String pkg) {
        TaggedLog.debug("UserManualFpsSetting", "pkgname= " + pkg
                + ", isgame = " + CommonGameManager.getInstance().isGamePackage(pkg));
        return dc18Enabled && promotionSupported && CommonGameManager.getInstance().isGamePackage(pkg);
    }

    /**
     * Copies pkgStateMap and sets every alwaysOn package to 1, including ones not installed.
     */
    private HashMap buildPkgStateMap() {
        HashMap states = new HashMap();
        states.putAll(pkgStateMap);
        if (!alwaysOnPkgs.isEmpty()) {
            Iterator itor = alwaysOnPkgs.iterator();
            while (itor.hasNext()) {
                states.put((String) itor.next(), 1);
            }
        }
        return states;
    }

    public static UserManualFpsSetting getInstance() {
        return instance;
    }

    /**
     * Packages with a MAIN/LAUNCHER activity; the set holds each package once even when it has
     * several such activities.
     */
    private HashSet queryLaunchablePkgs() {
        PackageManager pm = BaseApplication.getContext().getPackageManager();
        HashSet set = new HashSet();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        Iterator itor = pm.queryIntentActivities(intent, 0).iterator();
        while (itor.hasNext()) {
            set.add(((ResolveInfo) itor.next()).activityInfo.packageName);
        }
        return set;
    }

    /**
     * Priority 0 leaves out the priority key.
     */
    private Bundle buildDefaultBundle(boolean isOn) {
        return buildBundle(isOn, 0);
    }

    /**
     * Always adds the plain (-1) entries. Under promotion with a default-disable property it also
     * adds state 0 with the 120 fps request and state 1 entries, which only get distinct keys
     * under V2; without V2, fillBundle returns before adding anything for those states.
     */
    private Bundle buildBundle(boolean isOn, int priority) {
        Bundle bundle = new Bundle();
        fillBundle(bundle, isOn, -1, false, priority);
        if (promotionSupported && !TextUtils.isEmpty(promotionDisableDefault)) {
            fillBundle(bundle, isOn, 0, true, priority);
            fillBundle(bundle, isOn, 1, false, priority);
        }
        return bundle;
    }

    /**
     * Keys each supported rate, with the state appended under V2. Example: rate 120 with state 0
     * gives "120_0", and with state -1 gives "120_-1". Without V2, any state other than -1 returns
     * false at the first rate and adds nothing. Every key shares the same inner bundle: off
     * requests 60, on with vPro requests 120, and plain on sets touch min 60.
     */
    private boolean fillBundle(Bundle bundle, boolean isOn, int state, boolean vPro, int priority) {
        Bundle inner = new Bundle();
        Iterator itor = supportedRefreshRates.iterator();
        while (itor.hasNext()) {
            String rate = Integer.toString(((Integer) itor.next()));
            if (RefreshRateRequester.isV2Supported()) {
                rate = String.format("%s_%d", rate, Integer.valueOf(state));
            } else if (state != -1) {
                return false;
            }
            bundle.putBundle(rate, inner);
        }
        if (isOn) {
            if (vPro) {
                inner.putInt("key_req_fps", 120);
            } else {
                inner.putInt("key_touch_min", 60);
            }
        } else {
            inner.putInt("key_req_fps", 60);
        }
        if (priority != 0) {
            inner.putInt("key_req_priority", priority);
        }
        return true;
    }

    /**
     * Unlike fillBundle, each rate gets its own inner bundle: on sets touch max 90 and min 60, off
     * requests 60.
     */
    private Bundle buildTouchBundle(boolean isOn) {
        Bundle bundle120to90 = new Bundle();
        Iterator rates = supportedRefreshRates.iterator();
        while (rates.hasNext()) {
            String tmp = Integer.toString(((Integer) rates.next()).intValue());
            Bundle pkgNameBundle = new Bundle();
            bundle120to90.putBundle(tmp, pkgNameBundle);
            if (isOn) {
                pkgNameBundle.putInt("key_touch_max", 90);
                pkgNameBundle.putInt("key_touch_min", 60);
            } else {
                pkgNameBundle.putInt("key_req_fps", 60);
            }
        }
        return bundle120to90;
    }

    /**
     * Same shape as the default bundle, plus key_req_priority 11.
     */
    private Bundle buildPriorityBundle(boolean isOn) {
        return buildBundle(isOn, 11);
    }

    /**
     * On makes each rate key request that rate; off requests 60 for all. Example: {90, 120} on
     * gives "90" → 90 and "120" → 120.
     */
    private Bundle buildReqFpsBundle(boolean isOn) {
        Bundle reqFpsBundle = new Bundle();
        int fps = 60;
        Iterator rates = supportedRefreshRates.iterator();
        while (rates.hasNext()) {
            String tmp = Integer.toString(((Integer) rates.next()).intValue());
            Bundle pkgNameBundle = new Bundle();
            reqFpsBundle.putBundle(tmp, pkgNameBundle);
            if (isOn) {
                pkgNameBundle.putInt("key_req_fps", Integer.parseInt(tmp));
            } else {
                pkgNameBundle.putInt("key_req_fps", fps);
            }
        }
        return reqFpsBundle;
    }

    /**
     * Replaces the in-memory set only when the stored set is non-empty; a missing or empty stored
     * set leaves the current contents alone.
     */
    private void loadHiddenPkgs() {
        Set<String> moudleHiddenSet = prefs.getStringSet("key_prefs_set_pkg_state_hidden", null);
        if (moudleHiddenSet != null && !moudleHiddenSet.isEmpty()) {
            hiddenPkgs.clear();
            for (String value : moudleHiddenSet) {
                hiddenPkgs.add(value);
            }
        }
        TaggedLog.debug("UserManualFpsSetting", "getPkgHiddenFromPrefs  mHiddenPkg = "
                + hiddenPkgs.toString());
    }

    /**
     * Called only on the initialized path; off is loaded second, so a package found in both sets
     * ends up off.
     */
    private void loadPkgStates() {
        Set onPkgs = prefs.getStringSet("key_prefs_set_pkg_state_on", null);
        Set offPkgs = prefs.getStringSet("key_prefs_set_pkg_state_off", null);
        pkgStateMap.clear();
        Iterator it = onPkgs.iterator();
        while (it.hasNext()) {
            pkgStateMap.put((String) it.next(), 1);
        }
        it = offPkgs.iterator();
        while (it.hasNext()) {
            pkgStateMap.put((String) it.next(), 0);
        }
        TaggedLog.debug("UserManualFpsSetting", "getPkgStateMapFromPrefs");
    }

    /**
     * The parameter shadows the static pkgStateMap, so only the passed map is read. Packages in
     * state 1 are ranked 120To90, then game, then enhance, then plain; packages in state 0 are
     * ranked game, then enhance, then plain, with 120To90 ignored. Example: {a:1 in 120To90, g:0
     * game, b:0} gives "a" → touch bundle, "g" → 60 request, "b" → default off.
     */
    private Bundle buildConfigBundle(HashMap pkgStateMap) {
        Bundle bundle = new Bundle();
        HashSet onList = new HashSet();
        HashSet offList = new HashSet();
        HashSet refreshRateList = new HashSet();
        HashSet onGameList = new HashSet();
        HashSet offGameList = new HashSet();
        HashSet enhance120List = new HashSet();
        HashSet enhance60List = new HashSet();

        Iterator it = pkgStateMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((Integer) entry.getValue()).intValue() == 1) {
                if (mode120To90Pkgs.contains(entry.getKey())) {
                    refreshRateList.add((String) entry.getKey());
                } else if (CommonGameManager.getInstance().isGamePackage((String) entry.getKey())) {
                    onGameList.add((String) entry.getKey());
                } else if (enhancePriorityPkgs.contains(entry.getKey())) {
                    enhance120List.add((String) entry.getKey());
                } else {
                    onList.add((String) entry.getKey());
                }
            } else if (CommonGameManager.getInstance().isGamePackage((String) entry.getKey())) {
                offGameList.add((String) entry.getKey());
            } else if (enhancePriorityPkgs.contains(entry.getKey())) {
                enhance60List.add((String) entry.getKey());
            } else {
                offList.add((String) entry.getKey());
            }
        }
        if (onList.size() > 0) {
            bundle.putBundle(joinPkgNames(onList), buildDefaultBundle(true));
        }
        if (offList.size() > 0) {
            bundle.putBundle(joinPkgNames(offList), buildDefaultBundle(false));
        }
        if (refreshRateList.size() > 0) {
            bundle.putBundle(joinPkgNames(refreshRateList), buildTouchBundle(true));
        }
        if (onGameList.size() > 0) {
            bundle.putBundle(joinPkgNames(onGameList), buildReqFpsBundle(true));
            // Games are also registered with RefreshRateManager only when isPromotionSettable
            // holds.
            if (isPromotionSettable()) {
                addFpsToList(new ArrayList(onGameList), true);
            }
        }
        if (offGameList.size() > 0) {
            bundle.putBundle(joinPkgNames(offGameList), buildReqFpsBundle(false));
            if (isPromotionSettable()) {
                addFpsToList(new ArrayList(offGameList), false);
            }
        }
        if (enhance120List.size() > 0) {
            bundle.putBundle(joinPkgNames(enhance120List), buildPriorityBundle(true));
        }
        if (enhance60List.size() > 0) {
            bundle.putBundle(joinPkgNames(enhance60List), buildPriorityBundle(false));
        }
        return bundle;
    }

    /**
     * Joins with '|' in HashSet iteration order, so {a, b} may give "a|b" or "b|a"; parseConfig
     * splits on the same separator.
     */
    private String joinPkgNames(HashSet pkgList) {
        int i = 0;
        if (pkgList == null || pkgList.size() == 0) {
            return "";
        }
        String[] pkgStringArray = (String[]) pkgList.toArray(new String[pkgList.size()]);
        StringBuilder builder = new StringBuilder();
        while (i < pkgStringArray.length) {
            builder.append(pkgStringArray[i]);
            if (i < pkgStringArray.length - 1) {
                builder.append("|");
            }
            i++;
        }
        return builder.toString();
    }

    /**
     * Hidden packages are stored at once with no state. Others queue the same default initPkgState
     * would pick, and requestApply sends them only after states have loaded; until then they wait
     * in pkgUpdateMap.
     */
    private void onPkgAdded(String pkgName) {
        if (hiddenPkgs2.contains(pkgName)) {
            hiddenPkgs.add(pkgName);
            saveHiddenPkgs();
            return;
        }
        if (oldProjectModel) {
            putPkgUpdate(pkgName, oldProjectDefaultOffPkgs.contains(pkgName) ? 0 : 1);
        } else if (defaultOnPkgs.contains(pkgName) || isGamePkg(pkgName)) {
            putPkgUpdate(pkgName, 1);
        } else {
            putPkgUpdate(pkgName, 0);
        }
        requestApply();
    }

    /**
     * Must run before any sync reaches the promotion path, since promotionDisabler and the rate
     * set are filled only here.
     */
    public void initialize() {
        if (!featureEnabled) {
            return;
        }
        TaggedLog.debug("UserManualFpsSetting", "initialize");
        ListenerRegistry.addUserPresentListener(this);
        loadSupportedRefreshRates();
        if (promotionSupported) {
            promotionDisabler = new PromotionDisabler();
        }
    }

    /**
     * True when promotion is unsupported or no default-disable property is set; it gates the game
     * rate rules in buildConfigBundle.
     */
    public boolean isPromotionSettable() {
        if (!promotionSupported || TextUtils.isEmpty(promotionDisableDefault)) {
            return true;
        }
        return false;
    }

    /**
     * Adds trimmed '|'-separated entries to the set named by key; values add up across calls. The
     * overseas and domestic lists both feed defaultOnPkgs, each only on matching devices. Unknown
     * keys are ignored. oldProjectModel is set when any entry equals the product model and is
     * never reset here.
     */
    public void parseConfig(String value, String key) {
        HashSet target = null;
        if (!featureEnabled) {
            return;
        }
        // Starts at a value that matches no case below, so an unknown key leaves target null.
        char c = 65535;
        switch (key) {
            case "hidden":
                c = 0;
                break;
            case "enhancePriority":
                c = 1;
                break;
            case "overseas":
                c = 2;
                break;
            case "demestic":
                c = 3;
                break;
            case "oldProjectDefaultOff":
                c = 4;
                break;
            case "120To90":
                c = 5;
                break;
            case "alwayson":
                c = 6;
                break;
        }
        switch (c) {
            case 0:
                target = hiddenPkgs2;
                break;
            case 1:
                target = enhancePriorityPkgs;
                break;
            case 2:
                if (DeviceInfo.overseas) {
                    target = defaultOnPkgs;
                    break;
                }
                break;
            case 3:
                if (!DeviceInfo.overseas) {
                    target = defaultOnPkgs;
                    break;
                }
                break;
            case 4:
                target = oldProjectDefaultOffPkgs;
                break;
            case 5:
                target = mode120To90Pkgs;
                break;
            case 6:
                target = alwaysOnPkgs;
                break;
        }
        if (target != null) {
            // Example: "a| b" adds "a" and "b".
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(value);
            Iterator it = splitter.iterator();
            while (it.hasNext()) {
                target.add(((String) it.next()).trim());
            }
        }
        // Checked on its own, since this key has no target set.
        if ("oldProjectModel".equals(key)) {
            TextUtils.SimpleStringSplitter splitter2 = new TextUtils.SimpleStringSplitter('|');
            splitter2.setString(value);
            Iterator it = splitter2.iterator();
            while (it.hasNext()) {
                if (((String) it.next()).trim().equals(DeviceInfo.productModel)) {
                    oldProjectModel = true;
                    TaggedLog.debug("UserManualFpsSetting", "isOldProjectModel = true");
                }
            }
        }
    }

    /**
     * Each call posts another message; later ones return early once the pending map is empty.
     */
    public void requestApply() {
        if (pkgStatesLoaded) {
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Merges pending states into pkgStateMap, then clears the pending map under its lock before
     * saving.
     */
    public void commitUpdates() {
        synchronized (pkgUpdateMap) {
            pkgStateMap.putAll(pkgUpdateMap);
            pkgUpdateMap.clear();
        }
        savePkgStates();
    }

    /**
     * The first sync is posted seven seconds out; onUserPresent can replace it with a one-second
     * one.
     */
    public void scheduleInit() {
        if (!featureEnabled) {
            return;
        }
        TaggedLog.debug("UserManualFpsSetting", "setUserManualConfigs......");
        handler.sendEmptyMessageDelayed(1, 7000L);
    }

    /**
     * The flag is cleared only on the initialized path, so after a first-run sync it stays set for
     * the next sync.
     */
    public void forceUpdateConfigs() {
        if (!featureEnabled) {
            return;
        }
        TaggedLog.debug("UserManualFpsSetting", "setUserManualConfigs always update......");
        forceUpdate = true;
        handler.sendEmptyMessage(1);
    }

    /**
     * A later call for the same package overwrites the earlier pending state.
     */
    public void putPkgUpdate(String pkgName, int state) {
        TaggedLog.debug("UserManualFpsSetting", "setsPkgUpdateMap pkgName = " + pkgName + ", state = " + state);
        synchronized (pkgUpdateMap) {
            pkgUpdateMap.put(pkgName, state);
        }
    }

    /**
     * Writes caller-built sets straight to preferences without touching pkgStateMap, which picks
     * them up at the next initialized sync. For non-game calls, it first clears the caller's
     * offList, so the stored off set ends up empty. Skipped under DC18 v2 with promotion.
     */
    public void savePkgStateSets(ArraySet onList, ArraySet offList, boolean isGamePkg) {
        if (dc18Enabled && promotionSupported) {
            TaggedLog.debug("UserManualFpsSetting", "vProMotion with DC18 not Support InterTransmission_V2");
            return;
        }
        if (!isGamePkg) {
            offList.clear();
        }
        prefs.edit().putStringSet("key_prefs_set_pkg_state_on", onList).apply();
        prefs.edit().putStringSet("key_prefs_set_pkg_state_off", offList).apply();
    }

    @Override
    public void onPackageChanged(String pkgName, int state) {
        TaggedLog.debug("UserManualFpsSetting", "onAppChange pkg = " + pkgName + " status = " + state);
        switch (state) {
            case 0:
                // a removal directly followed by an add of the same package cancels the pending removal
                if (pkgName == null || !pkgName.equals(lastPkg) || lastPkgState != 1) {
                    handler.sendMessage(handler.obtainMessage(2, pkgName));
                } else {
                    handler.removeMessages(3, lastPkg);
                }
                // The game manager is told on every state-0 event, paired or not.
                CommonGameManager.getInstance().setNewInstallPkg(pkgName);
                break;
            case 1:
                handler.sendMessageDelayed(handler.obtainMessage(3, pkgName), 3000L);
                break;
        }
        lastPkg = pkgName;
        lastPkgState = state;
    }

    public void clearDefaultLists() {
        if (!featureEnabled) {
            return;
        }
        TaggedLog.debug("UserManualFpsSetting", "clearManualFpsDefaultOnList......");
        defaultOnPkgs.clear();
        hiddenPkgs2.clear();
        alwaysOnPkgs.clear();
        oldProjectDefaultOffPkgs.clear();
        mode120To90Pkgs.clear();
        enhancePriorityPkgs.clear();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                TaggedLog.debug("UserManualFpsSetting", "handle MSG_INIT_MANUAL_FPS_SET");
                syncPkgStates();
                // userPresent is set only by onUserPresent, so a sync posted by scheduleInit alone
                // keeps the unlock listener registered.
                if (userPresent) {
                    ListenerRegistry.removeUserPresentListener(this);
                    userPresent = false;
                }
                break;
            case 2:
                onPkgAdded((String) msg.obj);
                break;
            case 3:
                removePkgState((String) msg.obj);
                break;
            case 4:
                applyUpdates();
                break;
        }
        return false;
    }

    @Override
    public void onUserPresent() {
        TaggedLog.debug("UserManualFpsSetting", " onUserPresent ..  ");
        userPresent = true;
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        handler.sendEmptyMessageDelayed(1, 1000L);
    }

    /**
     * Reads stored sets and returns only packages whose stored state differs from the configured
     * default, working on a copy of the stored set. Example: default-on {a}, stored on {a, b}
     * gives {b}; stored off {a, c} gives {a}. On the old project model, the default-off list plays
     * the reverse role.
     */
    public Set getPkgStateSet(boolean onOff) {
        Set pkgs = new HashSet();
        if (onOff) {
            pkgs = new HashSet(prefs.getStringSet("key_prefs_set_pkg_state_on", pkgs));
            if (oldProjectModel) {
                pkgs.retainAll(oldProjectDefaultOffPkgs);
            } else {
                pkgs.removeAll(defaultOnPkgs);
            }
        } else {
            pkgs = new HashSet(prefs.getStringSet("key_prefs_set_pkg_state_off", pkgs));
            if (oldProjectModel) {
                pkgs.removeAll(oldProjectDefaultOffPkgs);
            } else {
                pkgs.retainAll(defaultOnPkgs);
            }
        }
        return pkgs;
    }
}
