/*
 * Tracks a per-process "game fighting" status for an allowlist of packages. While a process is in
 * the foreground and has seen a fighting scene, but is not in the full fighting scene, it holds a
 * refresh-rate request with value 60. Scene and foreground callbacks create a GameFightingState
 * when needed and post messages. handleMessage then runs on the FpsAdjuster looper, updates the
 * status bits, and acquires or releases the request. initialize() registers the listeners only
 * when the package metadata flag is true. Setting config "enabled" to anything but 1 posts a reset
 * for every tracked process.
 */
package app.fps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.BaseApplication;
import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.log.TaggedLog;

import com.vivo.garlavex.common.RefreshRateRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GameFightingMonitor implements SceneListenerManager.SceneListener, ProcessEventListener, Handler.Callback {
    /**
     * Shared by all callbacks; writers synchronize on it, while the contains checks do not.
     */
    private static final ArrayList allowedPackages = new ArrayList();
    private static GameFightingMonitor instance = new GameFightingMonitor();
    /**
     * Message codes: 1 is a foreground change, 2 is a scene status update and 3 is a reset;
     * senders and handleMessage use the literal numbers.
     */
    private final int MSG_FOREGROUND = 1;
    private final int MSG_STATUS = 2;
    private final int MSG_RESET = 3;
    private boolean enabled = true;
    /**
     * Keyed by pid. An entry is created on the first scene or foreground event for an allowed
     * package.
     */
    private HashMap processStates = new HashMap();
    private Handler handler;

    private GameFightingMonitor() {
        // Messages are handled on the FpsAdjuster looper, so that looper must exist when the
        // singleton is created.
        this.handler = new Handler(FpsAdjusterThread.getInstance().getLooper(), this);
    }

    public static GameFightingMonitor getInstance() {
        return instance;
    }

    /**
     * 128 is PackageManager.GET_META_DATA. Any exception, including a missing package or absent
     * metadata, yields false.
     */
    private boolean isPemDisabled() {
        try {
            PackageManager pm = BaseApplication.getContext().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo("com.vivo.pem", 128);
            return info.metaData.getBoolean("com.vivo.pem.disable.game.fighting.notify", false);
        } catch (Exception e) {
            TaggedLog.error("GameFighting", "isPemDisableGameFighting exception", e);
            return false;
        }
    }

    /**
     * The handle starts at -1, so a state that never acquired a request is left alone.
     */
    private void resetRefreshRequest(GameFightingState process) {
        TaggedLog.debug("GameFighting", "resetFpsLocked, pid[" + process.pid + "], requestHandle[" + process.requestHandle + "], GameFightingStatus[" + process.gameFightingStatus + "]");
        if (process.requestHandle > 0L) {
            RefreshRateRequester.release(process.requestHandle);
            process.requestHandle = 0L;
        }

    }

    /**
     * For example, status 3 (foreground plus fighting) acquires a request, while 7 (full fighting)
     * and 1 (no fighting seen) release it. Any held request is released before acquiring, so
     * repeated updates replace it. Nothing happens if the feature is unsupported, the package is
     * not allowed, or the pid has no state.
     */
    private void updateRefreshRequest(String pkgName, int pid) {
        if (RefreshRateRequester.isFeatureSupported()) {
            GameFightingState process = (GameFightingState) this.processStates.get(pid);
            if (pkgName != null && allowedPackages.contains(pkgName) && process != null) {
                TaggedLog.debug("GameFighting", "updateFpsLocked, pid[" + pid + "], GameFightingStatus[" + process.gameFightingStatus + "]");

                // bit 1: foreground, bit 2: fighting scene seen, bit 4: full fighting scene
                boolean isFP = (process.gameFightingStatus & 3) == 3;
                boolean isFull = (process.gameFightingStatus & 4) == 4;

                if (isFP && !isFull) {
                    this.resetRefreshRequest(process);
                    process.requestHandle = RefreshRateRequester.acquire("AppRequest", "gfx_game:99998|" + pkgName, -1, 0, 60, 0, 0, 1032, 41, 0, pid, 0, 0, 0);
                    TaggedLog.debug("GameFighting", "---updateFpsLocked, pid[" + pid + "], requestHandle[" + process.requestHandle + "], GameFightingStatus[" + process.gameFightingStatus + "]");
                } else {
                    this.resetRefreshRequest(process);
                }
            }

        }
    }

    public void loadAllowedPackages(String packages) {
        if (!TextUtils.isEmpty(packages)) {
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(packages);

            synchronized (allowedPackages) {
                Iterator iterator = splitter.iterator();
                while (iterator.hasNext()) {
                    String pkg = (String) iterator.next();
                    // Entries are appended and duplicates are kept; clearAllowedPackages removes them.
                    allowedPackages.add(pkg);
                }
            }
        }
    }

    public void clearAllowedPackages() {
        synchronized (allowedPackages) {
            allowedPackages.clear();
        }
    }

    /**
     * Listeners are added only when isPemDisabled returns true; otherwise no events reach this
     * monitor.
     */
    public void initialize() {
        if (RefreshRateRequester.isFeatureSupported()) {
            if (this.isPemDisabled()) {
                TaggedLog.debug("GameFighting", "GarlaVex GameFighting initialize");
                SceneListenerManager.getInstance().registerListener(this);
                ListenerRegistry.addCustomListener(this);
            }
        }
    }

    @Override
    public void onSceneChanged(String pkgName, int pid, SceneBean info) {
        if (allowedPackages.contains(pkgName) && this.enabled) {
            GameFightingState process = (GameFightingState) this.processStates.get(pid);
            if (process == null) {
                process = new GameFightingState(pkgName, pid);
                this.processStates.put(pid, process);
            }

            TaggedLog.debug("GameFighting", "onChanged, pkgName = " + pkgName + ", pid = " + pid + ", GameFightingStatus = " + process.gameFightingStatus + ", data = " + info);
            int scene = info.getScene();
            if (scene != 2 && scene != 4) {
                int flags = info.getFlags();
                if ((flags & 1) != 0 || (process.gameFightingStatus & 2) != 2) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.arg1 = flags;
                    msg.arg2 = scene;
                    msg.obj = process;
                    this.handler.sendMessage(msg);
                }
            }
        }

    }

    /**
     * Only the key "enabled" is handled: "1" enables and any other integer disables, while a
     * non-number is logged as an exception. Re-enabling does not restore any status that was
     * reset.
     */
    public void parseConfig(String key, String value) {
        try {
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                if ("enabled".equals(key)) {
                    this.enabled = Integer.parseInt(value) == 1;
                    TaggedLog.debug("GameFighting", "parseConfig, mEnabled = " + this.enabled);
                    if (!this.enabled) {
                        Iterator iterator = this.processStates.entrySet().iterator();

                        while (iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            Message msg = new Message();
                            msg.what = 3;
                            msg.obj = entry.getValue();
                            this.handler.sendMessage(msg);
                        }
                    }

                }
            }
        } catch (Exception e) {
            TaggedLog.warn("GameFighting", "parseConfig exception ", e);
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Always returns true, which marks every message as handled.
        GameFightingState s;
        switch (msg.what) {
            case 1:
                // A foreground message sets bit 1 and re-evaluates the request. A background
                // message clears only bit 1 (&= -2), so bits 2 and 4 survive, and releases the
                // request.
                boolean isFg = msg.arg1 == 1;
                s = (GameFightingState) msg.obj;
                if (s != null) {
                    if (isFg) {
                        s.gameFightingStatus |= 1;
                        this.updateRefreshRequest(s.pkgName, s.pid);
                    } else {
                        s.gameFightingStatus &= -2;
                        this.resetRefreshRequest(s);
                    }
                }
                break;
            case 2:
                // For example, with status 1: flags 1 and scene 1 give 7 (release); flags 0 give 3
                // (acquire); flags 1 and scene 3 give 3 with bit 4 cleared. If the status does not
                // change, the request is left as it is.
                int flags = msg.arg1;
                int scene = msg.arg2;
                s = (GameFightingState) msg.obj;
                if (s != null) {
                    int status = s.gameFightingStatus;
                    int newStatus = status | 2;
                    if ((flags & 1) != 0) {
                        if (scene == 1) {
                            newStatus = status | 6;
                        } else {
                            newStatus &= -5;
                        }
                    }

                    if (newStatus != status) {
                        s.gameFightingStatus = newStatus;
                        this.updateRefreshRequest(s.pkgName, s.pid);
                    }
                }
                break;
            case 3:
                // Releases the request and clears all status bits; the state stays in
                // processStates.
                s = (GameFightingState) msg.obj;
                this.resetRefreshRequest(s);
                s.gameFightingStatus = 0;
        }

        return true;
    }

    @Override
    public void onProcessGone(int uid, int pid, String pkgName) {
        if (allowedPackages.contains(pkgName) && this.enabled) {
            TaggedLog.debug("GameFighting", "onProcessDied, pid = " + pid);
            if (this.processStates.get(pid) != null) {
                Message msg = new Message();
                msg.what = 3;
                msg.obj = this.processStates.get(pid);
                this.handler.sendMessage(msg);
            }
        }

    }

    @Override
    public void onProcessForegroundChanged(int uid, boolean fg, int pid, String pkgName) {
        if (allowedPackages.contains(pkgName) && this.enabled) {
            GameFightingState process = (GameFightingState) this.processStates.get(pid);
            if (process == null) {
                process = new GameFightingState(pkgName, pid);
                this.processStates.put(pid, process);
            }

            TaggedLog.debug("GameFighting", "onForegroundActivitiesChanged: " + (fg ? "resumed" : "paused") + ", mGameFightingStatus = " + process.gameFightingStatus + ", pid = " + pid + ", pkgName=" + pkgName);
            // Drops any still-queued foreground message for this process, so only its newest
            // change is applied.
            this.handler.removeMessages(1, process);
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = fg ? 1 : 0;
            msg.obj = process;
            this.handler.sendMessage(msg);
        }

    }

    /**
     * Mutable per-process record. Its status and handle are changed only in handleMessage, on the
     * FpsAdjuster looper.
     */
    public class GameFightingState {
        int gameFightingStatus;
        int pid;
        String pkgName;
        long requestHandle;

        public GameFightingState(String pkgName, int pid) {
            this.gameFightingStatus = 0;
            this.requestHandle = -1L;
            this.pkgName = pkgName;
            this.pid = pid;
        }
    }
}
