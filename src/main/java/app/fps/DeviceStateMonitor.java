/*
 * Tracks whether a foldable device is folded or unfolded, and exposes both the raw state and a
 * mapped value. When foldApiSupported holds, init registers a DeviceStateManager callback by
 * reflection and runs it on the FpsAdjuster handler, with this class acting as the Executor. If no
 * callback has arrived yet, init then reads the current state from the device_state shell command.
 * Each applied change updates both fields and asks FpsAdjuster2 to refresh; on other devices the
 * mapped state is fixed at 0 and the raw state stays -1.
 */
package app.fps;

import android.hardware.devicestate.DeviceStateManager;

import app.base.BaseApplication;
import app.device.DeviceInfo;
import app.log.Logger;
import app.shell.ShellExecutor;

import java.util.concurrent.Executor;

public class DeviceStateMonitor implements Executor {
    private static DeviceStateMonitor instance = new DeviceStateMonitor();
    public static final boolean foldApiSupported = (DeviceInfo.isFoldable && DeviceInfo.sdkVersion >= 33);
    /**
     * -1 until a state is known, then 1 for opened or 0 for closed.
     */
    private int deviceState = -1;
    /**
     * Set when the callback type declares onFoldStatusChanged; from then on raw onStateChanged
     * values are ignored and only that method applies states.
     */
    private boolean hasFoldCallback;
    private int foldState = -1;
    public boolean enabled = true;
    DeviceStateManager.DeviceStateCallback stateCallback = new DeviceStateManager.DeviceStateCallback() {
        private void applyState(int state) {
            deviceState = state;
            foldState = mapState(deviceState);
            Logger.debug("DeviceState", "Device is : " + state + "(0-close, 1-opened); id=" + foldState + " " + hasFoldCallback);
            FpsAdjuster2.getInstance().refreshAll();
        }

        public void onStateChanged(int state) {
            if (!hasFoldCallback) {
                // Raw states are collapsed: 1 and 100 count as opened, 0 and 101 to 106 as closed,
                // and any other value is dropped without an update.
                if (state == 1 || state == 100) {
                    applyState(1);
                } else if (state == 0 || (state >= 101 && state <= 106)) {
                    applyState(0);
                }
            }
        }

        public void onFoldStatusChanged(int state) {
            // The value is applied as given, with no range check.
            applyState(state);
        }
    };

    private DeviceStateMonitor() {
    }

    private void checkFoldCallback() {
        try {
            // Only the presence of the method is probed; it is never called from here.
            DeviceStateManager.DeviceStateCallback.class.getDeclaredMethod("onFoldStatusChanged", new Class[]{Integer.TYPE});
            this.hasFoldCallback = true;
        } catch (Exception e) {
            Logger.debug("DeviceState", "no onFoldStatusChanged");
            this.hasFoldCallback = false;
        }
    }

    public static DeviceStateMonitor getInstance() {
        return instance;
    }

    public static boolean isOpenedState(int state) {
        // -1 (unknown) and 0 select the primary flag, and any other state selects the secondary
        // one.
        if (state == -1 || state == 0) {
            return DeviceInfo.isPromotion;
        }
        return DeviceInfo.isPromotionSecondary;
    }

    public void execute(Runnable command) {
        // Serves as the Executor for the registered callback, so state changes are handled on the
        // FpsAdjuster handler thread.
        FpsAdjuster.getInstance().getHandler().post(command);
    }

    public int mapState(int state) {
        // When enabled, state 1 maps to 0 and anything else to 1; when disabled, 1 stays 1 and
        // anything else becomes 0.
        int i = 0;
        if (enabled) {
            if (state != 1) {
                i = 1;
            }
            return i;
        }
        if (state != 1) {
            return 0;
        }
        return 1;
    }

    public int getMappedState() {
        return this.foldState;
    }

    public int getState() {
        return this.deviceState;
    }

    public void init() {
        if (foldApiSupported) {
            registerCallback();
            // A state already delivered by the callback is kept. Otherwise the shell output "1"
            // or "100" means 1 and anything else means 0.
            if (this.deviceState == -1) {
                String state = ShellExecutor.getInstance().exec("cmd device_state print-state");
                this.deviceState = state != null && ("1".equals(state.trim()) || "100".equals(state.trim())) ? 1 : 0;
                this.foldState = mapState(this.deviceState);
                return;
            }
            return;
        }
        this.foldState = 0;
    }

    public void registerCallback() {
        try {
            Object obj = BaseApplication.getContext().getSystemService(DeviceStateManager.class);
            // Looked up and invoked by reflection with this object as the Executor; a failure is
            // only logged, and checkFoldCallback still runs.
            obj.getClass().getMethod("registerCallback", new Class[]{Executor.class, DeviceStateManager.DeviceStateCallback.class}).invoke(obj, new Object[]{this, this.stateCallback});
        } catch (Exception e) {
            Logger.error("DeviceState", "error DeviceStateCallback " + e.getMessage(), e.fillInStackTrace());
        }
        checkFoldCallback();
    }

    public void setEnabled(boolean enable) {
        // Affects only later mapState calls; the stored foldState is not recomputed here.
        this.enabled = enable;
    }
}
