/*
 * Runs work on one shared background HandlerThread, created and started by an eager singleton
 * whose looper backs the static handler. It also creates one HandlerThread per tag on demand,
 * caching each tag's looper and handler so repeated calls return the same instances.
 */
package task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * 模块公用后台线程，带消息队列
 */
public class BackgroundThread extends HandlerThread {
    private static Handler handler;
    private static final HashMap<String, Handler> handlers = new HashMap<>();
    private static final HashMap<String, Looper> loopers = new HashMap<>();
    private static BackgroundThread instance = new BackgroundThread();

    private BackgroundThread() {
        super("BackgroundThread", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread is started before getLooper, which waits until the looper exists.
        start();
        handler = new Handler(getLooper());
    }

    public static synchronized Handler getHandler() {
        return handler;
    }

    @NonNull
    public static Handler handlerFor(@NonNull String tag) {
        // The handlers lock is held while looperFor takes the loopers lock, so the nesting order
        // is always handlers, then loopers.
        synchronized (handlers) {
            Handler handler = handlers.get(tag);
            if (handler != null)
                return handler;
            Looper looper = looperFor(tag);
            handler = new Handler(looper);
            handlers.put(tag, handler);
            return handler;
        }
    }

    public static synchronized BackgroundThread getInstance() {
        return instance;
    }

    @NonNull
    public static Looper looperFor(@NonNull String tag) {
        synchronized (loopers) {
            Looper looper = loopers.get(tag);
            if (looper != null)
                return looper;
            // Each new tag gets its own thread at default priority, started before its looper is
            // read.
            HandlerThread thread = new HandlerThread(tag);
            thread.start();
            looper = thread.getLooper();
            loopers.put(tag, looper);
            return looper;
        }
    }
}
