/*
 * Eagerly created singleton that merges frame rates from three adjusters and activates an adjuster
 * the first time its source name is reported. It also stores feature flags from configuration,
 * pushes frame-rate changes to registered listeners and forwards per-module touch-rate requests to
 * a shared TouchRateManager. The flags, the source and the once-only enable latches are static, so
 * they are shared process-wide, and once true they are never reset here.
 */
package memc;

import java.util.ArrayList;
import java.util.Iterator;

import app.gpu.InterpolatedFpsAdjuster;
import app.gpu.MtkMfrcAdjuster;
import app.gpu.VivoGpuAdjuster;
import app.util.FormatUtils;
import app.util.LogUtils;

public class MemcManager {

    private static String source;

    /**
     * Latches read in onSourceChanged, so each adjuster's setup call runs at most once per
     * process.
     */
    public static boolean mtkmfrcEnabled = false;

    public static boolean vivogpuEnabled = false;

    public static boolean defaultEnabled = false;

    public static boolean passModeEnabled = false;

    public static boolean reqTouchRateSupported = false;

    public static boolean fpComposePrioritySupported = false;

    /**
     * Raw list guarded by synchronizing on itself in addListener and notifyFpsChanged.
     */
    protected final ArrayList listeners;

    private static TouchRateManager touchRateManager = new TouchRateManager();

    private static volatile MemcManager instance = new MemcManager();

    private MemcManager(){
        listeners = new ArrayList();
    }

    public static MemcManager getInstance(){
        return instance;
    }

    /**
     * Fixed priority, and the first positive value wins: InterpolatedFpsAdjuster, then the GPU
     * adjuster, then the MFRC adjuster. Values 0, 90 and 120 give 90; the result is 0 when none is
     * positive.
     */
    public int getCurrentFps() {
        int instFps = InterpolatedFpsAdjuster.getInstance().getPrimaryFps();
        int vgpuFps = VivoGpuAdjuster.getInstance().getPrimaryFps();
        int mrfcFps = MtkMfrcAdjuster.getInstance().getPrimaryFps();
        if (instFps > 0) return instFps;
        if (vgpuFps > 0) return vgpuFps;
        if (mrfcFps > 0) return mrfcFps;
        return 0;
    }

    /**
     * Same priority order, applied to the secondary rates.
     */
    public int getAlternateFps() {
        int instFps = InterpolatedFpsAdjuster.getInstance().getSecondaryFps();
        int vgpuFps = VivoGpuAdjuster.getInstance().getSecondaryFps();
        int mrfcFps = MtkMfrcAdjuster.getInstance().getSecondaryFps();
        if (instFps > 0) return instFps;
        if (vgpuFps > 0) return vgpuFps;
        if (mrfcFps > 0) return mrfcFps;
        return 0;
    }

    public String getSource() {
        return source;
    }

    /**
     * Any name other than the two lowercase cases takes the default branch. A null name throws
     * NullPointerException at the switch, after source has already been set to null.
     */
    public void onSourceChanged(String src) {
        source = src;
        switch (src) {
            case "mtkmfrc":
                if (!mtkmfrcEnabled) {
                    mtkmfrcEnabled = true;
                    MtkMfrcAdjuster.getInstance().registerObservers();
                }
                break;
            case "vivogpu":
                if (!vivogpuEnabled) {
                    vivogpuEnabled = true;
                    VivoGpuAdjuster.getInstance().registerObservers();
                }
                 break;
            default:
                if (!defaultEnabled) {
                    defaultEnabled = true;
                    InterpolatedFpsAdjuster.getInstance().initSocType();
                }
                break;
        }
    }

    /**
     * Copies the list under the lock and calls listeners outside it, so a callback that adds a
     * listener neither blocks nor disturbs the iteration.
     */
    public void notifyFpsChanged() {
        int fps = getCurrentFps();
        LogUtils.logInfo("MEMCManager", "notifyInterpolatedFPSChanged value = " + fps);
        ArrayList<FpsListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<FpsListener>(listeners);
        }
        for (Iterator<FpsListener> it = snapshot.iterator(); it.hasNext();) {
            it.next().onFpsChanged(fps);
        }
    }

    public void dispatchWorkCmd(int cmd, String reason, String source) {
        try {
            if (source == null || reason == null) {
                LogUtils.logWarn("MEMCManager", "notifyWorkCmd received null parameters");
                return;
            }
            LogUtils.logInfo("MEMCManager", "notifyWorkCmd cmd = " + cmd + " reason = " + reason + " source = " + source);
            // Only this exact uppercase source is acted on; other sources are just logged, and any
            // exception is caught and logged.
            if ("VIVOGPU".equals(source)) {
                InterpolatedFpsAdjuster adjuster = InterpolatedFpsAdjuster.getInstance();
                if (adjuster != null) {
                    adjuster.onVgpuWorkCmdChanged(cmd, reason);
                } else {
                    LogUtils.logWarn("MEMCManager", "InterpolatedFpsAdjuster instance is null");
                }
            }
        } catch (Exception e) {
            LogUtils.logWarn("MEMCManager", "Exception in notifyWorkCmd: " + e.getMessage());
        }
    }

    /**
     * Only a parsed value of exactly 1 sets a flag. Any other value leaves it unchanged, so a flag
     * set once stays true.
     */
    public void parseConfig(String key, String jsonObj) {
        LogUtils.logInfo("MEMCManager", "parseConfig featureNames = " + key + " , value =" + jsonObj);
        int value;
        switch(key){
            case "fpcomposepriority":
                value = FormatUtils.tryParseInt(jsonObj);
                if (value == 1) {
                    fpComposePrioritySupported = true;
                    LogUtils.logInfo("MEMCManager", "mSupportFpComposePriority value = " + fpComposePrioritySupported);
                }
                break;
            case "reqtouchrate":
                value = FormatUtils.tryParseInt(jsonObj);
                if (value == 1) {
                    reqTouchRateSupported = true;
                    LogUtils.logInfo("MEMCManager", "mSupportReqTouchRate value = " + reqTouchRateSupported);
                }
                break;
            case "passmode":
                value = FormatUtils.tryParseInt(jsonObj);
                if (value == 1) {
                    passModeEnabled = true;
                    LogUtils.logInfo("MEMCManager", "PASSMODE value = " + passModeEnabled);
                }
                break;
            default:
                break;
        }
    }

    public void addListener(FpsListener listener) {
        Object object = listeners;
        synchronized (object) {
            // Duplicates are detected with equals and rejected with a warning.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            } else {
                LogUtils.logWarn("MEMCManager", "This listener has existed.");
            }
        }
    }

    /**
     * Passes straight to the shared TouchRateManager; a rate of 0 withdraws the module's request.
     */
    public void updateTouchRate(String module, int touchRate) {
        if (touchRateManager != null) {
            touchRateManager.requestTouchRate(module, touchRate);
        } else {
            LogUtils.logWarn("TAG", "MEMCTouchRateManager instance is null!");
        }
    }

    /**
     * Receives the value of getCurrentFps each time notifyFpsChanged runs.
     */
    public interface FpsListener{
        void onFpsChanged(int mValue);
    }
}
