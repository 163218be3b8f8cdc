/*
 * Records screen brightness per session from the system settings screen_brightness and
 * screen_brightness_mode. onStart posts run to the background handler to read the starting level
 * and mode, and registers two ContentObservers on the same handler that keep currentLevel and
 * currentMode up to date. onStop unregisters them and queues a BrightnessItem with the start level
 * and the last values seen.
 */
package com.vivo.garlavex.statistics.whole.brightness;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.vivo.garlavex.statistics.whole.base.DataCollector;

import app.base.BaseApplication;
import app.reflect.VersionCompat;
import app.statlog.StatLog;
import task.BackgroundThread;

public class BrightnessCollector extends DataCollector implements Runnable, VersionCompat {
    private Handler handler = BackgroundThread.getHandler();
    private BrightnessLevelObserver levelObserver = null;
    private BrightnessModeObserver modeObserver = null;
    /**
     * -1 means not read yet or not available; these fields are not reset between sessions and run
     * reads them again on each start.
     */
    private int startLevel = -1;
    private int currentLevel = -1;
    private int currentMode = -1;

    private void unregisterModeObserver() {
        if (modeObserver != null) {
            BaseApplication.removeObserver(modeObserver);
        }
    }

    private int readBrightnessLevel() {
        // -1 is the default passed to getSystemInt when the setting gives no value.
        return BaseApplication.getSystemInt("screen_brightness", -1);
    }

    private int readBrightnessMode() {
        return BaseApplication.getSystemInt("screen_brightness_mode", -1);
    }

    /**
     * 注册亮度监听
     */
    private void registerLevelObserver() {
        Uri levelUri = Settings.System.getUriFor("screen_brightness");
        if (levelUri == null) {
            StatLog.logInfoFormatted("brightness", "Screen brightness not set.");
        } else {
            if (levelObserver == null) {
                levelObserver = new BrightnessLevelObserver();
            }
            BaseApplication.addObserver(levelUri, levelObserver);
        }
    }

    /**
     * 注册亮度模式监听
     */
    private void registerModeObserver() {
        Uri modeUri = Settings.System.getUriFor("screen_brightness_mode");
        if (modeUri == null) {
            StatLog.logInfoFormatted("brightness", "Screen brightness mode not set.");
        } else {
            if (modeObserver == null) {
                modeObserver = new BrightnessModeObserver();
            }
            BaseApplication.addObserver(modeUri, modeObserver);
        }
    }

    private void unregisterLevelObserver() {
        if (levelObserver != null) {
            BaseApplication.removeObserver(levelObserver);
        }
    }

    @Override
    protected void onStart() {
        StatLog.logInfoFormatted("brightness", "onStart");
        // Removing before posting keeps at most one pending read when start is called repeatedly.
        handler.removeCallbacks(this);
        handler.post(this);
        registerLevelObserver();
        registerModeObserver();
    }

    @Override
    protected void onStop() {
        StatLog.logInfoFormatted("brightness", "onStop");
        unregisterLevelObserver();
        unregisterModeObserver();

        // Values are taken from the fields at stop; if run has not executed yet they still hold
        // the previous session's values or -1.
        BrightnessItem item = new BrightnessItem();
        item.setStartLevel(startLevel);
        item.setLevel(currentLevel);
        item.setMode(currentMode);
        addItem(item);
    }

    @Override
    public void run() {
        currentMode = readBrightnessMode();
        // Start and current level begin equal; afterwards only currentLevel moves, through the
        // level observer.
        currentLevel = startLevel = readBrightnessLevel();
    }

    private class BrightnessLevelObserver extends ContentObserver {
        private BrightnessLevelObserver() {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            int level = readBrightnessLevel();
            // A failed read (-1) keeps the last known level instead of overwriting it.
            if (level != -1) {
                currentLevel = level;
            }
        }
    }

    private class BrightnessModeObserver extends ContentObserver {
        private BrightnessModeObserver() {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            int mode = readBrightnessMode();
            if (mode != -1) {
                currentMode = mode;
            }
        }
    }
}
