/*
 * Maps fixed command keys to BaseExecutor instances and hands each call to the one registered
 * under its key. The single instance is built eagerly in the static initializer, so every executor
 * exists before any caller gets the manager. That includes the shared register executors taken
 * from the proxy manager singletons. execute screens out null keys, null packs and packs whose
 * first argument is null, then passes the pack to the executor, whose method decides how the
 * arguments are read.
 */
package com.vivo.garlavex.core.service;

import android.util.ArrayMap;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.gamesdk.AppFpsStatusReceiver;
import com.vivo.garlavex.gamesdk.RenderThreadReceiver;
import com.vivo.garlavex.gamesdk.hangup.DualResumeExecutor;
import com.vivo.garlavex.gamesdk.hangup.HangUpGameExecutor;
import com.vivo.garlavex.gamesdk.mtservice.MtCallbackProxyManager;
import com.vivo.garlavex.gamesdk.mtservice.MtPermissionExecutor;
import com.vivo.garlavex.gamesdk.mtservice.MtServiceExecutor;
import com.vivo.garlavex.gamesdk.mtservice.MtServiceExecutor2;
import com.vivo.garlavex.gamesdk.mtservice.MtVaptExecutor;
import com.vivo.garlavex.gamesdk.network.NetOptExecutor;
import com.vivo.garlavex.gamesdk.notify.SdkInfoGetterProxyManager;
import com.vivo.garlavex.modules.controlpanel.ControlPanelExecutor;
import com.vivo.garlavex.modules.display.VsyncImdExecutor;
import com.vivo.garlavex.modules.gs.GameSpaceExecutor;
import com.vivo.garlavex.modules.gs.InfoProvideExecutor;
import com.vivo.garlavex.usercare.hang.WelvaNexReceiver;

import app.util.LogUtils;

import java.util.Map;

public class ExecutorManager {
    private static ExecutorManager sInstance;
    private final Map executors;
    
    static {
    	sInstance = new ExecutorManager();
    }
    
    /**
     * The map is filled only here and never changed afterwards, so lookups need no locking. Each
     * executor gets its own key as its name, which its logs and failure warnings report.
     */
    private ExecutorManager() {
    	this.executors = new ArrayMap<Object, Object>();
        LogUtils.logInfo("ExecutorManager", "init");
        this.executors.put("hang_up_game", new HangUpGameExecutor("hang_up_game"));
        // These three entries reuse executors owned by other singletons, so their registration
        // state lives in those managers rather than here.
        this.executors.put("vgt_server_register", VgtProxyManager.getInstance().getRegisterExecutor());
        this.executors.put("callback_register", MtCallbackProxyManager.getInstance().getRegisterExecutor());
        this.executors.put("sdkinfo_getter_register", SdkInfoGetterProxyManager.getInstance().getRegisterExecutor());
        this.executors.put("dual_resume", new DualResumeExecutor("dual_resume"));
        this.executors.put("notify_render_thread", new RenderThreadReceiver("notify_render_thread"));
        this.executors.put("notify_target_fps", new AppFpsStatusReceiver("notify_target_fps"));
        this.executors.put("net_opt", new NetOptExecutor("net_opt"));
        this.executors.put("info_provide", new InfoProvideExecutor("info_provide"));
        this.executors.put("notify_game_hang", new WelvaNexReceiver("notify_game_hang"));
        this.executors.put("checkPermission", new MtPermissionExecutor("checkPermission"));
        this.executors.put("turbo", new MtServiceExecutor("turbo"));
        this.executors.put("turbo2", new MtServiceExecutor2("turbo2"));
        this.executors.put("vaptTurbo", new MtVaptExecutor("vaptTurbo"));
        this.executors.put("control_panel", new ControlPanelExecutor("control_panel"));
        this.executors.put("game_space", new GameSpaceExecutor("game_space"));
        this.executors.put("vsync_imd", new VsyncImdExecutor("vsync_imd"));
    }
    
    public static ExecutorManager getInstance() {
        return ExecutorManager.sInstance;
    }
    
    public ArgPack execute(final String s, final ArgPack argPack) {
        if (s == null || argPack == null) {
            return null;
        }
        // An empty pack passes this check, but a pack like [null, x] is rejected with null, as is
        // an unknown key below.
        if (argPack.size() > 0 && argPack.get(0) == null) {
            return null;
        }
        final BaseExecutor executor = this.getExecutor(s);
        if (executor != null) {
            return executor.execute(argPack);
        }
        LogUtils.logWarn("ExecutorManager", "can't find " + s + " args = " + argPack);
        return null;
    }
    
    /**
     * Returns null for an unknown key; the cast holds because only BaseExecutor subclasses are
     * stored.
     */
    public BaseExecutor getExecutor(final String key) {
        return (BaseExecutor) this.executors.get(key);
    }
}
