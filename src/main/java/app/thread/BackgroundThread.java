/*
 * Provides one shared background Looper thread plus lazily created named Looper threads, each
 * reachable through a cached Handler.
 */
package app.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;

public class BackgroundThread extends HandlerThread {

    private static Handler threadHandler;

    private static final HashMap handlers = new HashMap();

    private static final HashMap loopers = new HashMap();

    private static BackgroundThread instance = new BackgroundThread();

    private BackgroundThread() {
        super("BackgroundThread", 10);
        // The thread must be started before getLooper, which waits until the started thread has
        // prepared its Looper. The static instance runs this at class initialization, so
        // getHandler is non-null once the class is loaded.
        start();
        threadHandler = new Handler(getLooper());
    }

    public static synchronized Handler getHandler() {
        return threadHandler;
    }

    public static Handler getNamedHandler(String name) {
        synchronized (handlers) {
            Handler result = (Handler) handlers.get(name);
            if (result == null) {
                // This locks handlers and then loopers inside getNamedLooper. Named threads run at
                // the default priority, not the 10 given to this thread.
                result = new Handler(getNamedLooper(name));
                handlers.put(name, result);
            }
            return result;
        }
    }

    public static synchronized BackgroundThread getInstance() {
        return instance;
    }

    // One started HandlerThread per name, created on first use
    public static Looper getNamedLooper(String name) {
        synchronized (loopers) {
            Looper result = (Looper) loopers.get(name);
            if (result == null) {
                HandlerThread handlerThread = new HandlerThread(name);
                handlerThread.start();
                result = handlerThread.getLooper();
                loopers.put(name, result);
            }
            return result;
        }
    }

}
