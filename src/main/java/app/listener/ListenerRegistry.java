/*
 * Static entry point for the listener package. It hands each singleton receiver a context and
 * forwards add, remove and register calls to the matching singleton. initAll must run before any
 * add method, because an add that registers a broadcast receiver calls registerReceiver on the
 * stored context. The receivers in this package post their dispatch work to the handler from
 * getBackgroundHandler, so their callbacks go through the same named handler in posting order.
 */
package app.listener;

import android.content.Context;
import android.os.Handler;

import app.thread.BackgroundThread;

public abstract class ListenerRegistry {
  public static Handler getBackgroundHandler() {
    // Looked up by name on each call; the receivers call this once in their constructors and keep
    // the result.
    return BackgroundThread.getNamedHandler("listeners.bg");
  }

  public static void initAll(Context context) {
    NetworkListener.NetworkReceiver.getInstance().setContext(context);
    PackageChangeListener.PackageChangeReceiver.getInstance().setContext(context);
    PowerConnectionReceiver.getInstance().setContext(context);
    ScreenListener.ScreenReceiver.getInstance().setContext(context);
    DeviceEventReceiver.getInstance().setContext(context);
    UserPresentListener.UserPresentReceiver.getInstance().setContext(context);
    CameraListener.CameraReceiver.getInstance().setContext(context);
    GameConfigListener.GameConfigReceiver.getInstance().setContext(context);
    // Unlike the other calls, init also registers a settings observer and reads the current value
    // at once.
    MultiWindowStatusManager.getInstance().init(context);
  }

  public static void addPackageListener(PackageChangeListener listener) {
    PackageChangeListener.PackageChangeReceiver.getInstance().addListener(listener);
  }

  public static void addCameraListener(CameraListener listener) {
    CameraListener.CameraReceiver.getInstance().addListener(listener);
  }

  public static void addNetworkListener(NetworkListener listener) {
    NetworkListener.NetworkReceiver.getInstance().addListener(listener);
  }

  public static void registerFileWatcher(FileWatcher fileWatcher) {
    // Unlike addCustomListener, the boolean from register is not passed back to the caller.
    fileWatcher.register();
  }

  /**
   * Only add method here that returns whether the listener was newly added.
   */
  public static boolean addCustomListener(ProcessEventListener listener) {
    return ProcessEventListener.ProcessListenerManager.getInstance().addListener(listener);
  }

  public static void addScreenListener(ScreenListener listener) {
    ScreenListener.ScreenReceiver.getInstance().addListener(listener);
  }

  public static void addGameConfigListener(GameConfigListener listener) {
    GameConfigListener.GameConfigReceiver.getInstance().addListener(listener);
  }

  public static void addUserPresentListener(UserPresentListener listener) {
    UserPresentListener.UserPresentReceiver.getInstance().addListener(listener);
  }

  public static void unregisterFileWatcher(FileWatcher fileWatcher) {
    fileWatcher.unregister();
  }

  public static void removeUserPresentListener(UserPresentListener listener) {
    UserPresentListener.UserPresentReceiver.getInstance().removeListener(listener);
  }
}
