/*
 * Tracks whether GPU frame interpolation is on for normal and super-resolution scenes, and
 * persists both flags in one system setting. After registerObservers, a change to the frame-rate
 * global setting updates the primaryFps and secondaryFps fields, notifies MemcManager and may
 * adjust the touch rate. A change to the switch setting dispatches a work command to MemcManager.
 * updateVGPUConfig turns a mode on or off through VivoDisplayEnhancer and saves the flags, which
 * are reloaded at the next registration.
 */
package app.gpu;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Locale;

import app.BaseApplication;
import app.fps.VivoDisplayEnhancer;
import app.thread.BackgroundThread;
import app.util.FormatUtils;
import app.util.LogUtils;
import memc.FpsSource;
import memc.MemcManager;

public class VivoGpuAdjuster extends FpsSource {

    /**
     * For an enable request (status 1), the answer depends only on whether its type is the
     * super-resolution scene 3. For any other status it is true while either mode is on.
     */
    public boolean isEnabledFor(InterpolatedFpsAdjuster.FpsRequest request) {
        if (request.status == 1) {
            return isSrScene(request.type);
        }
        return vgpuEnabled || vgpuForSrEnabled;
    }

    private void saveVgpuEnableStatus(Boolean isVGPUEnable, Boolean isVGPUForSrEnable) {
        if (isVGPUEnable == null || isVGPUForSrEnable == null) {
            LogUtils.logWarn(TAG, "VGPU enable status parameters cannot be null");
            return;
        }
        try {
            // Bit 0 holds the normal flag and bit 1 the super-resolution flag, so both on gives 3
            // and only the latter gives 2.
            int status = 0;
            if (isVGPUEnable) {
                status |= 1; // 保存 VGPU enable 状态到第一位
            }
            if (isVGPUForSrEnable) {
                status |= 2; // 保存 VGPU forSR 状态到第二位
            }
            BaseApplication.putSystemInt("vgpu_enable_status", status);
        } catch (Exception e) {
            LogUtils.logError(TAG, "Failed to save VGPU enable status", e);
        }
    }

    private void initVgpuEnableStatus() {
        try {
            int status = BaseApplication.getSystemInt("vgpu_enable_status", 0);
            vgpuEnabled = (status & 1) != 0;
            vgpuForSrEnabled = (status & 2) != 0;
            LogUtils.logInfo(TAG, "initVGPUEnableStatus, isVGPUEnable = " + vgpuEnabled + " isVGPUForSrEnable = " + vgpuForSrEnabled);
        } catch (Exception e) {
            LogUtils.logError(TAG, "Failed to initialize VGPU enable status", e);
            vgpuEnabled = false;
            vgpuForSrEnabled = false;
        }
    }

    private void initVgpuWorkCmd() {
        try {
            String info = BaseApplication.getGlobalString(switchKey);
            // With no setting yet, a command of 0 is sent only if a mode was restored as on.
            if (info == null || info.isEmpty()) {
                if (vgpuEnabled || vgpuForSrEnabled) {
                    MemcManager.getInstance().dispatchWorkCmd(0, "init", VGPU_SOURCE);
                }
                LogUtils.logWarn(TAG, "initVGPUWorkCmd: Info is null or empty");
                return;
            }

            // The setting needs at least five underscore-separated fields, and only the first one,
            // the command, is used.
            String[] strings = info.split("_");
            if (strings.length < 5) {
                LogUtils.logWarn(TAG, "initVGPUWorkCmd: Invalid params length: " + strings.length);
                return;
            }

            workCmd = FormatUtils.tryParseInt(strings[0]);
            MemcManager.getInstance().dispatchWorkCmd(workCmd, "init", VGPU_SOURCE);
        } catch (Exception e) {
            LogUtils.logError(TAG, "Failed to initialize VGPU work command", e);
        }
    }

    private static volatile VivoGpuAdjuster instance = new VivoGpuAdjuster();
    /**
     * These flags and workCmd are static, so they belong to the class rather than to the single
     * instance.
     */
    private static boolean vgpuEnabled = false; // 是否开启VGPU
    private static boolean vgpuForSrEnabled = false; // 是否为超分场景开启VGPU
    private static final String TAG = "VIVOGPUAdjuster";

    final String frameRateKey = "gpu_memc_frame_rate";
    final String switchKey = "gpu_memc_switch_to_ic_memc";
    private final Uri frameRateUri = Settings.Global.getUriFor(frameRateKey);
    private final Uri switchUri = Settings.Global.getUriFor(switchKey);
    private static final String VGPU_SOURCE = "VIVOGPU";
    private static int workCmd = -1;
    /**
     * Last touch rate sent to MemcManager. It starts at 0, so nothing is sent until a game needs a
     * nonzero rate.
     */
    private int touchRate = 0;

    private VivoGpuAdjuster() {
    }

    public static VivoGpuAdjuster getInstance() {
        return instance;
    }

    /**
     * Scene 0 selects the normal flag and any other scene the super-resolution flag. Enabling
     * always sends the request's values with configuration 258. Disabling sends the reset array
     * only if some mode was on, and it checks this before clearing the flag so it sees the old
     * state. The flags are saved after either path.
     */
    public void updateVGPUConfig(InterpolatedFpsAdjuster.FpsRequest request, int scene) {
        if (request.status == 1) {
            if (scene == 0) {
                vgpuEnabled = true;
            } else {
                vgpuForSrEnabled = true;
            }
            LogUtils.logInfo(TAG, "enable " + (scene == 1 ? "SR" : "Normal") + " VGPUMemc");
            VivoDisplayEnhancer.getInstance().setDisplayEnhanceConfigureVGpu(258, new int[]{request.status, request.type, request.scene, request.dFps, request.fps, scene});
        } else {
            if (vgpuEnabled || vgpuForSrEnabled) {
                LogUtils.logInfo(TAG, "disable " + (scene == 1 ? "SR" : "Normal") + " VGPUMemc");
                VivoDisplayEnhancer.getInstance().setDisplayEnhanceConfigureVGpu(258, new int[]{0, -1, 0, 0, 0, scene});
            }
            if (scene == 0) {
                vgpuEnabled = false;
            } else {
                vgpuForSrEnabled = false;
            }
        }
        saveVgpuEnableStatus(vgpuEnabled, vgpuForSrEnabled);
        LogUtils.logInfo(TAG, "updateVGPUConfig, isVGPUEnable = " + vgpuEnabled + " isVGPUForSrEnable = " + vgpuForSrEnabled);
    }

    public boolean isSrScene(int scene) {
        return scene == 3;
    }

    private GpuSettingObserver settingObserver;

    /**
     * Receives the policy field as status. The rate is 180 only when MemcManager reports support,
     * the package is one of the listed games and the policy is nonzero; otherwise it is 0.
     * MemcManager is told only when the value changes.
     */
    private void updateTouchRate(String pkg, int fps, int status) {
        int rate = 0;
        if (MemcManager.reqTouchRateSupported
                && isTouchRateGame(pkg)
                && status != 0) {
            rate = 180;
        }
        if (touchRate != rate) {
            touchRate = rate;
            MemcManager.getInstance().updateTouchRate(VGPU_SOURCE, touchRate);
            LogUtils.logDebug(TAG, String.format(Locale.US, "updateTouchRate %s, touch-rate:%d, policy:%d", pkg, touchRate, status));
        }

    }

    private boolean isTouchRateGame(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }

        switch (pkg) {
            case "com.miHoYo.GenshinImpact":
            case "com.miHoYo.Yuanshen":
            case "com.miHoYo.yuanshencb":
            case "com.miHoYo.ys.bilibili":
                return true;
        }
        return false;
    }

    private class GpuSettingObserver extends ContentObserver{

        public GpuSettingObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (frameRateUri.equals(uri)) {
                String info = BaseApplication.getGlobalString(frameRateKey);
                if (info != null && !info.isEmpty()) {
                    String[] data = info.split("_");

                    // The setting needs at least seven underscore fields: 0 is the package, 3 the
                    // policy, 4 the new primaryFps and 5 the new secondaryFps. The last two are
                    // clamped to at least 0.
                    if (data.length < 7) {
                        return;
                    }
                    String pkg = data[0];
                    int status = Math.max(0, FormatUtils.tryParseInt(data[4]));
                    int fps = Math.max(0, FormatUtils.tryParseInt(data[5]));
                    int policy = FormatUtils.tryParseInt(data[3]);

                    // Only a change in field 4 triggers anything; a new field 5 arriving with the
                    // same field 4 is not stored.
                    if(status != primaryFps){
                        primaryFps = status;
                        secondaryFps = fps;
                        MemcManager.getInstance().notifyFpsChanged();

                        updateTouchRate(pkg, primaryFps, policy);
                    }
                }
            }

            if (switchUri.equals(uri)) {
                String info = BaseApplication.getGlobalString(switchKey);
                LogUtils.logInfo(TAG, "Switch To Ic Memc Cmd onChange, info = " + info);
                if (info != null && !info.isEmpty()) {
                    String[] strings = info.split("_");
                    if (strings.length >= 5) {
                        workCmd = FormatUtils.tryParseInt(strings[0]);
                        MemcManager.getInstance().dispatchWorkCmd(workCmd, "onchange", VGPU_SOURCE);
                    }
                }
            }
        }
    }

    /**
     * Observers run on the background handler, and the stored flags and work command are loaded
     * right after both are registered.
     */
    public void registerObservers() {
        this.settingObserver = new GpuSettingObserver(BackgroundThread.getHandler());
        BaseApplication.registerObserver(frameRateUri, settingObserver);
        BaseApplication.registerObserver(switchUri, settingObserver);
        initVgpuEnableStatus();
        initVgpuWorkCmd();
    }
}
