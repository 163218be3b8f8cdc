/*
 * Reaches vibration features missing from the public Vibrator API through reflection. The system
 * Vibrator is fetched from the first context given and cached, along with each looked-up Method,
 * in static fields so later calls skip the lookup. cancelVibPro, gameVibrate and
 * isSupportAmplitudeControl call hidden methods on the Vibrator's runtime class. gameEvent goes
 * through a named binder service found via ServiceManager. Failures are logged and turned into -1,
 * false or no action rather than thrown.
 */
package vibrator;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import app.reflect.VersionCompat;
import game.perf.GameSdkLog;

import java.lang.reflect.Method;

public class VivoVibrator
{
    /**
     * Binder proxy for the named service; stays null until initVivoService succeeds.
     */
    private static Object vivoService;
    private static Method gameEventMethod;
    private static Method cancelVibProMethod;
    private static Method gameVibrateMethod;
    private static Method isSupportAmplitudeControlMethod;
    private static Vibrator vibrator;
    public static void cancelVibPro(Context context){
        GameSdkLog.logInfo("cancelVibPro");
        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses, so
            // the method must be declared there.
            if (cancelVibProMethod == null) {
                cancelVibProMethod = getVibratorClass(context).getDeclaredMethod("cancelVibPro");
            }
            cancelVibProMethod.invoke(vibrator);
        } catch (Exception e) {
            GameSdkLog.logError("cancelVibPro exception");
        }
    }
    public static void gameEvent(String str, int i){
        initVivoService();
        if (gameEventMethod == null || vivoService == null) {
            GameSdkLog.logError("get Vivo4DGameVibratorService failed");
            return;
        }
        try {
            gameEventMethod.invoke(vivoService, str, i);
        } catch (Exception e){
            GameSdkLog.logError("vibratorFunOn exception");
        }
    }
    /**
     * Returns the hidden method's long result, or -1 on any failure, such as a missing method.
     */
    public static long gameVibrate(Context context, int i) {
        try {
            if (gameVibrateMethod == null) {
                gameVibrateMethod = getVibratorClass(context).getDeclaredMethod("gameVibrate", Integer.TYPE);
            }
            return ((Long) gameVibrateMethod.invoke(vibrator, Integer.valueOf(i))).longValue();
        } catch (Exception e) {
            GameSdkLog.logError("gameVibrateVibPro exception");
            return -1;
        }
    }
    /**
     * Does nothing once both the proxy and the gameEvent method are cached; after a failure it
     * tries again on the next call.
     */
    private static void initVivoService() {
        if (gameEventMethod != null && vivoService != null) {
            return;
        }
        try {
            Method getService = ServiceManager.class.getMethod("getService", String.class);
            IBinder binder = (IBinder) getService.invoke(null, new Object[]{"vivo_4d_game_vibrator_service"});
            // asInterface wraps the raw binder in a proxy, whose gameEvent method is then looked
            // up by name and signature.
            Method as = Class.forName("com.vivo.framework.vivo4dgamevibrator.IVivo4DGameVibratorService$Stub").getMethod("asInterface", IBinder.class);
            vivoService = as.invoke(null, new Object[]{binder});
            gameEventMethod = vivoService.getClass().getMethod("gameEvent", String.class, Integer.TYPE);
        } catch (Exception e) {
            GameSdkLog.logError("getVibratorService exception:" + e.getMessage());
        }
    }
    public static boolean isSupportAmplitudeControl(Context context) {
        GameSdkLog.logInfo("isSupportAmplitudeControlVibPro");
        try {
            if (isSupportAmplitudeControlMethod == null) {
                isSupportAmplitudeControlMethod = getVibratorClass(context).getDeclaredMethod("isSupportAmplitudeControlVibPro");
            }
            return ((Boolean) isSupportAmplitudeControlMethod.invoke(vibrator)).booleanValue();
        } catch (Exception e) {
            GameSdkLog.logError("isSupportAmplitudeControlVibPro exception");
            return false;
        }
    }
    /**
     * VibrationEffect needs API 26, so older versions only log. An amplitude of -1 is
     * VibrationEffect's default amplitude.
     */
    public static void vibrateOneShot(Context context, long durationMs) {
        if (VersionCompat.isAtLeastSdk(Build.VERSION_CODES.O)) {
            if (vibrator == null) {
                vibrator = context.getSystemService(Vibrator.class);
            }
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(durationMs, -1);
            vibrator.vibrate(vibrationEffect);
        } else {
            GameSdkLog.logInfo("version too low");
        }
    }
    /**
     * Caches the Vibrator taken from the first context passed in; contexts given in later calls
     * are ignored.
     */
    private static Class<?> getVibratorClass(Context context) {
        if (vibrator == null) {
            vibrator = context.getSystemService(Vibrator.class);
        }
        return vibrator.getClass();
    }
}
