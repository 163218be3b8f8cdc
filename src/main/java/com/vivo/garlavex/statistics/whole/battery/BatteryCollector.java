/*
 * Records battery use per session. onStart creates a BatteryDataItem, notes the start level and
 * charge start, and posts run to read the power-save setting on the background handler. Charging
 * periods are timed through power-change callbacks plus a final check in onStop. onStop fills the
 * end level, charge mode and power-save flags, queues the item and clears per-session state.
 */
package com.vivo.garlavex.statistics.whole.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.vivo.garlavex.statistics.whole.base.DataCollector;

import app.base.BaseApplication;
import app.device.DeviceInfo;
import app.listener.Listeners;
import app.listener.PowerChargeListener;
import app.reflect.VersionCompat;
import app.statlog.StatLog;
import task.BackgroundThread;

public class BatteryCollector extends DataCollector implements PowerChargeListener, Runnable, VersionCompat {
    private Handler handler = BackgroundThread.getHandler();
    private IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    private Context context = BaseApplication.getContext();

    private BatteryDataItem dataItem;
    private PowerSaveObserver observer;
    private long chargeStartTime;
    private int lowPowerFlag;

    /**
     * Reads power_save_type with default 1 and subtracts one, so an unset value gives 0 and a
     * value of 2 gives 1; a positive power_save_type_performance overrides this with 7.
     */
    private int getPowerSaveType() {
        int ret = BaseApplication.getSystemInt("power_save_type", 1) - 1;
        if (BaseApplication.getSystemInt("power_save_type_performance", -1) > 0) {
            ret = 7;
        }
        return ret;
    }

    private boolean isCharging() {
        boolean ret = false;
        // Registering a null receiver for the sticky battery-changed intent returns its last
        // broadcast without subscribing; both the charging and full statuses count as charging.
        Intent intent = context.registerReceiver(null, intentFilter);
        if (intent != null) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            ret = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        }
        return ret;
    }

    private void registerPowerSaveObserver() {
        Uri vivoUri = Settings.System.getUriFor("power_save_type");
        Uri performanceUri = Settings.System.getUriFor("power_save_type_performance");
        if (vivoUri == null || performanceUri == null) {
            StatLog.logInfoFormatted("battery", "Low power not set.");
        } else {
            if (observer == null) {
                observer = new PowerSaveObserver();
            }
            BaseApplication.addObserver(vivoUri, observer);
            BaseApplication.addObserver(performanceUri, observer);
        }
    }

    private void resetState() {
        dataItem = null;
        chargeStartTime = 0;
    }

    private void unregisterPowerSaveObserver() {
        if (observer != null) {
            BaseApplication.removeObserver(observer);
        }
    }

    @Override
    public void onPowerChanged(@NonNull Bundle extra) {
        // Charge time is measured in whole seconds from elapsedRealtime, e.g. plugging in at 10000
        // ms and unplugging at 100500 ms adds 90.
        if (extra.getBoolean("charging")) {
            // 插电
            chargeStartTime = SystemClock.elapsedRealtime();
        } else {
            // 拔电
            long chargeTime = (SystemClock.elapsedRealtime() - chargeStartTime) / 1000L;
            dataItem.addChargeTime(chargeTime);
        }
    }

    @Override
    public void onStart() {
        StatLog.logInfoFormatted("battery", "onStart");
        dataItem = new BatteryDataItem();
        Listeners.addPowerListener(this);

        // If already plugged in at start, timing begins now so the stretch until unplug or stop is
        // counted.
        if (isCharging()) {
            chargeStartTime = SystemClock.elapsedRealtime();
        }
        dataItem.setStartBttr(DeviceInfo.getBatteryLevel(context));
        handler.removeCallbacks(this);
        handler.post(this);
    }

    @Override
    public void onStop() {
        StatLog.logInfoFormatted("battery", "onStop");
        handler.removeCallbacks(this);
        unregisterPowerSaveObserver();

        int batteryLevel = DeviceInfo.getBatteryLevel(context);
        dataItem.setEndBttr(batteryLevel);
        Listeners.removePowerListener(this);
        // A charge still in progress at stop is counted up to now, since no unplug callback will
        // close it.
        if (isCharging()) {
            long chargeTime = (SystemClock.elapsedRealtime() - chargeStartTime) / 1000;
            dataItem.addChargeTime(chargeTime);
        }
        dataItem.setChargeMode(DeviceInfo.getChargingState(context));
        dataItem.setLowPower(lowPowerFlag);
        // Level -1 is treated as unknown and leaves mSpLowPower at its default.
        if (batteryLevel != -1) {
            // 电量不高于4%视为特殊省电
            dataItem.setSpLowPower(batteryLevel <= 4 ? 1 : 0);
        }
        addItem(dataItem);
        // lowPowerFlag is not cleared here; run sets it again on the next start.
        resetState();
    }

    @Override
    public void run() {
        lowPowerFlag = getPowerSaveType();
        // The observer is only needed while the flag is not yet 1; once it sees 1 it stores it and
        // unregisters itself, so the session keeps 1.
        if (lowPowerFlag != 1) {
            registerPowerSaveObserver();
        }
    }

    private class PowerSaveObserver extends ContentObserver {
        private PowerSaveObserver() {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (getPowerSaveType() == 1) {
                lowPowerFlag = 1;
                BaseApplication.removeObserver(this);
            }
        }
    }
}
