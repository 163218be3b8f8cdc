package app.fps;

import android.os.Handler;

import app.thread.BackgroundThread;

/**
 * The handler of a dedicated "MainHandler" thread, on whose looper ScreenRecordFpsAdjuster and
 * ManualPriviZa run their own handlers. It is not the process main looper.
 */
public class MainHandler extends Handler {
    private static MainHandler instance;

    private MainHandler() {
        super(BackgroundThread.getNamedLooper("MainHandler"));
    }

    public static synchronized MainHandler getInstance() {
        if (instance == null) {
            instance = new MainHandler();
        }
        return instance;
    }
}
