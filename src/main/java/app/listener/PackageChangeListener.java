/*
 * Reports package install, removal and replacement broadcasts to registered PackageChangeListener
 * callbacks as a package name and a numeric status. The first successful addListener registers a
 * filter for the three actions on the package data scheme, using the stored context. onReceive
 * posts the intent to the background handler. dispatchPackageEvent then extracts the name and maps
 * the action to a status before calling each listener under the set's lock.
 */
package app.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.util.ArraySet;

import java.util.Iterator;

public interface PackageChangeListener {
  void onPackageChanged(String packageName, int status);

  public static class PackageChangeReceiver extends BroadcastReceiver {
    private static PackageChangeReceiver instance = new PackageChangeReceiver();
    private final ArraySet listeners = new ArraySet();
    private Handler handler;
    private boolean registered;
    private Context context;

    private PackageChangeReceiver() {
      this.handler = ListenerRegistry.getBackgroundHandler();
      this.registered = false;
      this.context = null;
    }

    static PackageChangeReceiver getInstance() {
      return instance;
    }

    private void dispatchPackageEvent(Intent intent) {
      // With no data URI there is no package name, so the event is dropped and no listener is
      // called.
      Uri data = intent.getData();
      if (data != null) {
        // For a package URI the scheme-specific part is the bare name; package:com.example.app
        // yields com.example.app.
        String pkg = data.getSchemeSpecificPart();
        // 0 added, 1 removed, 2 replaced, -1 other
        int status = -1;
        if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())) {
          status = 0;
        } else if ("android.intent.action.PACKAGE_REMOVED".equals(intent.getAction())) {
          status = 1;
        } else if ("android.intent.action.PACKAGE_REPLACED".equals(intent.getAction())) {
          status = 2;
        }

        synchronized (this.listeners) {
          Iterator iterator = this.listeners.iterator();

          while (iterator.hasNext()) {
            PackageChangeListener listener = (PackageChangeListener) iterator.next();
            listener.onPackageChanged(pkg, status);
          }
        }
      }

    }

    public void setContext(Context context) {
      this.context = context;
    }

    boolean addListener(PackageChangeListener l) {
      synchronized (this.listeners) {
        boolean res = this.listeners.add(l);
        // Registration happens once, on the first new listener. A repeated listener makes add
        // return false.
        if (res && !this.registered) {
          this.registerReceiver();
        }

        return res;
      }
    }

    void registerReceiver() {
      this.registered = true;
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.intent.action.PACKAGE_ADDED");
      filter.addAction("android.intent.action.PACKAGE_REMOVED");
      filter.addAction("android.intent.action.PACKAGE_REPLACED");
      // These package broadcasts carry a data URI, so the filter needs the package scheme to match
      // them.
      filter.addDataScheme("package");
      this.context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
      this.handler.post(() -> {
        this.dispatchPackageEvent(intent);
      });
    }
  }
}
