/*
 * Fans camera open and close broadcasts out to registered CameraListener callbacks through one
 * shared receiver. The first successful addListener registers the receiver with the stored
 * context, so setContext must run before it. onReceive only posts the intent to the shared
 * background handler. There, dispatchCameraEvent records the open flag and the sender package,
 * then calls every listener while holding the listener set's lock.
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

public interface CameraListener {
  void onCameraEvent(boolean opened, String packageName);

  public static class CameraReceiver extends BroadcastReceiver {
    private static CameraReceiver instance = new CameraReceiver();
    private static String lastPackage = "";
    private final ArraySet listeners = new ArraySet();
    private Handler handler;
    private boolean registered;
    private boolean isOpen;
    private Context context;

    private CameraReceiver() {
      this.handler = ListenerRegistry.getBackgroundHandler();
      this.registered = false;
      this.isOpen = false;
      this.context = null;
    }

    static CameraReceiver getInstance() {
      return instance;
    }

    private void dispatchCameraEvent(Intent intent) {
      // Any action other than the open action, including close, counts as closed.
      this.isOpen = "com.android.camera.ACTION_OPEN_CAMERA".equals(intent.getAction());
      // Kept in a static field, so the value from the latest event stays until the next one
      // replaces it; it is null when the extra is absent.
      lastPackage = intent.getStringExtra("packageName");
      synchronized (this.listeners) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
          CameraListener listener = (CameraListener) iterator.next();
          listener.onCameraEvent(this.isOpen, lastPackage);
        }
      }

    }

    private void registerReceiver() {
      this.registered = true;
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.android.camera.ACTION_OPEN_CAMERA");
      filter.addAction("com.android.camera.ACTION_CLOSE_CAMERA");
      // API 33 and up use the registerReceiver overload that takes a flags value.
      if (Build.VERSION.SDK_INT >= 33) {
        this.context.registerReceiver(this, filter, 2);
      } else {
        this.context.registerReceiver(this, filter);
      }

    }

    public void setContext(Context context) {
      this.context = context;
    }

    boolean addListener(CameraListener l) {
      synchronized (this.listeners) {
        boolean res = this.listeners.add(l);
        // registered is set inside registerReceiver, so only the first new listener registers. A
        // duplicate listener makes add return false and registers nothing.
        if (res && !this.registered) {
          this.registerReceiver();
        }

        return res;
      }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      // The intent is captured so the handler thread sees the same action and extras that
      // onReceive got.
      this.handler.post(() -> {
        this.dispatchCameraEvent(intent);
      });
    }
  }
}
