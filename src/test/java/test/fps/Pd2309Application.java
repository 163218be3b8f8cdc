package test.fps;

import android.os.SystemProperties;

import app.BaseApplication;

/** The program on model PD2309 with the promotion options (both read at start). */
public class Pd2309Application extends BaseApplication {
    @Override
    public void onCreate() {
        SystemProperties.set("ro.vivo.product.model", "PD2309");
        SystemProperties.set("persist.sys.promotion_change_mode", "true");
        super.onCreate();
    }
}
