/*
 * Tracks network type, signal quality and a reported net rate, and pushes a combined level to
 * every tracked game process when that level changes. register wires three sources: a phone-state
 * listener for signal strength, the "net_rate" gather event and network-change callbacks. Each
 * source stores its input and calls update, which recomputes the level and dispatches it through
 * MtCallbackProxyManager.
 */
package app.signal;

import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.core.service.GarlaVexServer;
import com.vivo.garlavex.gamesdk.mtservice.MtCallbackProxyManager;

import app.BaseApplication;
import app.game.GamePidTracker;
import app.listener.ListenerRegistry;
import app.listener.NetworkListener;

public class SignalMonitor implements GarlaVexServer.GatherListener, NetworkListener {
    private static SignalMonitor instance = new SignalMonitor();
    /**
     * Holds the last level sent and starts at 3, the same value networkType 0 produces, so the
     * initial state dispatches nothing.
     */
    int level = 3;
    PhoneStateListener listener = new PhoneStateListener() {
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            int level;
            // This local level is a two-step bucket, 0 below signal level 3 and 1 otherwise, and
            // only a change of bucket triggers update.
            if (signalStrength.getLevel() < 3) {
                level = 0;
            } else {
                level = 1;
            }
            if (level != SignalMonitor.this.signalLevel) {
                SignalMonitor.this.signalLevel = level;
                SignalMonitor.this.update();
            }
        }
    };
    int networkType;
    int rateValue;
    int signalLevel;

    private SignalMonitor() {
    }

    public static SignalMonitor getInstance() {
        return instance;
    }

    @Override
    public void onGather(String event, ArgPack args) {
        if ("net_rate".equals(event) && args.size() > 0) {
            // Only the first argument is read, and it is read as an Integer.
            this.rateValue = ((Integer) args.get(0)).intValue();
            update();
        }
    }

    public void onNetworkChanged(Bundle bundle) {
        this.networkType = bundle.getInt("network_type");
        update();
    }

    public int getLevel() {
        return this.level;
    }

    public void register() {
        TelephonyManager telephonyManager = BaseApplication.getTelephonyManager();
        if (telephonyManager != null) {
            telephonyManager.listen(this.listener, 256);
        }
        GarlaVexServer.getInstance().addListener("net_rate", this);
        ListenerRegistry.addNetworkListener(this);
    }

    // Combines network type, signal quality and net rate into a level sent to every tracked game
    public void update() {
        int newLevel;
        switch (this.networkType) {
            case 0:
                newLevel = 3;
                break;
            case 1:
            case 2:
                newLevel = 1;
                break;
            case 3:
                // Worked example: networkType 4 with signalLevel 1 and rateValue 2 gives 1 + 3 - 2
                // = 2, while the same inputs with networkType 3 give 1 + 1 - 2 = 0.
                newLevel = (this.signalLevel + 1) - this.rateValue;
                break;
            case 4:
                newLevel = (this.signalLevel + 3) - this.rateValue;
                break;
            default:
                newLevel = 3;
                break;
        }
        if (newLevel != this.level) {
            this.level = newLevel;
            Bundle data = new Bundle();
            data.putInt("level", this.level);
            // Each key of the snapshot is used as a pid for dispatchNotify with code 1, and all
            // pids get the same Bundle.
            SparseArray gamePids = GamePidTracker.getInstance().snapshot();
            int i = 0;
            while (i < gamePids.size()) {
                MtCallbackProxyManager.getInstance().dispatchNotify(gamePids.keyAt(i), 1, data);
                i++;
            }
        }
    }
}
