/*
 * Lets subclasses watch one path each for close-after-write and watch-removal events, sharing one
 * FileObserver per path through a static path-to-observer map. register finds or creates the
 * SharedObserver for the path and adds itself to it. The first listener starts watching, and
 * removing the last one stops watching and drops the map entry. Events are posted to the shared
 * background handler. Every mutation and every dispatch locks the static map, so adds, removals
 * and callbacks do not interleave.
 */
package app.listener;

import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.ArraySet;

import java.util.Iterator;

public abstract class FileWatcher {
  /**
   * Keyed by path string. Its own monitor guards it, and SharedObserver takes the same monitor.
   */
  private static final ArrayMap observers = new ArrayMap();
  private String path;
  private int mask;

  public FileWatcher(String path) {
    this.path = path;
    // 0x8000 (watch removed) | 8 (close after write)
    this.mask = 32776;
  }

  static ArrayMap getObservers() {
    return observers;
  }

  public abstract void onFileEvent(boolean watchEnded, Bundle extras);

  /**
   * Returns false if this watcher is already in the observer's set for the path.
   */
  boolean register() {
    synchronized (observers) {
      SharedObserver observer = (SharedObserver) observers.get(this.path);
      if (observer == null) {
        observer = new SharedObserver(this.path, this.mask);
        observers.put(this.path, observer);
      }

      return observer.addListener(this);
    }
  }

  boolean unregister() {
    synchronized (observers) {
      SharedObserver observer = (SharedObserver) observers.get(this.path);
      // False when no observer exists for the path or this watcher was not in its set.
      return observer != null && observer.removeListener(this);
    }
  }

  private static class SharedObserver extends FileObserver {
    private boolean watching;
    private Handler handler = ListenerRegistry.getBackgroundHandler();
    private final ArraySet listeners = new ArraySet();
    private String path;

    private SharedObserver(String path, int mask) {
      super(path, mask);
      this.path = path;
    }

    private boolean addListener(FileWatcher listener) {
      synchronized (FileWatcher.getObservers()) {
        boolean ret = this.listeners.add(listener);
        if (ret && !this.watching) {
          this.watching = true;
          this.startWatching();
        }

        return ret;
      }
    }

    private boolean removeListener(FileWatcher listener) {
      synchronized (FileWatcher.getObservers()) {
        boolean ret = this.listeners.remove(listener);
        // Emptying the set tears the observer down fully, so the next register for this path
        // builds a new FileObserver instead of restarting this one.
        if (ret && this.listeners.isEmpty()) {
          this.stopWatching();
          FileWatcher.getObservers().remove(this.path);
          this.listeners.clear();
          this.watching = false;
        }

        return ret;
      }
    }

    @Override
    public void onEvent(final int event, final String path) {
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          // Watch ended: stop the observer, tell each listener with watchEnded true and an empty
          // bundle, then drop the map entry and reset state so a later register starts fresh.
          if (32768 == event) {
            SharedObserver.this.stopWatching();
            synchronized (FileWatcher.getObservers()) {
              Iterator iterator = SharedObserver.this.listeners.iterator();

              while (iterator.hasNext()) {
                FileWatcher listener = (FileWatcher) iterator.next();
                listener.onFileEvent(true, Bundle.EMPTY);
              }

              FileWatcher.getObservers().remove(path);
              SharedObserver.this.listeners.clear();
              SharedObserver.this.watching = false;
            }
          } else if (8 == (event & 4095)) {
            // One bundle carrying the path is built per event and shared by all listeners.
            Bundle data = new Bundle();
            data.putString("path", path);
            synchronized (FileWatcher.getObservers()) {
              Iterator iterator = SharedObserver.this.listeners.iterator();

              while (iterator.hasNext()) {
                FileWatcher listener = (FileWatcher) iterator.next();
                listener.onFileEvent(false, data);
              }
            }
          }

        }
      });
    }
  }
}
