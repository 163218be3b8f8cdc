/*
 * Records at most one frame-drop sample every 180 seconds while it is listening for "sf_dropframe"
 * events, and uploads the queued samples on flush. Each sample gets the package name and time,
 * plus GPU frequency and load when a real GPU parser exists. The sample is wrapped in a FrameTask
 * and appended to a bounded list. The task is then posted to the background handler, which adds
 * CPU info to it 10 seconds later. The list is the shared state: onGather, the delayed task and
 * flush all lock on it. onStart and onStop (driven by LogWriter.start and stop) attach and detach
 * the listener.
 */
package frame;

import android.os.Handler;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.core.service.GarlaVexServer;
import com.vivo.garlavex.statistics.exception.frame.FrameDataItem;
import com.vivo.garlavex.statistics.exception.resource.cpu.KtopUtils;

import app.gpu.GpuParser;
import app.gpu.GpuParserFactory;
import app.gpu.NullGpuInfo;
import app.monitor.EventUploader;
import app.reflect.FormatUtils;
import app.reflect.VersionCompat;
import app.statlog.StatLog;
import log.LogWriter;
import task.BackgroundThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FrameLogWriter extends LogWriter implements GarlaVexServer.GatherListener, VersionCompat {
    /**
     * Queued samples waiting for flush; this list is also the lock that guards every sample's
     * mutation and upload.
     */
    private final List<FrameTask> entries = new ArrayList<>(20);
    private GpuParser gpuSource = GpuParserFactory.getParser();
    private Handler handler = BackgroundThread.getHandler();
    private long lastLogTime;
    private GarlaVexServer monitor = GarlaVexServer.getInstance();
    private String packageName;
    /**
     * Most recently posted task, kept so that a newer sample can cancel it if it has not yet run.
     */
    private FrameTask pendingEntry;

    private class FrameTask implements Runnable {
        private FrameDataItem item;

        FrameTask(FrameDataItem item) {
            this.item = item;
        }

        public int getSize() {
            return this.item.length();
        }

        public HashMap<String, String> toMap() {
            return this.item.toHashMap();
        }

        @Override
        public void run() {
            // Locks the shared list so that CPU info is never written while flush is reading the
            // same sample for upload.
            synchronized (FrameLogWriter.this.entries) {
                this.item.setCpuInfo(KtopUtils.collect());
            }
        }
    }

    public FrameLogWriter(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Estimates the queued size in KB, counting each unit of getSize() as two bytes and truncating
     * per entry. For example, a size of 1500 gives 3000/1024 = 2 KB, while a size of 500 gives 0.
     * The limit trips above 1024 KB.
     */
    private boolean isOverLimit() {
        boolean z = false;
        synchronized (this.entries) {
            int kbCount = 0;
            for (FrameTask entry : this.entries) {
                kbCount += (entry.getSize() * 2) / 1024;
            }
            if (kbCount > 1024) {
                z = true;
            }
        }
        return z;
    }

    @Override
    public void onGather(String key, ArgPack argPack) {
        long currentMillis = SystemClock.elapsedRealtime();
        // Throttles sampling to one every 180000 ms of elapsed realtime; onStart seeds
        // lastLogTime, so the first sample comes at least 180 s after start.
        if (currentMillis - this.lastLogTime >= 180000) {
            this.lastLogTime = currentMillis;
            FrameDataItem item = new FrameDataItem();
            item.setPackage(this.packageName);
            item.setDateTime(FormatUtils.getCurrentTimeString());
            // GPU data is skipped for the placeholder parser; if reading fails, the error is only
            // logged and the sample is still queued without GPU info.
            if (!(this.gpuSource instanceof NullGpuInfo)) {
                try {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("gpu_freq", Integer.valueOf(this.gpuSource.getFreq()));
                    jSONObject.put("gpu_load", Integer.valueOf(this.gpuSource.getLoad()));
                    item.setGpuInfo(jSONObject);
                } catch (Exception e) {
                    StatLog.logInfoFormatted("FrameLogWriter", e.toString());
                }
            }
            // Cancels the previous task only if it is still pending; its entry stays in the list,
            // without CPU info.
            if (this.pendingEntry != null) {
                this.handler.removeCallbacks(this.pendingEntry);
            }
            this.pendingEntry = new FrameTask(item);
            // Removes only the oldest entry, one per new sample, so the list shrinks back
            // gradually once it is over the limit.
            if (isOverLimit()) {
                synchronized (this.entries) {
                    this.entries.remove(0);
                }
            }
            synchronized (this.entries) {
                this.entries.add(this.pendingEntry);
            }
            // The 10 s delay means CPU info is collected after the event rather than at the moment
            // it was gathered.
            this.handler.postDelayed(this.pendingEntry, 10000);
        }
    }

    @Override
    protected void onStart() {
        this.lastLogTime = SystemClock.elapsedRealtime();
        StatLog.logInfoFormatted("FrameLogWriter", "onStart");
        this.monitor.addListener("sf_dropframe", this);
    }

    @Override
    protected void onStop() {
        StatLog.logInfoFormatted("FrameLogWriter", "onStop");
        this.monitor.removeListener("sf_dropframe");
    }

    @Override
    public void flush() {
        // The lock is held across every upload and the clear, so no entry added or updated
        // meanwhile is lost or cleared unsent.
        synchronized (this.entries) {
            for (FrameTask entry : this.entries) {
                EventUploader.upload(EventUploader.typeKey10003, entry.toMap());
            }
            this.entries.clear();
        }
    }
}
