package app.upgrade3;

import android.content.Context;

import callback.FlagListener;
import callback.ProgressListener;
import callback.ResultCallback;

import update.UpdateInfoSource;

import app.logging.UpgradeLog;

/**
 * 升级接口
 *
 */
public final class UpgradeFacade {

    /**
     * 初始化
     *
     * @param context 上下文
     */
    public static void init(Context context) {
        // With a null provider, init falls back to an empty provider on Android Q and later.
        initWithListener(context, null);
    }

    /**
     * 初始化，Android Q 以下将忽略参数infoProvider
     *
     * @param context      上下文
     * @param infoProvider 相关信息提供者
     */
    public static void initWithListener(Context context, UpdateInfoSource infoProvider) {
        // Call this before any other method here, because the others read the context that init
        // stores.
        UpgradeManager.getInstance().init(context, infoProvider);
    }

    /**
     * 设置Log开关
     *
     * @param enabled true打开log， false关闭log
     */
    public static void setLogEnabled(boolean enabled) {
        // 确保管理器单例已创建
        UpgradeManager.getInstance();
        UpgradeLog.setLogEnabled(enabled);
    }

    /**
     * 检查当前应用的升级信息
     *
     * @param listener 检查结果的监听器
     */
    public static void checkUpgrade(ResultCallback listener) {
        // Checks this app's own package, and the result is delivered on the main thread.
        UpgradeManager.getInstance().checkUpgrade(listener);
    }

    /**
     * 开始下载当前应用
     *
     * @param listener 下载结果的监听器
     */
    public static void downloadApk(ProgressListener listener) {
        UpgradeManager.getInstance().downloadApk(listener);
    }

    /**
     * 安装当前应用，无需传入路径
     *
     * @param listener 安装进度的监听器
     */
    public static void installCurrentApp(FlagListener listener) {
        UpgradeManager.getInstance().installCurrentApp(listener);
    }

    /**
     * 获取当前应用的下载任务是否正在进行中，
     * 如果正在下载进行取消，否则返回false
     *
     * @return true当前有下载任务并且取消成功，false当前无下载任务或取消失败
     */
    public static boolean cancelCurrentDownload() {
        // Returns false when no download was started or when its task reference has already been
        // released.
        return UpgradeManager.getInstance().cancelCurrentDownload();
    }
}
