/*
 * Application subclass that swaps in a device-protected storage context at startup, keeps it and
 * its ContentResolver in static fields, and then starts a fixed series of singleton managers. The
 * static helpers wrap system-service lookups, Settings reads and writes, shared preferences,
 * receiver and observer registration, and service binding. All of them work through those two
 * statics. The statics are only set inside init(), so calling any helper before onCreate has run
 * dereferences null. One delayed task, posted to the background handler, sets a persistent system
 * property a minute after startup.
 */
package app.base;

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
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import app.boost.AppBoostManager;
import app.boost.FuseBoostManager;
import app.config2.ConfigManager;
import app.fps.FpsAdjuster;
import app.garlavex.GameStateBroadcaster;
import app.garlavex.MtrController;
import app.garlavex.ResourceControlManager;
import app.info.AppInfoManager;
import app.listener.Listeners;
import app.process.ImportanceWatcher;
import app.reflect.LogUtils;
import app.reflect.VersionCompat;
import app.remote.PemRemote;
import app.remote.RmsRemote;
import com.vivo.garlavex.core.service.GarlaVexServer;
import com.vivo.garlavex.modules.namelist.NameListManager;
import task.BackgroundThread;

public class BaseApplication extends Application implements VersionCompat {
  /**
   * Null until init() runs; it comes from appContext, so every Settings helper below depends on
   * init having run first.
   */
  private static ContentResolver contentResolver;
  /**
   * Device-protected context, so preferences and files reached through it are readable before the
   * user unlocks the device.
   */
  private static Context appContext;

  public static void addReceiver(
      BroadcastReceiver receiver, IntentFilter filter, @Nullable Handler handler) {
    // The null permission means any sender can deliver to this receiver; a null handler runs
    // onReceive on the main thread.
    appContext.registerReceiver(receiver, filter, null, handler);
  }

  public static void removeObserver(@NonNull ContentObserver observer) {
    // The observer must be the same instance that was passed to addObserver, or nothing is
    // unregistered.
    contentResolver.unregisterContentObserver(observer);
  }

  public static boolean bindAppService(Intent intent, ServiceConnection connection) {
    // BIND_AUTO_CREATE starts the service if it is not running; false means the bind could not be
    // made, and the connection gets no callbacks.
    return appContext.bindService(intent, connection, BIND_AUTO_CREATE);
  }

  @Nullable
  public static ActivityManager getActivityManager() {
    // getSystemService can return null, which is why each manager getter is marked @Nullable.
    return (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
  }

  @Nullable
  public static AudioManager getAudioManager() {
    return (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
  }

  @Nullable
  public static BatteryManager getBatteryManager() {
    return (BatteryManager) appContext.getSystemService(BATTERY_SERVICE);
  }

  public static Context getContext() {
    return appContext;
  }

  @Nullable
  public static DisplayManager getDisplayManager() {
    return (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
  }

  public static int getGlobalInt(String name, int defaultValue) {
    // Returns defaultValue when the setting is absent or not a valid integer.
    return Settings.Global.getInt(contentResolver, name, defaultValue);
  }

  public static int getSystemInt(String name, int defaultValue) {
    return Settings.System.getInt(contentResolver, name, defaultValue);
  }

  @Nullable
  public static PowerManager getPowerManager() {
    return (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
  }

  /**
   * MODE_PRIVATE, and the files live in device-protected storage because appContext is that
   * context.
   */
  public static SharedPreferences getPrefs(String name) {
    return appContext.getSharedPreferences(name, MODE_PRIVATE);
  }

  public static ContentResolver getResolver() {
    return contentResolver;
  }

  public static String getSystemString(String name) {
    // Returns null when the name has no value in the System table.
    return Settings.System.getString(contentResolver, name);
  }

  public static String getSettingString(String name) {
    // Same System-table lookup as getSystemString.
    return Settings.System.getString(contentResolver, name);
  }

  @Nullable
  public static TelephonyManager getTelephonyManager() {
    return (TelephonyManager) appContext.getSystemService(TELEPHONY_SERVICE);
  }

  @Nullable
  public static WifiManager getWifiManager() {
    return (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
  }

  @Nullable
  public static WindowManager getWindowManager() {
    return (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
  }

  private void init() {
    // Must come first: the resolver and every later init step are taken from or passed this
    // context.
    appContext = createDeviceProtectedStorageContext();
    contentResolver = appContext.getContentResolver();

    LogUtils.init(appContext);

    AppInfoManager.getInstance().init(appContext);

    Listeners.initAll(appContext);

    // Set the read-permission property one minute after start.
    BackgroundThread.getHandler().postDelayed(() -> {
      allowGwRead();
    }, 60 * 1000);
  }

  private static void allowGwRead() {
    // The persist.sys prefix keeps the value across reboots.
    SystemProperties.set("persist.sys.gw.allow_read", "true");
  }

  public static void putSystemFloat(String name, float value) {
    // Like the other put helpers, this writes through the shared resolver and needs init to have
    // set it.
    Settings.System.putFloat(contentResolver, name, value);
  }

  public static void putSystemInt(String name, int value) {
    Settings.System.putInt(contentResolver, name, value);
  }

  public static void putSystemString(String name, String value) {
    Settings.System.putString(contentResolver, name, value);
  }

  public static void addObserver(@NonNull Uri uri, @NonNull ContentObserver observer) {
    // With notifyForDescendants false, only changes to exactly this URI reach the observer, not
    // changes to child URIs.
    contentResolver.registerContentObserver(uri, false, observer);
  }

  @Override public void onCreate() {
    super.onCreate();
    LogUtils.logWarn("BaseApplication", "Application int");
    // init runs before any manager starts so that getContext and the resolver are already set for
    // them; ConfigManager below also receives appContext directly.
    init();
    RmsRemote.getInstance().bindRms();
    PemRemote.getInstance().bindPem();
    GarlaVexServer.getInstance().start();
    ConfigManager.getInstance().init(appContext);
    FpsAdjuster.getInstance().start();
    ResourceControlManager.getInstance().onCreate();
    GameStateBroadcaster.getInstance().register();
    MtrController.getInstance().registerListener();
    NameListManager.getInstance().register();
    AppBoostManager.getInstance().initSchedThreads();
    FuseBoostManager.getInstance().register();
    ImportanceWatcher.getInstance().register();
  }
}
