/*
 * Watches system polling snapshots and pushes changes to every tracked game process: a state
 * message when the CPU frequency differs or the GPU frequency has moved, and a separate mode
 * message when the fps differs. The three fields hold the last reported values, and each new
 * snapshot is compared with them. Targets come from GamePidTracker's snapshot taken at report
 * time, so a process tracked later receives only later changes.
 */
package app.game;

import android.os.Bundle;
import android.util.SparseArray;

import com.vivo.garlavex.gamesdk.mtservice.MtCallbackProxyManager;

import perf.metrics.ProcessInfo;
import socket.server.SocketJsonHandler;

import sys.polling.SysPollingManager;
import sys.polling.SysPollingSnapshot;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenStateReporter implements SysPollingManager.SysPollingListener {
    private static ScreenStateReporter instance = new ScreenStateReporter();
    int lastLevel = 0;
    int lastState = 0;
    /**
     * Starting at -1 means any fps other than -1 triggers a mode message on the first snapshot.
     */
    int lastMode = -1;

    public static ScreenStateReporter getInstance() {
        return instance;
    }

    private ScreenStateReporter() {
    }

    private void reportState() throws JSONException {
        SparseArray snapshot = GamePidTracker.getInstance().snapshot();
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("1", this.lastLevel);
        jSONObject.put("2", this.lastState);
        Bundle bundle = new Bundle();
        bundle.putString("value", jSONObject.toString());
        // The same bundle and JSON object go to every key; an exception from any dispatch or send
        // ends the loop, and onSnapshot only prints it, so the remaining keys miss this change.
        for (int i = 0; i < snapshot.size(); i++) {
            MtCallbackProxyManager.getInstance().dispatchNotify(snapshot.keyAt(i), 2, bundle);
            ProcessInfo gameProcess = GameSceneManager.getInstance().getGameProcess(snapshot.keyAt(i));
            if (gameProcess != null && gameProcess.getRecord() != null) {
                SocketJsonHandler record = gameProcess.getRecord();
                record.sendJson(jSONObject);
            }
        }
    }

    private void reportMode() {
        SparseArray snapshot = GamePidTracker.getInstance().snapshot();
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(Integer.toString(4), this.lastMode);
            Bundle bundle = new Bundle();
            bundle.putString("value", jSONObject.toString());
            for (int i = 0; i < snapshot.size(); i++) {
                MtCallbackProxyManager.getInstance().dispatchNotify(snapshot.keyAt(i), 4, bundle);
            }
        } catch (JSONException unused) {
        }
    }

    public void register() {
        SysPollingManager.getInstance().registerListener(this);
    }

    @Override // sys.polling.SysPollingManager.SysPollingListener
    public void onSnapshot(SysPollingSnapshot sysPollingSnapshot) {
        int cpuFreq = sysPollingSnapshot.getCpuFreq();
        int gpuFreq = sysPollingSnapshot.getGpuFreq();
        int fps = sysPollingSnapshot.getFps();
        boolean z = true;
        if (cpuFreq != this.lastState) {
            this.lastState = cpuFreq;
        } else {
            z = false;
        }
        // The GPU value is compared with the last reported one, not the previous snapshot, so
        // small steps add up: with lastLevel 10, readings 11 then 12 report once, at 12.
        if (Math.abs(gpuFreq - this.lastLevel) >= 2) {
            this.lastLevel = gpuFreq;
            z = true;
        }
        if (z) {
            try {
                reportState();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (fps != this.lastMode) {
            this.lastMode = fps;
            reportMode();
        }
    }
}
