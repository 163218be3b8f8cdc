/*
 * Tracks a system setting for multi-window mode and notifies listeners when its value flips. init
 * stores the application context, registers a ContentObserver on the setting, then reads the
 * setting once so the initial state is known. The observer's callbacks run on the shared
 * background handler. readMultiWindowSetting compares the new value with the cached flag and posts
 * a notification only on a change, so repeated onChange calls with the same value are dropped.
 */
package app.listener;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import app.util.LogUtils;
import thermal.EventDispatcher;

import java.util.ArrayList;
import java.util.Iterator;

public class MultiWindowStatusManager {
  private static volatile MultiWindowStatusManager instance = new MultiWindowStatusManager();
  private final ArrayList listeners = new ArrayList();
  private Handler handler;
  private boolean inMultiWindow;
  private Context context;
  private ContentResolver resolver;

  private MultiWindowStatusManager() {
    this.handler = ListenerRegistry.getBackgroundHandler();
    this.inMultiWindow = false;
    this.context = null;
    this.resolver = null;
  }

  public static MultiWindowStatusManager getInstance() {
    return instance;
  }

  private void notifyListeners(final boolean multi) {
    synchronized (this.listeners) {
      if (!this.listeners.isEmpty()) {
        Iterator iterator = this.listeners.iterator();
        if (iterator.hasNext()) {
          EventDispatcher.dispatch(iterator.next());
          // No listener of this kind is expected; reaching one throws.
          throw null;
        }
        return;
      }
      LogUtils.logDebug("MultiWindowStatusManager", "No scene listener.");
    }
  }

  private void postNotify(final boolean multi) {
    this.handler.post(() -> {
      this.notifyListeners(multi);
    });
  }

  private void registerObserver() {
    if (this.resolver != null) {
      // Passing the background handler makes onChange run on that thread. The false argument means
      // changes to descendant URIs are not observed.
      this.resolver.registerContentObserver(Settings.System.getUriFor("in_multi_window"), false, new ContentObserver(this.handler) {
        @Override
        public void onChange(boolean selfChange) {
          MultiWindowStatusManager.this.readMultiWindowSetting();
        }
      });
    }

  }

  private void readMultiWindowSetting() {
    // A missing setting defaults to 0, and only the value 1 means multi-window, so a stored 2
    // reads as false.
    boolean multiWindow = 1 == Settings.System.getInt(this.resolver, "in_multi_window", 0);
    if (multiWindow == this.inMultiWindow) {
      return;
    }

    this.inMultiWindow = multiWindow;
    this.postNotify(multiWindow);
  }

  public void init(Context context) {
    // Keeps the singleton from holding the possibly shorter-lived context that was passed in.
    this.context = context.getApplicationContext();
    this.resolver = this.context.getContentResolver();
    this.registerObserver();
    // Reading after registering means a change between the two steps still reaches onChange.
    this.readMultiWindowSetting();
  }
}
