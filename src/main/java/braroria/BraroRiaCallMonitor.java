/*
 * Tracks, for two hard-coded packages, whether each appears to be in a video call while not
 * plainly on screen, and reports changes to registered VideoCallListener objects. Scene, audio,
 * process and freeform callbacks each look up the package's AppVideoCallState in callStates and
 * update one input. Every update recomputes pendingVideoCall, and only a change in that value is
 * posted to listeners on a named background handler. The singleton registers itself with all four
 * event sources when it is built, so a listener only hears about changes that happen after it has
 * been added.
 */
package braroria;

import android.os.Handler;
import android.os.Message;

import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.sytaro.SytaRoStatusManager;
import app.thread.BackgroundThread;
import app.util.LogUtils;
import freeform.FreeformStatusManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BraroRiaCallMonitor implements ProcessEventListener, SytaRoStatusManager.ForegroundListener, SytaRoStatusManager.SceneChangeListener, FreeformStatusManager.FreeformListener, Handler.Callback {

    /**
     * Monitored package names, filled only in the constructor; the keys of callStates are built
     * from this set.
     */
    public final Set packages = new HashSet();
    /**
     * Raw list of VideoCallListener objects, guarded by its own monitor for both adding and
     * iteration.
     */
    private final ArrayList listeners = new ArrayList();

    /**
     * Package name to AppVideoCallState, guarded by itself; entries are created only in the
     * constructor, so callbacks for other packages hit the null checks and are ignored.
     */
    private final Map callStates = new HashMap();

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and the JVM's class
     * initialisation makes that happen once.
     */
    private abstract static class VideoMonitorHolder {

        private static final BraroRiaCallMonitor INSTANCE = new BraroRiaCallMonitor();

        static BraroRiaCallMonitor getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Per-package inputs; each setter stores one input and then calls updatePending.
     */
    static class AppVideoCallState {

        String packageName;
        boolean audioActive;
        boolean cameraActive;
        /**
         * -1 until the first foreground or process event, then 1 if activePids is non-empty and 0
         * if it is empty.
         */
        int foregroundState = -1;
        /**
         * -1 until refreshGameMatch runs while foregroundState is 1, then 1 or 0 from
         * FreeformStatusManager.canShow.
         */
        int gameActive = -1;
        boolean pendingVideoCall;
        /**
         * Keys are "package-pid" strings; the set is guarded by its own monitor.
         */
        final Set activePids = new HashSet();

        public AppVideoCallState(String app) {
            packageName = app;
        }

        private void updatePending() {
            boolean pendingBefore = pendingVideoCall;
            // Example: foregroundState 1, gameActive 0, camera and audio true gives true; with
            // gameActive -1 or 1 it is false; foregroundState -1 always gives false.
            pendingVideoCall = ((foregroundState == 0) || (foregroundState == 1 && gameActive == 0)) && cameraActive && audioActive;
            LogUtils.logDebug("BraroRiaCallMonitor", "checkBgVideoCall pendingVideoCallBefore " + pendingBefore
                    + " pendingVideoCallBeforeNow " + pendingVideoCall);
            // Only a transition notifies, so repeated identical updates stay silent.
            if (pendingBefore != pendingVideoCall) {
                notifyPending(packageName, pendingVideoCall);
            }
        }

        private void notifyPending(String app, boolean status) {
            LogUtils.logDebug("BraroRiaCallMonitor", "notifyPendingVideoCallChange app " + app
                    + " pendingVideoCallStatus " + status);
            // Goes through the static bridge to the singleton's postChange, so listeners run on
            // the background handler and not on the caller's thread.
            BraroRiaCallMonitor.dispatchVideoCall(BraroRiaCallMonitor.getInstance(), app, status);
        }

        /**
         * If this pid was the last entry, foregroundState drops from 1 to 0, which can turn
         * pending on while camera and audio are still active.
         */
        public void onProcessDied(int pid) {
            LogUtils.logDebug("BraroRiaCallMonitor", packageName + " processDied");
            synchronized (activePids) {
                activePids.remove(packageName + "-" + pid);
                // The state is recomputed inside the same lock as the removal, so the count and
                // the flag agree.
                foregroundState = activePids.size() > 0 ? 1 : 0;
            }
            updatePending();
        }

        public void updateAudio(boolean active) {
            LogUtils.logDebug("BraroRiaCallMonitor", packageName + " updateAudio " + active);
            audioActive = active;
            updatePending();
        }

        public void updateCamera(boolean active) {
            LogUtils.logDebug("BraroRiaCallMonitor", packageName + " updateCamera " + active);
            cameraActive = active;
            updatePending();
        }

        /**
         * The set makes repeats harmless: pid 100 reported foreground twice and then background
         * once leaves the set empty and foregroundState at 0.
         */
        public void updateForegroundPid(int pid, boolean foreground) {
            synchronized (activePids) {
                if (foreground) {
                    activePids.add(packageName + "-" + pid);
                } else {
                    activePids.remove(packageName + "-" + pid);
                }
                foregroundState = activePids.size() > 0 ? 1 : 0;
            }
            updatePending();
        }

        /**
         * Acts only while foregroundState is 1; otherwise gameActive keeps its last value until
         * the next freeform change.
         */
        public void refreshGameMatch() {
            if (foregroundState == 1) {
                gameActive = FreeformStatusManager.getInstance().canShow(packageName) ? 1 : 0;
                updatePending();
            }
        }
    }


    private BraroRiaCallMonitor() {
        packages.add("com.tencent.mm");
        packages.add("com.tencent.mobileqq");

        // The map is filled before the instance registers with any source, so no callback arrives
        // before every monitored package has a state.
        synchronized (callStates) {
            for (String app : (Set<String>) packages) {
                AppVideoCallState vs = new AppVideoCallState(app);
                callStates.put(app, vs);
            }
        }
        // From here on, callbacks from these sources drive every state change.
        SytaRoStatusManager.getInstance().addSceneListener(this);
        SytaRoStatusManager.getInstance().addForegroundListener(this);
        FreeformStatusManager.getInstance().addListener(this);
        ListenerRegistry.addCustomListener(this);
    }

    /**
     * Static bridge that AppVideoCallState.notifyPending uses to reach postChange.
     */
    static void dispatchVideoCall(BraroRiaCallMonitor monitor, String packageName, boolean active) {
        monitor.postChange(packageName, active);
    }

    public static BraroRiaCallMonitor getInstance() {
        return VideoMonitorHolder.getInstance();
    }

    /**
     * Runs on the background handler and always passes -1 as the pid; the listeners lock is held
     * while each listener runs.
     */
    private void notifyListeners(boolean active, String packageName) {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                for (VideoCallListener l : (ArrayList<VideoCallListener>) listeners) {
                    l.onVideoCallStatus(active, -1, packageName);
                }
            } else {
                LogUtils.logDebug("BraroRiaCallMonitor", "No scene listener.");
            }
        }
    }

    /**
     * Callers reach this while holding the callStates lock, so posting lets listeners run later,
     * outside that lock.
     */
    private void postChange(String pkg, boolean active) {
        BackgroundThread.getNamedHandler("BraroRiaCallMonitor")
                .post(() -> notifyListeners(active, pkg));
    }

    public interface VideoCallListener {

        void onVideoCallStatus(boolean active, int pid, String pkgName);
    }

    /**
     * The scene flag is treated as the camera input of the matching package.
     */
    @Override
    public void onSceneChange(boolean active, int pid, String packageName) {
        synchronized (callStates) {
            if (callStates.get(packageName) != null) {
                ((AppVideoCallState) callStates.get(packageName)).updateCamera(active);
            }
        }
    }

    /**
     * Duplicate detection uses the list's contains, so a listener that is already present is
     * logged and not added twice.
     */
    public void addListener(VideoCallListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            } else {
                LogUtils.logWarn("BraroRiaCallMonitor", "This listener has existed.");
            }
        }
    }

    /**
     * Always returns false, reporting the message as unhandled.
     */
    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    /**
     * The audio flag is fed into updateAudio; the pid is not used.
     */
    @Override
    public void onForeground(boolean audioActive, int pid, String packageName) {
        synchronized (callStates) {
            if (callStates.get(packageName) != null) {
                ((AppVideoCallState) callStates.get(packageName)).updateAudio(audioActive);
            }
        }
    }

    /**
     * Only the pid is used, to drop that process from the package's foreground set.
     */
    @Override
    public void onProcessGone(int uid, int pid, String packageName) {
        synchronized (callStates) {
            if (callStates.get(packageName) != null) {
                ((AppVideoCallState) callStates.get(packageName)).onProcessDied(pid);
            }
        }
    }

    /**
     * The fore flag adds or removes this pid from the package's foreground set.
     */
    @Override
    public void onProcessForegroundChanged(int uid, boolean fore, int pid, String pkgName) {
        LogUtils.logDebug("BraroRiaCallMonitor", "onForegroundActivitiesChanged pkgName " + pkgName + " fore " + fore);
        synchronized (callStates) {
            if (callStates.get(pkgName) != null) {
                ((AppVideoCallState) callStates.get(pkgName)).updateForegroundPid(pid, fore);
            }
        }
    }

    /**
     * The available flag is ignored; every state re-queries canShow, and only those currently in
     * the foreground change.
     */
    @Override
    public void onFreeformChanged(boolean available) {
        synchronized (callStates) {
            for (AppVideoCallState state : (Collection<AppVideoCallState>) callStates.values()) {
                state.refreshGameMatch();
            }
        }
    }
}
