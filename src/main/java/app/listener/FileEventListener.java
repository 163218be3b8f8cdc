/*
 * Lets subclasses watch a file path for close-after-write and watch-removal events, and shares one
 * observer per path among all listeners registered for that path. register finds or creates a
 * SharedFileObserver in a static map keyed by path, then adds the listener to it. The observer
 * starts watching when its first listener joins, and it stops and leaves the map when its last
 * listener leaves. Events are reposted to a background handler, and every change to the map or to
 * a listener set happens under the map's lock.
 */
package app.listener;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.ArrayMap;
import android.util.ArraySet;

import com.sp.sdk.fo.SpFileObserver;

import java.util.Iterator;

public abstract class FileEventListener {
    /**
     * One observer per path; this map's monitor is the single lock guarding the map, each
     * observer's listener set and its watching flag.
     */
    private static final ArrayMap<String, SharedFileObserver> observers = new ArrayMap();
    private int flags;
    private String path;

    public FileEventListener(@NonNull String path) {
        this.path = path;
        // 32776 is 32768 + 8, the two event bits that onEvent handles.
        this.flags = 32776;
    }

    /**
     * Returns false only when an equal listener is already registered for this path, because
     * ArraySet rejects duplicates.
     */
    boolean register() {
        synchronized (observers) {
            SharedFileObserver observer = (SharedFileObserver)observers.get(this.path);
            if (observer == null) {
                observer = new SharedFileObserver(this.path, this.flags);
                observers.put(this.path, observer);
            }

            return observer.addListener(this);
        }
    }

    /**
     * Returns false if no observer exists for the path or if this listener was not in its set.
     */
    boolean unregister() {
        synchronized (observers) {
            SharedFileObserver observer = (SharedFileObserver)observers.get(this.path);
            return observer != null && observer.removeListener(this);
        }
    }

    /**
     * Called on the background handler while the shared lock is held. invalidated is true with an
     * empty bundle when the watch is gone; otherwise it is false and the bundle carries the
     * reported path under "path".
     */
    public abstract void onFileEvent(boolean invalidated, @NonNull Bundle extras);

    private static class SharedFileObserver extends SpFileObserver {
        private Handler handler;
        private final ArraySet<FileEventListener> listeners;
        private String path;
        private boolean watching;

        private SharedFileObserver(String path, int flags) {
            super(path, flags);
            this.handler = Listeners.getBackgroundHandler();
            this.listeners = new ArraySet();
            this.path = path;
        }

        private boolean addListener(FileEventListener listener) {
            synchronized (FileEventListener.observers) {
                boolean ret = this.listeners.add(listener);
                // Only the first successful add starts the watch; the flag stops later adds from
                // starting it again.
                if (ret && !this.watching) {
                    this.watching = true;
                    this.startWatching();
                }

                return ret;
            }
        }

        private boolean removeListener(FileEventListener listener) {
            synchronized (FileEventListener.observers) {
                boolean ret = this.listeners.remove(listener);
                // Removing the last listener stops the watch and drops the map entry, so the next
                // register for this path builds a fresh observer.
                if (ret && this.listeners.isEmpty()) {
                    this.stopWatching();
                    FileEventListener.observers.remove(this.path);
                    this.listeners.clear();
                    this.watching = false;
                }

                return ret;
            }
        }

        @Override
        public void onEvent(int event, @Nullable String path) {
            // Listener callbacks run later on the background handler, not inside onEvent.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator iterator;
                    FileEventListener listener;
                    // 32768: the watch is gone; 8: the file was closed after writing
                    if (32768 == event) {
                        // After invalidation each listener is told once, the map entry for the
                        // reported path is removed and watching is reset, so a later addListener
                        // on this object would start the watch again.
                        SharedFileObserver.this.stopWatching();
                        synchronized (FileEventListener.observers) {
                            iterator = SharedFileObserver.this.listeners.iterator();

                            while(iterator.hasNext()) {
                                listener = (FileEventListener)iterator.next();
                                listener.onFileEvent(true, Bundle.EMPTY);
                            }

                            FileEventListener.observers.remove(path);
                            SharedFileObserver.this.listeners.clear();
                            SharedFileObserver.this.watching = false;
                        }
                    } else if (8 == (event & 4095)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("path", path);
                        synchronized (FileEventListener.observers) {
                            iterator = SharedFileObserver.this.listeners.iterator();

                            while(iterator.hasNext()) {
                                listener = (FileEventListener)iterator.next();
                                listener.onFileEvent(false, bundle);
                            }
                        }
                    }

                }
            });
        }
    }
}
