/*
 * Turns a frame-generation configuration on and off for one hard-coded game package, driven by
 * foreground changes, a package whitelist and a polled thermal level. registerObservers loads a
 * colon-separated whitelist from a system setting and listens for later add/remove edits, for
 * process foreground events and for "mtkmfrc" gather events. When that game comes to the
 * foreground and is whitelisted, its frame rates are set, a ten-int parameter array is built and
 * sent to the display enhancer, and the adjuster registers with SysPollingManager. Snapshot
 * callbacks then switch the feature off above one thermal threshold and back on below another.
 * Controller status events separately take a performance lock and publish the primary and
 * secondary rates to MemcManager.
 */
package app.gpu;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.common.RefreshRateRequester;
import com.vivo.garlavex.core.service.GarlaVexServer;

import java.util.HashSet;
import java.util.Set;

import app.BaseApplication;
import app.fps.VivoDisplayEnhancer;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.log.TaggedLog;
import app.pkg.PackageUtils;
import app.thread.BackgroundThread;
import app.util.FormatUtils;
import app.util.VivoPerfHelper;
import memc.FpsSource;
import memc.MemcManager;
import sys.polling.SysPollingManager;
import sys.polling.SysPollingSnapshot;

public class MtkMfrcAdjuster extends FpsSource implements ProcessEventListener, GarlaVexServer.GatherListener, SysPollingManager.SysPollingListener {
    private static volatile MtkMfrcAdjuster instance = new MtkMfrcAdjuster();
    //游戏白名单
    Set gamePackages = new HashSet();
    //帧生成总开关
    private static boolean frameSupported = true;
    //帧生成标志位 thermalOk为0不开启帧生成 thermalOk为1开启
    private int thermalOk;
    //mtkmfrc 控制器状态值
    private int controllerStatus;
    //游戏内fps
    private int gameFps;
    //屏幕刷新率
    private int gameRefreshRate;
    //当前游戏进程pid
    private int gamePid;
    /**
     * Result of gameIdFor for the last foreground package; stored in memcParams[9].
     */
    private int gameId;
    /**
     * Last array built by buildMemcParams; sendMemcStatus sends whatever it holds, so a build must
     * come first.
     */
    int[] memcParams;
    //性能锁
    private VivoPerfHelper perfLock = VivoPerfHelper.getInstance("mfrc_cpu_sched_opt");
    //帧生成开启标志位
    private static boolean memcEnabled;
    //游戏是否运行
    private static boolean gameRunning;
    private DdcObserver settingsObserver;
    private SysPollingManager sysPolling = SysPollingManager.getInstance();
    //DDC/添加数据或移除游戏 更新uri
    private final Uri ddcUri;

    private MtkMfrcAdjuster() {
        this.ddcUri = Settings.System.getUriFor("pem_ddc_add_remove_game");
    }

    public static MtkMfrcAdjuster getInstance() {
        return instance;
    }

    /**
     * Only one package maps to id 29; any other name gives -1, which makes
     * onProcessForegroundChanged return early.
     */
    private int gameIdFor(String packageName) {
        if (packageName.equals("com.miHoYo.hkrpg")) {
            return 29;
        }
        return -1;
    }

    private void loadGameList() {
        String gameList = BaseApplication.getSystemString("pem_ddc_open_game_list");
        // A null or empty setting leaves the set unchanged; entries are only added here, so names
        // from earlier loads stay.
        if (gameList != null && !gameList.isEmpty()) {
            String[] packageNameArray = gameList.split(":");
            for (String packageName : packageNameArray) {
                gamePackages.add(packageName);
            }
        }
        TaggedLog.debug("MTKMFRCAdjuster", "Initialized gameInfoSet: " + gamePackages);
    }

    private void sendMemcStatus() {
        // Code 258 carries the full parameter array, while code 56 with {0} is used elsewhere to
        // switch the feature off.
        TaggedLog.debug("MTKMFRCAdjuster", "setGameMemcStatus successful");
        //将参数发送给显示增强模块
        VivoDisplayEnhancer.getInstance().setMtkMfrcConfigure(258, memcParams);
    }

    /*
    构建帧生成参数 memcParams：
    游戏pid、标志、frame pacing 参数、游戏帧率、屏幕刷新率、显示帧率、帧生成开关及游戏id
     */
    private void buildMemcParams() {
        // These locals shadow the gameFps field and the frameSupported flag: memcParams[2] gets
        // the local frame pacing argument and memcParams[4] gets the field.
        int gameFps;
        int flags;
        int renderFlags;
        int fpsMultiplier;

        // 帧生成开关为开启状态
        if (frameSupported) {
            //支持 frame pacing 时
            if (RefreshRateRequester.FRAME_PACING_SUPPORTED) {
                // With frame pacing, slots 2 and 3 come from RefreshRateRequester helpers fed the
                // refresh rate; without it both are 0 and the flag word is 19.
                flags = 787;
                //frame pacing 帧率参数
                gameFps = RefreshRateRequester.buildFramePacingFpsArg(0, gameRefreshRate);
                renderFlags = RefreshRateRequester.buildFramePacingFlagsArg(43009, 43009);
            } else {
                flags = 19;
                gameFps = 0;
                renderFlags = 0;
            }
            //显示帧率
            fpsMultiplier = resolveDisplayFps();
        } else {
            // With frame generation off, the display rate is the plain refresh rate instead of
            // resolveDisplayFps.
            flags = 19;
            gameFps = 0;
            fpsMultiplier = gameRefreshRate;
            renderFlags = 0;
        }

        //设置memcParams数组
        int[] memcParams = new int[10];
        //游戏帧生成支持标志位
        int frameSupported = MtkMfrcAdjuster.frameSupported ? 1 : 0;
        // Layout: pid, flags, pacing fps argument, pacing flags argument, game fps, a fixed 0,
        // refresh rate, display fps, enable bit, game id.
        memcParams[0] = gamePid;
        memcParams[1] = flags;
        memcParams[2] = gameFps;
        memcParams[3] = renderFlags;
        //游戏帧率
        memcParams[4] = this.gameFps;
        memcParams[5] = 0;
        memcParams[6] = gameRefreshRate;
        memcParams[7] = fpsMultiplier;
        memcParams[8] = frameSupported;
        memcParams[9] = this.gameId;

        this.memcParams = memcParams;
        TaggedLog.debug("MTKMFRCAdjuster", "acquire fps successful, displayFps = " + fpsMultiplier);
    }

    /**
     * Only the 30-in-60 pair is changed: with gameFps 30 and gameRefreshRate 60 (the profile for
     * id 29) the display rate is 120. Any other pair returns the refresh rate.
     */
    private int resolveDisplayFps() {
        if (gameFps == 30 && gameRefreshRate == 60) {
            return 120;
        }
        return gameRefreshRate;
    }

    //构建并发送帧生成参数
    private void applyMemcState() {
        // Build before send, because sendMemcStatus forwards the stored array.
        buildMemcParams();
        sendMemcStatus();
    }

    @Override
    public void onGather(String tag, ArgPack event) {
        //监听"mtkmfrc"事件，记录控制器状态
        if ("mtkmfrc".equals(tag) && event.size() == 1) {
            // Another tag or argument count leaves controllerStatus unchanged, but the transition
            // checks below still run on the stored value.
            controllerStatus = (int) event.get(0);
            TaggedLog.debug("MTKMFRCAdjuster", "mtkmfrccontroller status =" + controllerStatus);
        }

        //controllerStatus为1且帧生成未开启时开启
        if (controllerStatus == 1 && !memcEnabled) {
            // memcEnabled makes this act only on a transition; the lock arguments include gamePid
            // and gameFps, so a foreground change must have set them first.
            memcEnabled = true;
            //acquire性能锁
            perfLock.acquireLock(0, new int[]{33555712, gamePid, 34111488, gameFps, 33574400, 1});
            super.primaryFps = gameFps;
            super.secondaryFps = gameRefreshRate;

            // primaryFps and secondaryFps are inherited FpsSource fields; MemcManager is told to
            // read them again.
            MemcManager.getInstance().notifyFpsChanged();
        }

        //controllerStatus为0且帧生成已开启时关闭
        if (controllerStatus == 0 && memcEnabled) {
            // Mirrors the enable branch, and the memcEnabled check keeps the lock from being
            // released twice.
            memcEnabled = false;
            super.primaryFps = 0;
            super.secondaryFps = 0;
            //性能锁release
            perfLock.releaseLock();
        }
    }

    //SysPollingManager.SysPollingListener 获取SysPollingSnapshot
    // 温度不低于49 且thermalOk为1 将帧生成功能关闭
    // 温度不高于45 且thermalOk为0 重新设置帧生成信息，并将thermalOk置为1
    @Override
    public void onSnapshot(SysPollingSnapshot snapshot) {
        // SysPollingManager fills this field from DeviceInfo.getTemperatureLevel(), so both
        // thresholds compare that level.
        int gpuFreq = snapshot.getGpuFreq();

        // thermalOk gives hysteresis. Example: a value of 50 with thermalOk 1 turns the feature
        // off, values 46 to 48 change nothing, and it comes back only at 45 or lower.
        if (gpuFreq >= 49 && thermalOk == 1) {
            //过热 关闭帧生成
            VivoDisplayEnhancer.getInstance().setMtkMfrcConfigure(56, new int[]{0});
            //thermalOk设置为0 不允许帧生成
            thermalOk = 0;
            TaggedLog.debug("MTKMFRCAdjuster", "overheat turn off func, temperature = " + gpuFreq);
        } else if (gpuFreq <= 45 && thermalOk == 0) {
            //温度恢复正常 设置帧生成信息 并将thermalOk置为1
            applyMemcState();
            thermalOk = 1;
            TaggedLog.debug("MTKMFRCAdjuster", "Temperature is normal func resume, temperature = " + gpuFreq);
        }
    }

    @Override
    public void onProcessGone(int uid, int pid, String packageName) {
        // empty method
    }

    //注册settings监听者监听ddc，注册进程事件监听，向server注册mtkmfrc监听，加载游戏列表
    public void registerObservers() {
        // The observer's callbacks run on the shared background handler.
        settingsObserver = new DdcObserver(BackgroundThread.getHandler());
        BaseApplication.registerObserver(ddcUri, settingsObserver);
        ListenerRegistry.addCustomListener(this);
        GarlaVexServer.getInstance().addListener("mtkmfrc", this);
        loadGameList();
    }

    //前台应用切换回调
    @Override
    public void onProcessForegroundChanged(int uid, boolean isForeground, int pid, String packageName) {
        if (packageName == null) {
            TaggedLog.debug("MTKMFRCAdjuster", "Package name equals null.");
            return;
        }

        // gameId is overwritten before the check, so after a non-matching package it holds -1.
        gameId = gameIdFor(packageName);

        if (gameId == -1) {
            return;
        }
        //如果该app在gamePackages中 表现出需要支持帧生成
        if (gamePackages.contains(packageName)) {
            // Whitelist membership sets thermalOk on every foreground change, which replaces an
            // earlier overheat state.
            thermalOk = 1;
        } else {
            thermalOk = 0;
        }

        //游戏进入后台
        if (!isForeground && gameRunning) {
            // Leaving the foreground shuts down only when the game was marked running: code 56 is
            // sent and thermal polling stops.
            TaggedLog.debug("MTKMFRCAdjuster", "hkrpg enter background");
            gameRunning = false;
            //关闭帧生成
            VivoDisplayEnhancer.getInstance().setMtkMfrcConfigure(56, new int[]{0});
            sysPolling.unregisterListener(this);
            return;
        }

        //获取gamePid 设置帧生成数组 开启帧生成程序，注册系统轮询监听
        gamePid = PackageUtils.getProcessPid(BaseApplication.getContext(), packageName);
        // The pid is looked up from the package name, so memcParams[0] and the perf lock refer to
        // the current process.
        TaggedLog.debug("MTKMFRCAdjuster", "mGamePid = " + gamePid + " mGameId = " + gameId + " mStatus = " + thermalOk);
        // The profile must be applied before applyMemcState, since the parameters and
        // resolveDisplayFps read gameFps and gameRefreshRate.
        if (thermalOk == 1) {
            //按gameId设置对应帧率信息
            applyGameProfile(gameId);
            //设置帧生成信息 并将gameRunning标志位置为true
            applyMemcState();
            // Registration uses the default interval of 2 poll ticks, so onSnapshot arrives about
            // every 10 seconds; SysPollingManager ignores a repeat registration at the same
            // interval.
            gameRunning = true;
            //将MtkMfrcAdjuster 注册为sysPolling的一个监听者
            sysPolling.registerListener(this);
        } else if (thermalOk == 0 && gameRunning) {
            gameRunning = false;
            //关闭帧生成
            VivoDisplayEnhancer.getInstance().setMtkMfrcConfigure(56, new int[]{0});
            //将MtkMfrcAdjuster 在sysPolling中注销
            sysPolling.unregisterListener(this);
        }
    }

    //根据gameid设置对应的类变量
    void applyGameProfile(int packageId) {
        // Only id 29 has a profile; other ids leave gameFps and gameRefreshRate unchanged.
        if (packageId == 29) {
            //游戏帧率30，屏幕刷新率60
            gameFps = 30;
            gameRefreshRate = 60;
        }
    }

    /**
     * Expects "package#flag", and the observer checks for exactly two parts first. Example:
     * "pkg#1" adds pkg and "pkg#0" removes it.
     */
    void updateGameSet(String newSettings) {
        //DDC/添加数据或移除游戏更新后数据 格式为：'包名'#'是否添加至白名单（1为添加，其余为移除）'
        String[] gameInfo = newSettings.split("#");
        //包名
        String packageName = gameInfo[0];
        // 是否添加至白名单
        int addFlag = FormatUtils.tryParseInt(gameInfo[1]);

        if (addFlag == 1) {
            gamePackages.add(packageName);
        } else {
            gamePackages.remove(packageName);
        }
        TaggedLog.debug("MTKMFRCAdjuster", "Updated gameInfoSet: " + gamePackages);
    }

    private class DdcObserver extends ContentObserver {
        //DDC更新监听者内部类
        public DdcObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Changes to any other URI are ignored.
            if (ddcUri.equals(uri)) {
                //DDC内容标签
                final String settingName = "pem_ddc_add_remove_game";
                String settings = BaseApplication.getSystemString(settingName);
                if (settings != null && !settings.isEmpty()) {
                    String[] newDdcSettings = settings.split("#");
                    // Values like "pkg" or "a#b#c" are logged and leave the whitelist as it is.
                    if (newDdcSettings.length != 2) {
                        //非法输入，记录
                        TaggedLog.debug("MTKMFRCAdjuster", "DDC_ADD_REMOVE_GAME Transmission format error");
                    } else {
                        //更新gameInfoSet中的包名
                        updateGameSet(settings);
                    }
                } else {
                    TaggedLog.debug("MTKMFRCAdjuster", "DDC_ADD_REMOVE_GAME get failed.");
                }
            }
        }
    }
}
