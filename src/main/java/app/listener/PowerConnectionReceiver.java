/*
 * Singleton receiver whose onReceive posts each intent to the shared background handler. There,
 * dispatchPowerEvent builds a Bundle with a charging flag and passes the first registered listener
 * to EventDispatcher.dispatch. setContext only stores the context given by
 * ListenerRegistry.initAll.
 */
package app.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.ArraySet;

import thermal.EventDispatcher;

import java.util.Iterator;

public class PowerConnectionReceiver extends BroadcastReceiver {
  private static PowerConnectionReceiver instance = new PowerConnectionReceiver();
  private final ArraySet listeners = new ArraySet();
  private Handler handler;
  private boolean registered;
  private Context context;

  private PowerConnectionReceiver() {
    this.handler = ListenerRegistry.getBackgroundHandler();
    this.registered = false;
    this.context = null;
  }

  static PowerConnectionReceiver getInstance() {
    return instance;
  }

  private void dispatchPowerEvent(final Intent intent) {
    final Bundle data = new Bundle();
    // True only for the power-connected action; any other action, including disconnect, yields
    // false.
    data.putBoolean("charging", "android.intent.action.ACTION_POWER_CONNECTED".equals(intent.getAction()));
    synchronized (this.listeners) {
      Iterator iterator = this.listeners.iterator();
      // With no listeners the method returns after building the bundle, with no other effect.
      if (iterator.hasNext()) {
        EventDispatcher.dispatch(iterator.next());
        // No listener of this kind is expected; reaching one throws.
        throw null;
      }
    }
  }

  public void setContext(Context context) {
    this.context = context;
  }

  @Override
  public void onReceive(Context context, final Intent intent) {
    this.handler.post(() -> {
      this.dispatchPowerEvent(intent);
    });
  }
}
