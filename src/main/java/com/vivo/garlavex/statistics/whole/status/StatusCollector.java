/*
 * Captures system and display settings for one package's session. onStart posts run to the
 * background handler, which reads the mode settings, derives four flags from bits of the
 * sub-function mask and checks the package through PemRemote. onStart then registers content
 * observers that update some fields when settings change. onStop removes the observers and packs
 * the current field values, plus the refresh rate mode, current refresh rate, interpolated target
 * fps and shorter screen side, into a StatusItem for addItem. Fields are written by run and the
 * observers on the handler's thread, and read in onStop.
 */
package com.vivo.garlavex.statistics.whole.status;

import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.base.BaseApplication;
import app.display.InterpolatedFpsAdjuster;
import app.remote.PemRemote;
import app.reflect.VersionCompat;
import app.statlog.StatLog;
import task.BackgroundThread;
import com.vivo.garlavex.statistics.whole.base.DataCollector;

public class StatusCollector extends DataCollector
        implements Runnable, VersionCompat {

    private String pkgName;
    private PemRemote gameChecker;
    private Handler handler;
    /**
     * Observers are created on first registration and kept, so later starts reuse the same
     * instances.
     */
    private CompetObserver competObserver;
    private SubFunctionObserver subFunctionObserver;
    private GameDndObserver gameDndObserver;
    private DisplayManager displayManager;
    private WindowManager windowManager;

    /**
     * compet, subFunction and game start at the fallbacks their setting reads use (1, 2 and 0).
     * The other fields stay -1 until run has executed.
     */
    private int compet = 1;
    private int subFunction = 2;
    private int ecmBgApp = -1;
    private int ecmSmartPerf = -1;
    private int ecmTouchScreen = -1;
    private int ecmSmartTemp = -1;
    private int game = 0;
    private int perfPriority = -1;

    public StatusCollector(String pkgName) {
        this.gameChecker = PemRemote.getInstance();
        this.handler = BackgroundThread.getHandler();
        this.pkgName = pkgName;
        displayManager = BaseApplication.getDisplayManager();
        windowManager = BaseApplication.getWindowManager();
    }

    private class CompetObserver extends ContentObserver {

        private CompetObserver() {
            super(handler);
        }

        /**
         * A reading of 0 is ignored, so it never overwrites the last stored mode.
         */
        @Override
        public void onChange(boolean selfChange) {
            int mode = readCompetMode();
            if (mode != 0) {
                compet = mode;
            }
        }

    }

    private class SubFunctionObserver extends ContentObserver {

        private SubFunctionObserver() {
            super(handler);
        }

        /**
         * A reading equal to the fallback 2 is ignored, leaving subFunction at its last value.
         */
        @Override
        public void onChange(boolean selfChange) {
            int mode = readSubFunctionMode();
            if (mode != 2) {
                subFunction = mode;
            }
        }
    }

    private class GameDndObserver extends ContentObserver {

        private GameDndObserver() {
            super(handler);
        }

        /**
         * A reading equal to the fallback 0 is ignored, leaving game at its last value.
         */
        @Override
        public void onChange(boolean selfChange) {
            int mode = getGameDndMode();
            if (mode != 0) {
                game = mode;
            }
        }
    }

    // 1 if all bits of flag are set in the sub-function mask, else 0
    private int checkBit(int flag) {
        // For example, mask 6 gives 1 for flags 2 and 4, and 0 for flags 1 and 8.
        return ((subFunction & flag) == flag) ? 1 : 0;
    }

    private int getRefreshRateMode() {
        return BaseApplication.getGlobalInt("vivo_screen_refresh_rate_mode", -1);
    }

    private int getGameDndMode() {
        return BaseApplication.getSystemInt("game_do_not_disturb", 0);
    }

    private int isGameApp() {
        // Gives 1 when PemRemote reports the package as enabled, else 0.
        return gameChecker.isInPkgDdcEnable(pkgName) ? 1 : 0;
    }

    private float getRefreshRate() {
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        // Returns -1 when either the default display or its current mode is unavailable.
        if (display == null) {
            return -1f;
        }

        Display.Mode mode = display.getMode();
        if (mode == null) {
            return -1f;
        }

        return mode.getRefreshRate();
    }


    private void registerCompetObserver() {
        // compet is read at call time. Because run was only posted just before this call, it may
        // not have refreshed compet yet.
        if (compet == 1) {
            StatLog.logInfoFormatted("status", "Compet mode has open.");
            return;
        }

        // When the settings URI is missing, no observer is registered.
        Uri uri = Settings.System.getUriFor("electroic_mode_enabled");
        if (uri == null) {
            StatLog.logInfoFormatted("status", "Compet mode not set.");
            return;
        }

        if (competObserver == null) {
            competObserver = new CompetObserver();
        }
        BaseApplication.addObserver(uri, competObserver);
    }

    private void registerSubFunctionObserver() {
        Uri uri = Settings.System.getUriFor("electroic_mode_subfunction");
        if (uri == null) {
            StatLog.logInfoFormatted("status", "Electric competition mode sub switch not set.");
            return;
        }

        if (subFunctionObserver == null) {
            subFunctionObserver = new SubFunctionObserver();
        }
        BaseApplication.addObserver(uri, subFunctionObserver);
    }


    private void registerGameDndObserver() {
        // As with compet, a game value of 1 skips registration, and the value seen depends on
        // whether the posted run has executed yet.
        if (game == 1) {
            StatLog.logInfoFormatted("status", "Game mode has open.");
            return;
        }
        Uri uri = Settings.System.getUriFor("game_do_not_disturb");
        if (uri == null) {
            StatLog.logInfoFormatted("status", "Game mode not set.");
            return;
        }

        if (gameDndObserver == null) {
            gameDndObserver = new GameDndObserver();
        }

        BaseApplication.addObserver(uri, gameDndObserver);
    }

    /**
     * Only observers that were ever created are removed; the instances stay for reuse by a later
     * start.
     */
    private void unregisterObservers() {
        if (competObserver != null) {
            BaseApplication.removeObserver(competObserver);
        }
        if (subFunctionObserver != null) {
            BaseApplication.removeObserver(subFunctionObserver);
        }
        if (gameDndObserver != null) {
            BaseApplication.removeObserver(gameDndObserver);
        }
    }

    private int readCompetMode() {
        return BaseApplication.getSystemInt("electroic_mode_enabled", 1);
    }

    private int readSubFunctionMode() {
        return BaseApplication.getSystemInt("electroic_mode_subfunction", 2);
    }

    @Override
    protected void onStart() {
        StatLog.logInfoFormatted("status", "onStart");
        // Removing first keeps at most one pending run of this collector on the handler.
        handler.removeCallbacks(this);
        handler.post(this);
        registerCompetObserver();
        registerSubFunctionObserver();
        registerGameDndObserver();
    }

    @Override
    protected void onStop() {
        StatLog.logInfoFormatted("status", "onStop");
        unregisterObservers();
        // The item takes whatever values run and the observers last wrote.
        StatusItem item = new StatusItem();
        item.setCompet(compet);
        item.setEcmBgApp(ecmBgApp);
        item.setEcmSmartPerf(ecmSmartPerf);
        item.setEcmTouchScreen(ecmTouchScreen);
        item.setEcmSmartTemp(ecmSmartTemp);
        item.setGame(game);
        item.setPerfPriority(perfPriority);

        // -1 is the fallback passed in when the global setting is absent.
        int rate = getRefreshRateMode();
        item.setfpsMode(rate);

        float refreshRate = getRefreshRate();

        item.setRefreshRate(refreshRate);

        int fps = InterpolatedFpsAdjuster.getInstance().getTargetRate();
        item.setValFpsInterpolated(fps);
        item.setDisplayWidth(getScreenSize());
        addItem(item);
    }

    @Override
    public void run() {
        // Every setting is read fresh here, and unlike in the observers, fallback values are
        // stored too.
        compet = readCompetMode();
        subFunction = readSubFunctionMode();
        ecmBgApp = checkBit(1);
        ecmSmartPerf = checkBit(2);
        ecmTouchScreen = checkBit(4);
        ecmSmartTemp = checkBit(8);
        game = getGameDndMode();
        perfPriority = isGameApp();
    }

    public int getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        // Taking the smaller side makes portrait and landscape give the same value, e.g. 1080x2400
        // gives 1080.
        return Math.min(dm.heightPixels, dm.widthPixels);
    }

}
