/*
 * Holds fixed refresh-rate requests through RefreshRateRequester while two system settings, whose
 * values are process ids, are positive. A SettingsObserver, created by registerSettingsObserver,
 * reacts to each setting. A positive screen-record pid acquires a rate looked up in fpsModes for
 * the current user mode; a positive carlife pid acquires 60 fps and turns on input monitoring.
 * While monitoring, each input event restarts a 5000 ms timer on the handler, and when it fires a
 * 30 fps request is held until the next input or until monitoring stops.
 */
package app.fps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.InputEvent;

import app.BaseApplication;
import app.log.TaggedLog;
import app.thread.BackgroundThread;

import com.vivo.garlavex.common.RefreshRateRequester;

import java.util.ArrayList;

import vivo.util.FtInputMonitorUtil;

public class ScreenRecordFpsAdjuster implements Handler.Callback {

    /**
     * Mode-to-fps table used when the screen-record request is acquired; callers fill it through
     * getFpsModes.
     */
    public FpsModeTable fpsModes;
    /**
     * Held request handles: 0 means none for screenRecordHandle and carlifeHandle, -1 for
     * touchTimeoutHandle, and the release methods act only on positive values.
     */
    private long screenRecordHandle = 0L;
    /**
     * User mode captured when the screen-record request was taken, or -1 while none is held;
     * onRefreshRateModeChanged compares against it.
     */
    private int currentFpsMode = -1;
    private Handler mHandler;
    private long carlifeHandle = 0L;
    private static ScreenRecordFpsAdjuster instance = new ScreenRecordFpsAdjuster();
    private SettingsObserver fpsObserver;
    private boolean inputMonitoring = false;
    private long touchTimeoutHandle = -1L;
    /**
     * inputListener and inputMonitor are static, created at most once while monitoring is on, and
     * both are nulled when it is turned off.
     */
    private static InputEventListener inputListener = null;
    /**
     * Pid from the last positive carlife setting, used as the owner of the 30 fps touch-timeout
     * request.
     */
    private static int carlifePid = 0;
    /**
     * Idle time after the last input before the 30 fps request is taken.
     */
    private int touchTimeoutMs = 5000;
    private static FtInputMonitorUtil inputMonitor;
    /**
     * Static flag set by setTouchTimeoutDisabled; while true, requests to turn monitoring on are
     * ignored.
     */
    private static boolean touchTimeoutDisabled = false;

    private ScreenRecordFpsAdjuster() {
        this.fpsModes = new FpsModeTable();
        this.mHandler = new Handler(MainHandler.getInstance().getLooper(), this);

    }

    /**
     * Requests a fixed 60 fps for pid. The returned handle overwrites carlifeHandle, so the caller
     * releases the old one first.
     */
    private void acquireCarlifeHandle(int pid) {
        this.carlifeHandle = RefreshRateRequester.acquire("FixRate", "Carlife", -1, 0, 60, 0, 0, 0, -99, 0, pid, 0, 0, 0);
        TaggedLog.debug("ScreenRecordFpsAdjuster", "acquire Carlife fps = 60");
    }

    /**
     * Looks up the fps of the entry whose mode equals the current user mode; among duplicates the
     * last match wins. With no match, fps stays -1 and no request is made. Example: entries (1,60)
     * and (2,120) under mode 2 request 120 fps for pid.
     */
    private void acquireScreenRecordHandle(int pid) {
        int fps = -1;
        for (FpsModeTable.FpsModeEntry mode : (ArrayList<FpsModeTable.FpsModeEntry>) this.fpsModes.entries) {
            if (mode.mode == this.queryCurrentFpsMode()) {
                fps = mode.fps;
            }
        }
        if (fps > 0) {
            this.screenRecordHandle = RefreshRateRequester.acquire("FixRate", "screen_record", -1, 0, fps, 0, 0, 8, -100, 0, pid, 0, 0, 0);
            TaggedLog.debug("ScreenRecordFpsAdjuster", "acquire ScreenRecord fps = " + fps + " ,mCurrentFpsMode = " + this.currentFpsMode);
        }
    }

    /**
     * Returns the package's long version code, or 0 when the package is not installed.
     */
    private long getVersionCode(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
            if (pkgInfo == null) {
                return 0;
            }

            return pkgInfo.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static ScreenRecordFpsAdjuster getInstance() {
        return instance;
    }

    /**
     * True when the package is installed with version code 3020 or higher; an uninstalled package
     * gives 0 and so false.
     */
    private boolean isCarlifeInstalled(Context context) {
        return this.getVersionCode(context, "com.vivo.car.networking") >= 3020;
    }

    /**
     * Each input while monitoring drops any 30 fps request and restarts the idle timer, so 30 fps
     * applies only after touchTimeoutMs without input.
     */
    private void onTouchEvent(InputEvent event) {
        if (this.inputMonitoring) {
            this.releaseTouchTimeout();
            this.mHandler.removeMessages(1);
            this.mHandler.sendEmptyMessageDelayed(1, (long) this.touchTimeoutMs);
        }
    }

    /**
     * Synchronized together with releaseTouchTimeout so checks and updates of touchTimeoutHandle
     * do not interleave. It acquires only while monitoring and when no request is held, so
     * repeated timer firings do not stack requests.
     */
    private synchronized void acquireTouchTimeout() {
        if (this.inputMonitoring && this.touchTimeoutHandle == -1) {
            this.touchTimeoutHandle = RefreshRateRequester.acquire("FixRate", "CarlifeTouchTimeout", -1, 0, 30, 0, 0, 0, -98, 0, carlifePid, 4, 0, 0);
            TaggedLog.debug("ScreenRecordFpsAdjuster", "acquireRefreshRate: mUserTouchTimeoutHandleFor30fps = " + this.touchTimeoutHandle);
        }
    }

    /**
     * Releases the 30 fps request if one is held and marks it as none with -1.
     */
    private synchronized void releaseTouchTimeout() {
        if (this.touchTimeoutHandle > 0) {
            TaggedLog.debug("ScreenRecordFpsAdjuster", "releaseRefreshRate: mUserTouchTimeoutHandleFor30fps = " + this.touchTimeoutHandle);
            RefreshRateRequester.release(this.touchTimeoutHandle);
            this.touchTimeoutHandle = -1;
        }
    }

    private void releaseCarlifeHandle() {
        if (this.carlifeHandle > 0) {
            RefreshRateRequester.release(this.carlifeHandle);
            this.carlifeHandle = 0;
            TaggedLog.debug("ScreenRecordFpsAdjuster", "release CarLife");
        }
    }

    private void releaseScreenRecordHandle() {
        if (this.screenRecordHandle > 0) {
            RefreshRateRequester.release(this.screenRecordHandle);
            this.screenRecordHandle = 0;
            TaggedLog.debug("ScreenRecordFpsAdjuster", "release ScreenRecord");
        }
    }

    /**
     * Message 1 is the idle timer, and firing it takes the 30 fps request. Returning false lets
     * the Handler's own handleMessage run too.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            this.acquireTouchTimeout();
        }
        return false;
    }

    public int queryCurrentFpsMode() {
        return UserFpsSetting.getInstance().getRefreshRateMode();
    }

    public FpsModeTable getFpsModes() {
        return this.fpsModes;
    }

    /**
     * The observer registers itself for both settings and for mode changes, but only when
     * RefreshRateRequester reports the feature supported; otherwise nothing is observed.
     */
    public void registerSettingsObserver() {
        if (RefreshRateRequester.isFeatureSupported()) {
            this.fpsObserver = new ScreenRecordFpsAdjuster.SettingsObserver(BackgroundThread.getHandler());
        }
    }

    /**
     * A null or empty string leaves the flag unchanged. Any other text counts as true only if it
     * equals "true" ignoring case, as Boolean.parseBoolean does.
     */
    public void setTouchTimeoutDisabled(String touchTimeoutDisabledStr) {
        if (TextUtils.isEmpty(touchTimeoutDisabledStr)) {
            return;
        }
        touchTimeoutDisabled = Boolean.parseBoolean(touchTimeoutDisabledStr);
    }

    /**
     * While the feature is disabled, calls that turn monitoring on are ignored.
     */
    public void setInputMonitoring(boolean inputMonitoring) {
        if (touchTimeoutDisabled && inputMonitoring) {
            TaggedLog.debug("ScreenRecordFpsAdjuster", "Carlife Touch timeout for 30fps Feature Disabled");
            return;
        }
        this.inputMonitoring = inputMonitoring;
        if (this.inputMonitoring) {
            TaggedLog.debug("ScreenRecordFpsAdjuster", "initInputMonitor");

            // Monitor and listener are created lazily and reused, so repeated enable calls only
            // restart the timer.
            if (inputMonitor == null) {
                inputMonitor = new FtInputMonitorUtil(BaseApplication.getContext());
            }
            if (inputListener == null) {
                inputListener = new InputEventListener();
                inputMonitor.registerInputMoniter(inputListener);
                TaggedLog.debug("ScreenRecordFpsAdjuster", "registerInputMoniter");
            }

            // Restarts the idle timer, so the first 30 fps request comes touchTimeoutMs after
            // monitoring starts if no input arrives.
            this.mHandler.removeMessages(1);
            this.mHandler.sendEmptyMessageDelayed(1, (long) this.touchTimeoutMs);
        } else {
            // Disabling when no monitor exists returns at once.
            if (inputMonitor == null) {
                return;
            }
            this.releaseTouchTimeout();
            // The static fields are cleared before unregistering, so a new enable call builds a
            // fresh monitor while UnregisterTask unregisters the old one on the main looper.
            FtInputMonitorUtil monitor = inputMonitor;
            inputMonitor = null;
            inputListener = null;
            if (monitor != null) {
                new Handler(Looper.getMainLooper()).post(new ScreenRecordFpsAdjuster.UnregisterTask(monitor));
            }

            this.mHandler.removeMessages(1);
        }

    }

    /**
     * Watches the screen-record and carlife system settings on the handler it is given and listens
     * for user refresh-rate mode changes; the constructor does all the registration.
     */
    private class SettingsObserver extends ContentObserver implements UserFpsSetting.FpsListener {
        private final String screenRecordKey;
        private final Uri screenRecordUri;
        private final String carlifeKey;
        private final Uri carlifeUri;

        public SettingsObserver(Handler handler) {
            super(handler);
            this.screenRecordKey = "vivo_screen_record_switch_setting";
            this.screenRecordUri = Settings.System.getUriFor(this.screenRecordKey);
            this.carlifeKey = "vivo_carlife_switch_setting";
            this.carlifeUri = Settings.System.getUriFor(this.carlifeKey);
            BaseApplication.registerObserver(this.screenRecordUri, this);
            BaseApplication.registerObserver(this.carlifeUri, this);
            UserFpsSetting.getInstance().addListener(this);
        }

        /**
         * Swaps the screen-record request only while one was taken under a different positive
         * mode. The new mode is stored only if the screen-record pid is still positive. Example:
         * recording under mode 1 when the user picks mode 2 releases the old request and acquires
         * the fps mapped to mode 2.
         */
        @Override
        public void onRefreshRateModeChanged(int mode) {
            if (currentFpsMode > 0 && currentFpsMode != mode) {
                releaseScreenRecordHandle();
                int screenRecordPid = BaseApplication.getSystemInt(screenRecordKey, 0);
                if (screenRecordPid > 0) {
                    currentFpsMode = mode;
                    acquireScreenRecordHandle(screenRecordPid);
                }
            }
        }

        /**
         * For screen record, a positive pid stores the current mode and replaces any held request,
         * while 0 or a missing value releases it and resets the mode to -1. For carlife, it
         * returns at once when isCarlifeInstalled is true. Otherwise a positive pid replaces the
         * 60 fps request, stores the pid and turns monitoring on, and 0 releases the request and
         * turns monitoring off.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            TaggedLog.debug("ScreenRecordFpsAdjuster", "onChange  , uri = " + uri);
            if (this.screenRecordUri.equals(uri)) {
                int screenRecordPid = BaseApplication.getSystemInt(this.screenRecordKey, 0);
                if (screenRecordPid > 0) {
                    currentFpsMode = ScreenRecordFpsAdjuster.this.queryCurrentFpsMode();
                    ScreenRecordFpsAdjuster.this.releaseScreenRecordHandle();
                    ScreenRecordFpsAdjuster.this.acquireScreenRecordHandle(screenRecordPid);
                } else {
                    ScreenRecordFpsAdjuster.this.releaseScreenRecordHandle();
                    currentFpsMode = -1;
                }
            } else if (this.carlifeUri.equals(uri)) {

                if (ScreenRecordFpsAdjuster.this.isCarlifeInstalled(BaseApplication.getContext())) {
                    return;
                }
                int carlifePid = BaseApplication.getSystemInt(this.carlifeKey, 0);
                TaggedLog.debug("ScreenRecordFpsAdjuster", "onChange  carlife pid = " + carlifePid);
                if (carlifePid > 0) {
                    ScreenRecordFpsAdjuster.this.releaseCarlifeHandle();
                    ScreenRecordFpsAdjuster.this.acquireCarlifeHandle(carlifePid);
                    ScreenRecordFpsAdjuster.carlifePid = carlifePid;
                    ScreenRecordFpsAdjuster.this.setInputMonitoring(true);
                } else {
                    ScreenRecordFpsAdjuster.this.releaseCarlifeHandle();
                    ScreenRecordFpsAdjuster.this.setInputMonitoring(false);
                }
            }

        }
    }

    /**
     * List of (mode, fps) pairs in insertion order, with duplicates kept.
     */
    public class FpsModeTable {
        ArrayList entries = new ArrayList();

        /**
         * Recreates the list if it is null, then appends the pair.
         */
        public void addMode(int mode, int fps) {
            if (this.entries == null) {
                this.entries = new ArrayList();
            }

            FpsModeTable.FpsModeEntry modeEntry = new FpsModeTable.FpsModeEntry(mode, fps);
            this.entries.add(modeEntry);
        }

        /**
         * Locks on the FpsModeTable class while clearing.
         */
        public void clearModes() {
            synchronized (FpsModeTable.class) {
                this.entries.clear();
            }
        }

        public class FpsModeEntry {
            public int mode;
            public int fps;

            public FpsModeEntry(int mode, int fps) {
                this.mode = mode;
                this.fps = fps;
            }

            /**
             * Two entries are equal when they share a runtime class and both mode and fps match.
             */
            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                } else if (obj != null && this.getClass() == obj.getClass()) {
                    FpsModeTable.FpsModeEntry other = (FpsModeTable.FpsModeEntry) obj;
                    return this.mode == other.mode && this.fps == other.fps;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Forwards each input event from the monitor to onTouchEvent and returns true.
     */
    public class InputEventListener implements FtInputMonitorUtil.MonitorInputListener {

        public boolean onInputEvent(InputEvent event) {
            ScreenRecordFpsAdjuster.this.onTouchEvent(event);
            return true;
        }
    }

    /**
     * Holds the monitor taken before the static field was cleared and unregisters it when run on
     * the main looper.
     */
    private final class UnregisterTask implements Runnable {

        FtInputMonitorUtil monitor;

        UnregisterTask(FtInputMonitorUtil monitor) {
            this.monitor = monitor;
        }

        @Override
        public void run() {
            this.monitor.unRegisterInputMoniter();
            TaggedLog.debug("ScreenRecordFpsAdjuster", "unRegisterInputMoniter");
        }
    }

}
