/*
 * Looks up module config values off the calling thread. Each public method submits its matching
 * task class to the shared ThreadPool and blocks on the Future for at most 2 seconds. An
 * interruption, task exception, timeout, cancellation or other throwable during that wait is
 * logged and turned into a fixed fallback, false or null.
 */
package com.vivo.vcode.config;

import android.support.annotation.Keep;

import com.vivo.vcode.thread.ThreadPool;
import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 获取模块的配置内容。
 *
 */
@Keep
public final class ModuleConfigUtil {
    private static final String TAG = "ModuleConfigUtil";

    /**
     * 查询模块的配置是否已更新，或模块 id 是否不合法。
     *
     * @param moduleId 模块 id
     * @return 模块 id 不合法时返回 true；查询失败或超时时返回 false
     */
    public static boolean hasUpdatedConfigOrIllegal(String moduleId) {
        if (!RuleUtil.isLegalModuleId(moduleId)) {
            return true;
        }
        // A timed-out get does not cancel the task, so it may keep running on the pool after false
        // is returned.
        Future<Boolean> future = ThreadPool.getInstance().submit(new ModuleConfigUtil$1(moduleId));
        try {
            return future.get(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets code further up still notice the interrupt.
            Thread.currentThread().interrupt();
            LogUtil.e(TAG, "moduleConfig fatal", e);
        } catch (ExecutionException e) {
            // The ExecutionException only wraps what the task threw, so its cause is logged.
            LogUtil.e(TAG, "moduleConfig fatal", e.getCause());
        } catch (TimeoutException e) {
            LogUtil.e(TAG, "moduleConfig fatal", e);
        } catch (CancellationException e) {
            LogUtil.e(TAG, "moduleConfig fatal", e);
        } catch (Throwable e) {
            LogUtil.e(TAG, "moduleConfig fatal", e);
        }
        // Reached after every failure branch above, not only a timeout.
        LogUtil.e(TAG, "hasUpdatedConfigOrIllegal fused by timeout");
        return false;
    }

    /**
     * 获取模块的白名单事件 id。
     *
     * @param moduleId 模块 id
     * @return 白名单事件 id 集合；查询失败或超时时返回 null
     */
    public static List<String> getPermittedEventIds(final String moduleId) {
        // Unlike hasUpdatedConfigOrIllegal, this method does not check moduleId and passes it
        // straight to the task. Callers see the same null from a missing provider config and from
        // a failure.
        Future<List<String>> future = ThreadPool.getInstance().submit(new ModuleConfigUtil$2(moduleId));
        try {
            return future.get(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LogUtil.e(TAG, "moduleConfig fatal", e);
        } catch (ExecutionException e) {
            LogUtil.e(TAG, "moduleConfig fatal", e.getCause());
        } catch (TimeoutException e) {
            LogUtil.e(TAG, "moduleConfig fatal", e);
        } catch (CancellationException e) {
            LogUtil.e(TAG, "moduleConfig fatal", e);
        } catch (Throwable e) {
            LogUtil.e(TAG, "moduleConfig fatal", e);
        }
        LogUtil.e(TAG, "ModuleConfig fused by timeout");
        return null;
    }

    /**
     * 获取允许的应用的 包名 集合。
     *
     * @return 包名集合；查询失败或超时时返回 null
     */
    public static List<String> getPermittedApps() {
        // Same wait-and-fallback pattern as the two methods above, with no argument to pass to the
        // task.
        Future<List<String>> future = ThreadPool.getInstance().submit(new ModuleConfigUtil$3());
        try {
            return future.get(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LogUtil.e(TAG, "moduleConfig fatal", e);
        } catch (ExecutionException e) {
            LogUtil.e(TAG, "moduleConfig fatal", e.getCause());
        } catch (TimeoutException e) {
            LogUtil.e(TAG, "moduleConfig fatal", e);
        } catch (CancellationException e) {
            LogUtil.e(TAG, "moduleConfig fatal", e);
        } catch (Throwable e) {
            LogUtil.e(TAG, "moduleConfig fatal", e);
        }
        LogUtil.e(TAG, "ModuleConfig fused by timeout");
        return null;
    }
}
