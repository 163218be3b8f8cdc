/*
 * Runs Supplier tasks on a shared pool, wrapping each in a Task that stores the result and then
 * calls an optional callback on the worker thread. A separate two-thread scheduled pool is exposed
 * for delayed work. Both pools use a factory that names threads with a prefix and counter and sets
 * background priority from inside each thread.
 */
package task;

import android.os.Process;

import app.reflect.LogUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池
 */
public class TaskExecutor {
    public static final ScheduledThreadPoolExecutor scheduledPool = new ScheduledThreadPoolExecutor(
            2,
            new NamedThreadFactory("gw-schedule-pool", Process.THREAD_PRIORITY_BACKGROUND));
    private static TaskExecutor instance = new TaskExecutor();
    private final byte[] lock = new byte[0];
    /**
     * Because the queue is unbounded, extra tasks wait in the queue instead of starting threads
     * beyond the two core ones.
     */
    private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
            2,
            12,
            8,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new NamedThreadFactory("gw-thread-pool", Process.THREAD_PRIORITY_BACKGROUND));
    private int count = 0;

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    public <T> TaskHandle<T> submit(Supplier<T> supplier) {
        return submit(supplier, null);
    }

    public <T> TaskHandle<T> submit(Supplier<T> supplier, Callback<T> callback) {
        Task<T> task = new Task<>(supplier, callback);
        threadPool.execute(task);
        return task;
    }

    static private class NamedThreadFactory implements ThreadFactory {
        private final String prefix;
        private final AtomicInteger counter = new AtomicInteger();
        private final int priority;

        public NamedThreadFactory(String prefix, int priority) {
            this.prefix = prefix;
            this.priority = priority;
        }

        @Override
        public Thread newThread(final Runnable r) {
            // Threads are named prefix-0, prefix-1 and so on, in creation order.
            return new Thread(r, prefix + "-" + counter.getAndIncrement()) {
                @Override
                public void run() {
                    // Set inside run because Process.setThreadPriority applies to the calling
                    // thread.
                    Process.setThreadPriority(priority);
                    super.run();
                }
            };
        }
    }

    private class Task<T> implements Runnable, TaskHandle<T> {
        private T result;
        private boolean done;
        private Supplier<T> supplier;
        private Callback<T> callback;

        public Task(Supplier<T> supplier, Callback<T> callback) {
            this.supplier = supplier;
            this.callback = callback;
        }

        @Override
        public void run() {
            T result = null;

            try {
                // A thrown exception is logged and leaves the result null; the task is still
                // marked done and the callback still runs.
                result = supplier.run();
            } catch (Throwable thr) {
                LogUtils.logError("Worker", "Exception in running a job", thr);
            }
            // Result and done are written under the task's own lock, and notifyAll wakes any
            // threads waiting on this task.
            synchronized (this) {
                this.result = result;
                this.done = true;
                this.notifyAll();
            }
            // The callback runs on the pool thread, after the result has been published.
            if (callback != null)
                callback.onComplete(this);
        }
    }
}
