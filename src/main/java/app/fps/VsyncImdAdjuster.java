/*
 * Keeps per-game vsync pacing configs and per-app user switches, and combines them into one flags
 * integer per package. onConfigText takes the global switch, the default-enabled value, the
 * requested FPS and per-package entries, which parseGameConfig packs into gameFpsConfigs. Two
 * settings strings made of comma-separated "package#value" items fill vsyncAppStatus and
 * gyroDelayStatus, and each parse calls updateFlags to rebuild vsyncFlags from the three maps.
 * start must be called to register the settings observer, which also schedules a full parse 3
 * seconds later. getVsyncFlags, checkRequestValid and adjustFps read the results for callers
 * choosing a refresh rate.
 */
package app.fps;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.BaseApplication;
import app.device.DeviceInfo;
import app.gamelist.CommonGameManager;
import app.log.TaggedLog;
import app.thread.BackgroundThread;
import app.util.StringUtils;

import com.vivo.garlavex.common.RefreshRateRequester;
import com.vivo.garlavex.modules.namelist.NameListConfigApplier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class VsyncImdAdjuster implements Handler.Callback {

    /**
     * Maps a package name (or prefix or "*") to a packed int: the current value in the low 16
     * bits, the target in the high bits.
     */
    private static final ArrayMap gameFpsConfigs = new ArrayMap();
    /**
     * Derived only by updateFlags; its keys are always taken from gameFpsConfigs, so a package
     * with a status but no config never gets flags.
     */
    private static final ArrayMap vsyncFlags = new ArrayMap();
    private static VsyncImdAdjuster instance = new VsyncImdAdjuster();
    private VsyncSettingsObserver settingsObserver;
    /**
     * Package name to the integer parsed after '#' in the settings string; reads and writes use
     * the instance lock.
     */
    private static Map vsyncAppStatus = new HashMap();
    private static Map gyroDelayStatus = new HashMap();

    private Handler handler;
    private Handler selfHandler;

    private static boolean support8Te = false;
    /**
     * Static, though setGameFps assigns it through an instance; both the validity check and
     * updateFlags compare it against 120.
     */
    private static int gameFps = 90;
    /**
     * Floor for adjustFps; the "reqFps" config key replaces it.
     */
    public int requestFps = 120;

    private boolean vsyncEnabled = false;
    private boolean appDefaultEnabled = false;
    private static final Uri vsyncSwitchUri = Settings.Secure.getUriFor("vivo_sync_game_switch_status");
    private static final Uri gyroDelayUri = Settings.System.getUriFor("vivo_game_gyro_dealy_promotion");

    private VsyncImdAdjuster() {
        this.handler = BackgroundThread.getHandler();
        // Bound to the looper of the thread that first loads this class, because the instance is
        // created in a static initializer; handleMessage runs there.
        this.selfHandler = new Handler(Looper.myLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 0 starts a full, non-update parse of both settings under the instance lock;
        // other message codes are consumed without action.
        synchronized (this) {
            if (msg.what == 0) {
                parseVsyncAppStatus(false);
                parseGyroDelayStatus(false);
            }
        }
        return true;
    }

    private class VsyncSettingsObserver extends ContentObserver {
        public VsyncSettingsObserver(Handler handler) {
            super(handler);
            BaseApplication.registerObserver(getVsyncSwitchUri(), this);
            BaseApplication.registerObserver(getGyroDelayUri(), this);
            // Delays the first full parse by 3000 ms after registration; later changes come
            // through onChange.
            Message m = getHandler(VsyncImdAdjuster.this).obtainMessage(0);
            getHandler(VsyncImdAdjuster.this).sendMessageDelayed(m, 3000);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String gameConfigs = "";
            if (getVsyncSwitchUri().equals(uri)) {
                gameConfigs = refreshVsyncAppStatus(VsyncImdAdjuster.this, true);
            } else if (getGyroDelayUri().equals(uri)) {
                gameConfigs = refreshGyroDelayStatus(VsyncImdAdjuster.this, true);
            }
            FpsAdjuster.getInstance().refreshMonitors(gameConfigs);

        }
    }

    /**
     * The value is "cur|target", or a single number used for both; the key may list several
     * packages separated by '|', and each trimmed name gets the same packed value. For example,
     * value "60|120" stores 60 | (120 << 16) = 7864380. An empty value returns before any change.
     */
    public static void parseGameConfig(String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        int index = value.indexOf("|");
        int cur = -1;
        int target = -1;
        if (index == -1) {
            cur = target = NameListConfigApplier.parseIntOrHex(value);
        } else {
            cur = NameListConfigApplier.parseIntOrHex(value.substring(0, index));
            target = NameListConfigApplier.parseIntOrHex(value.substring(index + 1));
        }
        TextUtils.SimpleStringSplitter configSplitter = new TextUtils.SimpleStringSplitter('|');
        configSplitter.setString(key);
        synchronized (gameFpsConfigs) {
            for (String config : configSplitter) {
                int tmpValue = 0;
                // low 16 bits hold the first value, high bits the second
                tmpValue = cur & 0xffff;
                tmpValue |= (target << 16);
                TaggedLog.debug("GameFpsAdjuster_VsyncImd",
                        "INITCONFIGS init, 11104756 key:" + config.trim() + "， value:"
                                + String.valueOf(tmpValue));
                gameFpsConfigs.put(config.trim(), tmpValue);
            }
        }
        // Rebuilds the flags right away so getVsyncFlags sees the new entries.
        updateFlags();
    }

    public static void clearConfigs() {
        synchronized (gameFpsConfigs) {
            gameFpsConfigs.clear();
        }
    }

    /**
     * Returns 0 when frame pacing is unsupported or the debug property is false (it defaults to
     * true). Otherwise an exact key wins; failing that, the first key in the map's iteration order
     * that prefixes the package; then the "*" entry, but only for packages CommonGameManager
     * counts as games; otherwise 0.
     */
    public static int getVsyncFlags(String packageName) {
        if (!RefreshRateRequester.FRAME_PACING_SUPPORTED) {
            return 0;
        }
        if (!SystemProperties.getBoolean("persist.debug.frame_pacing.enabled", true)) {
            return 0;
        }
        synchronized (vsyncFlags) {
            Integer flags = (Integer) vsyncFlags.get(packageName);
            if (flags == null) {
                Set set = vsyncFlags.entrySet();
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    if (packageName.startsWith((String) entry.getKey())) {
                        return (int) entry.getValue();
                    }
                }
                if (CommonGameManager.getInstance().isGamePackage(packageName)) {
                    flags = (Integer) vsyncFlags.get("*");
                }
            }
            return flags != null ? flags.intValue() : 0;
        }
    }

    public static VsyncImdAdjuster getInstance() {
        return instance;
    }

    private static void updateSupport8Te() {
        // A maximum vsync rate of 360 or more counts as support.
        support8Te = DeviceInfo.maxVSyncRate >= 360;
        TaggedLog.debug("GameFpsAdjuster_VsyncImd", "getMaxVSyncRate, mSupport8Te = " + support8Te);
    }

    private void saveDefaultEnabled() {
        // Stores the default as 1 or 0 in a secure setting; run on the background handler from
        // onConfigText.
        Settings.Secure.putInt(BaseApplication.getContentResolver2(), "vivo_sync_enabled_def",
                appDefaultEnabled ? 1 : 0);
    }

    public void start() {
        // Building the observer registers both URIs and schedules the delayed initial parse; the
        // support check is posted to the background thread.
        settingsObserver = new VsyncSettingsObserver(BackgroundThread.getHandler());
        this.handler.post(() -> {
            updateSupport8Te();
        });
    }

    /**
     * Exact key match only, unlike the prefix and "*" fallbacks in getVsyncFlags.
     */
    public boolean hasConfig(String packageName) {
        if (StringUtils.isEmpty(packageName)) {
            return false;
        }
        synchronized (gameFpsConfigs) {
            if (!gameFpsConfigs.isEmpty()) {
                return gameFpsConfigs.containsKey(packageName);
            }
        }
        return false;
    }

    /**
     * A game at 90 without support stays at 90; in every other case the result is the larger of
     * gameFps and requestFps. For example, with requestFps 120: 60 gives 120, 90 with support
     * gives 120, and 144 gives 144.
     */
    public int adjustFps(int gameFps) {
        int finalFps = 90;
        if (gameFps == 90 && !support8Te) {
            TaggedLog.debug("GameFpsAdjuster_VsyncImd", "updateRequestFps gamefps in vsync imd, fps = " + gameFps +
                    ", target = " + 90 + ", mSupport8Te = " + support8Te);
        } else {
            TaggedLog.debug("GameFpsAdjuster_VsyncImd", "updateRequestFps in vsync imd, fps = " + gameFps +
                    ", target = " + requestFps +
                    ", mSupport8Te = " + support8Te);
            finalFps = gameFps > requestFps ? gameFps : requestFps;
        }
        return finalFps;
    }

    public void onConfigText(String key, String value) {
        try {
            // A null or empty key or value is ignored, and any parse failure is logged, leaving
            // earlier values in place.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                if ("enabled".equals(key)) {
                    vsyncEnabled = Integer.parseInt(value) == 1;
                    // Also written to the persistent property that GraphicsFeatures reads into
                    // supportVivoSync, which that class treats as on only when it equals 1.
                    SystemProperties.set("persist.sys.supportvivosync", value);
                } else if ("app_def_enabled".equals(key)) {
                    appDefaultEnabled = Integer.parseInt(value) == 1;
                    this.handler.post(() -> {
                        saveDefaultEnabled();
                    });
                } else if ("reqFps".equals(key)) {
                    requestFps = Integer.parseInt(value);
                } else {
                    parseGameConfig(key, value);
                }
            }
        } catch (Exception e) {
            TaggedLog.warn("GameFpsAdjuster_VsyncImd", "parseText exception ", e);
        }
    }

    public boolean isRequestValid(int getFpsMode, String packageName) {
        // A 60 FPS mode is always rejected before the per-app checks.
        if (getFpsMode == 60) {
            TaggedLog.debug("GameFpsAdjuster_VsyncImd", "requestVsyncImdValid false : getFpsMode is 60");
            return false;
        }
        return checkRequestValid(packageName);
    }

    /**
     * Always false while the global switch is off. Otherwise an app status of 1 is valid; failing
     * that, a nonzero gyro entry is valid unless gameFps is 120; failing that, an app with no
     * status entry gets appDefaultEnabled. An app with a status other than 1 and no qualifying
     * gyro entry stays invalid.
     */
    public boolean checkRequestValid(String packageName) {
        boolean requestValid = false;
        if (vsyncEnabled) {
            synchronized (this) {
                if (vsyncAppStatus != null && vsyncAppStatus.get(packageName) != null &&
                        (int) vsyncAppStatus.get(packageName) == 1) {
                    requestValid = true;
                } else if (gyroDelayStatus != null && gyroDelayStatus.get(packageName) != null &&
                        (int) gyroDelayStatus.get(packageName) != 0 && gameFps != 120) {
                    requestValid = true;
                } else if (vsyncAppStatus == null || (vsyncAppStatus != null && vsyncAppStatus.get(packageName) == null)) {
                    requestValid = appDefaultEnabled;
                }
            }
        }
        TaggedLog.debug("GameFpsAdjuster_VsyncImd", "requestVsyncImdValid = " + requestValid);
        return requestValid;
    }

    public void setGameFps(int gameFps) {
        this.gameFps = gameFps;
        TaggedLog.debug("GameFpsAdjuster_VsyncImd", "updateGameFps:  mGameFps : "
                + this.gameFps);
    }

    /**
     * Locks gameFpsConfigs and then vsyncFlags; getVsyncFlags takes only the second lock. For each
     * config key, the packed value is kept only if the app status is nonzero, and the constant
     * 268439552 is ORed in when the gyro entry is nonzero and gameFps is not 120. Entries are only
     * added or overwritten, never removed.
     */
    public static void updateFlags() {
        synchronized (gameFpsConfigs) {
            synchronized (vsyncFlags) {
                Set set = gameFpsConfigs.entrySet();
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    int temp = 0;
                    int tmp_gyroDelay = 0;
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String key = (String) entry.getKey();
                    tmp_gyroDelay = gyroDelayStatus.get(key) != null && (int) gyroDelayStatus.get(key) != 0
                            && gameFps != 120 ? 268439552 : 0;
                    temp = vsyncAppStatus.get(key) != null && (int) vsyncAppStatus.get(key) != 0 ? (int) entry.getValue() : 0;
                    vsyncFlags.put(key.trim(), temp | tmp_gyroDelay);
                }
                set = vsyncFlags.entrySet();
                iterator = set.iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    TaggedLog.debug("GameFpsAdjuster_VsyncImd", "updateFlags:  key : " + (String) entry.getKey() + ", " + "value =" + entry.getValue());
                }
            }
        }
    }

    /**
     * Reads comma-separated "package#value" items; items without '#' are skipped, and packages
     * missing from the new string keep their old values. In update mode only new or changed values
     * are stored, and the last such package is returned. A non-integer value throws, which ends
     * the parse and skips updateFlags.
     */
    private String parseGyroDelayStatus(boolean isUpdate) {
        String gameConfigs = "";
        try {
            String gyroDelayConfig = Settings.System.getString(BaseApplication.getContentResolver2(),
                    "vivo_game_gyro_dealy_promotion");
            TaggedLog.debug("GameFpsAdjuster_VsyncImd", "game_gryo_dealy status = " + gyroDelayConfig);
            if (!TextUtils.isEmpty(gyroDelayConfig)) {
                synchronized (VsyncImdAdjuster.this) {
                    String[] gyroDelayList = gyroDelayConfig.split(",");
                    for (String gyroDelayItem : gyroDelayList) {
                        String[] gyroDelayInfo = gyroDelayItem.split("#");
                        if (gyroDelayInfo.length > 1) {
                            String key = gyroDelayInfo[0];
                            int value = Integer.parseInt(gyroDelayInfo[1]);
                            if (isUpdate) {
                                if (!gyroDelayStatus.containsKey(key) || (gyroDelayStatus.containsKey(key) && (int) gyroDelayStatus.get(key) != value)) {
                                    gyroDelayStatus.put(key, value);
                                    gameConfigs = key;
                                }
                            } else {
                                gyroDelayStatus.put(key, value);
                            }
                        }
                    }
                }
            }
            updateFlags();
        } catch (Exception e) {
            TaggedLog.error("GameFpsAdjuster_VsyncImd", "updateGameGryoDealyStatus ：", e);
        }
        return gameConfigs;
    }

    /**
     * Returns the config keys as an array, or null when no config is loaded.
     */
    public Object getVsyncConfigs() {
        synchronized (gameFpsConfigs) {
            if (!gameFpsConfigs.isEmpty()) {
                return gameFpsConfigs.keySet().toArray(new String[gameFpsConfigs.keySet().size()]);
            } else
                return null;
        }
    }

    private static Uri getGyroDelayUri() {
        return gyroDelayUri;
    }

    private static Uri getVsyncSwitchUri() {
        return vsyncSwitchUri;
    }

    private static Handler getHandler(VsyncImdAdjuster vsyncImdAdjuster) {
        return vsyncImdAdjuster.selfHandler;
    }

    /**
     * Static bridges that let the inner observer class reach the instance methods.
     */
    private static String refreshGyroDelayStatus(VsyncImdAdjuster vsyncImdAdjuster, boolean isUpdate) {
        return vsyncImdAdjuster.parseGyroDelayStatus(isUpdate);
    }

    private static String refreshVsyncAppStatus(VsyncImdAdjuster vsyncImdAdjuster, boolean isUpdate) {
        return vsyncImdAdjuster.parseVsyncAppStatus(isUpdate);
    }

    /**
     * Parses the same format as the gyro setting into vsyncAppStatus, creating the map if it is
     * null; the error handling and the returned package work the same way.
     */
    private String parseVsyncAppStatus(boolean isUpdate) {
        String gameConfigs = "";
        try {
            String vsyncConfig = Settings.Secure.getString(BaseApplication.getContentResolver2(),
                    "vivo_sync_game_switch_status");
            TaggedLog.debug("GameFpsAdjuster_VsyncImd", "updateVsyncImdAppStatus = " + vsyncConfig);
            if (!TextUtils.isEmpty(vsyncConfig)) {
                synchronized (VsyncImdAdjuster.this) {
                    if (vsyncAppStatus == null) {
                        vsyncAppStatus = new HashMap();
                    }
                    String[] appStatusList = vsyncConfig.split(",");
                    for (String sAppStatus : appStatusList) {
                        String[] appStatus = sAppStatus.split("#");
                        if (appStatus.length > 1) {
                            String key = appStatus[0];
                            int value = Integer.parseInt(appStatus[1]);
                            if (isUpdate) {
                                if (!vsyncAppStatus.containsKey(key)
                                        || vsyncAppStatus.containsKey(key) && (int) vsyncAppStatus.get(key) != value) {
                                    vsyncAppStatus.put(key, value);
                                    gameConfigs = key;
                                }
                            } else {
                                vsyncAppStatus.put(key, value);
                            }
                        }
                    }
                }
            }
            updateFlags();
        } catch (Exception e) {
            TaggedLog.error("GameFpsAdjuster_VsyncImd", "updateVsyncImdAppStatus ：", e);
        }
        return gameConfigs;
    }

}
