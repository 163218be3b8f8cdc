/*
 * Watches polled system status and pushes changes to every process held in ProcessRegistry through
 * MtCallbackProxyManager. onStatus compares each reading with the last one sent. The getGpuFreq
 * and getCpuLoad values go out together as callback type 2 under JSON keys "2" and "1", and they
 * also update each game process's limiter. The getGpuLoad value goes out alone as callback type 4.
 * The last-sent fields are written only in onStatus.
 */
package app.garlavex;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.vivo.garlavex.gamesdk.mtservice.MtCallbackProxyManager;

import org.json.JSONException;
import org.json.JSONObject;

import polling.SysPollingManager;
import polling.SysStatus;
import stats.GameProcessInfo;

public class MtStateReporter implements SysPollingManager.StatusListener {

    private static MtStateReporter instance = new MtStateReporter();

    public static MtStateReporter getInstance() {
        return instance;
    }

    private MtStateReporter() {
    }

    /**
     * With these start values, the first status with a non-zero primary reading, or with any mode
     * other than -1, is sent at once.
     */
    int lastSecondary = 0;
    int lastPrimary = 0;
    int lastMode = -1;

    private void sendStateToProcesses() throws JSONException {
        SparseArray<ProcessRegistry.ProcessEntry> processes = ProcessRegistry.getInstance().getProcesses();
        JSONObject object = new JSONObject();
        object.put("1", lastSecondary);
        object.put("2", lastPrimary);
        Bundle optionBundle = new Bundle();
        optionBundle.putString("value", object.toString());
        // Keys are pids, and each pid also gets its limiter updated when ResourceControlManager
        // has a game process for it.
        for (int i = 0; i < processes.size(); i++) {
            MtCallbackProxyManager.getInstance().notifyCallbacks(processes.keyAt(i), 2, optionBundle);
            GameProcessInfo processInfo = ResourceControlManager.getInstance().getGameProcess(processes.keyAt(i));
            if (processInfo != null && processInfo.getLimiter() != null) {
                processInfo.getLimiter().update(object);
            }
        }
    }

    /**
     * Sends the last mode value to every registered process as callback type 4.
     */
    private void sendModeToProcesses() {
        SparseArray<ProcessRegistry.ProcessEntry> processes = ProcessRegistry.getInstance().getProcesses();
        JSONObject object = new JSONObject();
        try {
            object.put(Integer.toString(4), lastMode);
            Bundle optionBundle = new Bundle();
            optionBundle.putString("value", object.toString());
            for (int i = 0; i < processes.size(); i++) {
                MtCallbackProxyManager.getInstance().notifyCallbacks(processes.keyAt(i), 4, optionBundle);
            }
        } catch (JSONException e) {
        }
    }

    public void register() {
        SysPollingManager.getInstance().register(this);
    }

    @Override
    public void onStatus(@NonNull SysStatus status) {
        boolean shouldNotify = false;
        int primary = status.getGpuFreq();
        int secondary = status.getCpuLoad();
        int mode = status.getGpuLoad();
        if (primary != lastPrimary) {
            lastPrimary = primary;
            shouldNotify = true;
        }
        // The secondary reading needs a move of at least 2 and is only stored when it moves that
        // far. With 10 stored, 11 changes nothing, and 12 stores 12 and sends.
        if (Math.abs(secondary - lastSecondary) >= 2) {
            lastSecondary = secondary;
            shouldNotify = true;
        }
        try {
            if (shouldNotify) {
                sendStateToProcesses();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mode != lastMode) {
            lastMode = mode;
            sendModeToProcesses();
        }
    }
}
