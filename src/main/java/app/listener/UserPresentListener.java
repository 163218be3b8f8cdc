/*
 * Calls each registered UserPresentListener when the user-present broadcast arrives. addListener
 * registers for that action on the first new listener, and removeListener unregisters once the set
 * empties, so the system registration exists only while someone listens. onReceive defers the
 * callbacks to the shared background handler. They run there under the listener set's lock, so add
 * and remove wait for a dispatch in progress.
 */
package app.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.ArraySet;

import java.util.Iterator;

public interface UserPresentListener {
  void onUserPresent();

  public static class UserPresentReceiver extends BroadcastReceiver {
    private static UserPresentReceiver instance = new UserPresentReceiver();
    private final ArraySet listeners = new ArraySet();
    private Handler handler;
    private boolean registered;
    private Context context;

    private UserPresentReceiver() {
      this.handler = ListenerRegistry.getBackgroundHandler();
      this.registered = false;
      this.context = null;
    }

    static UserPresentReceiver getInstance() {
      return instance;
    }

    private void dispatchUserPresent() {
      synchronized (this.listeners) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
          UserPresentListener listener = (UserPresentListener) iterator.next();
          listener.onUserPresent();
        }

      }
    }

    private void registerReceiver() {
      this.registered = true;
      IntentFilter filter = new IntentFilter("android.intent.action.USER_PRESENT");
      this.context.registerReceiver(this, filter);
    }

    /**
     * Unregisters before clearing the flag, so the next add after the set emptied registers again.
     */
    private void unregisterReceiver() {
      this.context.unregisterReceiver(this);
      this.registered = false;
    }

    public void setContext(Context context) {
      this.context = context;
    }

    boolean addListener(UserPresentListener l) {
      synchronized (this.listeners) {
        boolean res = this.listeners.add(l);
        if (res && !this.registered) {
          this.registerReceiver();
        }

        return res;
      }
    }

    boolean removeListener(UserPresentListener l) {
      synchronized (this.listeners) {
        boolean res = this.listeners.remove(l);
        // Removing an absent listener returns false and leaves the registration in place.
        if (res && this.listeners.isEmpty()) {
          this.unregisterReceiver();
        }

        return res;
      }
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
      this.handler.post(() -> {
        this.dispatchUserPresent();
      });
    }
  }
}
