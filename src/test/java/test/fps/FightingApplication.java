package test.fps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import app.BaseApplication;

import org.robolectric.Shadows;

/** The program on a phone whose com.vivo.pem leaves the game-fighting cap to it (read at start). */
public class FightingApplication extends BaseApplication {
    @Override
    public void onCreate() {
        PackageInfo pem = new PackageInfo();
        pem.packageName = "com.vivo.pem";
        pem.applicationInfo = new ApplicationInfo();
        pem.applicationInfo.packageName = "com.vivo.pem";
        pem.applicationInfo.metaData = new Bundle();
        pem.applicationInfo.metaData.putBoolean("com.vivo.pem.disable.game.fighting.notify", true);
        Shadows.shadowOf(getPackageManager()).installPackage(pem);
        super.onCreate();
    }
}
