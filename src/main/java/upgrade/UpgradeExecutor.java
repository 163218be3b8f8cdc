/*
 * Shared two-thread scheduled pool for upgrade work: submit runs a task as soon as a thread is
 * free, and scheduleDelayed runs it after a fixed 30 seconds. Idle core threads end after 60
 * seconds, so the pool can shrink to no threads between bursts of work.
 */
package upgrade;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class UpgradeExecutor {
    private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);

    static {
        executor.setMaximumPoolSize(2);
        executor.setKeepAliveTime(60, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
    }

    public static Future submit(Runnable runnable) {
        return executor.submit(runnable);
    }

    public static Future scheduleDelayed(Runnable task) {
        return executor.schedule(task, 30, TimeUnit.SECONDS);
    }
}
