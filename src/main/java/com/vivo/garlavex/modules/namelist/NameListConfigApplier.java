/*
 * Turns parsed name-list configuration files into device-specific settings for refresh rate,
 * thermal, promotion and game management components. ConfigManager calls onConfigLoaded with each
 * registered file. That method parses the stream into a NameList and, for every section whose
 * version exceeds the last applied one, records that version and calls the matching apply method.
 * Apply methods keep only items whose sdk, solution, platform, model and outModel attributes match
 * DeviceInfo. They then either push those items into singleton managers, usually after clearing
 * them, or pack them into Bundles sent through RmsManager.setBundle under the section key.
 * registerConfigListeners must run for any of this to happen.
 */
package com.vivo.garlavex.modules.namelist;

import android.os.Bundle;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.text.TextUtils.SimpleStringSplitter;
import android.util.ArrayMap;
import android.util.FtFeature;

import app.zendetix.ZendetixManager;
import app.zendetix.ControlPanelManager;
import app.boost.AppFuseBoostManager;
import app.config.ConfigManager;
import app.device.GamePlatform;
import app.device.DeviceInfo;
import meltelio.MelteLioInterManager;
import app.zalrinix.ZalriNixManager;
import filter.StringFilter;
import app.fps.DeviceStateTracker;
import app.fps.FpsAdjuster;
import app.fps.FramePacingRegistry;
import app.fps.GameFightingMonitor;
import app.fps.ManualPriviZa;
import app.fps.RefreshRateManager;
import app.fps.ScreenRecordFpsAdjuster;
import app.fps.SwapModelManager;
import app.fps.UserManualFpsSetting;
import app.fps.VsyncImdAdjuster;
import app.fps.BenchMarkAdjuster;
import app.fps.VulkanRenderSetting;
import app.game.GameInfoNotifier;
import app.gameinfo.GameInfoManager;
import app.gamelist.CommonGameManager;
import app.gpu.InterpolatedFpsAdjuster;
import memc.MemcManager;
import perf.boost.OptimizationWhitelist;
import app.policy.FrameAwareDetecter;
import app.event.SceneListenerManager;
import app.report.VaptDataManager;
import app.sched.MonsterPlusSched;
import svp.SvpPidManager;
import thermal.ThermalFpsAdjuster2;
import app.util.SdkChecks;
import app.xmlmap.XmlToObject;

import com.vivo.garlavex.common.RefreshRateRequester;
import com.vivo.garlavex.common.RmsManager;
import com.vivo.garlavex.gamesdk.notify.SdkInfoGetterProxyManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A single instance serves all four registered files, so each version counter below is shared by
 * every file. A section arriving from a second file is applied only if its version is higher than
 * the one last applied from any file.
 */
public class NameListConfigApplier implements ConfigManager.ConfigListener, SdkChecks {
    /**
     * Created eagerly when the class loads. The constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static final NameListConfigApplier instance = new NameListConfigApplier();
    /**
     * Each counter holds the last version applied for one section and starts at -1, so the first
     * section seen with version 0 or higher is applied. Later versions must be strictly greater,
     * so a re-delivered file with the same version changes nothing.
     */
    public int appFpsSettingsVersion = -1;
    private int cgrpSettingsVersion = -1;
    public int displayConfigBitsVersion = -1;
    private int melteLioInterVersion = -1;
    private int exceptCheckVersion = -1;
    private int frameAwareVersion = -1;
    private int gameSdkInfoShareVersion = -1;
    private int gyroVersion = -1;
    private int localSettingsVersion = -1;
    /**
     * Tracks appFpsSettings only when it comes from promotion_adjuster.xml. appFpsSettingsVersion
     * tracks the same section from the other three files, so the two sources are versioned
     * independently.
     */
    public int promotionAdjusterVersion = -1;
    private int promotionNameVersion = -1;
    public int promotionVersion = -1;
    private int proxyBrSettingsVersion = -1;
    private int refreshRateAdjusterVersion = -1;
    private int screenRecordFpsVersion = -1;
    private int tempFpsVersion = -1;
    private int thermalSettingsVersion = -1;
    public int vspaSettingsVersion = -1;

    /**
     * Shared by matchesSolution, matchesPlatformWithFps, matchesModel and matchesOutModel. Each of
     * them points it at the value under test and resets it after iterating, so no text is left in
     * the splitter between calls.
     */
    private static final SimpleStringSplitter dashSplitter = new SimpleStringSplitter('-');
    /**
     * Read once at class load. The DC18P platform token is honoured only when the feature is
     * present and its version attribute equals "2.0". A missing attribute defaults to "1.0", which
     * leaves the token disabled.
     */
    private static boolean isDc18PulseSupported = FtFeature.isFeatureSupport("vivo.hardware.dc_18_pulse");
    private static boolean isDc18PulseV2 = "2.0".equals(
            FtFeature.getFeatureAttribute("vivo.hardware.dc_18_pulse", "version", "1.0"));
    private static boolean isDc18PulseEnabled = isDc18PulseSupported && isDc18PulseV2;
    /**
     * Read once at class load from a system property, defaulting to false. When it is true, any
     * platform value containing vProMotion matches in matchesPlatformWithFps.
     */
    public static boolean isPromotionSupported = SystemProperties.getBoolean("persist.sys.promotion_supported", false);

    private NameListConfigApplier() {
    }

    /**
     * Resets the ZalriNix entry holder. When the common item matches this device, it sets one
     * entry from the item's name, value, thread name and begin and end scenes. Clearing first
     * means a newer version without a matching common item leaves the holder empty. onConfigLoaded
     * only calls this with a non-null argument; common and its item may still be null.
     */
    private void applyExceptCheck(NameList.Configs.ExceptCheckSettings exceptCheckSettings) {
        ZalriNixManager.EntryHolder entryHolder = ZalriNixManager.getInstance().entryHolder;
        entryHolder.clear();
        if (!(exceptCheckSettings.common == null || exceptCheckSettings.common.item == null)) {
            NameList.Configs.ExceptCheckSettings.Common.Item item = exceptCheckSettings.common.item;
            if (matchesFilter(item.sdk, item.solution, item.platform, item.model, item.outModel)) {
                entryHolder = ZalriNixManager.getInstance().entryHolder;
                NameList.Configs.ExceptCheckSettings.Common.Item commonItem = exceptCheckSettings.common.item;
                entryHolder.setEntry(commonItem.name, commonItem.value, commonItem.threadName, commonItem.beginScene, commonItem.endScene);
            }
        }
    }

    /**
     * Replaces all SvpPidManager rules. They are cleared first, then each matching item adds a
     * rule from its package name, fps, quality, thread id and thread name. A null argument or a
     * null item list leaves the rules empty.
     */
    private void applyFrameAware(NameList.Configs.FrameAwareSettings frameAwareSettings) {
        SvpPidManager.getInstance().getRules().clearRules();
        if (!(frameAwareSettings == null || frameAwareSettings.item == null)) {
            for (NameList.Configs.FrameAwareSettings.Item item : frameAwareSettings.item) {
                if (matchesFilter(item.sdk, item.solution, item.platform, item.model, item.outModel)) {
                    SvpPidManager.getInstance().getRules().addRule(item.pkgname, item.fps, item.quality, item.threadId, item.threadname);
                }
            }
        }
    }

    /**
     * Clears the share config, then hands every list named key_permit_push_gamesdkinfo_list to
     * GameInfoNotifier.parseShareConfig as a whole. No device filtering happens here. Several
     * lists with that name are each parsed in order, and lists with other names are skipped.
     */
    private void applyGameSdkInfoShare(NameList.Configs.GameSdkInfoShareSettings gameSdkInfoShareSettings) {
        ArrayList<NameList.Configs.GameSdkInfoShareSettings.List> list = gameSdkInfoShareSettings.list;
        GameInfoNotifier.getInstance().clearShareConfig();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i).name;
                if (!TextUtils.isEmpty(name) && name.equals("key_permit_push_gamesdkinfo_list")) {
                    GameInfoNotifier.getInstance().parseShareConfig(list.get(i));
                }
            }
        }
    }

    /**
     * Clears the supported apps, then loads the apps of every item in lists named
     * key_gyro_promotion_settings_list whose model and outModel match. Unlike matchesFilter, this
     * check does not look at sdk, solution or platform.
     */
    private void applyGyro(NameList.Configs.GyroSettings gyroSettings) {
        GameInfoManager.getInstance().clearSupportedApps();
        ArrayList<NameList.Configs.GyroSettings.List> list = gyroSettings.list;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i).name;
                if (!(TextUtils.isEmpty(name) || list.get(i).item == null)) {
                    for (NameList.Configs.GyroSettings.List.Item item : list.get(i).item) {
                        // The list-name test sits inside the item loop, so items of other lists
                        // are still visited but never loaded.
                        if (matchesModel(item.model) && matchesOutModel(item.outModel)
                                && name.equals("key_gyro_promotion_settings_list")) {
                            GameInfoManager.getInstance().loadSupportedApps(item.apps);
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses decimal text, or hexadecimal text with a 0x or 0X prefix, and returns 0 for null. For
     * example, "0x1F" gives 31 and "26" gives 26. Integer.parseInt rejects surrounding spaces and
     * hex values above 0x7FFFFFFF. The NumberFormatException it throws is not caught here, so it
     * reaches the calling apply method and from there onConfigLoaded's caller.
     */
    public static int parseIntOrHex(String text) {
        if (text == null) {
            return 0;
        }
        if (text.startsWith("0x") || text.startsWith("0X")) {
            return Integer.parseInt(text.substring(2), 16);
        }
        return Integer.parseInt(text);
    }

    /**
     * Rebuilds every store fed by the localSettings section. Most targets are cleared first. Then
     * each item that passes matchesFilter is dispatched, by its list's name, to exactly one
     * handler; list names not in the switch are ignored. Because clearing comes before loading, a
     * newer version replaces the cleared stores instead of adding to them.
     */
    private void applyLocalSettings(NameList.Configs.LocalSettings localSettings) {
        ArrayList<NameList.Configs.LocalSettings.List> list = localSettings.list;
        RefreshRateManager.clearPkgConfigs();
        RefreshRateManager.clearPkgRates();
        RefreshRateManager.clearRateGroups();
        RefreshRateManager.clearPkgValues();
        AppFuseBoostManager.getInstance().clearPkgList();
        UserManualFpsSetting.getInstance().clearDefaultLists();
        StringFilter.getInstance().clear();
        ControlPanelManager.getInstance().clearPendingPackages();
        ZendetixManager.getInstance().clearSupportedApps();
        VaptDataManager.getInstance().resetConfig();
        FramePacingRegistry.clearRules();
        RefreshRateManager.clearDynamicPkgs();
        RefreshRateManager.clearHighRatePkgs();
        GameFightingMonitor.getInstance().clearAllowedPackages();
        OptimizationWhitelist.getBatteryManager();
        VsyncImdAdjuster.getInstance();
        VsyncImdAdjuster.clearConfigs();
        SdkInfoGetterProxyManager.getInstance();
        SdkInfoGetterProxyManager.clearPkgNames();
        CommonGameManager.getInstance().clearBoostPackages();
        // Standard-promotion packages are gathered from every item and set once below, since
        // setBlockedPkgs replaces the whole list.
        ArrayList<String> blockedPkgs = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i).name;
                // Lists with an empty name or no items are skipped whole, before any item is
                // filtered.
                if (!(TextUtils.isEmpty(name) || list.get(i).item == null)) {
                    for (NameList.Configs.LocalSettings.List.Item item : list.get(i).item) {
                        if (matchesFilter(item.sdk, item.solution, item.platform, item.model, item.outModel)) {
                            // The string switch compares names exactly and case-sensitively. Each
                            // item belongs to a single list, so it reaches at most one handler.
                            switch (name) {
                                case "key_game_fighting_list":
                                    GameFightingMonitor.getInstance().loadAllowedPackages(item.name);
                                    break;
                                case "key_game_monsterplus_settings":
                                    // item.intArray is populated because onConfigLoaded maps the
                                    // /configs/localSettings/list/item/intArray path to an int
                                    // array when building the parser.
                                    MonsterPlusSched.getInstance().updateConfig(item.name, item.intArray, item.value);
                                    break;
                                case "key_manual_fps_default_on_list":
                                    UserManualFpsSetting.getInstance().parseConfig(item.name, item.value);
                                    break;
                                case "key_game_fighting_settings":
                                    GameFightingMonitor.getInstance().parseConfig(item.name, item.value);
                                    break;
                                case "key_frame_aware_detect":
                                    FrameAwareDetecter.getInstance().setAwarePackages(item.name);
                                    break;
                                case "key_frame_pacing_list":
                                    FramePacingRegistry.addPacingRule(item.name, item.value, item.appFps);
                                    break;
                                case "key_interpolated_fps_feature_list":
                                    MemcManager.getInstance().parseConfig(item.name, item.value);
                                    break;
                                case "key_non_game_list":
                                    RefreshRateManager.addHighRatePkgs(item.name);
                                    break;
                                case "key_control_zendetix_list":
                                    ZendetixManager.getInstance().updateSupportedApps(item.name, item.value);
                                    break;
                                case "key_supported_private_fps_game":
                                    RefreshRateManager.putPkgConfig(item.name, item.value);
                                    break;
                                case "key_wronginfo_game_list":
                                    StringFilter.getInstance().add(item.name);
                                    break;
                                case "key_game_default_fps_list":
                                    RefreshRateManager.putPkgRate(item.name, item.value);
                                    break;
                                case "key_supported_private_fps_game_list":
                                    RefreshRateManager.putRateGroup(item.name, item.value);
                                    break;
                                case "key_vgt_flags_list":
                                    OptimizationWhitelist.registerPackages(item.name, item.value);
                                    break;
                                case "key_supported_private_fps_settings":
                                    FpsAdjuster.getInstance().applyDebugSettings(item.name, item.value);
                                    break;
                                case "fuse_bind_core_app_list":
                                    AppFuseBoostManager.getInstance().addPkg(item.name);
                                    break;
                                case "carlife_touch_disable_list":
                                    ScreenRecordFpsAdjuster.getInstance().setTouchTimeoutDisabled(item.value);
                                    break;
                                case "key_standard_promotion_mode_game_list":
                                    blockedPkgs.add(item.name);
                                    break;
                                case "key_class_game_config_list":
                                    CommonGameManager.getInstance().updateForcedOrExcluded(item.name, item.value);
                                    break;
                                case "key_vsync_imd_settings":
                                    VsyncImdAdjuster.getInstance().onConfigText(item.name, item.value);
                                    break;
                                case "key_interpolated_fps_list":
                                    MemcManager.getInstance().onSourceChanged(item.name);
                                    break;
                                case "key_permit_get_gamesdkinfo_list":
                                    SdkInfoGetterProxyManager.getInstance();
                                    SdkInfoGetterProxyManager.addPkgNames(item.name);
                                    break;
                                case "key_game_need_battle_status_list":
                                    CommonGameManager.getInstance().addBoostPackages(item.name);
                                    break;
                                case "key_game_ltpo_list":
                                    RefreshRateManager.addDynamicPkgs(item.name);
                                    break;
                                case "key_control_vapt_list":
                                    VaptDataManager.getInstance().initialize(item.name, item.value);
                                    break;
                                case "key_supported_more_fps_game_list":
                                    RefreshRateManager.putPkgValue(item.name, item.value);
                                    break;
                                case "key_control_panel_list":
                                    ControlPanelManager.getInstance().applyPackageSetting(item.name, item.value);
                                    break;
                                case "key_game_swap_model_project":
                                    // Called once per matching item in this list, with no item
                                    // fields passed, so two matching items call initialize twice.
                                    SwapModelManager.getInstance().initialize();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // Matching items "a" and "b" give "a|b". The call runs even when no such item matched, so
        // the previous list is replaced in that case as well.
        RefreshRateManager.setBlockedPkgs(TextUtils.join("|", blockedPkgs));
        // Runs after the loop, so it follows every initialize call made for key_control_vapt_list
        // items in this version.
        VaptDataManager.getInstance().reset();
        OptimizationWhitelist.getContext();
    }

    /**
     * ManualPriviZa defaults are cleared even when no list is present. Only lists named
     * key_manual_fps_promotion_on_list add options.
     */
    private void applyPromotionName(NameList.Configs.PromotionNameSettings promotionNameSettings) {
        ArrayList<NameList.Configs.PromotionNameSettings.List> list = promotionNameSettings.list;
        ManualPriviZa.getInstance().clearFpsDefaults();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i).name;
                if (!(TextUtils.isEmpty(name) || list.get(i).item == null)) {
                    for (NameList.Configs.PromotionNameSettings.List.Item item : list.get(i).item) {
                        // Items are filtered before the list-name test, so items of other lists
                        // pass through matchesFilter but add no option.
                        if (matchesFilter(item.sdk, item.solution, item.platform, item.model, item.outModel)
                                && name.equals("key_manual_fps_promotion_on_list")) {
                            ManualPriviZa.getInstance().addToOptionList(item.name, item.value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one Bundle that maps each list title, with spaces removed, to the bundles of its
     * matching items. It wraps that Bundle under key_xml_settings together with key_version and
     * sends it to RmsManager under the section key. Without a key, or when no list produced an
     * item, nothing is sent for this version, although onConfigLoaded has already recorded it.
     */
    private void applyPromotion(NameList.Configs.PromotionSettings promotionSettings) {
        if (promotionSettings.key != null) {
            Bundle bundle = new Bundle();
            if (promotionSettings.list != null) {
                promotionSettings.list.forEach(list -> addPromotionList(bundle, list));
            }
            if (!bundle.isEmpty()) {
                Bundle versionBundle = new Bundle();
                versionBundle.putInt("key_version", promotionSettings.version);
                versionBundle.putBundle("key_xml_settings", bundle);
                RmsManager.setBundle(promotionSettings.key, versionBundle);
            }
        }
    }

    /**
     * Sends a Bundle under the section key. In it, each named list maps to the names of its
     * matching items, and each matching common item with a non-empty value is stored with the type
     * chosen by putTypedValue. Nothing is sent when the key is null or nothing matched.
     * key_version is added only after that check, so it can never trigger a send on its own.
     */
    private void applyProxyBr(NameList.Configs.ProxyBrSettings proxyBrSettings) {
        if (proxyBrSettings.key == null) {
            return;
        }
        Bundle bundle = new Bundle();
        ArrayList<NameList.Configs.ProxyBrSettings.List> list = proxyBrSettings.list;
        ArrayList<String> names = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i).name;
                // One list object is reused for every named list. It is cleared per list and
                // copied when stored, so a later clear does not empty a list already put in the
                // bundle.
                names.clear();
                if (!TextUtils.isEmpty(name)) {
                    if (list.get(i).item != null) {
                        for (NameList.Configs.ProxyBrSettings.List.Item item : list.get(i).item) {
                            if (matchesFilter(item.sdk, item.solution, item.platform, item.model, item.outModel)) {
                                names.add(item.name);
                            }
                        }
                    }
                    // A list whose items all fail the filter gets no key at all, rather than an
                    // empty array.
                    if (!names.isEmpty()) {
                        bundle.putStringArrayList(name, new ArrayList<>(names));
                    }
                }
            }
        }
        // Common items are written after the lists, so a common item whose name equals a list name
        // replaces that list's entry; a Bundle keeps one value per key.
        if (!(proxyBrSettings.common == null || proxyBrSettings.common.item == null)) {
            for (NameList.Configs.ProxyBrSettings.Common.Item commonItem : proxyBrSettings.common.item) {
                if (!TextUtils.isEmpty(commonItem.value) && matchesFilter(commonItem.sdk, commonItem.solution, commonItem.platform, commonItem.model, commonItem.outModel)) {
                    putTypedValue(bundle, commonItem.name, commonItem.value, commonItem.type);
                }
            }
        }
        if (!bundle.isEmpty()) {
            bundle.putInt("key_version", proxyBrSettings.version);
            RmsManager.setBundle(proxyBrSettings.key, bundle);
        }
    }

    /**
     * Converts one matching item into a Bundle holding only its set fields and appends it; a
     * non-matching item adds nothing. Unset means -1 for display, null for the string fields, and
     * 0 for fixedRate, inputExpired and priority, so a configured 0 in those three is left out.
     * slideMode and flags go through parseIntOrHex, so "0x10" is stored as 16.
     */
    private void addPromotionItem(ArrayList<Bundle> list, NameList.Configs.PromotionSettings.List.Item item) {
        if (matchesFilter(item.sdk, item.solution, item.platform, item.model, item.outModel)) {
            Bundle bundle = new Bundle();
            if (item.display != -1) {
                bundle.putInt("key_display", item.display);
            }
            if (item.mode != null) {
                bundle.putString("key_mode", item.mode);
            }
            if (item.fling != null) {
                bundle.putString("key_fling", item.fling);
            }
            if (item.scroll != null) {
                bundle.putString("key_scroll", item.scroll);
            }
            if (item.eyeLimited != null) {
                bundle.putString("key_eye_limited", item.eyeLimited);
            }
            if (item.range != null) {
                bundle.putString("key_range", item.range);
            }
            if (item.fixedRate != 0) {
                bundle.putInt("key_fixed_rate", item.fixedRate);
            }
            if (item.inputExpired != 0) {
                bundle.putInt("key_input_expired", item.inputExpired);
            }
            if (item.flingExpired != null) {
                bundle.putString("key_fling_expired", item.flingExpired);
            }
            if (item.dirty != null) {
                bundle.putString("key_dirty", item.dirty);
            }
            if (item.slideMode != null) {
                bundle.putInt("key_slide_mode", parseIntOrHex(item.slideMode));
            }
            if (item.priority != 0) {
                bundle.putInt("key_priority", item.priority);
            }
            if (item.flags != null) {
                bundle.putInt("key_flags", parseIntOrHex(item.flags));
            }
            list.add(bundle);
        }
    }

    /**
     * Adds the item bundles of one list under its title with every run of spaces removed, so "Game
     * List" becomes "GameList". A list adds no key when its title is empty, it has no items, or
     * all its items fail the filter. Two titles that collapse to the same key keep only the later
     * list.
     */
    private void addPromotionList(Bundle bundle, NameList.Configs.PromotionSettings.List list) {
        if (!TextUtils.isEmpty(list.title) && list.item != null && !list.item.isEmpty()) {
            ArrayList<Bundle> itemBundles = new ArrayList<>();
            list.item.forEach(item -> addPromotionItem(itemBundles, item));
            if (!itemBundles.isEmpty()) {
                bundle.putParcelableArrayList(list.title.replaceAll(" +", ""), itemBundles);
            }
        }
    }

    /**
     * Sends per-app refresh-rate settings to RmsManager, but only when the section has a key and
     * RefreshRateRequester reports the feature. Each list title is a |-separated package list. Its
     * matching items become mode bundles collected into one title bundle, and title bundles are
     * gathered into parts that sendAppFpsBundle sends. Unless the key is
     * key_disable_promotion_settings, RefreshRateManager's app rules are cleared and rebuilt from
     * display -1 items.
     */
    private void applyAppFps(NameList.Configs.AppFpsSettings appFpsSettings) {
        if (appFpsSettings.key != null && RefreshRateRequester.isFeatureSupported()) {
            Bundle bundle;
            boolean isFirst;
            String key;
            if (!appFpsSettings.key.equals("key_disable_promotion_settings")) {
                RefreshRateManager.clearAppRules();
            }
            if (appFpsSettings.list == null) {
                // With no lists, one empty settings bundle is sent as the first part, so the
                // receiver still gets the version and, when set, the flags. The return skips the
                // two calls at the end of the method.
                sendAppFpsBundle(new Bundle(), appFpsSettings, true);
                return;
            }
            bundle = null;
            SimpleStringSplitter simpleStringSplitter = new SimpleStringSplitter('|');
            // bundleLen counts only the characters of titles added to the current part, not the
            // size of their settings. isFirst stays true until the first part is sent.
            int bundleLen = 0;
            ArrayList<String> pkgList = new ArrayList<>();
            isFirst = true;

            for (int i = 0; i < appFpsSettings.list.size(); i++) {
                String title = appFpsSettings.list.get(i).title;

                if (!TextUtils.isEmpty(title)) {
                    pkgList.clear();
                    simpleStringSplitter.setString(title);
                    Iterator it = simpleStringSplitter.iterator();
                    while (it.hasNext()) {
                        // Package names are split on '|' and trimmed, so the title "a.b | c.d"
                        // gives ["a.b", "c.d"]. The full, untrimmed title remains the bundle key.
                        pkgList.add(((String) it.next()).trim());
                    }

                    Bundle titleBundle = new Bundle();
                    if (appFpsSettings.list.get(i).item != null) {
                        for (NameList.Configs.AppFpsSettings.List.Item item : appFpsSettings.list.get(i).item) {
                            // An empty resolution is written back into the parsed item as "0x0",
                            // so the V2 key always has three parts.
                            if (TextUtils.isEmpty(item.resolution)) {
                                item.resolution = "0x0";
                            }

                            if (item.mode != null && matchesFpsFilter(item.sdk, item.solution, item.overseas,
                                    item.platform, item.model, item.display, item.outModel)) {

                                // V2 keys combine mode, display and resolution; for example, mode
                                // "game", display -1 and resolution "0x0" give "game_-1_0x0".
                                // Without V2, only display -1 items are usable and are keyed by
                                // mode alone. Display-specific items are then skipped entirely,
                                // including their rate rules.
                                if (RefreshRateRequester.isV2Supported()) {
                                    key = String.format("%s_%d_%s", item.mode, item.display, item.resolution);
                                } else if (item.display == -1) {
                                    key = item.mode;
                                } else {
                                    continue;
                                }
                                // The mode bundle is stored under its key before it is filled. An
                                // item with no positive or non-empty values still leaves an empty
                                // mode bundle, which makes the title count as non-empty. A later
                                // item producing the same key replaces the earlier one.
                                Bundle modeBundle = new Bundle();
                                titleBundle.putBundle(key, modeBundle);

                                // Private refresh rates are replaced by the closest default rate unless allowed
                                if (item.reqFps > 0 && RefreshRateManager.isPrivateRate(item.reqFps) && !item.usePrivateFps) {
                                    item.reqFps = RefreshRateManager.findClosestRateDefault(item.reqFps);
                                }
                                if (item.touchMinFps > 0 && RefreshRateManager.isPrivateRate(item.touchMinFps) && !item.usePrivateFps) {
                                    item.touchMinFps = RefreshRateManager.findClosestRateDefault(item.touchMinFps);
                                }
                                if (item.touchMaxFps > 0 && RefreshRateManager.isPrivateRate(item.touchMaxFps) && !item.usePrivateFps) {
                                    item.touchMaxFps = RefreshRateManager.findClosestRateDefault(item.touchMaxFps);
                                }
                                // Rate rules go to RefreshRateManager only for display -1 items,
                                // only for titles other than the wildcard "*", and only outside
                                // key_disable_promotion_settings. That last condition is the same
                                // one that cleared the rules at the start. The "*" title is still
                                // sent in the bundle.
                                if (item.reqFps > 0) {
                                    modeBundle.putInt("key_req_fps", item.reqFps);
                                    if (item.display == -1 && !title.equals("*") && !appFpsSettings.key.equals("key_disable_promotion_settings")) {
                                        RefreshRateManager.putRateRules(pkgList, item.mode, item.reqFps);
                                    }
                                }
                                if (item.reqPriority > 0) {
                                    modeBundle.putInt("key_req_priority", item.reqPriority);
                                }
                                if (item.touchMinFps > 0) {
                                    modeBundle.putInt("key_touch_min", item.touchMinFps);
                                }
                                if (item.touchMaxFps > 0) {
                                    modeBundle.putInt("key_touch_max", item.touchMaxFps);
                                }
                                if (item.dfps) {
                                    modeBundle.putBoolean("key_dfps", true);
                                }
                                if (item.brightness > 0) {
                                    modeBundle.putInt("key_bringhtness", item.brightness);
                                }

                                // gray, configBits and flags accept decimal or 0x-prefixed hex
                                // through parseIntOrHex, so configBits "0x3" is sent as 3.
                                if (!TextUtils.isEmpty(item.gray)) {
                                    modeBundle.putInt("key_req_gray", parseIntOrHex(item.gray));
                                }
                                if (!TextUtils.isEmpty(item.configBits)) {
                                    modeBundle.putInt("key_req_config_bits", parseIntOrHex(item.configBits));
                                }
                                if (!TextUtils.isEmpty(item.flags)) {
                                    modeBundle.putInt("key_extra_flags", parseIntOrHex(item.flags));
                                }
                            }
                        }
                    }

                    // Only titles that produced at least one mode bundle join the part and count
                    // toward bundleLen. The part Bundle itself is created on the first such title.
                    if (titleBundle.size() > 0) {
                        bundleLen += title.length();
                        if (bundle == null) {
                            bundle = new Bundle();
                        }
                        bundle.putBundle(title, titleBundle);
                    }

                    // Send the collected titles in parts once they reach the size limit
                    if (bundleLen >= 262400) {
                        // Parts are cut at title boundaries, so a part can exceed 262400
                        // characters by up to one title. After the first send, isFirst becomes
                        // false, so every later part carries key_pending instead of the choose
                        // flags.
                        sendAppFpsBundle(bundle, appFpsSettings, isFirst);
                        bundleLen = 0;
                        bundle = null;
                        isFirst = false;
                    }
                }
            }
            // Sends the remainder. If lists exist but no title produced settings, nothing is sent
            // in this call, even though the app rules were already cleared.
            if (bundle != null) {
                sendAppFpsBundle(bundle, appFpsSettings, isFirst);
            }

            // Reached only after all parts have been sent. The empty-list path returns before
            // getting here.
            UserManualFpsSetting.getInstance().scheduleInit();
            ManualPriviZa.getInstance().scheduleDelayedUpdate();
        }
    }

    /**
     * Wraps one part under key_xml_settings with the section version and sends it under the
     * section key, so every part reuses the same key. The first part also carries key_choose_flags
     * when flags are set and SdkChecks.isSdkAtLeast(30) holds. Later parts carry key_pending set
     * to true instead.
     */
    private void sendAppFpsBundle(Bundle sendBundle, NameList.Configs.AppFpsSettings appFpsSettings, boolean isFirst) {
        Bundle bundle = new Bundle();
        bundle.putBundle("key_xml_settings", sendBundle);
        bundle.putInt("key_version", appFpsSettings.version);

        if (isFirst) {
            if (!TextUtils.isEmpty(appFpsSettings.flags) && SdkChecks.isSdkAtLeast(30)) {
                int flags = parseIntOrHex(appFpsSettings.flags);
                // -27 equals ~26, so when GamePlatform.hasPerfCores() is false, bits 1, 3 and 4
                // are cleared. For example, flags "0x1F" (31) become 5.
                if (!GamePlatform.hasPerfCores()) {
                    flags &= -27;
                }
                bundle.putInt("key_choose_flags", flags);
            }
        } else {
            bundle.putBoolean("key_pending", true);
        }

        RmsManager.setBundle(appFpsSettings.key, bundle);
    }

    /**
     * Stores a string value with the requested type. A null or unrecognised type stores the raw
     * string, and that includes a differently cased type such as "Int". "int" accepts hex through
     * parseIntOrHex. "long" accepts decimal only, so "0x10" throws NumberFormatException.
     * "boolean" stores true only for "true" in any case, so "yes" becomes false.
     */
    private void putTypedValue(Bundle bundle, String key, String value, String type) {
        if (type == null) {
            bundle.putString(key, value);
            return;
        }
        switch (type) {
            case "int":
                bundle.putInt(key, parseIntOrHex(value));
                return;
            case "long":
                bundle.putLong(key, Long.parseLong(value));
                return;
            case "boolean":
                bundle.putBoolean(key, Boolean.parseBoolean(value));
                return;
            default:
                bundle.putString(key, value);
                return;
        }
    }

    /**
     * Uses the same bundle layout as applyProxyBr. Each named list maps to the names of its
     * matching items, and matching common items with a value are stored typed. key_version is
     * added only when something matched. No local store is cleared, and a version with no matches
     * sends nothing.
     */
    private void applyCgrp(NameList.Configs.CgrpSettings cgrpSettings) {
        if (cgrpSettings.key != null) {
            Bundle bundle = new Bundle();
            ArrayList<NameList.Configs.CgrpSettings.List> list = cgrpSettings.list;
            ArrayList<String> names = new ArrayList<>();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    String name = list.get(i).name;
                    names.clear();
                    if (!TextUtils.isEmpty(name)) {
                        if (list.get(i).item != null) {
                            for (NameList.Configs.CgrpSettings.List.Item item : list.get(i).item) {
                                if (matchesFilter(item.sdk, item.solution, item.platform, item.model, item.outModel)) {
                                    names.add(item.name);
                                }
                            }
                        }
                        if (!names.isEmpty()) {
                            bundle.putStringArrayList(name, new ArrayList<>(names));
                        }
                    }
                }
            }
            if (!(cgrpSettings.common == null || cgrpSettings.common.item == null)) {
                for (NameList.Configs.CgrpSettings.Common.Item commonItem : cgrpSettings.common.item) {
                    if (!TextUtils.isEmpty(commonItem.value) && matchesFilter(commonItem.sdk, commonItem.solution, commonItem.platform, commonItem.model, commonItem.outModel)) {
                        putTypedValue(bundle, commonItem.name, commonItem.value, commonItem.type);
                    }
                }
            }
            if (!bundle.isEmpty()) {
                bundle.putInt("key_version", cgrpSettings.version);
                RmsManager.setBundle(cgrpSettings.key, bundle);
            }
        }
    }

    /**
     * Builds a Bundle per named list and sends it under the section key whenever the key is set,
     * even if no item matched. Depending on the list name, a matching item adds its name to a
     * string list or adds a name-to-value bundle. The two filter lists also feed
     * BenchMarkAdjuster, whose values are cleared first.
     */
    private void applyVspa(NameList.Configs.VspaSettings vspaSettings) {
        Bundle bundle = new Bundle();
        ArrayList<NameList.Configs.VspaSettings.List> list = vspaSettings.list;
        ArrayList<String> names = new ArrayList<>();
        BenchMarkAdjuster.getInstance().clearIntValues();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i).name;
                names.clear();
                if (!TextUtils.isEmpty(name)) {
                    // bundles collects the item bundles of this list only, while names is shared
                    // and cleared per list.
                    ArrayList<Bundle> bundles = new ArrayList<>();
                    if (list.get(i).item != null) {
                        for (NameList.Configs.VspaSettings.List.Item item : list.get(i).item) {
                            if (matchesFilter(item.sdk, item.solution, item.platform, item.model, item.outModel)) {
                                Bundle itemBundle = new Bundle();
                                // Benchmark filter items add nothing here. The view-related names
                                // add one name-to-value bundle each. The two filter names register
                                // with BenchMarkAdjuster only in the mode that useBenchMarkV2
                                // selects. Any other name collects the item name.
                                switch (name) {
                                    case "key_benchmark_filter":
                                        break;
                                    case "key_touch_scroll_view":
                                    case "key_frame_rate_awareness":
                                    case "key_tracking_mode":
                                    case "key_hwui_ignore_view":
                                        itemBundle.putString(item.name.replaceAll(" +", ""), item.value);
                                        bundles.add(itemBundle);
                                        break;
                                    case "key_broadcast_action_filter":
                                        if (BenchMarkAdjuster.useBenchMarkV2) {
                                            BenchMarkAdjuster.getInstance().parseSceneConfig(item.name, item.value);
                                            names.add(item.name);
                                        }
                                        break;
                                    case "key_textview_filter":
                                        if (!BenchMarkAdjuster.useBenchMarkV2) {
                                            BenchMarkAdjuster.getInstance().parseSceneConfig(item.name, item.value);
                                            names.add(item.name);
                                        }
                                        break;
                                    default:
                                        names.add(item.name);
                                        break;
                                }
                            }
                            // This check runs for every item, whether or not it passed
                            // matchesFilter; VulkanRenderSetting.isTargetDevice decides the device
                            // match. Only items of key_vulkan_manager_settings_list add a bundle,
                            // keyed by the item name with spaces removed. For other lists,
                            // continue moves on to the next item.
                            if (VulkanRenderSetting.isTargetDevice(item)) {
                                Bundle itemBundle = new Bundle();
                                if (!name.equals("key_vulkan_manager_settings_list")) {
                                    continue;
                                }
                                itemBundle.putString(item.name.replaceAll(" +", ""), item.value);
                                bundles.add(itemBundle);
                            }
                        }
                    }
                    // Both puts use the list name as key, and a Bundle keeps one value per key.
                    // When the list produced item bundles, the parcelable list therefore replaces
                    // the name list. An empty name list is still stored for a list where nothing
                    // matched.
                    bundle.putStringArrayList(name, new ArrayList<>(names));
                    if (!bundles.isEmpty()) {
                        bundle.putParcelableArrayList(name, bundles);
                    }
                }
            }
        }
        // key_version is added only when sending. With a null key, the built bundle is discarded,
        // although BenchMarkAdjuster was already updated above.
        if (vspaSettings.key != null) {
            bundle.putInt("key_version", vspaSettings.version);
            RmsManager.setBundle(vspaSettings.key, bundle);
        }
    }

    /**
     * Replaces the screen-record fps modes with mode-to-reqFps pairs from matching items. The
     * feature check comes before the clear, so on devices without the feature the existing modes
     * are left as they are.
     */
    private void applyScreenRecordFps(NameList.Configs.ScreenRecordFpsSettings screenRecordFpsSettings) {
        if (!RefreshRateRequester.isFeatureSupported()) {
            return;
        }
        ScreenRecordFpsAdjuster.getInstance().getFpsModes().clearModes();
        ArrayList<NameList.Configs.ScreenRecordFpsSettings.Item> items = screenRecordFpsSettings.item;
        if (items != null && !items.isEmpty()) {
            for (NameList.Configs.ScreenRecordFpsSettings.Item item : screenRecordFpsSettings.item) {
                if (matchesFilter(item.sdk, item.solution, item.platform, item.model, item.outModel)) {
                    ScreenRecordFpsAdjuster.getInstance().getFpsModes().addMode(item.mode, item.reqFps);
                }
            }
        }
    }

    /**
     * Rebuilds InterpolatedFpsAdjuster temperature fps info. Unlike most apply methods, it clears
     * only when the section has lists, so a version without lists keeps the previous info. Each
     * item of a list with non-empty fps, name and model adds one record. That record combines the
     * list's fps, name, model and threshold with the item's temperature and fps range. Items are
     * not device-filtered here.
     */
    private void applyTempFps(NameList.Configs.TempFpsSettings tempFpsSettings) {
        ArrayList<NameList.Configs.TempFpsSettings.List> list = tempFpsSettings.list;
        if (list != null) {
            InterpolatedFpsAdjuster.getInstance();
            InterpolatedFpsAdjuster.clearTempFpsInfo();
            for (int i = 0; i < list.size(); i++) {
                String fps = list.get(i).fps;
                String name = list.get(i).name;
                String model = list.get(i).model;
                int threshold = list.get(i).threshold;
                if (!(TextUtils.isEmpty(fps) || TextUtils.isEmpty(name) || TextUtils.isEmpty(model) || list.get(i).item == null)) {
                    for (NameList.Configs.TempFpsSettings.List.Item item : list.get(i).item) {
                        InterpolatedFpsAdjuster.getInstance();
                        InterpolatedFpsAdjuster.addTempFpsInfo(fps, name, model, threshold, item.temp, item.fpsRange);
                    }
                }
            }
        }
    }

    // Spreads the fps range over the temperature range in steps of deltaFps
    private void addThermalRangeEntries(ArrayMap pkgSceneMap, ArrayList<String> pkgList, NameList.Configs.ThermalSettings.Entry.List list, NameList.Configs.ThermalSettings.Entry.List.Item item) {
        // Only continuous mode with digit-dash-digit ranges is handled; anything else adds
        // nothing. reqFpsRange lists the higher rate first. Example: tempRange "30-60",
        // reqFpsRange "60-30" and deltaFps 10 give tempPerFps 1.0. The entries are then (temp 30,
        // delta 10, fps 60), (40, 100, 50), (50, 100, 40) and (60, 100, 30), and the loop stops at
        // fps 20.
        if (item.frameReduceMode.equals("continuous") && item.tempRange.matches("\\d+-\\d+") && item.reqFpsRange.matches("\\d+-\\d+")) {
            String[] tempBounds = item.tempRange.split("-");
            int minTemp = Integer.parseInt(tempBounds[0]);
            int maxTemp = Integer.parseInt(tempBounds[1]);
            String[] fpsBounds = item.reqFpsRange.split("-");
            int maxFps = Integer.parseInt(fpsBounds[0]);
            int minFps = Integer.parseInt(fpsBounds[1]);
            // Rejects empty or inverted ranges, such as tempRange "60-30" or reqFpsRange "30-60".
            // This also keeps the divisor below positive.
            if (minTemp >= maxTemp || maxFps <= minFps) {
                return;
            }
            // Degrees of temperature per one fps of reduction. The first entry's delta is this
            // value rounded and multiplied by ten, so a tempPerFps below 0.5 gives delta 0.
            double tempPerFps = (((double) (maxTemp - minTemp)) * 1.0d) / ((double) (maxFps - minFps));
            ThermalFpsAdjuster2.getInstance().applyConfig(pkgSceneMap, pkgList, list.appFps, minTemp, ((int) Math.round(tempPerFps)) * 10, maxFps, item.mode, parseIntOrHex(item.flags), item.displayId, item.qualityMode, item.network, item.overLoad);
            int fps = maxFps - item.deltaFps;
            int prevTemp = minTemp;
            // The deltaFps > 0 test prevents an endless loop, since fps would otherwise never
            // fall. With 0 or less, only the first entry is added.
            while (item.deltaFps > 0 && fps >= minFps) {
                // Each step's temperature is placed proportionally along the temperature range and
                // rounded. Its delta is the gap from the previous step multiplied by ten.
                int temp = (int) Math.round((double) minTemp + (((double) (maxFps - fps)) * tempPerFps));
                ThermalFpsAdjuster2.getInstance().applyConfig(pkgSceneMap, pkgList, list.appFps, temp, (temp - prevTemp) * 10, fps, item.mode, parseIntOrHex(item.flags), item.displayId, item.qualityMode, item.network, item.overLoad);
                fps -= item.deltaFps;
                prevTemp = temp;
            }
        }
    }

    /**
     * Rebuilds ThermalFpsAdjuster2 rules when the feature is supported. Each entry with a name
     * gets its own package list and pkgSceneMap, and setRules registers those packages with the
     * entry's source. Matching items add configs either directly, in normal mode, or spread over a
     * range. updateConfig is then called once with the map, even if no item applied.
     */
    private void applyThermal(NameList.Configs.ThermalSettings thermalSettings) {
        if (RefreshRateRequester.isFeatureSupported()) {
            ArrayList<NameList.Configs.ThermalSettings.Entry> list = thermalSettings.entry;
            ThermalFpsAdjuster2.getInstance().reset();
            if (list != null && !list.isEmpty()) {
                SimpleStringSplitter simpleStringSplitter = new SimpleStringSplitter('|');
                ArrayList<String> pkgList = new ArrayList<>();
                for (NameList.Configs.ThermalSettings.Entry entry : list) {
                    if (!TextUtils.isEmpty(entry.name)) {
                        pkgList.clear();
                        // The entry name is a |-separated package list, and each package is
                        // trimmed before use.
                        simpleStringSplitter.setString(entry.name);
                        Iterator it = simpleStringSplitter.iterator();
                        while (it.hasNext()) {
                            pkgList.add(((String) it.next()).trim());
                        }
                        ArrayMap pkgSceneMap = new ArrayMap();
                        ThermalFpsAdjuster2.getInstance().setRules(pkgSceneMap, pkgList, entry.source);
                        if (!(entry.list == null || entry.list.isEmpty())) {
                            for (NameList.Configs.ThermalSettings.Entry.List fpsList : entry.list) {
                                // A list needs items and an appFps. The first list that lacks
                                // either ends the loop, so later lists in the same entry are not
                                // read.
                                if (fpsList.item != null && !fpsList.item.isEmpty() && !TextUtils.isEmpty(fpsList.appFps)) {
                                    for (NameList.Configs.ThermalSettings.Entry.List.Item item : fpsList.item) {
                                        // Items without a mode are skipped even when they match
                                        // the device.
                                        if (matchesFilter(item.sdk, item.solution, item.platform, item.model, item.outModel) && !TextUtils.isEmpty(item.mode)) {
                                            // Any mode other than exactly "normal" goes to
                                            // addThermalRangeEntries, which acts only on
                                            // "continuous".
                                            if (isNormalFrameReduceMode(item.frameReduceMode)) {
                                                ThermalFpsAdjuster2.getInstance().applyConfig(pkgSceneMap, pkgList, fpsList.appFps, item.temp, item.delta, item.reqFps, item.mode, parseIntOrHex(item.flags), item.displayId, item.qualityMode, item.network, item.overLoad);
                                            } else {
                                                addThermalRangeEntries(pkgSceneMap, pkgList, fpsList, item);
                                            }
                                        }
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                        ThermalFpsAdjuster2.getInstance().updateConfig(pkgSceneMap);
                    }
                }
            }
        }
    }

    /**
     * The comparison is exact and case-sensitive. frameReduceMode must be non-null, since equals
     * is called on it.
     */
    private boolean isNormalFrameReduceMode(String frameReduceMode) {
        return frameReduceMode.equals("normal");
    }

    /**
     * Passes every list named key_eco_frame_inter_list to MelteLioInterManager as a whole, without
     * device filtering or clearing. onConfigLoaded calls reloadSettings after every parsed load,
     * whether or not this section was applied.
     */
    private void applyMelteLioInter(NameList.Configs.MelteLioInterSettings melteLioInterSettings) {
        ArrayList<NameList.Configs.MelteLioInterSettings.List> list = melteLioInterSettings.list;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i).name;
                if (!TextUtils.isEmpty(name) && name.equals("key_eco_frame_inter_list")) {
                    MelteLioInterManager.getInstance().applySettings(list.get(i));
                }
            }
        }
    }

    /**
     * Sends display config bits when the feature is supported. Without entries, the bundle holds
     * only key_version. Otherwise key_xml_settings maps each entry name to a bundle, which in turn
     * maps each mode to a list of item bundles, one per distinct matching item.
     */
    private void applyDisplayConfigBits(NameList.Configs.DisplayConfigBits displayConfigBits) {
        if (RefreshRateRequester.isFeatureSupported()) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_version", displayConfigBits.version);
            ArrayList<NameList.Configs.DisplayConfigBits.Entry> list = displayConfigBits.entry;
            if (list == null || list.isEmpty()) {
                RmsManager.setBundle(displayConfigBits.key, bundle);
                return;
            }
            Bundle xmlSettings = new Bundle();
            bundle.putBundle("key_xml_settings", xmlSettings);
            for (NameList.Configs.DisplayConfigBits.Entry entry : list) {
                if (!TextUtils.isEmpty(entry.name)) {
                    if (!(entry.list == null || entry.list.isEmpty())) {
                        // Entry and mode containers are stored before being filled. An entry whose
                        // modes are all skipped still appears as an empty bundle, and a mode with
                        // no matching item appears with an empty list.
                        Bundle entryBundle = new Bundle();
                        xmlSettings.putBundle(entry.name, entryBundle);
                        for (NameList.Configs.DisplayConfigBits.Entry.List modeList : entry.list) {
                            if (modeList.item == null || modeList.item.isEmpty() || TextUtils.isEmpty(modeList.mode)) {
                                continue;
                            }
                            ArrayList<Bundle> bundles = new ArrayList<>();
                            ArrayList<NameList.Configs.DisplayConfigBits.Entry.List.Item> matchedItems = new ArrayList<>();
                            entryBundle.putParcelableArrayList(modeList.mode, bundles);
                            // Walk backwards so only the last of equal items is kept
                            int index = modeList.item.size() - 1;
                            while (index >= 0) {
                                NameList.Configs.DisplayConfigBits.Entry.List.Item item = modeList.item.get(index);
                                // An item needs configBits and a device match that includes the
                                // display-aware platform check.
                                if (!TextUtils.isEmpty(item.configBits) && matchesWithDisplay(item.sdk, item.solution, item.platform, item.model, item.display, item.outModel)) {
                                    boolean isDuplicate = false;
                                    Iterator it = matchedItems.iterator();
                                    while (it.hasNext()) {
                                        // Duplicates are decided by Item.equals.
                                        if (((NameList.Configs.DisplayConfigBits.Entry.List.Item) it.next()).equals(item)) {
                                            isDuplicate = true;
                                            break;
                                        }
                                    }
                                    if (!isDuplicate) {
                                        matchedItems.add(item);
                                    }
                                }
                                index--;
                            }
                            if (!matchedItems.isEmpty()) {
                                // matchedItems holds the items in reverse, so reading it backwards
                                // restores file order. Example: [A, B, A2], with A2 equal to A,
                                // collects [A2, B] and emits B then A2. The kept copy therefore
                                // sits where the last occurrence was.
                                for (int matchedIndex = matchedItems.size() - 1; matchedIndex >= 0; matchedIndex--) {
                                    NameList.Configs.DisplayConfigBits.Entry.List.Item matchedItem = matchedItems.get(matchedIndex);
                                    Bundle itemBundle = new Bundle();
                                    // -1 marks fps, display and gray as unset and leaves them out.
                                    // configBits is always written, because it was required to be
                                    // non-empty above.
                                    if (matchedItem.fps != -1) {
                                        itemBundle.putInt("key_req_fps", matchedItem.fps);
                                    }
                                    if (matchedItem.display != -1) {
                                        itemBundle.putInt("key_req_display", matchedItem.display);
                                    }
                                    if (matchedItem.gray != -1) {
                                        itemBundle.putInt("key_req_gray", matchedItem.gray);
                                    }
                                    if (!TextUtils.isEmpty(matchedItem.flags)) {
                                        itemBundle.putInt("key_extra_flags", parseIntOrHex(matchedItem.flags));
                                    }
                                    itemBundle.putInt("key_req_config_bits", parseIntOrHex(matchedItem.configBits));
                                    bundles.add(itemBundle);
                                }
                            }
                        }
                    }
                }
            }
            // Sent even if every entry was skipped, so the receiver still gets the new version and
            // an empty key_xml_settings.
            RmsManager.setBundle(displayConfigBits.key, bundle);
        }
    }

    /**
     * Sends common items either to direct setters or into a bundle for RmsManager, and adds
     * per-scene enable state and disable reasons. Items with an empty value, or that fail the
     * filter, are ignored. Nothing runs unless the key is set and the feature is supported, and
     * nothing is sent when the bundle stays empty.
     */
    private void applyRefreshRateAdjuster(NameList.Configs.RefreshRateAdjuster refreshRateAdjuster) {
        if (refreshRateAdjuster.key != null && RefreshRateRequester.isFeatureSupported()) {
            Bundle bundle = new Bundle();
            if (!(refreshRateAdjuster.common == null || refreshRateAdjuster.common.item == null)) {
                for (NameList.Configs.RefreshRateAdjuster.Common.Item item : refreshRateAdjuster.common.item) {
                    if (!TextUtils.isEmpty(item.value) && matchesFilter(item.sdk, item.solution, item.platform, item.model, item.outModel)) {
                        // key_app_request_refresh_rate_limited has no continue, so it is applied
                        // to FpsAdjuster and also stored in the bundle. The other four special
                        // names are only applied. Boolean.parseBoolean turns any value other than
                        // "true" into false.
                        if ("key_app_request_refresh_rate_limited".equals(item.name)) {
                            FpsAdjuster.getInstance().setLimitByDisplayFps(Boolean.parseBoolean(item.value));
                        } else if ("key_game_dfps_enable".equals(item.name)) {
                            RefreshRateManager.setDynamicFpsEnabled(Boolean.parseBoolean(item.value));
                            continue;
                        } else if ("key_set_display_configbits".equals(item.name)) {
                            // The display config bits are set only when persist.sys.factory.mode
                            // reads "no", which is also the default when the property is unset.
                            if (SystemProperties.get("persist.sys.factory.mode", "no").equals("no")) {
                                RefreshRateRequester.setDisplayConfigBits(parseIntOrHex(item.value), 1);
                            }
                            continue;
                        } else if ("key_camera_game_refresh_rate_limited".equals(item.name)) {
                            FpsAdjuster.setDebugCameraLimit(Boolean.parseBoolean(item.value));
                            continue;
                        } else if ("key_open_is_primary".equals(item.name)) {
                            DeviceStateTracker.getInstance().setEnabled(Boolean.parseBoolean(item.value));
                            continue;
                        }
                        bundle.putString(item.name, item.value);
                    }
                }
            }
            if (!(refreshRateAdjuster.scene == null || refreshRateAdjuster.scene.item == null)) {
                Bundle sceneConfigs = new Bundle();
                SimpleStringSplitter simpleStringSplitter = new SimpleStringSplitter('|');
                // Each matching scene gets a bundle under its name, so a later scene item with the
                // same name replaces an earlier one.
                for (NameList.Configs.RefreshRateAdjuster.Scene.Item sceneItem : refreshRateAdjuster.scene.item) {
                    if (matchesFilter(sceneItem.sdk, sceneItem.solution, sceneItem.platform, sceneItem.model, sceneItem.outModel)) {
                        Bundle sceneBundle = new Bundle();
                        sceneConfigs.putBundle(sceneItem.name, sceneBundle);
                        sceneBundle.putBoolean("key_scene_enable", sceneItem.enable);
                        if (sceneItem.disableReasons != null) {
                            ArrayList<String> reasons = new ArrayList<>();
                            // Reasons are split on '|' with empty pieces dropped, so "a||b" gives
                            // ["a", "b"]. When disableReasons is null, no reason list is stored.
                            simpleStringSplitter.setString(sceneItem.disableReasons);
                            Iterator it = simpleStringSplitter.iterator();
                            while (it.hasNext()) {
                                String reason = (String) it.next();
                                if (!TextUtils.isEmpty(reason)) {
                                    reasons.add(reason);
                                }
                            }
                            sceneBundle.putStringArrayList("key_scene_disable_reasons", reasons);
                        }
                    }
                }
                // The scene configs alone can make the bundle non-empty and cause a send.
                if (!sceneConfigs.isEmpty()) {
                    bundle.putBundle("key_scene_configs", sceneConfigs);
                }
            }
            if (!bundle.isEmpty()) {
                bundle.putInt("key_version", refreshRateAdjuster.version);
                RmsManager.setBundle(refreshRateAdjuster.key, bundle);
            }
        }
    }

    /**
     * Adds the overseas flag to the checks of matchesWithDisplay. Conditions short-circuit left to
     * right, and the platform check receives the item's display, so LTPO tokens test that display.
     */
    private boolean matchesFpsFilter(int sdk, String solution, String overseas, String platform, String model, int display, String outModel) {
        return matchesSdkVersion(sdk) && matchesSolution(solution) && isBooleanMatch(overseas) && matchesPlatformWithFps(platform, display) && matchesModel(model) && matchesOutModel(outModel);
    }

    /**
     * Works like matchesFilter but passes the item's display to the platform check instead of -1.
     */
    private boolean matchesWithDisplay(int sdk, String solution, String platform, String model, int display, String outModel) {
        return matchesSdkVersion(sdk) && matchesSolution(solution) && matchesPlatformWithFps(platform, display) && matchesModel(model) && matchesOutModel(outModel);
    }

    /**
     * Device filter used by most sections. An item matches only when every attribute it sets
     * matches this device; empty strings and an sdk of 0 or less match all devices.
     */
    private boolean matchesFilter(int sdk, String solution, String platform, String model, String outModel) {
        return matchesSdkVersion(sdk) && matchesSolution(solution) && matchesPlatform(platform) && matchesModel(model) && matchesOutModel(outModel);
    }

    /**
     * An empty value matches both kinds of device. Otherwise "true" in any case matches overseas
     * devices, and any other text, such as "false" or "no", matches the rest.
     */
    private boolean isBooleanMatch(String overseas) {
        if (TextUtils.isEmpty(overseas) || Boolean.parseBoolean(overseas) == DeviceInfo.overseas) {
            return true;
        }
        return false;
    }

    /**
     * sdk is a minimum. A value of 0 or less means no limit, and 30 matches devices whose
     * DeviceInfo.sdkVersion is 30 or higher.
     */
    private boolean matchesSdkVersion(int sdk) {
        return sdk <= 0 || sdk <= DeviceInfo.sdkVersion;
    }

    // Values are dash-separated lists; an empty value matches every device
    private boolean matchesSolution(String solution) {
        if (TextUtils.isEmpty(solution)) {
            return true;
        }
        // contains is only a quick pre-check; the token loop then requires an exact match. With
        // solution "b", the value "a-bc" passes contains but fails the loop, while "a - b" matches
        // because tokens are trimmed.
        if (solution.contains(DeviceInfo.solution)) {
            dashSplitter.setString(solution);
            Iterator it = dashSplitter.iterator();
            while (it.hasNext()) {
                if (DeviceInfo.solution.equals(((String) it.next()).trim())) {
                    dashSplitter.setString("");
                    return true;
                }
            }
            dashSplitter.setString("");
        }
        return false;
    }

    /**
     * Passes display -1, the value matchesFilter callers use because their items carry no display.
     */
    private boolean matchesPlatform(String platform) {
        return matchesPlatformWithFps(platform, -1);
    }

    private boolean matchesPlatformWithFps(String platform, int display) {
        if (TextUtils.isEmpty(platform)) {
            return true;
        }
        // The special tokens are substring tests and are checked before DeviceInfo.platform. So
        // "LTPO-x" matches any device where DeviceStateTracker.isFolded(display) is true, and
        // "DC18P" or "vProMotion" match whenever the corresponding static flag is set.
        if (platform.contains("LTPO") && DeviceStateTracker.isFolded(display)) {
            return true;
        }
        if (platform.contains("DC18P") && isDc18PulseEnabled) {
            return true;
        }
        if (platform.contains("vProMotion") && isPromotionSupported) {
            return true;
        }
        // Otherwise the value is a dash-separated list that must contain DeviceInfo.platform as an
        // exact, trimmed token.
        if (platform.contains(DeviceInfo.platform)) {
            dashSplitter.setString(platform);
            Iterator it = dashSplitter.iterator();
            while (it.hasNext()) {
                if (DeviceInfo.platform.equals(((String) it.next()).trim())) {
                    dashSplitter.setString("");
                    return true;
                }
            }
            dashSplitter.setString("");
        }
        return false;
    }

    /**
     * The item's model attribute is compared with DeviceInfo.productModel, using the same
     * dash-list rule as matchesSolution.
     */
    private boolean matchesModel(String model) {
        if (TextUtils.isEmpty(model)) {
            return true;
        }
        if (model.contains(DeviceInfo.productModel)) {
            dashSplitter.setString(model);
            Iterator it = dashSplitter.iterator();
            while (it.hasNext()) {
                if (DeviceInfo.productModel.equals(((String) it.next()).trim())) {
                    dashSplitter.setString("");
                    return true;
                }
            }
            dashSplitter.setString("");
        }
        return false;
    }

    /**
     * The outModel attribute is compared with DeviceInfo.model, not with productModel.
     */
    private boolean matchesOutModel(String outModel) {
        if (TextUtils.isEmpty(outModel)) {
            return true;
        }
        if (outModel.contains(DeviceInfo.model)) {
            dashSplitter.setString(outModel);
            Iterator it = dashSplitter.iterator();
            while (it.hasNext()) {
                if (DeviceInfo.model.equals(((String) it.next()).trim())) {
                    dashSplitter.setString("");
                    return true;
                }
            }
            dashSplitter.setString("");
        }
        return false;
    }

    public static NameListConfigApplier getInstance() {
        return instance;
    }

    /**
     * Entry point for all four registered files; a null stream changes nothing. Sections are
     * applied in the fixed order below, and each is skipped when absent or when its version is not
     * higher than its counter. The counter is updated before the apply call. If applying throws,
     * that version is still recorded and is not retried on the next delivery.
     */
    @Override
    public void onConfigLoaded(String configName, int status, InputStream inputStream) {
        if (inputStream != null) {
            // The intArray mapping lets localSettings items carry int arrays for the
            // key_game_monsterplus_settings handler. A null result or a missing configs root
            // leaves every counter unchanged.
            NameList nameList = (NameList) new XmlToObject.Builder(inputStream).mapToIntArray("/configs/localSettings/list/item/intArray").build().parseObject(NameList.class);
            if (nameList != null && nameList.configs != null) {
                NameList.Configs.LocalSettings localSettings = nameList.configs.localSettings;
                if (localSettings != null && localSettings.version > this.localSettingsVersion) {
                    this.localSettingsVersion = localSettings.version;
                    applyLocalSettings(localSettings);
                }
                NameList.Configs.VspaSettings vspaSettings = nameList.configs.vspaSettings;
                if (vspaSettings != null && vspaSettings.version > this.vspaSettingsVersion) {
                    this.vspaSettingsVersion = vspaSettings.version;
                    applyVspa(vspaSettings);
                }
                NameList.Configs.CgrpSettings cgrpSettings = nameList.configs.cgrpSettings;
                if (cgrpSettings != null && cgrpSettings.version > this.cgrpSettingsVersion) {
                    this.cgrpSettingsVersion = cgrpSettings.version;
                    applyCgrp(cgrpSettings);
                }
                NameList.Configs.ProxyBrSettings proxyBrSettings = nameList.configs.proxyBrSettings;
                if (proxyBrSettings != null && proxyBrSettings.version > this.proxyBrSettingsVersion) {
                    this.proxyBrSettingsVersion = proxyBrSettings.version;
                    applyProxyBr(proxyBrSettings);
                }
                NameList.Configs.ThermalSettings thermalSettings = nameList.configs.thermalSettings;
                if (thermalSettings != null && thermalSettings.version > this.thermalSettingsVersion) {
                    this.thermalSettingsVersion = thermalSettings.version;
                    applyThermal(thermalSettings);
                }
                NameList.Configs.DisplayConfigBits displayConfigBits = nameList.configs.displayConfigBits;
                if (displayConfigBits != null && displayConfigBits.version > this.displayConfigBitsVersion) {
                    this.displayConfigBitsVersion = displayConfigBits.version;
                    applyDisplayConfigBits(displayConfigBits);
                }
                NameList.Configs.RefreshRateAdjuster refreshRateAdjuster = nameList.configs.refreshRateAdjuster;
                if (refreshRateAdjuster != null && refreshRateAdjuster.version > this.refreshRateAdjusterVersion) {
                    this.refreshRateAdjusterVersion = refreshRateAdjuster.version;
                    applyRefreshRateAdjuster(refreshRateAdjuster);
                }
                // appFpsSettings from promotion_adjuster.xml is compared with its own counter,
                // while from any other file it uses appFpsSettingsVersion. Both paths call the
                // same applyAppFps, which sends under the section's own key.
                if (configName.equals("promotion_adjuster.xml")) {
                    NameList.Configs.AppFpsSettings appFpsSettings = nameList.configs.appFpsSettings;
                    if (appFpsSettings != null && appFpsSettings.version > this.promotionAdjusterVersion) {
                        this.promotionAdjusterVersion = appFpsSettings.version;
                        applyAppFps(appFpsSettings);
                    }
                } else {
                    NameList.Configs.AppFpsSettings appFpsSettings2 = nameList.configs.appFpsSettings;
                    if (appFpsSettings2 != null && appFpsSettings2.version > this.appFpsSettingsVersion) {
                        this.appFpsSettingsVersion = appFpsSettings2.version;
                        applyAppFps(appFpsSettings2);
                    }
                }
                NameList.Configs.ScreenRecordFpsSettings screenRecordFpsSettings = nameList.configs.screenRecordFpsSettings;
                if (screenRecordFpsSettings != null && screenRecordFpsSettings.version > this.screenRecordFpsVersion) {
                    this.screenRecordFpsVersion = screenRecordFpsSettings.version;
                    applyScreenRecordFps(screenRecordFpsSettings);
                }
                NameList.Configs.ExceptCheckSettings exceptCheckSettings = nameList.configs.exceptCheckSettings;
                if (exceptCheckSettings != null && exceptCheckSettings.version > this.exceptCheckVersion) {
                    this.exceptCheckVersion = exceptCheckSettings.version;
                    applyExceptCheck(exceptCheckSettings);
                }
                NameList.Configs.FrameAwareSettings frameAwareSettings = nameList.configs.frameAwareSettings;
                if (frameAwareSettings != null && frameAwareSettings.version > this.frameAwareVersion) {
                    this.frameAwareVersion = frameAwareSettings.version;
                    applyFrameAware(frameAwareSettings);
                }
                NameList.Configs.PromotionSettings promotionSettings = nameList.configs.promotionSettings;
                if (promotionSettings != null && promotionSettings.version > this.promotionVersion) {
                    this.promotionVersion = promotionSettings.version;
                    applyPromotion(promotionSettings);
                }
                NameList.Configs.PromotionNameSettings promotionNameSettings = nameList.configs.PromotionNameSettings;
                if (promotionNameSettings != null && promotionNameSettings.version > this.promotionNameVersion) {
                    this.promotionNameVersion = promotionNameSettings.version;
                    applyPromotionName(promotionNameSettings);
                }
                NameList.Configs.MelteLioInterSettings melteLioInterSettings = nameList.configs.MelteLioInterSettings;
                if (melteLioInterSettings != null && melteLioInterSettings.version > this.melteLioInterVersion) {
                    this.melteLioInterVersion = melteLioInterSettings.version;
                    applyMelteLioInter(melteLioInterSettings);
                }
                NameList.Configs.GyroSettings gyroSettings = nameList.configs.GyroSettings;
                if (gyroSettings != null && gyroSettings.version > this.gyroVersion) {
                    this.gyroVersion = gyroSettings.version;
                    applyGyro(gyroSettings);
                }
                NameList.Configs.GameSdkInfoShareSettings gameSdkInfoShareSettings = nameList.configs.GameSdkInfoShareSettings;
                if (gameSdkInfoShareSettings != null && gameSdkInfoShareSettings.version > this.gameSdkInfoShareVersion) {
                    this.gameSdkInfoShareVersion = gameSdkInfoShareSettings.version;
                    applyGameSdkInfoShare(gameSdkInfoShareSettings);
                }
                // Called after every parsed load, even when no MelteLioInter section was new or
                // present.
                MelteLioInterManager.getInstance().reloadSettings();
                // TempFps settings are applied last, after reloadSettings has run.
                NameList.Configs.TempFpsSettings tempFpsSettings = nameList.configs.TempFpsSettings;
                if (tempFpsSettings != null && tempFpsSettings.version > this.tempFpsVersion) {
                    this.tempFpsVersion = tempFpsSettings.version;
                    applyTempFps(tempFpsSettings);
                }
            }
        }
    }

    /**
     * Must run before onConfigLoaded is ever called. The instance is registered for four file
     * names and receives each file's name along with its stream, and only promotion_adjuster.xml
     * is treated differently.
     */
    public void registerConfigListeners() {
        // FrameAwareDetecter gets its packages from localSettings and follows their scenes.
        SceneListenerManager.getInstance().registerListener(FrameAwareDetecter.getInstance());
        ConfigManager.getInstance().register("com_vivo_gw_namelist.xml", this);
        ConfigManager.getInstance().register("display_refresh_rate_adjuster.xml", this);
        ConfigManager.getInstance().register("promotion_adjuster.xml", this);
        ConfigManager.getInstance().register("com_vivo_gw_temperature_memc.xml", this);
    }
}
