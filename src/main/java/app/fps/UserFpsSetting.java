/*
 * Tracks the user's refresh-rate mode, power-saving and performance switches, charger state and
 * battery level, and turns them into a target FPS mode code. The lazily built singleton registers
 * one ContentObserver for four settings URIs and a battery broadcast receiver, both dispatched on
 * a handler bound to the FpsAdjusterThread looper, and then reads the initial state. Observer
 * callbacks refresh the cached fields and notify FpsListeners from a copy of the list taken under
 * the instance lock. getTargetFps combines the cached values into a code from "0" to "5", with
 * super mode and monster-plus mode taking priority.
 */
package app.fps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;

import app.BaseApplication;
import app.util.LogUtils;
import app.util.ReflectUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class UserFpsSetting {
    /**
     * onChange picks the refresh method by comparing the changed URI against these four constants.
     */
    private static final Uri vivoRefreshRateModeUri = Settings.Global.getUriFor("vivo_screen_refresh_rate_mode");
    private static final Uri powerSaveTypeUri = Settings.System.getUriFor("power_save_type");
    private static final Uri powerSaveTypePerformanceUri = Settings.System.getUriFor("power_save_type_performance");
    private static final Uri gamePlusModeUri = Settings.System.getUriFor("game_plus_mode_key");
    /**
     * Holds the strings "3", "4" and "5", the same text form getTargetFps returns for codes 3 to
     * 5.
     */
    public static ArrayList powerModeValues = new ArrayList() {
        {
            add(String.valueOf(3));
            add(String.valueOf(4));
            add(String.valueOf(5));
        }
    };
    /**
     * These are static so the static isSuperMode and isMonsterPlusMode can read them.
     * refreshPowerSaveFromSettings writes them.
     */
    private static boolean superMode = false;
    private static boolean monsterPlusMode = false;
    /**
     * Read once at class load; isMonsterPlusMode is false on devices where this property is unset
     * or false.
     */
    private static boolean supportMonsterPlus = SystemProperties.getBoolean("ro.vivo.support_monster_plus", false);
    private BatteryReceiver batteryReceiver = new BatteryReceiver();
    private final ArrayList listeners = new ArrayList();
    private SettingsObserver settingsObserver;
    /**
     * -1 means the value has not been read yet, so the first refresh almost always records a
     * change.
     */
    private int refreshRateMode = -1;
    private int powerSaveType = -1;
    /**
     * BATTERY_PLUGGED_AC marks AC charging; -1 stands for every other state, including a failed
     * read.
     */
    private int plugType = -1;
    private int batteryLevel = 0;
    private int targetFps = 0;
    private final PowerManager powerManager;
    private final BatteryManager batteryManager;

    private UserFpsSetting() {
        FpsAdjusterThread adjusterThread = FpsAdjusterThread.getInstance();
        // Settings callbacks and battery broadcasts both run on the adjuster thread, so the fields
        // they write are updated on that one thread.
        Handler handler = new Handler(adjusterThread.getLooper());
        this.settingsObserver = new SettingsObserver(handler);
        //监听刷新率的开关，监听智能节电的开关，监听超级性能的开关
        BaseApplication.registerObserver(vivoRefreshRateModeUri, settingsObserver);
        BaseApplication.registerObserver(powerSaveTypeUri, settingsObserver);
        BaseApplication.registerObserver(powerSaveTypePerformanceUri, settingsObserver);
        BaseApplication.registerObserver(gamePlusModeUri, settingsObserver);
        this.powerManager = BaseApplication.getPowerManager();
        this.batteryManager = BaseApplication.getBatteryManager();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
        BaseApplication.registerReceiver(batteryReceiver, intentFilter, handler);
        // Runs while the listener list is still empty, so the initial reads fill the fields
        // without notifying anyone.
        this.initState();
    }


    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        /**
         * URIs other than the four registered ones fall through both branches and are ignored.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (getVivoRefreshRateModeUri().equals(uri)) {
                refreshRateModeFromSettings();
            } else if (getPowerSaveTypeUri().equals(uri) ||
                    getPowerSaveTypePerformanceUri().equals(uri) ||
                    getGamePlusModeUri().equals(uri)) {
                refreshPowerSaveFromSettings();
            }
        }
    }

    private static Uri getGamePlusModeUri() {
        return gamePlusModeUri;
    }

    private static Uri getPowerSaveTypePerformanceUri() {
        return powerSaveTypePerformanceUri;
    }

    private static Uri getPowerSaveTypeUri() {
        return powerSaveTypeUri;
    }

    private static Uri getVivoRefreshRateModeUri() {
        return vivoRefreshRateModeUri;
    }

    /**
     * The instance is built on the first getInstance call; class initialization guarantees it is
     * built only once.
     */
    private abstract static class Holder {
        private static final UserFpsSetting instance = new UserFpsSetting();

        static UserFpsSetting getInstance() {
            return instance;
        }
    }

    public static UserFpsSetting getInstance() {
        return Holder.getInstance();
    }

    /**
     * Both callbacks default to no-ops, so a listener overrides only the events it needs.
     */
    public interface FpsListener {
        default void onRefreshRateModeChanged(int fpsMode) {

        }

        default void onPowerStateChanged() {
        }
    }

    /**
     * Falls back to mode 1 when the setting is absent, and notifies listeners only when the mode
     * differs from the cached one, passing the new mode.
     */
    private void refreshRateModeFromSettings() {
        //设置的刷新率开关
        int tmpRefeshMode = BaseApplication.getGlobalInt("vivo_screen_refresh_rate_mode", 1);
        if (tmpRefeshMode != this.refreshRateMode) {
            this.refreshRateMode = tmpRefeshMode;
            Object[] snapshot;
            // Copying under the lock lets addListener run on another thread without disturbing
            // this loop, and listener callbacks run without holding the lock.
            synchronized (this) {
                snapshot = listeners.toArray();
            }
            for (Object item : snapshot) {
                FpsListener listener = (FpsListener) item;
                listener.onRefreshRateModeChanged(tmpRefeshMode);
            }
        }
    }

    /**
     * Calls PowerManager.getPlugType by reflection; any of the three reflection failures is logged
     * and reported as -1, the same value as not charging.
     */
    private int readPlugType() {
        try {
            return (Integer) ReflectUtils.invokePublicMethod(this.powerManager, "getPlugType", null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return -1;
    }

    private void refreshPlugType() {
        int tmpPlugType = this.readPlugType();
        // Only a changed value is stored and logged; reading the same type again does nothing.
        if (tmpPlugType != this.plugType) {
            this.plugType = tmpPlugType;
            LogUtils.logDebug("UserFpsSetting",
                    String.format("onPlugTypeChanged = %d ", this.plugType));
        }
    }

    /**
     * Static setter the inner receiver uses to write the outer plugType field.
     */
    private static void setPlugType(UserFpsSetting setting, int plugType) {
        setting.plugType = plugType;
    }

    //接收到电池电量信息广播，判断充电插头类型，获取电池电量
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an intent, or with any action other than battery-changed, leave
            // the state untouched.
            if (intent == null) {
                return;
            }

            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                if (scale != 0) {
                    // The float cast avoids integer division: level 45 with scale 50 gives 0.9 ×
                    // 100 = 90, which the int cast truncates.
                    level = (int) (((float) level / scale) * 100);
                    batteryLevel = level;
                } else {
                    // A scale of 0 would divide by zero, so the level is taken as 100 percent
                    // instead.
                    batteryLevel = 100;
                }
                //当前设备所处的充电状态,四种状态,充电、放电、未充电，充满
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                //status的有效值:
                //BATTERY_STATUS_CHARGING  正在充电
                //BATTERY_STATUS_NOT_CHARGING  没有充电
                //BATTERY_STATUS_FULL  充满电量
                //BATTERY_STATUS_DISCHARGING  正在耗电
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    //电源type
                    int plugType = intent.getIntExtra("engine", 0);
                    // While charging, a nonzero "engine" extra is recorded as AC; a missing or
                    // zero extra gives -1.
                    if (plugType != 0) {
                        setPlugType(UserFpsSetting.this, BatteryManager.BATTERY_PLUGGED_AC);
                    } else {
                        setPlugType(UserFpsSetting.this, -1);
                    }
                } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL) {
                    // Every non-charging status, including full, sets -1, so plugType shows AC
                    // only while the status is charging.
                    setPlugType(UserFpsSetting.this, -1);
                } else {
                    setPlugType(UserFpsSetting.this, -1);
                }
            }
        }
    }

    /**
     * Super mode means the performance setting is greater than 0, and monster-plus mode means the
     * game-plus key equals 1. All three values are compared with their cached copies, and
     * listeners get a single onPowerStateChanged call even when several values changed.
     */
    private void refreshPowerSaveFromSettings() {
        int tmpPowerSave = BaseApplication.getSystemInt("power_save_type", -1);
        int tmpPowerSavePer = BaseApplication.getSystemInt("power_save_type_performance", -1);
        //1.超级性能的开关
        boolean tmpIsSuperMode = tmpPowerSavePer > 0;

        int tmpGamePlusMode = BaseApplication.getSystemInt("game_plus_mode_key", 0);
        boolean tmpIsMonsterPlusMode = tmpGamePlusMode == 1;

        boolean changed = false;
        if (tmpIsSuperMode != superMode) {
            superMode = tmpIsSuperMode;
            LogUtils.logDebug("UserFpsSetting",
                    String.format("updatePowerSaveTypePerformance  isSuperMode = %s ", new Object[]{tmpIsSuperMode}));
            changed = true;
        }

        if (tmpPowerSave != powerSaveType) {
            powerSaveType = tmpPowerSave;
            LogUtils.logDebug("UserFpsSetting",
                    String.format("updatePowerSaveType = %d ", powerSaveType));
            changed = true;
        }

        if (tmpIsMonsterPlusMode != monsterPlusMode) {
            monsterPlusMode = tmpIsMonsterPlusMode;
            LogUtils.logDebug("UserFpsSetting",
                    String.format("updateMonsterPlusMode , isMonsterPlusMode = %s ", new Object[]{tmpIsMonsterPlusMode}));
            changed = true;
        }

        if (changed) {
            Object[] snapshot;
            synchronized (this) {
                snapshot = listeners.toArray();
            }
            for (Object item : snapshot) {
                FpsListener listener = (FpsListener) item;
                listener.onPowerStateChanged();
            }
        }
    }

    /**
     * Settings reads come first, then the plug type by reflection, then the battery level from
     * BatteryManager.
     */
    private void initState() {
        this.refreshRateModeFromSettings();
        this.refreshPowerSaveFromSettings();
        this.refreshPlugType();
        this.updateBatteryLevel();
    }

    /**
     * The contains check uses equals, so adding the same listener twice keeps one entry.
     */
    public void addListener(FpsListener listener) {
        synchronized (this) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Needs both the cached user switch and the device support property read at class load.
     */
    public static boolean isMonsterPlusMode() {
        return monsterPlusMode && supportMonsterPlus;
    }

    public static boolean isSuperMode() {
        //persist属性  超级模式开关开启
        return superMode && SystemProperties.get("persist.sys.supermode.enable", "1").equals("1");
    }

    private void updateBatteryLevel() {
        // BATTERY_PROPERTY_CAPACITY reports the remaining charge as a percentage.
        int tmpBatteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        if (tmpBatteryLevel != this.batteryLevel) {
            batteryLevel = tmpBatteryLevel;
        }
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getPlugType() {
        return plugType;
    }

    public int getRefreshRateMode() {
        return refreshRateMode;
    }

    public int getPowerSaveType() {
        return powerSaveType;
    }

    /**
     * Copies the singleton's cached values into this object's fields, then decides in priority
     * order. Super mode gives "4", then monster-plus gives "5". With power save type 5 or 6 the
     * result is "3" when on AC with battery at or below 90 and "1" otherwise; otherwise AC at or
     * below 90 gives "2" and anything else "0". For example, type 5 on AC at 80 percent gives "3",
     * and at 95 percent gives "1".
     */
    public String getTargetFps() {
        powerSaveType = getInstance().getPowerSaveType();
        plugType = getInstance().getPlugType();
        batteryLevel = getInstance().getBatteryLevel();

        boolean superMode = getInstance().isSuperMode();
        boolean monsterPlusMode = getInstance().isMonsterPlusMode();
        if (superMode) {
            targetFps = 4;
            return Integer.toString(targetFps);
        }

        if (monsterPlusMode) {
            targetFps = 5;
            return Integer.toString(targetFps);
        }

        if (powerSaveType == 5 || powerSaveType == 6) {
            // 90 percent is inclusive: a level of exactly 90 still counts as room to charge.
            if (plugType == BatteryManager.BATTERY_PLUGGED_AC && batteryLevel <= 90) {
                targetFps = 3;
            } else {
                targetFps = 1;
            }
        } else if (plugType == BatteryManager.BATTERY_PLUGGED_AC &&
                batteryLevel <= 90) {
            targetFps = 2;
        } else {
            targetFps = 0;
        }
        return Integer.toString(targetFps);
    }

}
