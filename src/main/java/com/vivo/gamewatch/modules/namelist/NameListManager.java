/*
 * Turns XML name-list configuration into device-specific settings and pushes them to other
 * components. onConfigChanged parses each file into a NameList and walks its sections in a fixed
 * order. A section is applied only when its version is higher than the last one applied. Each
 * apply method first resets its target where it has one, then keeps only the items whose sdk,
 * solution, platform and model conditions match this device. The results go either into Bundles
 * sent through RmsManager.setBundle or straight into the fps, thermal, boost and thread managers.
 */
package com.vivo.gamewatch.modules.namelist;

import android.os.Bundle;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.boost.FuseBoostManager;
import app.config2.ConfigManager;
import com.vivo.gamewatch.app.control.AivrsController;
import com.vivo.gamewatch.app.control.FpsFlagsProvider;
import app.device.DeviceInfo;
import app.device.GamePlatform;
import app.display.InterpolatedFpsAdjuster;
import app.fps.BenchMarkController;
import app.fps.DeviceStateMonitor;
import app.fps.FramePacing;
import app.fps.FpsAdjuster2;
import app.fps.RefreshRatePolicy;
import app.fps.ScreenRecordFpsAdjuster;
import app.fps.UserManualFpsSetting;
import app.fps.VsyncImdAdjuster;
import app.perf2.PerfOptimizer;
import app.process.ImportanceWatcher;
import app.reflect.VersionCompat;
import app.thermal.ThermalFpsAdjuster;
import app.thermal.ThermalFpsAdjuster2;
import app.thread.ZalriNixManager;
import app.xmlmap.XmlToObject;
import com.vivo.gamewatch.common.RefreshRateRequester;
import com.vivo.gamewatch.common.RmsManager;
import keyword.KeywordFilter;
import com.vivo.gamewatch.modules.namelist.NameList.Configs;

import java.io.InputStream;
import java.util.ArrayList;

public class NameListManager implements ConfigManager.ConfigListener, VersionCompat {
  /**
   * Shared by the three string matchers to split '-'-separated tokens. Each matcher resets it with
   * setString("") when done. The matchers must not call one another while it is in use, because
   * they would overwrite each other's position in it.
   */
  private static final TextUtils.SimpleStringSplitter splitter =
          new TextUtils.SimpleStringSplitter('-');

  private static final NameListManager INSTANCE = new NameListManager();
  /**
   * Last applied version for each config section. The value -1 lets a first section with version 0
   * or higher through. A section whose version is equal or lower is ignored, even if its content
   * has changed.
   */
  private int localVersion = -1;
  private int vspaVersion = -1;
  private int cgrpVersion = -1;
  private int proxyBrVersion = -1;
  private int thermalVersion = -1;
  public int appFpsVersion = -1;
  public int displayConfigBitsVersion = -1;
  private int refreshRateVersion = -1;
  private int screenRecordVersion = -1;
  private int exceptCheckVersion = -1;
  private int frameAwareVersion = -1;

  private NameListManager() {}

  /**
   * Builds one string list per named list from the items that match the device, and stores it
   * under the list's name. Unlike the cgrp and proxy sections, a list with no matching items is
   * still stored, as an empty list. The bundle is sent whenever settings.key is set, even if it is
   * empty. Benchmark rates are cleared first and rebuilt only from matching items of
   * "key_textview_filter".
   */
  private void applyVspaSettings(Configs.VspaSettings settings) {
    Bundle bundle = new Bundle();
    ArrayList<Configs.VspaSettings.List> list = settings.list;
    ArrayList<String> filter = new ArrayList<>();
    BenchMarkController.getInstance().clearRates();
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        String name = list.get(i).name;
        // filter is reused for each list, so it is cleared here and copied when stored. Storing it
        // directly would leave every key sharing one list.
        filter.clear();
        if (!TextUtils.isEmpty(name)) {
          if (list.get(i).item != null) {
            for (Configs.VspaSettings.List.Item item : list.get(i).item) {
              if (matchesEnvironment(item.sdk, item.solution, item.platform, item.model)) {
                filter.add(item.name);

                switch (name) {
                  case "key_textview_filter":
                    BenchMarkController.getInstance().parseRates(item.name, item.value);
                    break;
                }
              }
            }
          }
          bundle.putStringArrayList(name, new ArrayList<>(filter));
        }
      }
    }

    if (settings.key != null) {
      bundle.putInt("key_version", settings.version);
      RmsManager.setBundle(settings.key, bundle);
    }
  }

  /**
   * Stores value under name with the Bundle type named by type. A null or unrecognised type falls
   * back to a String. "int" goes through parseIntOrHex, so "0x10" is stored as 16. "boolean"
   * yields false for any text other than "true" in any case. A malformed int or long throws
   * NumberFormatException out to the caller.
   */
  private void putTypedValue(Bundle bundle, String name, String value, String type) {
    if (type == null) {
      bundle.putString(name, value);
      return;
    }
    switch (type) {
      case "int":
        bundle.putInt(name, parseIntOrHex(value));
        break;
      case "long":
        bundle.putLong(name, Long.parseLong(value));
        break;
      case "boolean":
        bundle.putBoolean(name, Boolean.parseBoolean(value));
        break;
      default:
        bundle.putString(name, value);
        break;
    }
  }

  /**
   * Wraps one chunk of app-fps settings with the section version. Only the first chunk (real true)
   * may carry the choose flags. Every later chunk is marked key_pending instead.
   */
  private void sendAppFpsBundle(Bundle bundle, Configs.AppFpsSettings settings, boolean real) {
    Bundle dst = new Bundle();
    dst.putBundle("key_xml_settings", bundle);
    dst.putInt("key_version", settings.version);
    if (real) {
      // Flags are sent only when present and the SDK is at least 30. Without performance cores,
      // bits 0x1a (bits 1, 3 and 4) are cleared. For example, 0x1f becomes 0x05.
      if (!TextUtils.isEmpty(settings.flags) && VersionCompat.isAtLeastSdk(30)) {
        int flags = parseIntOrHex(settings.flags);
        if (!GamePlatform.hasPerfCores()) {
          flags &= ~0x1a;
        }
        dst.putInt("key_choose_flags", flags);
      }
    } else {
      dst.putBoolean("key_pending", true);
    }
    RmsManager.setBundle(settings.key, dst);
  }

  public static NameListManager getInstance() {
    return INSTANCE;
  }

  /**
   * An empty value matches every device. Otherwise "true" matches only overseas devices, and any
   * other text matches only devices that are not overseas.
   */
  private boolean matchesBooleanFlag(String str) {
    boolean flag = true;
    if (TextUtils.isEmpty(str)) return true;
    flag = Boolean.parseBoolean(str) == DeviceInfo.isOverseas;
    return flag;
  }

  /**
   * Used by sections without a display id. The refresh-mode check gets display -1, so an LTPO
   * token is checked against the default display state.
   */
  private boolean matchesEnvironment(int sdk, String solution, String platform, String model) {
    return isSdkVersionOk(sdk) && matchesSolution(solution) && matchesDefaultRefreshMode(platform) && matchesPlatform(model);
  }

  private boolean matchesEnvironmentDisplay(int sdk, String solution, String platform, String model, int display) {
    return isSdkVersionOk(sdk) && matchesSolution(solution) && matchesRefreshMode(platform, display) && matchesPlatform(model);
  }

  private boolean matchesAppFpsEnvironment(
      int sdk, String solution, String overseas, String platform, String model, int display) {
    return isSdkVersionOk(sdk)
        && matchesSolution(solution)
        && matchesBooleanFlag(overseas)
        && matchesRefreshMode(platform, display)
        && matchesPlatform(model);
  }

  /**
   * An empty value matches every model. The contains() call is a quick pre-filter, and the split
   * then requires an exact trimmed token. For example, with model "X1", "X10 - X1" matches through
   * its second token, while "X10" passes contains() but fails the token test.
   */
  private boolean matchesPlatform(String platform) {
    boolean result = false;
    if (TextUtils.isEmpty(platform)) return true;
    if (platform.contains(DeviceInfo.productModel)) {
      splitter.setString(platform);
      for (String item : splitter) {
        if (DeviceInfo.productModel.equals(item.trim())) {
          result = true;
          break;
        }
      }
      splitter.setString("");
    }
    return result;
  }

  private boolean matchesDefaultRefreshMode(String mode) {
    return matchesRefreshMode(mode, -1);
  }

  /**
   * An empty mode matches. A mode containing "LTPO" matches at once when the display is in the
   * opened state. Otherwise the code falls through and looks for the platform name as a
   * '-'-separated token, the same way matchesPlatform does.
   */
  private boolean matchesRefreshMode(String mode, int displayId) {
    boolean res = false;

    if (TextUtils.isEmpty(mode)) return true;
    if (mode.contains("LTPO")) {
      res = DeviceStateMonitor.isOpenedState(displayId);
      if (res) {
        return res;
      }
    }
    if (mode.contains(DeviceInfo.platformName)) {
      splitter.setString(mode);
      for (String item : splitter) {
        if (DeviceInfo.platformName.equals(item.trim())) {
          res = true;
          break;
        }
      }
      splitter.setString("");
    }
    return res;
  }

  /**
   * A positive sdk is an upper bound. An item with sdk 30 applies on a device with SDK 30 or
   * lower, and is rejected on SDK 31. A zero or negative value matches every SDK.
   */
  private boolean isSdkVersionOk(int sdk) {
    if (sdk > 0 && sdk < DeviceInfo.sdkVersion) return false;
    return true;
  }

  /**
   * Same token match as matchesPlatform, applied to the platform solution. An empty value matches
   * everything.
   */
  private boolean matchesSolution(String solution) {
    boolean res = false;

    if (TextUtils.isEmpty(solution)) return true;
    if (solution.contains(DeviceInfo.platformSolution)) {
      splitter.setString(solution);
      for (String item : splitter) {
        if (DeviceInfo.platformSolution.equals(item.trim())) {
          res = true;
          break;
        }
      }
      splitter.setString("");
    }
    return res;
  }

  /**
   * Builds per-title, per-mode fps requests for the refresh-rate service. A missing list still
   * sends an empty first chunk, but it returns before the user manual fps setting is rescheduled.
   * Titles are '|'-separated package names, for example "a.b | c.d". The trimmed names feed
   * RefreshRatePolicy, while the bundle is keyed by the untrimmed title.
   */
  private void applyAppFpsSettings(Configs.AppFpsSettings settings) {
    if (settings.key == null || !RefreshRateRequester.isFeatureSupported()) return;

    RefreshRatePolicy.clearAppRates();
    ArrayList<Configs.AppFpsSettings.List> list = settings.list;
    if (list == null) {
      sendAppFpsBundle(new Bundle(), settings, true);
      return;
    }
    // A local splitter on '|', separate from the shared '-' splitter that the matchers use inside
    // this loop.
    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
    boolean isFirstTime = true;
    ArrayList<String> nameArray = new ArrayList<>();
    int totalNameLength = 0;
    Bundle bundle = null;

    for (int i = 0; i < list.size(); i++) {
      String name = list.get(i).title;
      if (!TextUtils.isEmpty(name)) {
        nameArray.clear();
        splitter.setString(name);
        for (String str : splitter) {
          nameArray.add(str.trim());
        }
        Bundle nameBundle = new Bundle();
        if (list.get(i).item != null) {
          for (Configs.AppFpsSettings.List.Item item : list.get(i).item) {
            if (item.mode != null
                && matchesAppFpsEnvironment(
                    item.sdk,
                    item.solution,
                    item.overseas,
                    item.platform,
                    item.model,
                    item.display)) {
              String mode = item.mode;
              // With V2 the key carries the display, so mode "game" on display 1 becomes "game_1".
              // Without V2 only display-independent items (display -1) are kept.
              if (RefreshRateRequester.isV2Supported()) {
                mode = String.format("%s_%d", item.mode, item.display);
              } else if (item.display != -1) {
                continue;
              }
              Bundle modeBundle = new Bundle();
              nameBundle.putBundle(mode, modeBundle);
              // Private rates are replaced by the rate findRate returns unless the item asks to
              // keep them. This rewrites the parsed item itself.
              if (item.reqFps > 0
                  && RefreshRatePolicy.isPrivateFps(item.reqFps)
                  && !item.usePrivateFps) {
                item.reqFps = RefreshRatePolicy.findRate(item.reqFps);
              }
              if (item.touchMinFps > 0
                  && RefreshRatePolicy.isPrivateFps(item.touchMinFps)
                  && !item.usePrivateFps) {
                item.touchMinFps = RefreshRatePolicy.findRate(item.touchMinFps);
              }
              if (item.touchMaxFps > 0
                  && RefreshRatePolicy.isPrivateFps(item.touchMaxFps)
                  && !item.usePrivateFps) {
                item.touchMaxFps = RefreshRatePolicy.findRate(item.touchMaxFps);
              }
              if (item.reqFps > 0) {
                modeBundle.putInt("key_req_fps", item.reqFps);
                // Only display-independent requests are recorded in RefreshRatePolicy's app rates.
                // Per-display ones go only into the bundle.
                if (item.display == -1) RefreshRatePolicy.putAppRates(nameArray, item.mode, item.reqFps);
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

        // Titles that produced no mode bundle are dropped and do not count toward the chunk size.
        if (nameBundle.size() > 0) {
          totalNameLength += name.length();
          if (bundle == null) {
            bundle = new Bundle();
          }
          bundle.putBundle(name, nameBundle);
        }
        // Send the collected titles as one chunk once their total length reaches the limit
        if (totalNameLength >= 262400) {
          sendAppFpsBundle(bundle, settings, isFirstTime);
          isFirstTime = false;
          bundle = null;
          totalNameLength = 0;
        }
      }
    }
    // Sends the remaining titles. If nothing matched at all, no bundle is sent in this path.
    if (bundle != null) {
      sendAppFpsBundle(bundle, settings, isFirstTime);
    }
    UserManualFpsSetting.getInstance().scheduleInit();
  }

  /**
   * Collects a string list per named list, stored only if at least one item matches, plus typed
   * common values. Nothing is sent when neither produces an entry.
   */
  private void applyCgrpSettings(Configs.CgrpSettings settings) {
    if (settings.key == null) return;

    Bundle bundle = new Bundle();
    ArrayList<Configs.CgrpSettings.List> list = settings.list;
    ArrayList<String> filter = new ArrayList<>();
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        String name = list.get(i).name;
        filter.clear();
        if (!TextUtils.isEmpty(name)) {
          if (list.get(i).item != null) {
            for (Configs.CgrpSettings.List.Item item : list.get(i).item) {
              if (matchesEnvironment(item.sdk, item.solution, item.platform, item.model)) {
                filter.add(item.name);
              }
            }
          }
          if (!filter.isEmpty()) {
            bundle.putStringArrayList(name, new ArrayList<>(filter));
          }
        }
      }
    }
    Configs.CgrpSettings.Common common = settings.common;
    if (common != null && common.item != null) {
      for (Configs.CgrpSettings.Common.Item item : common.item) {
        if (!TextUtils.isEmpty(item.value)
            && matchesEnvironment(item.sdk, item.solution, item.platform, item.model)) {
          putTypedValue(bundle, item.name, item.value, item.type);
        }
      }
    }
    if (!bundle.isEmpty()) {
      bundle.putInt("key_version", settings.version);
      RmsManager.setBundle(settings.key, bundle);
    }
  }

  /**
   * Sends per-entry, per-mode lists of config-bit requests. With no entries, a bundle holding only
   * the version is still sent. Entries, modes and items without a name, mode or configBits are
   * skipped, but an entry's mode bundle is added before its modes are checked.
   */
  private void applyDisplayConfigBits(Configs.DisplayConfigBits settings) {
    if (!RefreshRateRequester.isFeatureSupported()) return;

    Bundle dst = new Bundle();
    dst.putInt("key_version", settings.version);
    if (settings.entry == null || settings.entry.isEmpty()) {
      RmsManager.setBundle(settings.key, dst);
      return;
    }
    Bundle entryList = new Bundle();
    dst.putBundle("key_xml_settings", entryList);
    for (Configs.DisplayConfigBits.Entry entry : settings.entry) {
      if (TextUtils.isEmpty(entry.name)) continue;
      if (entry.list == null || entry.list.isEmpty()) continue;
      Bundle modeList = new Bundle();
      entryList.putBundle(entry.name, modeList);
      for (Configs.DisplayConfigBits.Entry.List list : entry.list) {
        if (list.item == null
            || list.item.isEmpty()
            || TextUtils.isEmpty(list.mode)) continue;
        ArrayList<Bundle> itemList = new ArrayList<>();
        ArrayList<Configs.DisplayConfigBits.Entry.List.Item> buf = new ArrayList<>();
        modeList.putParcelableArrayList(list.mode, itemList);
        // Walks the items backwards and keeps the first copy it sees of each equal item, which is
        // the last copy in the file. For example, [A, B, A2] where A2 equals A gives buf [A2, B].
        for (int i = list.item.size() - 1; i >= 0; i--) {
          Configs.DisplayConfigBits.Entry.List.Item item = list.item.get(i);
          if (TextUtils.isEmpty(item.configBits)) continue;
          if (!matchesEnvironmentDisplay(item.sdk, item.solution, item.platform, item.model, item.display)) {
            continue;
          }
          boolean find = false;
          for (Configs.DisplayConfigBits.Entry.List.Item item2: buf) {
            if (item2.equals(item)) {
              find = true;
              break;
            }
          }
          if (!find) {
            buf.add(item);
          }
        }
        if (buf.isEmpty()) {
          continue;
        }
        // Reverses buf back into file order, so [A2, B] is emitted as B then A2. A duplicate
        // therefore takes the position of its last occurrence.
        for (int i = buf.size() - 1; i >= 0; i--) {
          Configs.DisplayConfigBits.Entry.List.Item item = buf.get(i);
          Bundle itemBundle = new Bundle();
          if (item.fps != -1) {
            itemBundle.putInt("key_req_fps", item.fps);
          }
          if (item.display != -1) {
            itemBundle.putInt("key_req_display", item.display);
          }
          if (item.gray != -1) {
            itemBundle.putInt("key_req_gray", item.gray);
          }
          if (!TextUtils.isEmpty(item.flags)) {
            itemBundle.putInt("key_extra_flags", parseIntOrHex(item.flags));
          }
          // configBits must be a valid decimal or 0x hex number, or parseIntOrHex throws. The
          // optional fields are added only when not -1 or empty.
          itemBundle.putInt("key_req_config_bits", parseIntOrHex(item.configBits));
          itemList.add(itemBundle);
        }
      }
    }
    RmsManager.setBundle(settings.key, dst);
  }

  /**
   * The thread config is cleared before the null checks, so a section without an item leaves it
   * empty. The section holds a single common item, not a list.
   */
  private void applyExceptCheckSettings(Configs.ExceptCheckSettings settings) {
    ZalriNixManager.getInstance().config.clear();
    if (settings.common == null || settings.common.item == null) return;

    Configs.ExceptCheckSettings.Common.Item item = settings.common.item;
    if (matchesEnvironment(item.sdk, item.solution, item.platform, item.model)) {
      ZalriNixManager.getInstance()
              .config
              .set(
                      settings.common.item.name,
                      settings.common.item.value,
                      settings.common.item.threadName,
                      settings.common.item.beginScene,
                      settings.common.item.endScene);
    }
  }

  /**
   * Clears the pid rules before the null check, so an empty section removes all previous rules.
   * Each matching item then adds one rule.
   */
  private void applyFrameAwareSettings(Configs.FrameAwareSettings settings) {
    ImportanceWatcher.getInstance().getPidRules().clear();
    if (settings == null || settings.item == null) return;

    for (Configs.FrameAwareSettings.Item item : settings.item) {
      if (matchesEnvironment(item.sdk, item.solution, item.platform, item.model)) {
        ImportanceWatcher.getInstance().getPidRules().addRule(item.pkgname, item.fps, item.quality,item.threadId);
      }
    }
  }

  /**
   * Accepts decimal or a 0x/0X hex prefix: "0x1A" gives 26 and "42" gives 42. Null gives 0.
   * Malformed text throws NumberFormatException.
   */
  public static int parseIntOrHex(String src) {
    if (src == null) return 0;
    // Integer.parseInt with radix 16 rejects values above 0x7fffffff, so "0xffffffff" throws
    // rather than giving -1.
    if (src.startsWith("0x") || src.startsWith("0X")) return Integer.parseInt(src.substring(2), 16);
    return Integer.parseInt(src);
  }

  /**
   * Each target fed by the local lists is reset before any item is applied. A list missing from
   * the new version therefore leaves its target empty.
   */
  private void applyLocalSettings(Configs.LocalSettings settings) {
    ArrayList<Configs.LocalSettings.List> list = settings.list;
    RefreshRatePolicy.clearAliases();
    RefreshRatePolicy.clearRates();
    RefreshRatePolicy.clearFpsGroups();
    FuseBoostManager.getInstance().clearFuseApps();
    UserManualFpsSetting.getInstance().clearDefaultLists();
    KeywordFilter.getInstance().clear();
      FpsFlagsProvider.getInstance().enable();
    AivrsController.getInstance().clear();
    FramePacing.clear();
    RefreshRatePolicy.clearNamePrefixes();
    PerfOptimizer.clear();
    VsyncImdAdjuster.getInstance().clearFpsRules();
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        String name = list.get(i).name;
        if (!TextUtils.isEmpty(name) && list.get(i).item != null) {
          for (Configs.LocalSettings.List.Item item : list.get(i).item) {
            if (matchesEnvironment(item.sdk, item.solution, item.platform, item.model)) {
              // Dispatches on the list name. Names not handled here are silently ignored.
              switch (name) {
                case "fuse_bind_core_app_list":
                  FuseBoostManager.getInstance().addFuseApp(item.name);
                  break;
                case "carlife_touch_disable_list":
                  ScreenRecordFpsAdjuster.getInstance().setFeatureDisabled(item.value);
                  break;
                case "key_supported_private_fps_game":
                  RefreshRatePolicy.putAlias(item.name, item.value);
                  break;
                case "key_control_zendetix_list":
                  AivrsController.getInstance().putEntry(item.name, item.value);
                  break;
                case "key_frame_pacing_list":
                  FramePacing.putPacked(item.name, item.value);
                  break;
                case "key_supported_private_fps_game_list":
                  RefreshRatePolicy.addFpsGroup(item.name, item.value);
                  break;
                case "key_game_ltpo_list":
                  RefreshRatePolicy.addNamePrefixes(item.name);
                  break;
                case "key_game_default_fps_list":
                  RefreshRatePolicy.addListRates(item.name, item.value);
                  break;
                case "key_manual_fps_default_on_list":
                  UserManualFpsSetting.getInstance().parsePkgList(item.name, item.value);
                  break;
                case "key_wronginfo_game_list":
                    KeywordFilter.getInstance().addKeyword(item.name);
                    break;
                case "key_supported_private_fps_settings":
                    FpsAdjuster2.getInstance().setFpsSettings(item.name, item.value);
                    break;
                case "key_control_panel_list":
                  FpsFlagsProvider.getInstance().putFlags(item.name, item.value);
                  break;
                case "key_vgt_flags_list":
                  PerfOptimizer.putLevels(item.name, item.value);
                  break;
                case "key_interpolated_fps_list":
                  InterpolatedFpsAdjuster.getInstance().start(item.name);
                  break;
                case "key_vsync_imd_settings":
                  VsyncImdAdjuster.getInstance().applyConfig(item.name, item.value);
                  break;
              }
            }
          }
        }
      }
    }
    // Runs after all vgt levels have been put, so init sees the complete set.
    PerfOptimizer.init();
  }

  /**
   * Same shape as applyCgrpSettings. Named lists are stored only when they have matches, typed
   * common values are added, and the bundle is sent only if not empty.
   */
  private void applyProxyBrSettings(Configs.ProxyBrSettings settings) {
    if (settings.key == null) return;
    Bundle dst = new Bundle();
    ArrayList<Configs.ProxyBrSettings.List> src = settings.list;
    ArrayList<String> filter = new ArrayList<>();
    if (src != null) {
      for (int i = 0; i < src.size(); i++) {
        String name = src.get(i).name;
        filter.clear();
        if (!TextUtils.isEmpty(name)) {
          if (src.get(i).item != null) {
            for (Configs.ProxyBrSettings.List.Item item : src.get(i).item) {
              if (matchesEnvironment(item.sdk, item.solution, item.platform, item.model))
                filter.add(item.name);
            }
          }
          if (!filter.isEmpty()) {
            dst.putStringArrayList(name, new ArrayList<>(filter));
          }
        }
      }
    }
    Configs.ProxyBrSettings.Common common = settings.common;
    if (common != null && common.item != null) {
      for (Configs.ProxyBrSettings.Common.Item item : common.item) {
        if (!TextUtils.isEmpty(item.value)
            && matchesEnvironment(item.sdk, item.solution, item.platform, item.model)) {
          putTypedValue(dst, item.name, item.value, item.type);
        }
      }
    }
    if (!dst.isEmpty()) {
      dst.putInt("key_version", settings.version);
      RmsManager.setBundle(settings.key, dst);
    }
  }

  /**
   * Common items whose value is empty are skipped. Most other matching items pass through as
   * strings. A few names are instead applied directly to local components, and only the
   * refresh-rate-limited flag is both applied and forwarded.
   */
  private void applyRefreshRateAdjuster(Configs.RefreshRateAdjuster settings) {
    if (settings.key == null || !RefreshRateRequester.isFeatureSupported()) return;
    Bundle bundle = new Bundle();
    if (settings.common != null && settings.common.item != null) {
      for (Configs.RefreshRateAdjuster.Common.Item i : settings.common.item) {
        if (TextUtils.isEmpty(i.value)) continue;
        if (matchesEnvironment(i.sdk, i.solution, i.platform, i.model)) {
          if ("key_app_request_refresh_rate_limited".equals(i.name)) {
            FpsAdjuster2.getInstance().setPrivateMode(Boolean.parseBoolean(i.value));
            bundle.putString(i.name, i.value);
          } else if ("key_game_dfps_enable".equals(i.name)) {
            RefreshRatePolicy.setDynamicFps(Boolean.parseBoolean(i.value));
          } else if ("key_set_display_configbits".equals(i.name)) {
            // The display config bits are written only while the system property is "no" or unset,
            // since "no" is also the default.
            String Bits = SystemProperties.get("persist.sys.factory.mode", "no");
            if (Bits.equals("no")) RefreshRateRequester.setDisplayConfigBits(parseIntOrHex(i.value), 1);
          } else if ("key_camera_game_refresh_rate_limited".equals(i.name)) {
            FpsAdjuster2.setCameraRateLimit(Boolean.parseBoolean(i.value));
          } else if ("key_open_is_primary".equals(i.name)) {
            DeviceStateMonitor.getInstance().setEnabled(Boolean.parseBoolean(i.value));
          } else {
            bundle.putString(i.name, i.value);
          }
        }
      }
    }
    // Each matching scene gets an enable flag and, if given, its '|'-separated disable reasons,
    // with empty tokens dropped: "a||b" gives [a, b]. A later scene with the same name replaces
    // the earlier one.
    if (settings.scene != null && settings.scene.item != null) {
      Bundle dst = new Bundle();
      TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
      for (Configs.RefreshRateAdjuster.Scene.Item i : settings.scene.item) {
        if (!matchesEnvironment(i.sdk, i.solution, i.platform, i.model)) continue;
        Bundle sub = new Bundle();
        dst.putBundle(i.name, sub);
        sub.putBoolean("key_scene_enable", i.enable);
        if (i.disableReasons != null) {
          ArrayList<String> reasons = new ArrayList<>();
          splitter.setString(i.disableReasons);
          for (String reason : splitter) {
            if (!TextUtils.isEmpty(reason)) reasons.add(reason);
          }
          sub.putStringArrayList("key_scene_disable_reasons", reasons);
        }
      }
      if (!dst.isEmpty()) {
        bundle.putBundle("key_scene_configs", dst);
      }
    }
    // Nothing is sent when no common value or scene matched, so a section with no matching items
    // leaves the service without an update for this version.
    if (!bundle.isEmpty()) {
      bundle.putInt("key_version", settings.version);
      RmsManager.setBundle(settings.key, bundle);
    }
  }

  /**
   * The fps modes are cleared after the feature check, so an empty section still empties them.
   * Each matching item then adds its mode and requested fps.
   */
  private void applyScreenRecordFps(Configs.ScreenRecordFpsSettings settings) {
    if (!RefreshRateRequester.isFeatureSupported()) return;
    ScreenRecordFpsAdjuster.getInstance().getFpsModes().clear();
    if (settings.item == null || settings.item.isEmpty()) return;
    for (Configs.ScreenRecordFpsSettings.Item i : settings.item) {
      if (!matchesEnvironment(i.sdk, i.solution, i.platform, i.model)) continue;
      ScreenRecordFpsAdjuster.getInstance().getFpsModes().add(i.mode, i.reqFps);
    }
  }

  /**
   * Resets the thermal adjuster, then builds one policy per entry. Each policy is seeded by
   * collectPolicy for the entry's packages, updated for each matching item that has a mode, and
   * then handed to collectState.
   */
  private void applyThermalSettings(Configs.ThermalSettings settings) {
    if (!RefreshRateRequester.isFeatureSupported()) return;
    ArrayList<Configs.ThermalSettings.Entry> entries = settings.entry;
    ThermalFpsAdjuster2.getInstance().reset();
    if (entries == null || entries.isEmpty()) return;
    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
    ArrayList<String> pkgNames = new ArrayList<>();
    for (Configs.ThermalSettings.Entry entry : entries) {
      // Entry names are '|'-separated packages, trimmed, and shared by every item of that entry.
      if (TextUtils.isEmpty(entry.name)) continue;
      pkgNames.clear();
      splitter.setString(entry.name);
      for (String s : splitter) {
        pkgNames.add(s.trim());
      }
      ArrayMap<String, ThermalFpsAdjuster.FpsConfig> policy = new ArrayMap<>();
      ThermalFpsAdjuster2.getInstance().collectPolicy(policy, pkgNames, entry.source);
      if (entry.list != null && !entry.list.isEmpty()) {
        for (Configs.ThermalSettings.Entry.List list : entry.list) {
          if (list.item == null || list.item.isEmpty() || TextUtils.isEmpty(list.appFps)) {
            break;
          }
          for (Configs.ThermalSettings.Entry.List.Item item : list.item) {
            if (!matchesEnvironment(item.sdk, item.solution, item.platform, item.model)) {
              continue;
            }
            if (TextUtils.isEmpty(item.mode)) {
              continue;
            }
            // A null flags string is passed as 0 by parseIntOrHex.
            ThermalFpsAdjuster2.getInstance()
                .updateConfig(
                    policy,
                    pkgNames,
                    list.appFps,
                    item.temp,
                    item.delta,
                    item.reqFps,
                    item.mode,
                    parseIntOrHex(item.flags),
                    item.displayId,
                    item.qualityMode,
                    item.network);
          }
        }
      }
      ThermalFpsAdjuster2.getInstance().collectState(policy);
    }
  }

  /**
   * Both files go to the same listener. onConfigChanged does not look at the file name, so either
   * file may carry any section, and one shared version counter per section covers both.
   */
  public void register() {
    ConfigManager.getInstance().registerListener("com_vivo_gw_namelist.xml", this);
    ConfigManager.getInstance().registerListener("display_refresh_rate_adjuster.xml", this);
  }

  @Override
  public void onConfigChanged(String fileName, int fileSize, InputStream is) {
    // A null stream is ignored and leaves every version unchanged.
    if (is == null) return;

    XmlToObject xmlToObject = new XmlToObject.Builder(is).build();
    NameList configs = xmlToObject.parseAs(NameList.class);
    if ((configs != null) && (configs.configs != null)) {
      // The order matters because sections share state. Local settings, which clear and fill
      // RefreshRatePolicy's aliases and rates, run before app fps settings use isPrivateFps and
      // findRate. Refresh-rate settings also run before app fps.
      if (configs.configs.localSettings != null) {
        if (configs.configs.localSettings.version > localVersion) {
          // The version is stored before applying. If an apply throws, that version is still
          // recorded and will not be retried until a higher one arrives.
          localVersion = configs.configs.localSettings.version;
          applyLocalSettings(configs.configs.localSettings);
        }
      }
      if (configs.configs.vspaSettings != null) {
        if (configs.configs.vspaSettings.version > vspaVersion) {
          vspaVersion = configs.configs.vspaSettings.version;
          applyVspaSettings(configs.configs.vspaSettings);
        }
      }
      if (configs.configs.cgrpSettings != null) {
        if (configs.configs.cgrpSettings.version > cgrpVersion) {
          cgrpVersion = configs.configs.cgrpSettings.version;
          applyCgrpSettings(configs.configs.cgrpSettings);
        }
      }
      if (configs.configs.proxyBrSettings != null) {
        if (configs.configs.proxyBrSettings.version > proxyBrVersion) {
          proxyBrVersion = configs.configs.proxyBrSettings.version;
          applyProxyBrSettings(configs.configs.proxyBrSettings);
        }
      }
      if (configs.configs.thermalSettings != null) {
        if (configs.configs.thermalSettings.version > thermalVersion) {
          thermalVersion = configs.configs.thermalSettings.version;
          applyThermalSettings(configs.configs.thermalSettings);
        }
      }
      if (configs.configs.displayConfigBits != null) {
        if (configs.configs.displayConfigBits.version > displayConfigBitsVersion) {
          displayConfigBitsVersion = configs.configs.displayConfigBits.version;
          applyDisplayConfigBits(configs.configs.displayConfigBits);
        }
      }
      if (configs.configs.refreshRateAdjuster != null) {
        if (configs.configs.refreshRateAdjuster.version > refreshRateVersion) {
          refreshRateVersion = configs.configs.refreshRateAdjuster.version;
          applyRefreshRateAdjuster(configs.configs.refreshRateAdjuster);
        }
      }
      if (configs.configs.appFpsSettings != null) {
        if (configs.configs.appFpsSettings.version > appFpsVersion) {
          appFpsVersion = configs.configs.appFpsSettings.version;
          applyAppFpsSettings(configs.configs.appFpsSettings);
        }
      }
      if (configs.configs.screenRecordFpsSettings != null) {
        if (configs.configs.screenRecordFpsSettings.version > screenRecordVersion) {
          screenRecordVersion = configs.configs.screenRecordFpsSettings.version;
          applyScreenRecordFps(configs.configs.screenRecordFpsSettings);
        }
      }
      if (configs.configs.exceptCheckSettings != null) {
        if (configs.configs.exceptCheckSettings.version > exceptCheckVersion) {
          exceptCheckVersion = configs.configs.exceptCheckSettings.version;
          applyExceptCheckSettings(configs.configs.exceptCheckSettings);
        }
      }
      if (configs.configs.frameAwareSettings != null) {
        if (configs.configs.frameAwareSettings.version > frameAwareVersion) {
          frameAwareVersion = configs.configs.frameAwareSettings.version;
          applyFrameAwareSettings(configs.configs.frameAwareSettings);
        }
      }
    }
  }
}
