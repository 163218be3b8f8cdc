package test.fps;

import android.os.SystemProperties;

import app.BaseApplication;

/** The program on a phone with the per-app refresh-rate switch (read when the program starts). */
public class ManualFpsApplication extends BaseApplication {
    @Override
    public void onCreate() {
        SystemProperties.set("ro.vivo.user_refresh_rate_setting", "true");
        super.onCreate();
    }
}
