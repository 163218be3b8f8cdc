/*
 * Binds to a remote service whose host package is chosen once from a system property, and hands
 * out its binder through one process-wide instance. getBinder starts a bind when no binder is held
 * and waits briefly for the connection callback.
 */
package app.remote;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.SystemProperties;

import app.base.BaseApplication;
import app.reflect.LogUtils;

public class RmsRemote {
    /**
     * Read once when the class loads; a sys.sps.version above 0 selects the first package in
     * bindRms, and 0 or an unset property (default 0) selects the other.
     */
    public static final boolean useSpsPackage =
        SystemProperties.getInt("sys.sps.version", 0) > 0;
    private static RmsRemote instance = new RmsRemote();

    private IBinder binder = null;
    private ConditionVariable bindCondition = new ConditionVariable();

    public static RmsRemote getInstance() {
        return instance;
    }


    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the binder makes the next getBinder call bind again.
            binder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            bindCondition.open();
        }

    };

    private RmsRemote() {
    }

    public boolean bindRms() {
        boolean result = false;
        try {
            Intent intent = new Intent();
            String packageName = useSpsPackage ? "com.vivo.sps" : "com.vivo.abe";
            // Targets an explicit component and adds version and caller string extras to the
            // intent; it returns false after logging if binding throws.
            intent.setComponent(new ComponentName(packageName,
                "com.vivo.rms.dispatcher.RmsService"));
            intent.putExtra("version", "1.0");
            intent.putExtra("caller", "com.vivo.garlavex");
            result = BaseApplication.bindAppService(intent, connection);
        } catch (Exception e) {
            LogUtils.logError("RmsRemote", "connectRms", e);
        }
        return result;
    }

    /**
     * Closes the condition, binds, then waits up to 500 ms; returns null if the bind fails or the
     * callback comes late.
     */
    public IBinder getBinder() {
        if (binder == null) {
            bindCondition.close();
            if (bindRms()) {
                bindCondition.block(500);
            }
        }
        return binder;
    }
}
