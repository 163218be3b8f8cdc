/*
 * Reports connectivity changes to registered NetworkListener callbacks as a Bundle holding a
 * connected flag and a network class. setContext caches the connectivity and telephony managers.
 * addListener registers for the connectivity action on the first add, and removeListener
 * unregisters when the set becomes empty, so the registration lasts only while anyone is
 * listening. Callbacks run on the shared background handler under the listener set's lock.
 */
package app.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.ArraySet;

import app.network2.NetworkUtil;

import java.util.Iterator;

public interface NetworkListener {
  void onNetworkChanged(Bundle data);

  public static class NetworkReceiver extends BroadcastReceiver {
    private static NetworkReceiver instance = new NetworkReceiver();
    private final ArraySet listeners = new ArraySet();
    private Handler handler;
    private boolean registered;
    private Context context;
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;

    private NetworkReceiver() {
      this.handler = ListenerRegistry.getBackgroundHandler();
      this.registered = false;
      this.context = null;
      this.connectivityManager = null;
      this.telephonyManager = null;
    }

    static NetworkReceiver getInstance() {
      return instance;
    }

    private void dispatchNetworkChange() {
      // Convenience overload that reads the sticky flag itself instead of taking it from
      // onReceive.
      this.dispatchNetworkChange(this.isInitialStickyBroadcast());
    }

    private void dispatchNetworkChange(boolean initialSticky) {
      // Returns without notifying when the received broadcast was the initial sticky one.
      if (!initialSticky) {
        Bundle data = new Bundle();
        // A class of -1 means no connection, so connect_flag is false and network_type is -1; any
        // other value counts as connected. One bundle is built per event and handed to every
        // listener.
        int type = NetworkUtil.getNetworkClassFromManagers(this.connectivityManager, this.telephonyManager);
        data.putBoolean("connect_flag", type != -1);
        data.putInt("network_type", type);
        synchronized (this.listeners) {
          Iterator iterator = this.listeners.iterator();

          while (iterator.hasNext()) {
            NetworkListener listener = (NetworkListener) iterator.next();
            listener.onNetworkChanged(data);
          }

        }
      }
    }

    /**
     * The registered flag pairs this call with unregisterReceiver, so add and remove never
     * register twice or unregister twice.
     */
    private void registerReceiver() {
      this.registered = true;
      IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
      this.context.registerReceiver(this, filter);
    }

    private void unregisterReceiver() {
      this.context.unregisterReceiver(this);
      this.registered = false;
    }

    /**
     * Caches the system managers. This must precede addListener, because dispatch passes both
     * managers to NetworkUtil.
     */
    public void setContext(Context context) {
      this.context = context;
      this.connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
      this.telephonyManager = (TelephonyManager) context.getSystemService("phone");
    }

    boolean addListener(NetworkListener l) {
      synchronized (this.listeners) {
        boolean res = this.listeners.add(l);
        if (res && !this.registered) {
          this.registerReceiver();
        }

        return res;
      }
    }

    boolean removeListener(NetworkListener l) {
      synchronized (this.listeners) {
        boolean res = this.listeners.remove(l);
        // Only the removal that empties the set unregisters. Removing an absent listener returns
        // false and changes nothing.
        if (res && this.listeners.isEmpty()) {
          this.unregisterReceiver();
        }

        return res;
      }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Captured here because isInitialStickyBroadcast describes the broadcast being handled now,
      // and the posted work runs after onReceive returns.
      final boolean initialSticky = this.isInitialStickyBroadcast();
      this.handler.post(() -> {
        this.dispatchNetworkChange(initialSticky);
      });
    }
  }
}
