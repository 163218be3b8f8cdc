/*
 * Carries one status snapshot under the "status" tag: game and compet modes, four flags derived
 * from the sub-function mask, package priority, refresh rate mode and rate, interpolated fps and
 * display width. Unset fields are -1, except game and compet, which start at 0. StatusCollector
 * fills the item through its setters, and merge folds another snapshot into it.
 */
package com.vivo.garlavex.statistics.whole.status;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.vivo.garlavex.statistics.whole.base.DataItem;

import app.util.SdkChecks;

@Keep
class StatusItem extends DataItem implements SdkChecks {

    /**
     * game and compet default to 0, unlike the -1 used by the other fields.
     */
    private int game;
    private int compet;
    private int ecmBgApp = -1;
    private int ecmSmartPerf = -1;
    private int ecmTouchScreen = -1;
    private int ecmSmartTemp = -1;
    private int perfPriority = -1;
    private int fpsMode = -1;
    private float refreshRate = -1;
    private int displayWidth = -1;
    private int valFpsInterpolated = -1;

    StatusItem() {
        super("status");
    }

    @Override
    protected void merge(DataItem item) {
        StatusItem itemStatus = (StatusItem) item;
        // game and compet switch to 1 when the incoming item holds 1 and otherwise keep their own
        // value, so a 1 from either side persists. For example, this game=0 with incoming 1 gives
        // 1, while this 1 with incoming 0 stays 1. The four ecm flags and perfPriority are not
        // merged, so this item keeps its own values for them.
        if (itemStatus.game == 1) {
            game = itemStatus.game;
        }
        if (itemStatus.compet == 1) {
            compet = itemStatus.compet;
        }

        // fpsMode, refreshRate and valFpsInterpolated take the incoming values unconditionally,
        // even when those are -1.
        fpsMode = itemStatus.fpsMode;
        refreshRate = itemStatus.refreshRate;
        // The larger width is kept, e.g. 1080 merged with 720 keeps 1080.
        if (itemStatus.displayWidth > displayWidth) {
            displayWidth = itemStatus.displayWidth;
        }
        valFpsInterpolated = itemStatus.valFpsInterpolated;
    }

    void setGame(int game) {
        this.game = game;
    }

    void setCompet(int compet) {
        this.compet = compet;
    }

    void setEcmBgApp(int ecmBgApp) {
        this.ecmBgApp = ecmBgApp;
    }

    void setEcmSmartPerf(int ecmSmartPerf) {
        this.ecmSmartPerf = ecmSmartPerf;
    }

    void setEcmTouchScreen(int ecmTouchScreen) {
        this.ecmTouchScreen = ecmTouchScreen;
    }

    void setEcmSmartTemp(int ecmSmartTemp) {
        this.ecmSmartTemp = ecmSmartTemp;
    }

    public void setPerfPriority(int perfPriority) {
        this.perfPriority = perfPriority;
    }


    public void setfpsMode(int fpsMode) {
        this.fpsMode = fpsMode;
    }

    public int getfpsMode() {
        return fpsMode;
    }

    public void setRefreshRate(float refreshRate) {
        this.refreshRate = refreshRate;
    }

    public void setDisplayWidth(int width) {
        this.displayWidth = width;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getGame() {
        return game;
    }

    public int getCompet() {
        return compet;
    }

    public int getEcmBgApp() {
        return ecmBgApp;
    }

    public int getEcmSmartPerf() {
        return ecmSmartPerf;
    }

    public int getEcmTouchScreen() {
        return ecmTouchScreen;
    }

    public int getEcmSmartTemp() {
        return ecmSmartTemp;
    }

    public int getPerfPriority() {
        return perfPriority;
    }

    public float getRefreshRate() {
        return refreshRate;
    }

    public int getValFpsInterpolated() {
        return valFpsInterpolated;
    }

    public void setValFpsInterpolated(int valFpsInterpolated) {
        this.valFpsInterpolated = valFpsInterpolated;
    }

    @Override
    public @NonNull String toString() {
        return "{ game: " + game
                + ",\n\tcompet: " + compet
                + ",\n\tecmBgApp: " + ecmBgApp
                + ",\n\tvalFpsInterpolated: " + valFpsInterpolated
                + ",\n\tecmSmartPerf: " + ecmSmartPerf
                + ",\n\tecmTouchScreen: " + ecmTouchScreen
                + ",\n\tecmSmartTemp: " + ecmSmartTemp
                + ",\n\tperfPriority: " + perfPriority
                + ",\n\tfpsMode: " + fpsMode
                + ",\n\trefreshRate: " + refreshRate
                + ",\n\tdisplayWidth: " + displayWidth
                + " }";
    }

}
