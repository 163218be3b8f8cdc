/*
 * Feeds frame-drop thresholds to the FPS tracker and turns each trace into a frame item. onStart
 * loads this package's thresholds into a static table shared by all instances, then begins a trace
 * with the threshold for the current target fps. onScene swaps the threshold when the game changes
 * its target fps, but only for an fps the table already holds. onStop ends the trace and queues
 * the result when all its histograms hold data.
 */
package com.vivo.garlavex.statistics.whole.frame;

import android.os.SystemProperties;
import android.util.SparseIntArray;

import app.monitor.GameSession;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.core.service.FpsTracker;
import com.vivo.garlavex.statistics.exception.config.FrameThresholdParser;
import com.vivo.garlavex.statistics.exception.config.GameFrameThreshold;
import com.vivo.garlavex.statistics.whole.base.DataCollector;

import app.statlog.StatLog;

import java.util.ArrayList;
import java.util.Map;

public class FrameCollector extends DataCollector implements GameSession.SceneListener {
    /**
     * Keyed by target fps (20, 25, 30, 40 and 60 once loaded) with drop-frame thresholds as
     * values; being static, each load overwrites the values for every instance.
     */
    private static final SparseIntArray dropFrameThresholds = new SparseIntArray(5);
    private static final int sfFps = SystemProperties.getInt("persist.rms.sf_fps", 0);
    /**
     * Start from the system property or 0; loadThresholds may replace them from the package's
     * configured subscenes.
     */
    private int dropFrame20 = SystemProperties.getInt("persist.gw.dropframe20", 0);
    private int dropFrame25 = SystemProperties.getInt("persist.gw.dropframe25", 0);
    private int dropFrame30 = SystemProperties.getInt("persist.gw.dropframe30", 0);
    private int dropFrame40 = SystemProperties.getInt("persist.gw.dropframe40", 0);
    private int dropFrame60 = SystemProperties.getInt("persist.gw.dropframe60", 0);
    private FpsTracker gameService;
    private String packageName;
    private int targetFps;

    public FrameCollector(String packageName) {
        this.packageName = packageName;
        gameService = FpsTracker.getInstance();
    }

    private void loadThresholds(String packageName) {
        Map<String, ArrayList<GameFrameThreshold.ThresholdControl.PlatForm.Scene.Subscene>> controls =
                FrameThresholdParser.getInstance().getPackageSubscenes();
        if (controls.size() == 0) {
            StatLog.logInfoFormatted("frame", "map is null");
        }
        // Only the entry whose key equals this package is used; its subscenes set the level
        // matching their fps_level, and levels with no subscene keep their earlier value.
        for (Map.Entry<String, ArrayList<GameFrameThreshold.ThresholdControl.PlatForm.Scene.Subscene>> entry : controls
                .entrySet()) {
            if (entry.getKey().equals(packageName)) {
                for (int i = 0; i < entry.getValue().size(); i++) {
                    ArrayList<GameFrameThreshold.ThresholdControl.PlatForm.Scene.Subscene> subscenes =
                            entry.getValue();
                    switch (subscenes.get(i).fps_level) {
                        case 20:
                            // A set system property wins and the configured value is only the
                            // fallback; e.g. with no property and a subscene of fps_level 30 and
                            // value 5, dropFrame30 becomes 5.
                            dropFrame20 = SystemProperties.getInt("persist.gw.dropframe20", subscenes.get(i).value);
                            break;
                        case 25:
                            dropFrame25 = SystemProperties.getInt("persist.gw.dropframe25", subscenes.get(i).value);
                            break;
                        case 30:
                            dropFrame30 = SystemProperties.getInt("persist.gw.dropframe30", subscenes.get(i).value);
                            break;
                        case 40:
                            dropFrame40 = SystemProperties.getInt("persist.gw.dropframe40", subscenes.get(i).value);
                            break;
                        case 60:
                            dropFrame60 = SystemProperties.getInt("persist.gw.dropframe60", subscenes.get(i).value);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        dropFrameThresholds.put(60, dropFrame60);
        dropFrameThresholds.put(40, dropFrame40);
        dropFrameThresholds.put(30, dropFrame30);
        dropFrameThresholds.put(25, dropFrame25);
        dropFrameThresholds.put(20, dropFrame20);
    }

    @Override
    public void onScene(int targetFps) {
        StatLog.logInfo("onTargetFpsChange : " + targetFps);
        // Repeated reports of the same fps, and any fps without a loaded threshold, are ignored,
        // leaving targetFps and the tracker unchanged.
        if (targetFps != this.targetFps) {
            if (dropFrameThresholds.indexOfKey(targetFps) >= 0) {
                this.targetFps = targetFps;
                gameService.setFrameThreshold(dropFrameThresholds.get(targetFps));
            }
        }
    }

    @Override
    public void onStart() {
        StatLog.logInfoFormatted("frame", "onStart");
        loadThresholds(packageName);
        // targetFps stays 0 until onScene accepts a value, so a start before that looks up key 0
        // and falls back to a threshold of 0.
        int dropFrameThreshold = dropFrameThresholds.get(targetFps, 0);
        gameService.beginTrace(packageName, dropFrameThreshold, sfFps, 1000);
    }

    @Override
    public void onStop() {
        StatLog.logInfoFormatted("frame", "onStop");
        // A null result queues nothing; an item with a missing or empty histogram is logged but
        // not queued.
        ArgPack result = gameService.stopTrace();
        if (result != null) {
            FrameDataItem item = new FrameDataItem(result);
            StatLog.logWarn("FrameListener item : " + item.toJSONString());
            if (item.isValid()) {
                addItem(item);
            }
        }
    }

}
