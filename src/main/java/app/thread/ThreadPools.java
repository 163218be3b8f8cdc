/*
 * Creates process-wide executors whose threads are named from a prefix plus a counter and run at a
 * fixed priority. The two scheduled pools are public static fields. NamedThreadFactory supplies
 * their threads as well as those of the private pool.
 */
package app.thread;

import android.os.Process;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
    /**
     * The general scheduled pool has two core threads and the vapt pool has four; both run at
     * priority 10.
     */
    public static final ScheduledThreadPoolExecutor scheduleExecutor = new ScheduledThreadPoolExecutor(2, new NamedThreadFactory("gw-schedule-pool", 10));
    public static final ScheduledThreadPoolExecutor vaptExecutor = new ScheduledThreadPoolExecutor(4, new NamedThreadFactory("gw-vapt-pool", 10));
    private static ThreadPools instance = new ThreadPools();
    private final byte[] lock;
    private int counter;
    private final ThreadPoolExecutor threadPool;

    private ThreadPools() {
        this.lock = new byte[0];
        this.counter = 0;
        this.threadPool = new ThreadPoolExecutor(2, 12, 8, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory("gw-thread-pool", 10));
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger threadCount;
        private final String namePrefix;
        private final int priority;

        public NamedThreadFactory(String namePrefix, int priority) {
            this.threadCount = new AtomicInteger();
            this.namePrefix = namePrefix;
            this.priority = priority;
        }

        // Each thread sets its own priority when it starts running
        public Thread newThread(Runnable task) {
            // Names run prefix-0, prefix-1 and so on per factory, so each pool numbers its threads
            // independently.
            return new Thread(task, this.namePrefix + "-" + this.threadCount.getAndIncrement()) {
                public void run() {
                    // The priority is set inside run because Process.setThreadPriority applies to
                    // the calling thread, which is this thread only once it has started.
                    Process.setThreadPriority(NamedThreadFactory.this.priority);
                    super.run();
                }
            };
        }
    }
}
