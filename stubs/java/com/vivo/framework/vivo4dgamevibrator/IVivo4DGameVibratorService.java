// Stand-in for the vendor framework's interface of the 4D game vibrator service
// "vivo_4d_game_vibrator_service" (reached by reflection in vibrate.VibrateCompat); the host's
// side is host.GameVibratorService.
package com.vivo.framework.vivo4dgamevibrator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IVivo4DGameVibratorService extends IInterface {
    String DESCRIPTOR = "com.vivo.framework.vivo4dgamevibrator.IVivo4DGameVibratorService";

    void gameEvent(String packageName, int event);

    abstract class Stub extends Binder implements IVivo4DGameVibratorService {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service in this process, or null when the binder is null or not one. */
        public static IVivo4DGameVibratorService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IVivo4DGameVibratorService ? (IVivo4DGameVibratorService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
