/*
 * Static entry point that forwards listener registration to the singleton receivers nested in each
 * listener type, and forwards file listeners to FileEventListener's shared observers. initAll
 * hands the Context to each receiver. It has to run before the first add call, because the power
 * and time receivers register for broadcasts through that Context when their first listener
 * arrives.
 */
package app.listener;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import task.BackgroundThread;

public class Listeners {
    /**
     * The power, time and file code shown all fetch their handler here, so their callbacks are
     * delivered through the handler named "listeners.bg".
     */
    public static Handler getBackgroundHandler() {
        return BackgroundThread.handlerFor("listeners.bg");
    }

    /**
     * For the power and time receivers this only stores the Context; registration waits for their
     * first listener.
     */
    public static void initAll(Context context) {
        NetworkListener.NetworkReceiver.getInstance().setContext(context);
        PackageChangeListener.PackageChangeReceiver.getInstance().setContext(context);
        PowerChargeListener.PowerChargeReceiver.getInstance().setContext(context);
        ScreenListener.ScreenReceiver.getInstance().setContext(context);
        TimeChangeListener.TimeChangeReceiver.getInstance().setContext(context);
        UserPresentListener.UserPresentReceiver.getInstance().setContext(context);
        CameraListener.CameraReceiver.getInstance().setContext(context);
    }

    public static void addPackageListener(@NonNull PackageChangeListener listener) {
        PackageChangeListener.PackageChangeReceiver.getInstance().addListener(listener);
    }

    public static void addCameraListener(@NonNull CameraListener listener) {
        CameraListener.CameraReceiver.getInstance().addListener(listener);
    }

    public static void addPowerListener(@NonNull PowerChargeListener listener) {
        PowerChargeListener.PowerChargeReceiver.getInstance().addListener(listener);
    }

    public static void addNetworkListener(@NonNull NetworkListener listener) {
        NetworkListener.NetworkReceiver.getInstance().addListener(listener);
    }

    /**
     * The boolean from register, which is false for a duplicate, is dropped here.
     */
    public static void registerFileListener(@NonNull FileEventListener listener) {
        listener.register();
    }

    /**
     * Unlike the other add methods, this one passes back the registry's result.
     */
    public static boolean addWindowListener(@NonNull ProcessListener listener) {
        return ProcessListener.ProcessListenerRegistry.getInstance().register(listener);
    }

    public static void addScreenListener(@NonNull ScreenListener listener) {
        ScreenListener.ScreenReceiver.getInstance().addListener(listener);
    }

    public static void addTimeListener(@NonNull TimeChangeListener listener) {
        TimeChangeListener.TimeChangeReceiver.getInstance().addListener(listener);
    }

    public static void addUserPresentListener(@NonNull UserPresentListener listener) {
        UserPresentListener.UserPresentReceiver.getInstance().addListener(listener);
    }

    public static void removePowerListener(@NonNull PowerChargeListener listener) {
        PowerChargeListener.PowerChargeReceiver.getInstance().removeListener(listener);
    }

    public static void removeNetworkListener(@NonNull NetworkListener listener) {
        NetworkListener.NetworkReceiver.getInstance().removeListener(listener);
    }

    /**
     * Removing the last listener for a path stops that path's file watch.
     */
    public static void unregisterFileListener(@NonNull FileEventListener listener) {
        listener.unregister();
    }

    public static void removeUserPresentListener(@NonNull UserPresentListener listener) {
        UserPresentListener.UserPresentReceiver.getInstance().removeListener(listener);
    }
}
