package test.fps;

import android.os.SystemProperties;

import app.BaseApplication;

/** The program beside a refresh-rate service that supports frame pacing (version read at start). */
public class PacingApplication extends BaseApplication {
    @Override
    public void onCreate() {
        SystemProperties.set("debug.rms.refresh_rate_adjuster_version", "220903");
        super.onCreate();
    }
}
