/*
 * Delivers power-connected and power-disconnected broadcasts to registered listeners through one
 * shared receiver. The receiver registers with the stored Context when its first listener is
 * added, and unregisters when its set becomes empty. onReceive reposts each broadcast to the
 * background handler, which builds the bundle and calls every listener while holding the set's
 * lock.
 */
package app.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.ArraySet;

import java.util.Iterator;

public interface PowerChargeListener {
    void onPowerChanged(@NonNull Bundle bundle);

    class PowerChargeReceiver extends BroadcastReceiver {
        /**
         * Created eagerly as a singleton; setContext must be called before the first addListener,
         * or registerReceiver dereferences a null Context.
         */
        private static PowerChargeListener.PowerChargeReceiver instance = new PowerChargeListener.PowerChargeReceiver();
        private Context context;
        private Handler handler;
        private boolean registered;
        private final ArraySet<PowerChargeListener> listeners;

        private PowerChargeReceiver() {
            this.handler = Listeners.getBackgroundHandler();
            this.registered = false;
            this.listeners = new ArraySet();
            context = null;
        }

        static PowerChargeListener.PowerChargeReceiver getInstance() {
            return instance;
        }

        private void dispatchChargeEvent(Intent intent) {
            Bundle bundle = new Bundle();
            // Any other action, such as power disconnected, sets charging to false.
            boolean conn = "android.intent.action.ACTION_POWER_CONNECTED".equals(intent.getAction());
            // One bundle instance is passed to every listener for this broadcast.
            bundle.putBoolean("charging", conn);
            synchronized(this.listeners) {
                Iterator iterator = this.listeners.iterator();

                while(iterator.hasNext()) {
                    PowerChargeListener listener = (PowerChargeListener)iterator.next();
                    listener.onPowerChanged(bundle);
                }

            }
        }

        private void registerReceiver() {
            this.registered = true;
            IntentFilter filter = new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED");
            filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
            this.context.registerReceiver(this, filter);
        }

        private void unregisterReceiver() {
            this.context.unregisterReceiver(this);
            // Clearing the flag lets the next addListener register again.
            this.registered = false;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        boolean addListener(@NonNull PowerChargeListener listener) {
            synchronized(this.listeners) {
                boolean add = this.listeners.add(listener);
                // A duplicate add returns false and never registers twice; the flag stops an
                // already registered receiver from being registered again.
                if (add && !this.registered) {
                    this.registerReceiver();
                }

                return add;
            }
        }

        boolean removeListener(@NonNull PowerChargeListener listener) {
            synchronized(this.listeners) {
                boolean rem = this.listeners.remove(listener);
                // Only the removal that empties the set unregisters the receiver.
                if (rem && this.listeners.isEmpty()) {
                    this.unregisterReceiver();
                }

                return rem;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatch runs on the background handler instead of inside onReceive.
            this.handler.post(() -> {
                PowerChargeReceiver.this.dispatchChargeEvent(intent);
            });
        }
    }
}
