/*
 * Singleton broadcast receiver that posts each received broadcast to the shared background
 * handler. There, dispatchEvent takes the first entry of the listener set and hands it to
 * EventDispatcher.dispatch. setContext only stores the context passed in by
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

public class DeviceEventReceiver extends BroadcastReceiver {
  private static DeviceEventReceiver instance = new DeviceEventReceiver();
  private final ArraySet listeners = new ArraySet();
  private Handler handler;
  private boolean registered;
  private Context context;

  private DeviceEventReceiver() {
    this.handler = ListenerRegistry.getBackgroundHandler();
    this.registered = false;
    this.context = null;
  }

  static DeviceEventReceiver getInstance() {
    return instance;
  }

  private void dispatchEvent() {
    synchronized (this.listeners) {
      Iterator iterator = this.listeners.iterator();
      // Only the first listener is reached. With an empty set the method returns without effect.
      if (iterator.hasNext()) {
        EventDispatcher.dispatch(iterator.next());
        new Bundle();
        // No listener of this kind is expected; reaching one throws.
        throw null;
      }
    }
  }

  public void setContext(Context context) {
    this.context = context;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    this.handler.post(() -> {
      this.dispatchEvent();
    });
  }
}
