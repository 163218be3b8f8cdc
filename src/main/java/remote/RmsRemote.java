/*
 * Lazily binds to a remote service and exposes its IBinder through fetchBinder, which starts the
 * bind and waits up to 500 ms for the connection callback. spsSupported decides the target package
 * once. The binder is cleared on disconnect, so the next fetchBinder binds again.
 */
package remote;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.SystemProperties;

import app.BaseApplication;
import app.util.LogUtils;

public class RmsRemote {
    private static RmsRemote instance = new RmsRemote();
    /**
     * Evaluated once when the class loads. An unset sys.sps.version reads as the default 0 and
     * gives false.
     */
    public static final boolean spsSupported = (SystemProperties.getInt("sys.sps.version", 0) > 0);
    private IBinder binder;
    private ConditionVariable connected;
    private ServiceConnection connection;

    private RmsRemote() {
        this.binder = null;
        this.connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                RmsRemote.this.binder = iBinder;
                RmsRemote.this.connected.open();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                RmsRemote.this.binder = null;
            }
        };
        this.connected = new ConditionVariable();
    }

    public static RmsRemote getInstance() {
        return instance;
    }

    public boolean connect() {
        try {
            Intent intent = new Intent();
            // spsSupported selects which of two packages hosts the same service class. The extras
            // carry a fixed version and caller name for the remote side.
            intent.setComponent(new ComponentName(spsSupported ? "com.vivo.sps" : "com.vivo.abe", "com.vivo.rms.dispatcher.RmsService"));
            intent.putExtra("version", "1.0");
            intent.putExtra("caller", "com.vivo.garlavex");
            return BaseApplication.bindService(intent, this.connection);
        } catch (Exception e) {
            LogUtils.logError("RmsRemote", "connectRms", e);
            return false;
        }
    }

    public IBinder fetchBinder() {
        if (this.binder == null) {
            this.connected.close();
            if (connect()) {
                this.connected.block(500);
            }
        }
        return this.binder;
    }
}
