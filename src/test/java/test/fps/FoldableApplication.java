package test.fps;

import android.os.SystemProperties;

import app.BaseApplication;

/** The program on a foldable phone: the device type is read when the program starts. */
public class FoldableApplication extends BaseApplication {
    @Override
    public void onCreate() {
        SystemProperties.set("ro.vivo.device.type", "foldable");
        super.onCreate();
    }
}
