/*
 * Combines network type, a two-step signal strength and a reported net rate into one level, and
 * pushes the level to each registered process when it changes. The three inputs come from a
 * telephony signal listener, a network change callback and the net_rate gather node, and each one
 * calls updateLevel. startListening hooks up the signal and net rate sources.
 */
package app.network;

import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import app.base.BaseApplication;
import app.garlavex.ProcessRegistry;
import app.listener.NetworkListener;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.core.service.GarlaVexServer;
import com.vivo.garlavex.gamesdk.mtservice.MtCallbackProxyManager;

public class NetworkMonitor implements GarlaVexServer.GatherListener, NetworkListener {
    private static NetworkMonitor INSTANCE = new NetworkMonitor();


    int networkType;
    int signalLevel;
    int netRate;
    int level = 3;

    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Platform levels below 3 map to 0 and the rest to 1; only a change of that bit
            // triggers a recompute.
            int signalStrengthLevel = signalStrength.getLevel() < 3 ? 0 : 1;
            if(signalStrengthLevel != signalLevel){
                signalLevel = signalStrengthLevel;
                updateLevel();
            }

        }
    };

    private NetworkMonitor(){}

    public static NetworkMonitor getInstance(){
        return INSTANCE;
    }


    @Override /* NetworkListener */
    public void onNetworkChanged(Bundle bundle) {
        // A bundle without network_type reads as 0, which maps to level 3.
        networkType = bundle.getInt("network_type");
        updateLevel();
    }

    @Override /* GatherListener */
    public void onGather(String node, ArgPack argPack) {
        if("net_rate".equals(node) && argPack.size() > 0){
            netRate = (int)argPack.get(0);
            updateLevel();
        }
    }
    public int getLevel(){
        return level;
    }
    public void startListening(){
        final TelephonyManager telephonyManager = BaseApplication.getTelephonyManager();
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        GarlaVexServer.getInstance().addListener("net_rate", this);
    }
    public void updateLevel() {
        int lastLevel = 0;
        switch(networkType) {
            case 0:
                lastLevel = 3;
                break;
            case 1:
            case 2:
                lastLevel = 1;
                break;
            case 3:
                // Not clamped: type 3 with signal 0 and netRate 2 gives -1, and type 4 with signal
                // 1 and netRate 2 gives 2.
                lastLevel = 1 + signalLevel - netRate;
                break;
            case 4:
                lastLevel = 3 + signalLevel - netRate;
                break;
            default:
                lastLevel = 3;

        }
        // Notifies only on change, once per registry key, with callback code 3 and the level under
        // key level.
        if(lastLevel != level){
            level = lastLevel;
            Bundle data = new Bundle();
            data.putInt("level", level);
            SparseArray<ProcessRegistry.ProcessEntry> processes = ProcessRegistry.getInstance().getProcesses();
            for (int i = 0; i < processes.size(); i++) {
                MtCallbackProxyManager.getInstance().notifyCallbacks(processes.keyAt(i), 3, data);
            }
        }
    }
}
