/*
 * Summarizes latency samples for one package's game session and uploads them as
 * EventUploader.typeKey10004. GameSession callbacks drive it: onStart creates a fresh NetworkData,
 * onLatency counts each sample into a band and may close the current window, and onStop closes the
 * last window and uploads. Closing a window stores the band with the highest weighted count as one
 * item and then resets the counters.
 */
package com.vivo.garlavex.statistics.exception.network;

import app.base.BaseApplication;
import app.info.AppInfo;
import app.info.AppInfoManager;
import app.monitor.EventUploader;
import app.monitor.GameSession;
import app.network2.NetworkUtil;
import app.reflect.FormatUtils;
import app.statlog.StatLog;
import log.LogWriter;

import java.util.Arrays;

public class NetworkDelay extends LogWriter implements GameSession.LatencyListener {

    /**
     * Lower edges of the four bands. They are kept ascending for the top-down search in onLatency,
     * and bucketCounts and bucketWeights share their indexes.
     */
    private final int[] latencyBuckets = {100, 200, 300, 460};
    private int[] bucketCounts = new int[latencyBuckets.length];
    private float[] bucketWeights = {1.0f, 2.0f, 3.0f, 4.6f};
    private String pkg;
    private NetworkData data = null;
    private long startMillis = 0;
    private String startTime = null;

    public NetworkDelay(String pkg) {
        StatLog.logInfoFormatted("network_delay", "begin");
        this.pkg = pkg;
    }

    private void resetCounters() {
        startMillis = 0;
        startTime = null;
        Arrays.fill(bucketCounts, 0);
    }

    /**
     * A window closes when every band has at least one sample, or when 300000 ms have passed since
     * its first sample.
     */
    private void maybeFlush() {
        boolean shouldFlush = false;
        for (int count : bucketCounts) {
            if (count <= 0) {
                shouldFlush = false;
                break;
            } else {
                shouldFlush = true;
            }
        }
        shouldFlush = shouldFlush || (System.currentTimeMillis() - startMillis >= 300_000);
        if (shouldFlush)
            recordBestBucket();
    }

    private void recordBestBucket() {
        float[] vec = new float[bucketCounts.length];
        for (int i = 0; i < bucketCounts.length; i++)
            vec[i] += bucketCounts[i] * bucketWeights[i];
        int max = vec.length - 1;
        // Ties go to the higher band, because only a strictly larger score moves max. For example,
        // counts {5,2,0,1} score {5,4,0,4.6} and give band 0, while counts {2,1,0,0} score
        // {2,2,0,0} and give band 1. An all-zero score stores nothing and leaves the window open.
        for (int i = vec.length - 2; i >= 0; --i)
            max = (vec[i] > vec[max]) ? i : max;
        if (vec[max] > 0 && data != null) {
            NetworkData.Item item = new NetworkData.Item();
            item.setStart(startTime);
            item.setEnd(FormatUtils.getCurrentTimeString());
            item.setDefine(max);
            item.setCnt(bucketCounts[max]);
            data.addData(item);
            resetCounters();
            StatLog.logInfoFormatted("network_delay tmp: ", data.toString());
        }
    }

    private void saveData() {
        if (data != null && data.getDataSize() > 0)
            EventUploader.upload(EventUploader.typeKey10004, data.getMap());
        StatLog.logInfoFormatted("network_delay", "save data");
        if (data != null)
            StatLog.logInfoFormatted("network_delay", data.toString());
    }

    @Override
    public void onStart() {
        StatLog.logInfoFormatted("network_delay", "onStart");
        data = new NetworkData();
        data.setPkg(pkg);
        data.setType(NetworkUtil.getNetworkClass(BaseApplication.getContext()));
        resetCounters();
    }

    @Override
    public void onStop() {
        StatLog.logInfoFormatted("network_delay", "onStop");
        if (data != null) {
            AppInfo appInfo = AppInfoManager.getInstance().getAppInfo(data.getPkg());
            if (appInfo != null)
                data.setVersion(appInfo.getVersionName());
            // The open window is recorded before the upload so its samples are kept; clearing data
            // afterwards makes later onLatency calls return early.
            recordBestBucket();
            saveData();
            data = null;
        }
        resetCounters();
    }

    @Override
    public void onLatency(int latency) {
        StatLog.logInfoFormatted("network_delay", "latency = " + latency);
        if (latency <= 0 || data == null)
            return;
        if (startMillis <= 0) {
            startMillis = System.currentTimeMillis();
            startTime = FormatUtils.getCurrentTimeString();
        }
        // Picks the highest band the sample reaches, so 250 ms lands in band 1 (200); values under
        // 100 go into no band but still start the window.
        for (int i = latencyBuckets.length - 1; i >= 0; --i)
            if (latency >= latencyBuckets[i]) {
                bucketCounts[i]++;
                break;
            }
        maybeFlush();
    }
}
