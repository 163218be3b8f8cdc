/*
 * Binder service object exposed to clients: execute forwards keyed commands to ExecutorManager,
 * gather and gathers route ArgPacks to one listener per category, and dump offers debug commands
 * gated by a system property. Both singletons are created in static initializers, so the executors
 * exist before the server. The service is published under garlavex_server only when start is
 * called. GarlaVexManager also hands this binder to SurfaceFlinger.
 */
package com.vivo.garlavex.core.service;

import android.os.ServiceManager;
import android.os.SystemProperties;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.common.GarlaVexStub;

import app.fps.RefreshRateManager;
import app.game.GameSceneManager;
import app.report.VaptDataManager;
import app.util.LogUtils;
import thermal.ThermalFpsAdjuster2;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class GarlaVexServer extends GarlaVexStub {
    private static GarlaVexServer sInstance;
    private final Map listeners;
    private ExecutorManager executorManager;
    
    static {
        GarlaVexServer.sInstance = new GarlaVexServer();
    }
    
    private GarlaVexServer() {
        this.listeners = new HashMap();
        this.executorManager = ExecutorManager.getInstance();
    }
    
    private void registerService() {
        try {
            // A failure to publish is logged as a warning and swallowed, so start returns normally
            // and the binder simply is not listed.
            ServiceManager.addService("garlavex_server", this);
            LogUtils.logDebugFormat("GarlaVexServer", "add %s", "garlavex_server");
        }
        catch (Exception ex) {
            LogUtils.logWarnFormat("GarlaVexServer", "SELinux error add %s", "garlavex_server");
        }
    }
    
    public static GarlaVexServer getInstance() {
        return GarlaVexServer.sInstance;
    }
    
    public static boolean isDumpAllowed() {
        return SystemProperties.getBoolean("persist.rms.allow_dump", false);
    }
    
    @Override
    public void beginGather(String category, ArgPack argPack) {
    }
    
    @Override
    protected void dump(FileDescriptor fileDescriptor, PrintWriter pw, String[] args) {
        // Only the first matching option runs. The property defaults to false, so dump prints
        // nothing unless it is set.
        if (!isDumpAllowed()) {
            return;
        }
        if (args.length >= 1 && "--thermal-config".equals(args[0])) {
        	pw.println("ThermalConfig:");
            ThermalFpsAdjuster2.getInstance().dump(pw);
            return;
        }
        if (args.length >= 3 && "--vgt-mtr".equals(args[0])) {
            String s = args[1];
            // A non-numeric count makes Integer.parseInt throw NumberFormatException out of dump,
            // here and in setvapt.
            int n = Integer.parseInt(args[2]);
            VgtProxyManager.getInstance().updateMtr(s, n);
            pw.println(String.format("updateMTR %s %d", s, n));
            return;
        }
        if (args.length >= 1 && "--refresh-rate".equals(args[0])) {
        	pw.println("SupportedFps" + RefreshRateManager.getSupportedRates());
            return;
        }
        if (args.length >= 1 && "--gw-control".equals(args[0])) {
        	pw.println("gw-control:");
            if (args.length >= 2) {
                GameSceneManager.getInstance().dump(pw, args[1]);
            } else {
                GameSceneManager.getInstance().dump(pw, null);
            }
            return;
        }
        if (args.length >= 3 && "setvapt".equals(args[0])) {
            String s = args[1];
            // Only the value 1 enables; setvapt x 0 and setvapt x 2 both pass false.
            boolean b = Integer.parseInt(args[2]) == 1;
            VaptDataManager.getInstance().adbSwitchVapt(s, b);
            pw.println(String.format("setvapt %s %b", s, b));
            return;
        }
    }
    
    @Override
    public void endGather(String category, ArgPack argPack) {
    }
    
    @Override
    public ArgPack execute(String key, ArgPack argPack) {
        return this.executorManager.execute(key, argPack);
    }
    
    @Override
    public void gather(String category, ArgPack argPack) {
        if (argPack == null) {
            return;
        }
        // The listener runs while the map lock is held, so a slow onGather delays addListener and
        // other gather calls.
        synchronized (this.listeners) {
        	GatherListener listener = (GatherListener) this.listeners.get(category);
            if (listener != null) {
                listener.onGather(category, argPack);
            }
        }
    }
    
    @Override
    public void gathers(String[] strArray, ArgPack[] argPack) {
        if (strArray == null || argPack == null) {
            return;
        }
        // Names and packs pair by index and stop at the shorter array; three names with two packs
        // make two gather calls.
        for (int i = 0; i < strArray.length && i < argPack.length; i++) {
            gather(strArray[i], argPack[i]);
        }
    }
    
    public void start() {
        this.registerService();
    }
    
    public void addListener(String key, GatherListener listener) {
        synchronized (this.listeners) {
            // The first listener for a key is kept, and a second registration is ignored with a
            // warning rather than replacing it.
            if (!this.listeners.containsKey(key)) {
                this.listeners.put(key, listener);
            } else {
                LogUtils.logWarn("GarlaVexServer", "This listener has existed.");
            }
        }
    }
    
    /**
     * Receives the category and pack of each gather call whose category it was registered for.
     */
    public interface GatherListener {
        void onGather(String p0, ArgPack p1);
    }
}
