/*
 * Tracks one game process from start to exit: it builds a set of DataCollectors and LogWriters at
 * construction, drives them through start, stop and gather as scene flags arrive, and uploads the
 * merged data. GameSceneMonitor calls update for every SceneBean; update decodes the flag bits
 * into latency, extra, scene-change and scene-event dispatches, then gathers on exit scenes.
 * Optional behavior reaches collectors through the three listener interfaces, checked with
 * instanceof. Both lists are locked on themselves for every iteration, and additions happen only
 * in the constructor.
 */
package app.monitor;

import android.support.annotation.NonNull;

import com.vivo.gamewatch.statistics.exception.network.NetworkDelay;
import com.vivo.gamewatch.statistics.whole.base.DataCollector;
import com.vivo.gamewatch.statistics.whole.base.DataItem;
import com.vivo.gamewatch.statistics.whole.battery.BatteryCollector;
import com.vivo.gamewatch.statistics.whole.brightness.BrightnessCollector;
import com.vivo.gamewatch.statistics.whole.config.ConfigParser;
import com.vivo.gamewatch.statistics.whole.cpu.CpuCollector;
import com.vivo.gamewatch.statistics.whole.date.DateCollector;
import com.vivo.gamewatch.statistics.whole.extra.ExtraCollector;
import com.vivo.gamewatch.statistics.whole.frame.FrameCollector;
import com.vivo.gamewatch.statistics.whole.gpu.GpuCollector;
import com.vivo.gamewatch.statistics.whole.memory.MemoryCollector;
import com.vivo.gamewatch.statistics.whole.network.NetworkCollector;
import com.vivo.gamewatch.statistics.whole.pkg.PkgCollector;
import com.vivo.gamewatch.statistics.whole.status.StatusCollector;
import com.vivo.gamewatch.statistics.whole.temperature.TemperatureCollector;
import com.vivo.gamewatch.statistics.whole.touch.TouchCollector;
import com.vivo.gamewatch.statistics.whole.traffic.TrafficCollector;
import com.vivo.gamewatch.statistics.whole.voice.VoiceCollector;

import java.util.ArrayList;
import java.util.Map;

import frame.FrameLogWriter;
import app.gpu.GpuParser;
import app.gpu.GpuParserFactory;
import app.gpu.NullGpuInfo;
import log.LogWriter;
import scene.SceneBean;
import app.statlog.StatLog;

/**
 * 记录在某一个进程运行的未脱离的游戏生命周期内的性能监控
 */
public class GameSession {
    /**
     * 监控器集合，有新的项最直接的是添加到此集合中
     */
    private final ArrayList<DataCollector> collectors = new ArrayList<>();
    /**
     * Log writers get start, stop and flush alongside the collectors and may also take latency,
     * but never extra maps or scene events.
     */
    private final ArrayList<LogWriter> listeners = new ArrayList<>();
    private String packageName;
    private ConfigParser configParser = ConfigParser.getInstance();

    /**
     * Collectors are added before listeners, and since only the constructor adds to either list,
     * the set is fixed for the session's lifetime; config switches only take effect for sessions
     * created afterwards.
     */
    GameSession(@NonNull String packageName, int pid) {
        this.packageName = packageName;
        addCollectors(pid);
        addListeners();
    }

    private void addCollectors(int pid) {
        // 基础通用，未知情况的默认节点加上
        collectors.add(new ExtraCollector());
        collectors.add(new PkgCollector(packageName));
        collectors.add(new BatteryCollector());
        collectors.add(new FrameCollector(packageName));
        collectors.add(new NetworkCollector());
        collectors.add(new TrafficCollector(packageName));
        collectors.add(new TemperatureCollector());
        collectors.add(new DateCollector());

        // 各节点配置开关
        addBrightnessCollector();
        // Each remaining collector depends on a ConfigParser switch; cpu, gpu and memory also take
        // the pid.
        addCpuCollector(pid);
        addGpuCollector(pid);
        addMemoryCollector(pid);
        addStatusCollector();
        addTouchCollector();
        addVoiceCollector();
    }

    private void addListeners() {
        listeners.add(new FrameLogWriter(packageName));
        listeners.add(new NetworkDelay(packageName));
    }

    private void addBrightnessCollector() {
        if (configParser.isOpen("brightness")) {
            collectors.add(new BrightnessCollector());
        }
    }

    private void addCpuCollector(int pid) {
        if (configParser.isOpen("cpu")) {
            collectors.add(new CpuCollector(pid));
        }
    }

    private void dispatchExtra(Map<String, String> extra) {
        // extra不做固化分析，都放给collector自己处理
        StatLog.logInfo("onExtraItemProcess : " + packageName +", extra : " + extra);
        synchronized (collectors) {
            for (DataCollector collector : collectors) {
                // Only collectors implementing ExtraListener see the map, and the same map object
                // is handed to each one.
                if (collector instanceof ExtraListener) {
                    ((ExtraListener) collector).onExtra(extra);
                }
            }
        }
    }

    /**
     * Scenes 1 and 2 reach here; collectors start before log writers, and stopping follows the
     * same order.
     */
    private void onGameBegin() {
        StatLog.logInfo("onGameBegin : " + packageName);

        synchronized (collectors) {
            for (DataCollector collector : collectors) {
                collector.start();
            }
        }

        synchronized (listeners) {
            for (LogWriter listener : listeners) {
                listener.start();
            }
        }
    }

    private void onGameStop() {
        StatLog.logInfo("onGameStop : " + packageName);

        synchronized (collectors) {
            for (DataCollector collector : collectors) {
                collector.stop();
            }
        }

        synchronized (listeners) {
            for (LogWriter listener : listeners) {
                listener.stop();
            }
        }
    }

    /**
     * Each collector's takeMerged result is collected, with null results dropped, and uploaded in
     * one batch before log writers flush; an all-null pass still calls uploadItems, which then
     * sends nothing because its map stays empty.
     */
    private void gather() {
        StatLog.logInfo("onGather : " + packageName);

        ArrayList<DataItem> items = new ArrayList<>();
        synchronized (collectors) {
            for (DataCollector collector : collectors) {
                DataItem item = collector.takeMerged();
                if (item != null) {
                    items.add(item);
                }
            }
        }
        EventUploader.uploadItems(items);

        synchronized (listeners) {
            for (LogWriter listener : listeners) {
                listener.flush();
            }
        }
    }

    private void addGpuCollector(int pid) {
        if (configParser.isOpen("gpu")) {
            GpuParser parser = GpuParserFactory.getParser();
            // When the factory returns a NullGpuInfo, no GpuCollector is added even with the gpu
            // switch on.
            if (!(parser instanceof NullGpuInfo)) {
                collectors.add(new GpuCollector(parser, pid));
            }
        }
    }

    private void dispatchLatency(int latency) {
        StatLog.logInfo("onLatencyProcess : " + packageName + ", latency : " + latency);
        synchronized (collectors) {
            for (DataCollector collector : collectors) {
                if (collector instanceof LatencyListener) {
                    ((LatencyListener) collector).onLatency(latency);
                }
            }
        }
        // Unlike extra maps and scene events, latency also reaches log writers that implement
        // LatencyListener.
        synchronized (listeners) {
            for (LogWriter listener : listeners) {
                if (listener instanceof LatencyListener) {
                    ((LatencyListener) listener).onLatency(latency);
                }
            }
        }
    }

    private void addMemoryCollector(int pid) {
        // Memory and the switches below use the two-argument isOpen with 0, unlike brightness, cpu
        // and gpu.
        if (configParser.isOpen("mem", 0)) {
            collectors.add(new MemoryCollector(pid));
        }
    }

    private void onSceneChanged(int scene) {
        // Scenes outside 1 to 5 fall through the switch and neither start nor stop anything.
        switch (scene) {
            case 1:
            case 2:
                onGameBegin();
                break;
            case 3:
            case 4:
            case 5:
                onGameStop();
                break;
        }
    }

    private void addStatusCollector() {
        if (configParser.isOpen("status", 0)) {
            collectors.add(new StatusCollector(packageName));
        }
    }

    private void dispatchSceneEvent(int scene) {
        synchronized (collectors) {
            for (DataCollector collector : collectors) {
                // The value delivered here is the bean's duration, as passed by update.
                if (collector instanceof SceneEventListener) {
                    ((SceneEventListener) collector).onScene(scene);
                }
            }
        }
    }

    private void addTouchCollector() {
        if (configParser.isOpen("touch", 0)) {
            collectors.add(new TouchCollector());
        }
    }
    private void addVoiceCollector() {
        if (configParser.isOpen("voice", 0)) {
            collectors.add(new VoiceCollector());
        }
    }

    void update(SceneBean bean) {
        // Flags is a bitmask: 4 latency, 2 extra, 1 scene change, 8 scene event, handled in that
        // order. For example, flags 5 with scene 3 dispatches latency, then stops all collectors,
        // then gathers and uploads.
        int flag = bean.getFlags();
        // 延迟单独分发，放在额外信息和场景之前
        if ((flag & 4) != 0) {
            dispatchLatency(bean.getLatency());
        }
        // 额外信息处理
        if ((flag & 2) != 0) {
            dispatchExtra(bean.getExtra());
        }
        int scene = bean.getScene();
        // 场景改变
        if ((flag & 1) != 0) {
            onSceneChanged(scene);
        }
        // 场景上的事件发送
        if ((flag & 8) != 0) {
            dispatchSceneEvent(bean.getDuration());
        }
        // 在游戏退出场景类才输出
        if (scene == 3 || scene == 5) {
            gather();
        }
    }

    /**
     * 及时接收额外的信息
     */
    public interface ExtraListener {
        /**
         * Implemented by collectors that want the raw extra map as it arrives.
         */
        void onExtra(Map<String, String> extra);
    }

    /**
     * 及时接收延迟信息
     */
    public interface LatencyListener {
        void onLatency(int latency);
    }

    /**
     * Implemented by collectors that take scene events; the int they receive is the bean's
     * duration field.
     */
    public interface SceneEventListener {
        void onScene(int event);
    }
}
