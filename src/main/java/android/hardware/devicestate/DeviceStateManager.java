/*
 * Declares an abstract manager type whose nested callback reports state, fold-status and
 * device-state changes.
 */
package android.hardware.devicestate;

import app.devicestate.DeviceState;

public abstract class DeviceStateManager {

    public interface DeviceStateCallback {
        void onStateChanged(int state);

        void onFoldStatusChanged(int foldStatus);

        void onDeviceStateChanged(DeviceState state);
    }
}
