/*
 * Wraps the device Vibrator and a system binder service so callers can trigger, cancel and query
 * vibration effects that the public Vibrator API does not expose. Extra vibrator methods are found
 * by reflection on the runtime class of one shared Vibrator and cached in static fields, so a
 * lookup that succeeds happens once and one that fails is retried on the next call. The game-event
 * path instead fetches a named service from ServiceManager and calls it through its AIDL proxy.
 * Failures are logged and turned into a neutral result instead of being thrown.
 */
package vibrate;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import app.gamesdk.GameSdkLog;
import app.util.SdkChecks;

import java.lang.reflect.Method;

public abstract class VibrateCompat {

    /**
     * Shared by all methods here: it is fetched lazily by getVibratorClass or vibrateOneShot, and
     * it is the target of every reflective invoke.
     */
    private static Vibrator vibrator;
    /**
     * Cached reflective handles; null means not looked up yet or lookup failed, so callers re-run
     * the lookup while a handle stays null.
     */
    private static Object serviceObject;
    private static Method gameEventMethod;
    private static Method cancelMethod;
    private static Method gameVibrateMethod;
    private static Method isAmplitudeMethod;



    public static void cancelVibration(Context context) {
        GameSdkLog.logDebug("cancelVibPro");
        try {
            // getDeclaredMethod searches only the concrete runtime class of the Vibrator, not its
            // superclasses, so the method must be declared there or the call is logged and
            // skipped.
            if (cancelMethod == null) {
                Class cls = getVibratorClass(context);
                cancelMethod = cls.getDeclaredMethod("cancelVibPro");
            }
            cancelMethod.invoke(vibrator);
        } catch (Exception e) {
            GameSdkLog.logWarning("cancelVibPro exception");
        }
    }

    public static void gameEvent(String packageName, int info) {

        getVibratorService();
        if(gameEventMethod !=null&&serviceObject !=null){
            try {
                gameEventMethod.invoke(serviceObject, packageName, info);
            } catch (Exception e) {
                GameSdkLog.logWarning("vibratorFunOn exception");
            }
        }else{
            GameSdkLog.logWarning("get Vivo4DGameVibratorService failed");
        }
    }

    public static long gameVibrate(Context context, int vibrateInfo) {
        try {
            if (gameVibrateMethod == null) {
                Class cls = getVibratorClass(context);
                gameVibrateMethod = cls.getDeclaredMethod("gameVibrate", int.class);
            }
            // The cast unboxes the reflected result; a failed lookup, a failed invoke or a result
            // that is not a Long all end in the catch and return -1.
            return (long) gameVibrateMethod.invoke(vibrator, vibrateInfo);
        } catch (Exception e) {
            GameSdkLog.logWarning("gameVibrateVibPro exception");
            return -1;
        }
    }

    private static void getVibratorService(){
        // Both the proxy and its method must be present; if either is missing, the whole lookup
        // runs again.
        if(null == gameEventMethod || null == serviceObject){
            try{
                Method service = ServiceManager.class.getMethod("getService", String.class);
                Object object = service.invoke(null, "vivo_4d_game_vibrator_service");
                Class clz = Class.forName("com.vivo.framework.vivo4dgamevibrator.IVivo4DGameVibratorService$Stub");
                Method asInterface = clz.getMethod("asInterface", IBinder.class);
                serviceObject = asInterface.invoke(null, object);
                // getMethod is resolved on the proxy's runtime class and, unlike the lookups
                // above, also finds public inherited methods.
                gameEventMethod = serviceObject.getClass().getMethod("gameEvent",String.class,int.class);
            }catch (Exception e){
                GameSdkLog.logWarning("getVibratorService exception:"+e.getMessage());
            }
        }
    }


    public static boolean isSupportAmplitudeControl(Context context){
        GameSdkLog.logDebug("isSupportAmplitudeControlVibPro");
        try {
            if (isAmplitudeMethod == null) {
                Class cls = getVibratorClass(context);
                isAmplitudeMethod = cls.getDeclaredMethod("isSupportAmplitudeControlVibPro");
            }
            return (boolean) isAmplitudeMethod.invoke(vibrator);
        } catch (Exception e) {
            GameSdkLog.logWarning("isSupportAmplitudeControlVibPro exception");
            return false;
        }
    }

    /*
     SDK >= 26 时调用Vibrator的vibrate起振
     需要权限:android.permission.VIBRATE

     参数：
     context:  上下文
     time:  震动时间，单位ms
    */
    public static void vibrateOneShot(Context context, long time) {
        if (SdkChecks.isSdkAtLeast(26)) {
            if (vibrator == null) {
                vibrator = (Vibrator) context.getSystemService(Vibrator.class);
            }
            // An amplitude of -1 is VibrationEffect.DEFAULT_AMPLITUDE; createOneShot rejects a
            // non-positive time with IllegalArgumentException, which is not caught here.
            VibrationEffect effect = VibrationEffect.createOneShot(time, -1);
            vibrator.vibrate(effect);
        } else {
            GameSdkLog.logDebug("version too low");
        }
    }


    //=================================private function =================================

    private static Class getVibratorClass(Context context) {
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Vibrator.class);
        }
        return vibrator.getClass();
    }

}
