/*
 * Supplies a four-int load snapshot through a method the base executor looks up by name.
 * resolveMethod stores combine in the inherited method field; combine answers only version 0, with
 * slot 0 fixed at 0, then CPU load percent, GPU frequency and temperature level, and returns null
 * otherwise.
 */
package com.vivo.garlavex.modules.gs;

import android.support.annotation.Keep;

import app.gpu2.GpuLoadParser;
import app.gpu2.GpuParserFactory;
import app.device.DeviceInfo;
import app.util.LogUtils;

import com.vivo.garlavex.core.service.BaseExecutor;

import cpu.monitor.CpuUsageSampler;

public class GameSpaceExecutor extends BaseExecutor {
    private GpuLoadParser settingsHolder;
    private CpuUsageSampler infoHelper;

    public GameSpaceExecutor(String name) {
        super(name);
        settingsHolder = GpuParserFactory.getParser();
        infoHelper = CpuUsageSampler.getInstance();
    }

    private int[] getCombineValues() {
        return new int[] {
            0,
            infoHelper.getCpuLoadPercent(),
            settingsHolder.getFreq(),
            DeviceInfo.getTemperatureLevel()
        };
    }

    @Override
    protected void resolveMethod() {
        try {
            // getMethod finds only public methods, so combine must stay public with one int
            // parameter; on failure only a warning is logged.
            method = getClass().getMethod("combine", int.class);
        } catch (NoSuchMethodException e) {
            LogUtils.logWarn("Executor", e.toString());
        }
    }

    @Keep
    public int[] combine(int version) {
        if (version == 0) {
            return getCombineValues();
        } else {
            return null;
        }
    }
}
