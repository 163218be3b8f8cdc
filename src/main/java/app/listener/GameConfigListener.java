/*
 * Notifies registered GameConfigListener callbacks whenever a single config-update broadcast
 * arrives. The first successful addListener registers the receiver with the stored context, so
 * setContext must come first. onReceive posts to the shared background handler, where
 * dispatchUpdate calls each listener while holding the listener set's lock. Listeners learn only
 * that an update happened; no data from the intent reaches them.
 */
package app.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.ArraySet;

import java.util.Iterator;

public interface GameConfigListener {
  void onGameConfigUpdated();

  public static class GameConfigReceiver extends BroadcastReceiver {
    private static GameConfigReceiver instance = new GameConfigReceiver();
    private final ArraySet listeners = new ArraySet();
    private Handler handler;
    private boolean registered;
    private Context context;

    private GameConfigReceiver() {
      this.handler = ListenerRegistry.getBackgroundHandler();
      this.registered = false;
      this.context = null;
    }

    static GameConfigReceiver getInstance() {
      return instance;
    }

    private void dispatchUpdate() {
      synchronized (this.listeners) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
          GameConfigListener listener = (GameConfigListener) iterator.next();
          listener.onGameConfigUpdated();
        }

      }
    }

    private void registerReceiver() {
      this.registered = true;
      IntentFilter filter = new IntentFilter();
      // Only this action is in the filter, so this registration delivers no other broadcast to
      // onReceive.
      filter.addAction("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_GarlaVex");
      // API 33 and up use the overload that takes a flags value.
      if (Build.VERSION.SDK_INT >= 33) {
        this.context.registerReceiver(this, filter, 2);
      } else {
        this.context.registerReceiver(this, filter);
      }

    }

    public void setContext(Context context) {
      this.context = context;
    }

    boolean addListener(GameConfigListener l) {
      synchronized (this.listeners) {
        boolean res = this.listeners.add(l);
        // A duplicate returns false and skips registration. registered flips inside
        // registerReceiver, so the system registration happens at most once.
        if (res && !this.registered) {
          this.registerReceiver();
        }

        return res;
      }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      this.handler.post(() -> {
        this.dispatchUpdate();
      });
    }
  }
}
