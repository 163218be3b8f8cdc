/*
 * Answers numbered information requests through getInfo, which resolveMethod looks up by name and
 * stores in the inherited method field. Ids 1 to 5 each map to one source: a placeholder ArgPack,
 * a live load array, refresh-rate package configs, control-panel custom packages and the apps
 * ZendetixManager supports; any other id yields null.
 */
package com.vivo.garlavex.modules.gs;

import app.zendetix.ZendetixManager;
import app.zendetix.ControlPanelManager;
import app.fps.RefreshRateManager;

import android.support.annotation.Keep;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.core.service.BaseExecutor;

import app.gpu2.GpuLoadParser;
import app.gpu2.GpuParserFactory;
import app.device.DeviceInfo;
import app.util.LogUtils;

import cpu.monitor.CpuUsageSampler;

import java.util.concurrent.ThreadLocalRandom;

public class InfoProvideExecutor extends BaseExecutor {

    private GpuLoadParser settingsHolder;
    private CpuUsageSampler infoHelper;

    public InfoProvideExecutor(String name) {
        super(name);
        settingsHolder = GpuParserFactory.getParser();
        infoHelper = CpuUsageSampler.getInstance();
    }

    @Override
    protected void resolveMethod() {
        try {
            // getMethod finds only public methods, so getInfo must stay public with its int
            // parameter; on failure only a warning is logged.
            method = getClass().getMethod("getInfo", int.class);
        } catch (NoSuchMethodException e) {
            LogUtils.logWarn("Executor", e.toString());
        }
    }

    @Keep
    public Object getInfo(int id) {
        switch (id) {
            case 1:
                ArgPack pack = new ArgPack();
                // Id 1 returns a new pack holding just "-1".
                pack.fill("-1");
                return pack;
            case 2:
                // Index 0 holds the CPU load percent, 1 the GPU frequency and 2 the temperature
                // level.
                int[] powerUsage = new int[3];

                int gpufreq = settingsHolder.getFreq();
                if (gpufreq <= 0) {
                    // A zero or negative frequency becomes a random value from 1 to 19, since the
                    // bound 20 is exclusive, so this slot is never below 1.
                    gpufreq = ThreadLocalRandom.current().nextInt(1, 20);
                }

                powerUsage[0] = infoHelper.getCpuLoadPercent();
                powerUsage[1] = gpufreq;
                powerUsage[2] = DeviceInfo.getTemperatureLevel();
                return powerUsage;
            case 3:
                return RefreshRateManager.getPkgConfigs();
            case 4:
                return ControlPanelManager.getInstance().getCustomPackages();
            case 5:
                return ZendetixManager.getInstance().getSupportedApps();
            default:
                return null;
        }
    }
}
