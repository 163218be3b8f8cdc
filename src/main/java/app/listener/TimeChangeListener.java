/*
 * Notifies listeners when the system time is set, through one shared receiver that registers for
 * TIME_SET on the first addListener. onReceive posts to the background handler, which calls each
 * listener while holding the set's lock. Once registered, the receiver stays registered, because
 * nothing in this class clears the flag.
 */
package app.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.ArraySet;

import java.util.Iterator;

public interface TimeChangeListener {
    void onTimeChanged(Bundle bundle);

    class TimeChangeReceiver extends BroadcastReceiver {
        /**
         * A singleton; setContext must come before the first addListener, because registerReceiver
         * uses the stored Context.
         */
        private static TimeChangeListener.TimeChangeReceiver instance = new TimeChangeListener.TimeChangeReceiver();
        private Context context;
        private Handler handler;
        private boolean registered;
        private final ArraySet<TimeChangeListener> listeners;

        private TimeChangeReceiver() {
            this.handler = Listeners.getBackgroundHandler();
            this.registered = false;
            this.listeners = new ArraySet();
            context = null;
        }

        static TimeChangeListener.TimeChangeReceiver getInstance() {
            return instance;
        }

        private void dispatchTimeEvent() {
            synchronized(this.listeners) {
                Iterator iterator = this.listeners.iterator();

                while(iterator.hasNext()) {
                    TimeChangeListener listener = (TimeChangeListener)iterator.next();
                    // Each listener gets its own new, empty bundle; the intent is not passed on.
                    listener.onTimeChanged(new Bundle());
                }

            }
        }

        private void registerReceiver() {
            this.registered = true;
            IntentFilter filter = new IntentFilter("android.intent.action.TIME_SET");
            this.context.registerReceiver(this, filter);
        }

        public void setContext(Context context) {
            this.context = context;
        }

        boolean addListener(TimeChangeListener listener) {
            synchronized(this.listeners) {
                boolean add = this.listeners.add(listener);
                // Adding an equal listener again returns false and does not register.
                if (add && !this.registered) {
                    this.registerReceiver();
                }

                return add;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatch runs later on the background handler, so callbacks do not run inside
            // onReceive.
            this.handler.post(() -> {
                TimeChangeReceiver.this.dispatchTimeEvent();
            });
        }
    }
}
