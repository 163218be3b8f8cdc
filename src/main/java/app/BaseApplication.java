/*
 * Keeps a device-protected storage context and its ContentResolver in static fields and exposes
 * static helpers over them for reading and writing Settings.System, Settings.Global and
 * Settings.Secure values, registering content observers and receivers, binding services and
 * fetching system services. onCreate runs initialize first, which fills both fields. It then
 * connects the two remote clients and starts or registers the game, frame-rate, boost and CPU
 * managers in a fixed order. Every helper dereferences one of the two fields, so a call made
 * before initialize has run finds them null.
 */
package app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.boost.AppBoostManager;
import app.boost.AppFuseBoostManager;
import app.config.ConfigManager;
import app.fps.FpsAdjusterThread;
import app.fps.GraphicsFeatures;
import app.priviza.GameMorePriviZa;
import app.gameinfo.GameInfoManager;
import app.game.GameInfoNotifier;
import app.game.GameSceneManager;
import app.game.MtrManager;
import app.listener.ListenerRegistry;
import app.pkg.PackageRegistry;
import app.thread.BackgroundThread;
import app.util.LogUtils;
import app.util.SdkChecks;
import remote.PemRemote;
import remote.RmsRemote;
import svp.SvpPidManager;
import cpu.monitor.CpuFreqLimiter;
import com.vivo.garlavex.core.service.GarlaVexServer;
import com.vivo.garlavex.modules.namelist.NameListConfigApplier;
import com.vivo.garlavex.modules.qega.QegaAdapteManager;

public class BaseApplication extends Application implements SdkChecks {

    /**
     * Set once in initialize to a device-protected storage context, so files and preferences
     * opened through it stay reachable before the user first unlocks the device.
     */
    private static Context appContext;

    /**
     * Resolver of appContext, cached so the Settings helpers do not fetch it on each call.
     */
    private static ContentResolver contentResolver;

    public static void putSystemString(String key, String value) {
        Settings.System.putString(contentResolver, key, value);
    }

    /**
     * Passes notifyForDescendants as false, so the observer hears changes to this exact URI only,
     * not to URIs below it.
     */
    public static void registerObserver(Uri uri, ContentObserver contentObserver) {
        contentResolver.registerContentObserver(uri, false, contentObserver);
    }

    /**
     * Senders need no broadcast permission, and onReceive runs on the looper of the given handler.
     */
    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter,
            Handler handler) {
        appContext.registerReceiver(receiver, filter, null, handler);
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not already running; the result is false when
     * the system cannot bind to it.
     */
    public static boolean bindService(Intent intent, ServiceConnection serviceConnection) {
        return appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    public static ActivityManager getActivityManager() {
        return (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static BatteryManager getBatteryManager() {
        return (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);
    }

    public static Context getContext() {
        return appContext;
    }

    public static DisplayManager getDisplayManager() {
        return (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
    }

    public static int getGlobalInt(String name, int value) {
        return Settings.Global.getInt(contentResolver, name, value);
    }

    public static String getGlobalString(String key) {
        return Settings.Global.getString(contentResolver, key);
    }

    public static int getSystemInt(String name, int value) {
       return Settings.System.getInt(contentResolver, name, value);
    }

    public static PowerManager getPowerManager() {
        return (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * MODE_PRIVATE limits the file to this app's user ID, and the file lives in device-protected
     * storage because appContext is that kind of context.
     */
    public static SharedPreferences getSharedPreferences(String str) {
        return appContext.getSharedPreferences(str, Context.MODE_PRIVATE);
    }

    public static ContentResolver getContentResolver2() {
        return contentResolver;
    }

    public static String getSystemString(String key) {
        return Settings.System.getString(contentResolver, key);
    }
    /**
     * Same call as getSystemString; both names read Settings.System.
     */
    public static String getSystemSettingString(String key) {
        return Settings.System.getString(contentResolver, key);
    }

    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static WifiManager getWifiManager() {
        // Goes through getContext, which returns the same appContext field that the other getters
        // use.
        return (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
    }

    private void initialize(){
        // Context and resolver are set before anything else, since the logging, package and
        // listener registries below are handed appContext.
        appContext = createDeviceProtectedStorageContext();
        contentResolver = appContext.getContentResolver();
        LogUtils.initLogging(appContext);
        PackageRegistry.getInstance().init(appContext);
        ListenerRegistry.initAll(appContext);
        // Runs enableReadPermission once, 60000 ms (one minute) after start, on the background
        // thread's handler rather than the main thread.
        BackgroundThread.getHandler().postDelayed(BaseApplication::enableReadPermission, 60000L);
    }

    private static void enableReadPermission() {
        SystemProperties.set("persist.sys.gw.allow_read", "true");
    }

    public static void putSystemFloat(String key, float value) {
        Settings.System.putFloat(contentResolver, key, value);
    }

    public static void putGlobalInt(String key, int value) {
        Settings.Global.putInt(contentResolver, key, value);
    }

    public static void putGlobalString(String key, String value) {
        Settings.Global.putString(contentResolver, key, value);
    }

    public static void putSystemInt(String key, int value) {
        Settings.System.putInt(contentResolver, key, value);
    }

    public static void putSecureString(String key, String value) {
        Settings.Secure.putString(contentResolver, key, value);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logInfo("BaseApplication", "Application int");
        // initialize must stay first: ConfigManager below receives getContext(), which is null
        // until initialize has set appContext.
        initialize();
        RmsRemote.getInstance().connect();
        PemRemote.getInstance().connect();
        GarlaVexServer.getInstance().start();
        ConfigManager.getInstance().init(BaseApplication.getContext());
        FpsAdjusterThread.getInstance().start();
        GameSceneManager.getInstance().initializeManagers();
        GameInfoNotifier.getInstance().register();
        MtrManager.getInstance().register();
        NameListConfigApplier.getInstance().registerConfigListeners();
        AppBoostManager.getInstance().initPlatformState2();
        AppFuseBoostManager.getInstance().register();
        SvpPidManager.getInstance().register();
        CpuFreqLimiter.getInstance().init();
        GraphicsFeatures.getInstance().scheduleDetect();
        GameMorePriviZa.getInstance().register();
        GameInfoManager.getInstance().register();
        QegaAdapteManager.getInstance().init();
    }
}
