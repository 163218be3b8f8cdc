/*
 * Owns the single "FpsAdjuster" HandlerThread and starts the frame-rate components that share its
 * looper and handler.
 */
package app.fps;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import thermal.ThermalFpsAdjuster2;

public class FpsAdjusterThread {
    private static FpsAdjusterThread instance = new FpsAdjusterThread();
    private Handler handler;
    private Looper looper;
    
    private FpsAdjusterThread() {
    }

    public static FpsAdjusterThread getInstance() {
        return instance;
    }
    
    public Handler getHandler() {
        return handler;
    }
    
    public Looper getLooper() {
        return looper;
    }
    
    /**
     * getLooper and getHandler return null until this runs. Looper and handler are assigned before
     * the components are initialised, because DeviceStateTracker posts to this handler and
     * BenchMarkAdjuster and GameFightingMonitor build Handlers on this looper.
     */
    public void start() {
        HandlerThread thread = new HandlerThread("FpsAdjuster");
        thread.start();
        looper = thread.getLooper();
        handler = new Handler(looper);
        DeviceStateTracker.getInstance().init();
        FpsAdjuster.getInstance().register();
        ThermalFpsAdjuster2.getInstance().register();
        BenchMarkAdjuster.getInstance().register();
        ScreenRecordFpsAdjuster.getInstance().registerSettingsObserver();
        UserManualFpsSetting.getInstance().initialize();
        ManualPriviZa.getInstance().initialize();
        GameFightingMonitor.getInstance().initialize();
    }
}
