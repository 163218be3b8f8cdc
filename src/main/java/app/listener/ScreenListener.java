/*
 * Tells registered ScreenListener callbacks whether the screen turned on or off. On the first
 * successful addListener, registerReceiver seeds isScreenOn from PowerManager.isInteractive and
 * then registers for the screen on and screen off actions. The cached state is therefore set
 * before any broadcast arrives. Each broadcast is posted to the background handler, where the
 * action decides the new state before every listener is called under the set's lock.
 */
package app.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.util.ArraySet;

import java.util.Iterator;

public interface ScreenListener {
  void onScreenChanged(boolean screenOn);

  public static class ScreenReceiver extends BroadcastReceiver {
    private static ScreenReceiver instance = new ScreenReceiver();
    private final ArraySet listeners = new ArraySet();
    private Handler handler;
    private boolean registered;
    private boolean isScreenOn;
    private Context context;

    private ScreenReceiver() {
      this.handler = ListenerRegistry.getBackgroundHandler();
      this.registered = false;
      this.isScreenOn = false;
      this.context = null;
    }

    static ScreenReceiver getInstance() {
      return instance;
    }

    private void dispatchScreenEvent(Intent intent) {
      // Any action other than screen on, including screen off, sets the state to false.
      this.isScreenOn = "android.intent.action.SCREEN_ON".equals(intent.getAction());
      synchronized (this.listeners) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
          ScreenListener listener = (ScreenListener) iterator.next();
          listener.onScreenChanged(this.isScreenOn);
        }

      }
    }

    private void registerReceiver() {
      this.registered = true;
      PowerManager powerManager = (PowerManager) this.context.getSystemService("power");
      // If the power service is unavailable, the cached state stays false until the first
      // broadcast.
      if (powerManager != null) {
        this.isScreenOn = powerManager.isInteractive();
      }

      IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
      filter.addAction("android.intent.action.SCREEN_OFF");
      this.context.registerReceiver(this, filter);
    }

    public void setContext(Context context) {
      this.context = context;
    }

    boolean addListener(ScreenListener l) {
      synchronized (this.listeners) {
        boolean res = this.listeners.add(l);
        // registered is set in registerReceiver, so only the first new listener registers.
        if (res && !this.registered) {
          this.registerReceiver();
        }

        return res;
      }
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
      this.handler.post(() -> {
        this.dispatchScreenEvent(intent);
      });
    }
  }
}
